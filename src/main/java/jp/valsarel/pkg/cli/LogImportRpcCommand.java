/*
 * Implements the "logimport" command line action, which asks the server over XML-RPC to import its
 * log into the database and then prints whether that worked. Its options come from the manager
 * through initArgs.
 */
package jp.valsarel.pkg.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * LogImportRpcCommand.
 */
public class LogImportRpcCommand extends AbstractRpcCommand {

	/** Options. */
	private Options options = new Options();

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.valsarel.pkg.cli.AbstractRpcCommand#initArgs(java.lang.String[],
	 * org.apache.commons.cli.Options)
	 */
	@Override
	protected void initArgs(String[] args, Options options) throws Exception {
		// Keeps the options built by the manager so that execute parses the command line against
		// them.
		this.options = options;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getOptions()
	 */
	@Override
	protected Options getOptions() {
		return this.options;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.valsarel.pkg.cli.AbstractRpcCommand#execute(org.apache.commons.cli.CommandLine
	 * , java.lang.String)
	 */
	@Override
	protected boolean execute(CommandLine cmd, String nyxHeader) throws Exception {
		boolean ret = getClient().rpcLogImport(nyxHeader);
		System.out.println("Import nyxlog to database. : " + (ret ? "success" : "fail"));
		// Returns true even when the import fails, so the manager still prints its success line
		// after "fail".
		return true;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getDescription()
	 */
	@Override
	protected String getDescription() {
		return "Import nyxlog to database.";
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getName()
	 */
	@Override
	protected String getName() {
		return "logimport";
	}

}
