package jp.valsarel.pkg.cli;

import jp.valsarel.common.rpc.client.NyxXmlClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * AbstractRpcCommand.
 */
public abstract class AbstractRpcCommand {

	/** OPT_RPCHEADER_NAME */
	protected static final String OPT_RPCHEADER_NAME = "nyxheader";

	/** OPT_RPCHEADER_DESCRIPTION */
	protected static final String OPT_RPCHEADER_DESCRIPTION = "Nyx-RPC Request Header.";

	/** OPT_RPCHEADER_DEFVAL */
	protected static final String OPT_RPCHEADER_DEFVAL = "xmlrpc=http://localhost:8080/portal/xmlrpc";

	/** Original RPC-URL */
	private String url = OPT_RPCHEADER_DEFVAL;

	/** Nyx XMLRPC Client */
	private NyxXmlClient client = new NyxXmlClient();

	/**
	 * constructor.
	 */
	protected AbstractRpcCommand() {
		super();
	}

	/**
	 * @param args
	 *            args
	 * @param options
	 *            options.
	 * @throws Exception
	 *             Exception
	 */
	protected abstract void initArgs(String[] args, Options options) throws Exception;

	/**
	 * @return AbstractRpcCommand name.。
	 */
	protected abstract String getName();

	/**
	 * @return a description text.。
	 */
	protected abstract String getDescription();

	/**
	 * @param cmd
	 *            Command-Line.
	 * @param nyxHeader
	 *            Nyx Request Header.
	 * @return Result.
	 * @throws Exception
	 *             Exception
	 */
	protected abstract boolean execute(CommandLine cmd, String nyxHeader) throws Exception;

	/**
	 * @return Options。
	 */
	protected abstract Options getOptions();

	/**
	 * @param baseOptionGroup
	 *            baseOptionGroup.
	 * @return Options。
	 */
	protected final Options createDefaultOptions(OptionGroup baseOptionGroup) {
		Options options = new Options();

		// The option named after the command takes no argument; it selects which command runs.
		Option opt = new Option(getName(), false, getDescription());
		opt.setRequired(false);
		opt.setOptionalArg(false);
		options.addOption(opt);
		// Every command's selector joins one shared group, so the base help lists all commands as
		// mutually exclusive choices.
		baseOptionGroup.addOption(opt);

		// The header option is optional; when it is absent the manager uses OPT_RPCHEADER_DEFVAL.
		opt = new Option(OPT_RPCHEADER_NAME, true, OPT_RPCHEADER_DESCRIPTION);
		opt.setRequired(false);
		opt.setOptionalArg(true);
		opt.setArgName(OPT_RPCHEADER_NAME);
		options.addOption(opt);
		return options;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		// Only stores the value; the shown commands send the header string passed to execute, not
		// this field.
		this.url = url;
	}

	public NyxXmlClient getClient() {
		return client;
	}

}
