/*
 * Implements the "setnyx" command: getOptions adds required name and value options and an optional
 * mode to the Options object stored by initArgs, and execute sends them with the header through
 * the client's rpcSetNyx call and prints the reply. initArgs must run before getOptions, or the
 * options land in this class's own empty set.
 */
package jp.valsarel.pkg.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SetNyxRpcCommand extends AbstractRpcCommand {

	/** Options. */
	private Options options = new Options();

	@Override
	protected void initArgs(String[] args, Options options) throws Exception {
		// Keeps the selector and header options built by createDefaultOptions.
		this.options = options;
	}

	@Override
	protected Options getOptions() {
		Options options = this.options;
		{
			Option opt = new Option("name", true, "Nyx Setting Name.");
			opt.setRequired(true);
			opt.setOptionalArg(true);
			opt.setArgName("name");
			options.addOption(opt);
		}
		{
			Option opt = new Option("value", true, "Nyx Setting Value.");
			opt.setRequired(true);
			opt.setOptionalArg(true);
			opt.setArgName("value");
			options.addOption(opt);
		}
		{
			Option opt = new Option("mode", true, "Nyx Setting EditMode.(default 'setvalue')");
			opt.setRequired(false);
			opt.setOptionalArg(true);
			opt.setArgName("mode");
			options.addOption(opt);
		}
		return options;
	}

	@Override
	protected boolean execute(CommandLine cmd, String nyxHeader) throws Exception {

		// Because the argument is optional, "-name" or "-value" given alone passes the required
		// check, yet yields null here.
		String name = cmd.getOptionValue("name");
		String value = cmd.getOptionValue("value");
		String mode = cmd.getOptionValue("mode", "setvalue");

		// ---------------------------------------------------------
		// データの設定
		// ---------------------------------------------------------
		String ret = this.getClient().rpcSetNyx(nyxHeader, name, value, mode);
		System.out.println(ret);

		// Returns true whatever text rpcSetNyx returned.
		return true;
	}

	@Override
	protected String getDescription() {
		return "Set nyx setting.";
	}

	@Override
	protected String getName() {
		return "setnyx";
	}
}
