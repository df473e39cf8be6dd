/*
 * Runs the command line client: main calls init and then execute. init reads a comma-separated
 * list of command class names from the "commands" resource bundle, instantiates each one and
 * builds its options. Each command's name flag also goes into one shared OptionGroup that is used
 * for the overall help. execute runs the first command whose options parse the arguments and whose
 * flag is present. Because the commands are kept in a HashSet, the order they are tried in is not
 * fixed.
 */
package jp.valsarel.pkg.cli;

import java.util.HashSet;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * RpcCommandManager.
 */
public class RpcCommandManager {

	/** Command-Prop. */
	private ResourceBundle commandProp = PropertyResourceBundle.getBundle("jp.valsarel.pkg.cli.commands");

	/** BaseOptions. */
	private Options baseOptions = new Options();

	/** Command set. */
	private Set<AbstractRpcCommand> commandSet = new HashSet<AbstractRpcCommand>();

	/**
	 * @param args
	 *            args.
	 * @throws Exception
	 *             Exception
	 */
	public void init(String[] args) throws Exception {
		System.out.println("============================================================");
		System.out.println("[ Nyx-RPC Client version 0.5.9.e ]");
		System.out.println("  Powered by Nyx Kernel ver 0.5.9.e");
		System.out.println("  Copyright (C) 2005-2008 Nyx Project. All right reserved.");
		System.out.println("============================================================");
		this.baseOptions = new Options();
		OptionGroup baseOptionGroup = new OptionGroup();

		// For example, "a.Cmd1, b.Cmd2" yields two trimmed class names. Each class needs an
		// accessible no-argument constructor and must extend AbstractRpcCommand, otherwise the
		// exception propagates to main.
		String[] commands = commandProp.getString("commands").split(",");
		for (String cls : commands) {
			Class<?> cmdCls = Class.forName(cls.trim());
			AbstractRpcCommand command = (AbstractRpcCommand) cmdCls.newInstance();
			Options options = command.createDefaultOptions(baseOptionGroup);
			command.initArgs(args, options);
			this.commandSet.add(command);
		}
		// Added after the loop so the group contains every command's flag, which shows them as
		// alternatives in the help.
		this.baseOptions.addOptionGroup(baseOptionGroup);
	}

	/**
	 * @param args
	 *            Argument.
	 * @return result.
	 * @throws Exception
	 *             Exception
	 */
	@SuppressWarnings("unchecked")
	public boolean execute(String[] args) throws Exception {

		BasicParser parser = new BasicParser();
		Iterator<AbstractRpcCommand> it = this.commandSet.iterator();

		while (it.hasNext()) {
			AbstractRpcCommand command = it.next();
			CommandLine cl = null;
			try {
				cl = parser.parse(command.getOptions(), args);
			} catch (UnrecognizedOptionException e) {
				// An unknown option means the arguments belong to another command, so the next
				// command is tried.
				continue;
			}
			if (!cl.hasOption(command.getName())) continue;
			
			// Uses the default XML-RPC header when -nyxheader is absent or given without a value.
			String nyxHeader = cl.getOptionValue(AbstractRpcCommand.OPT_RPCHEADER_NAME, AbstractRpcCommand.OPT_RPCHEADER_DEFVAL);
			try {
				boolean ret = command.execute(cl, nyxHeader);
				if (ret) {
					System.out.println("Command successed.");
					return true;
				}
			} catch (Exception e) {
				showHelp(command.getOptions());
				e.printStackTrace();
			}
			// Reached when execute returns false or throws; the manager then stops without trying
			// the other commands.
			System.out.println("Command failed.");
			return false;
		}
		// No command matched, so the help lists every command flag.
		showHelp(this.baseOptions);
		return false;
	}

	/**
	 * @param options
	 *            options
	 */
	protected void showHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("SecureSwitch cli", options, true);
	}

	/**
	 * @param args
	 *            Argument.
	 */
	public static void main(String[] args) {
		RpcCommandManager manager = new RpcCommandManager();
		try {
			manager.init(args);
			manager.execute(args);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure from init or execute prints the stack trace and then the full help.
			manager.showHelp(manager.baseOptions);
		}
	}

}
