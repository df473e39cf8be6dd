/*
 * Implements the "getnyx" command line action, which fetches settings through the shared XML-RPC
 * client using the given request header and prints them as a tab-separated table. The manager
 * passes in the options that initArgs keeps; getOptions returns those same options when the
 * manager parses the command line.
 */
package jp.valsarel.pkg.cli;

import java.util.Map;

import jp.valsarel.common.db.Setting;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * GetNyxRpcCommand.
 */
public class GetNyxRpcCommand extends AbstractRpcCommand {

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
		// Stores the options built by createDefaultOptions; until this is called, getOptions
		// returns an empty Options.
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
		Map<String, Setting> ret = getClient().rpcGetNyx(nyxHeader);
		
		System.out.println("category\t|key\t|value");
		System.out.println("------------------------------------------------------------");
		// A null result still counts as success, so the manager prints its success line after "no
		// data.".
		if (ret == null) {
			System.out.println("no data.");
			return true;
		}
		// Rows come out in the order the returned map iterates over them, and only the values are
		// printed, not the map keys.
		for (String key: ret.keySet()) {
			Setting s = ret.get(key);
			System.out.print("|" + (s.getParent()));
			System.out.print("\t|" + (s.getName()));
			System.out.println("\t|" + (s.getValue()));
		}
		
		// Always returns true, so the manager reports success whenever no exception is thrown.
		return true;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getDescription()
	 */
	@Override
	protected String getDescription() {
		return "Vew nyx setting.";
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getName()
	 */
	@Override
	protected String getName() {
		return "getnyx";
	}

}
