/*
 * Launches one boot mode chosen by the first command-line argument or by a console prompt. It
 * sorts the configuration keys into per-target JVM property, extension-option, jar and directory
 * lists. Depending on the mode it then prints help or the environment, deletes configured paths,
 * runs a local update or download in this JVM, or starts a child JVM and relays its console
 * streams. main calls the constructor, then initEnveloment, then execute. The mode, the args and
 * every list are filled by initEnveloment and only read by execute, so execute needs
 * initEnveloment to have run first.
 */
package jp.valsarel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.loader.NyxBootLoader;
import jp.valsarel.update.NyxDownload;
import jp.valsarel.update.NyxDownloadObserverImpl;
import jp.valsarel.update.NyxDownloadObsever;
import jp.valsarel.update.NyxUpdate;
import jp.valsarel.update.NyxUpdateObserver;
import jp.valsarel.update.NyxUpdateObserverImpl;

/**
 * Each static pattern captures everything after a fixed key prefix as group 1. Matching uses
 * find(), which is unanchored, so a key that merely contains a prefix, such as "a.nyx.clean.x",
 * also matches. Instances are built once per launch and their lists are never cleared.
 */
public class SecureSwitch {

	/**
	 * アプリケーションのバージョンです。
	 */
	public static final String VERSION = "1.0.4";

	/* nyx.cleanのパターン */
	private static final Pattern cleanProp = Pattern
			.compile("nyx\\.clean\\.(.+)");
	/* nyx.edit.LIBのパターン */
	private static final Pattern nyxEditLibProp = Pattern
			.compile("nyx\\.edit\\.libs\\.(.+)");
	/* nyx.edit.DIRのパターン */
	private static final Pattern nyxEditDirProp = Pattern
			.compile("nyx\\.edit\\.dirs\\.(.+)");
	/* nyx.edit.propertyのパターン */
	private static final Pattern nyxEditVmProp = Pattern
			.compile("nyx\\.edit\\.property\\.(.+)");
	/* nyx.edit.extendsのパターン */
	private static final Pattern nyxEditExProp = Pattern
			.compile("nyx\\.edit\\.extends\\.(.+)");
	/* nyx.cli.libのパターン */
	private static final Pattern nyxCliLibProp = Pattern
			.compile("nyx\\.cli\\.libs\\.(.+)");
	/* nyx.cli.dirのパターン */
	private static final Pattern nyxCliDirProp = Pattern
			.compile("nyx\\.cli\\.dirs\\.(.+)");
	/* nyx.cli.propertyのパターン */
	private static final Pattern nyxCliVmProp = Pattern
			.compile("nyx\\.cli\\.property\\.(.+)");
	/* nyx.cli.extendsのパターン */
	private static final Pattern nyxCliExProp = Pattern
			.compile("nyx\\.cli\\.extends\\.(.+)");
	/* servletのパターン */
	private static final Pattern servletVmProp = Pattern
			.compile("servlet\\.container\\.property\\.(.+)");
	/* servletExのパターン */
	private static final Pattern servletExProp = Pattern
			.compile("servlet\\.container\\.extends\\.(.+)");
	/* servlethDirのパターン */
	private static final Pattern servletBootDirProp = Pattern
			.compile("servlet\\.container\\.boot\\.dirs\\.(.+)");
	/* servletLibのパターン */
	private static final Pattern servletBootLibProp = Pattern
			.compile("servlet\\.container\\.boot\\.libs\\.(.+)");
	/* nyx.update.libのパターン */
	private static final Pattern nyxUpdateLibProp = Pattern
			.compile("nyx\\.update\\.libs\\.(.+)");
	/* nyx.update.dirのパターン */
	private static final Pattern nyxUpdateDirProp = Pattern
			.compile("nyx\\.update\\.dirs\\.(.+)");
	/* nyx.download.urlのパターン */
	private static final Pattern nyxDownloadUrlProp = Pattern
			.compile("nyx\\.download\\.urls\\.(.+)");
	/* nyx.download.libのパターン */
	private static final Pattern nyxDownloadLibProp = Pattern
			.compile("nyx\\.download\\.libs\\.(.+)");
	/* nyx.download.dirのパターン */
	private static final Pattern nyxDownloadDirProp = Pattern
			.compile("nyx\\.download\\.dirs\\.(.+)");

	/** コマンドライン引数 */
	private String[] args = null;
	/** 動作モード */
	private Mode mode = null;

	/** nyx.edit.propertyのリスト */
	private Properties nyxEditVmArgs = new Properties();
	/** nyx.edit.extendsのリスト */
	private Properties nyxEditExArgs = new Properties();
	/** nyx.cli.propertyのリスト */
	private Properties nyxCliVmArgs = new Properties();
	/** nyx.cli.extendsのリスト */
	private Properties nyxCliExArgs = new Properties();
	/** servlet.container.propertyのリスト */
	private Properties servletVmArgs = new Properties();
	/** servlet.container.extendsのリスト */
	private Properties servletExArgs = new Properties();

	/** nyx.cleanのリスト */
	private ArrayList<File> cleanFiles = new ArrayList<File>();

	/** nyx.edit.libのリスト */
	private ArrayList<File> nyxEditLib = new ArrayList<File>();
	/** nyx.edit.dirのリスト */
	private ArrayList<File> nyxEditDir = new ArrayList<File>();

	/** nyx.cli.libのリスト */
	private ArrayList<File> nyxCliLib = new ArrayList<File>();
	/** nyx.cli.dirのリスト */
	private ArrayList<File> nyxCliDir = new ArrayList<File>();

	/** servlet.container.boot.dirsのリスト */
	private ArrayList<File> servletBootDir = new ArrayList<File>();
	/** servlet.container.boot.libsのリスト */
	private ArrayList<File> servletBootLib = new ArrayList<File>();

	/** nyx.update.libのリスト */
	private ArrayList<File> nyxUpdateLib = new ArrayList<File>();
	/** nyx.update.dirのリスト */
	private ArrayList<File> nyxUpdateDir = new ArrayList<File>();

	/** nyx.download.urlsのリスト */
	private ArrayList<String> nyxDownloadUrl = new ArrayList<String>();
	/** nyx.download.libsのリスト */
	private ArrayList<File> nyxDownloadLib = new ArrayList<File>();
	/** nyx.download.dirsのリスト */
	private ArrayList<File> nyxDownloadDir = new ArrayList<File>();

	/**
	 * A null array is rejected here, but an empty array is accepted; initEnveloment then prompts
	 * for the mode instead of failing.
	 */
	public SecureSwitch(String[] args) throws IOException {
		if (args == null) {
			throw new UnsupportedOperationException("Args is null.");
		}
		this.args = args;
	}

	/**
	 * Prints the banner, settles the mode and fills every argument list from the configuration
	 * keys. As written it always returns true, so main always goes on to execute.
	 */
	public boolean initEnveloment() throws IOException {
		// Writes nyx.home back with a "." default so the property is always defined; the update
		// and download branches read it again with the same default.
		System.setProperty("nyx.home", System.getProperty("nyx.home", "."));
		SecureSwitchUtility.getOut()
				.println(
						"============================================================");
		SecureSwitchUtility.getOut().println(
				"[ SecureSwitch BootLoader version " + VERSION + "]");
		SecureSwitchUtility.getOut().println("  Powered by Nyx Kernel");
		SecureSwitchUtility.getOut().println(
				"  Copyright (C) Nyx Project. All right reserved.");
		SecureSwitchUtility.getOut()
				.println(
						"============================================================");
		SecureSwitchUtility.getOut().println(
				"nyx.home : " + NyxConfigure.getNyxHome());
		SecureSwitchUtility.getOut().println(
				"nyx.conf : " + NyxConfigure.getNyxConf());
		SecureSwitchUtility.getOut()
				.println(
						"------------------------------------------------------------");
		if (args.length > 0) {
			// Mode.parse never returns null: an unknown first word yields HELP, and the rest of
			// args stays in place for the CLI branch to pass on.
			this.mode = Mode.parse(args[0]);
		} else {
			SecureSwitchUtility.getOut().println(
					"Boot modeが指定されていません");
			Mode.echoHelp();
			SecureSwitchUtility.getOut().print(
					"Boot modeを指定してください > ");
			// The typed line replaces args, so in CLI mode the extra words come from it; typing
			// "cli status x" gives args {"cli","status","x"}. A whitespace-only line splits to an
			// empty array and hits the guard, while an empty line gives {""}, which parse turns
			// into HELP.
			String[] part = SecureSwitchUtility.getInput().split(
					"\\s+");
			if (part == null || part.length <= 0) {
				part = new String[] { Mode.HELP.value };
			}
			this.args = part;
			this.mode = Mode.parse(part[0]);
		}
		SecureSwitchUtility.getOut().println("Boot mode : " + this.mode);
		SecureSwitchUtility.getOut().println("");

		// These defaults are put before the key loop, so a key such as nyx.cli.property.nyx.home,
		// handled later, overwrites them.
		this.nyxCliVmArgs.put("nyx.home", NyxConfigure.getNyxHome()
				.getPath());
		this.nyxCliVmArgs.put("nyx.conf", NyxConfigure.getNyxConf()
				.getPath());
		this.servletVmArgs.put("nyx.home", NyxConfigure.getNyxHome()
				.getPath());
		this.servletVmArgs.put("nyx.conf", NyxConfigure.getNyxConf()
				.getPath());

		// Each key lands in at most one target because every branch ends with continue, so the
		// order of the checks decides overlaps. For example,
		// "servlet.container.property.nyx.clean.a" goes to the servlet properties and never to
		// cleanFiles. Example: key "nyx.cli.property.file.encoding" with value "UTF-8" stores
		// file.encoding=UTF-8, which later becomes "-Dfile.encoding=UTF-8". Keys that match
		// nothing are ignored.
		for (Object key : NyxConfigure.keySet()) {
			String value = NyxConfigure.getProperty((String) key);
			Matcher servletVmPropMt = servletVmProp
					.matcher((String) key);
			if (servletVmPropMt.find()) {
				this.servletVmArgs.put(servletVmPropMt.group(1), value);
				continue;
			}
			Matcher servletExPropMt = servletExProp
					.matcher((String) key);
			if (servletExPropMt.find()) {
				this.servletExArgs.put(servletExPropMt.group(1), value);
				continue;
			}
			Matcher nyxEditVmPropMt = nyxEditVmProp.matcher((String) key);
			if (nyxEditVmPropMt.find()) {
				this.nyxEditVmArgs.put(nyxEditVmPropMt.group(1), value);
				continue;
			}
			Matcher nyxEditExPropMt = nyxEditExProp.matcher((String) key);
			if (nyxEditExPropMt.find()) {
				this.nyxEditExArgs.put(nyxEditExPropMt.group(1), value);
				continue;
			}
			Matcher nyxCliVmPropMt = nyxCliVmProp.matcher((String) key);
			if (nyxCliVmPropMt.find()) {
				this.nyxCliVmArgs.put(nyxCliVmPropMt.group(1), value);
				continue;
			}
			Matcher nyxCliExPropMt = nyxCliExProp.matcher((String) key);
			if (nyxCliExPropMt.find()) {
				this.nyxCliExArgs.put(nyxCliExPropMt.group(1), value);
				continue;
			}
			Matcher cleanPropMt = cleanProp.matcher((String) key);
			if (cleanPropMt.find()) {
				// For the file-list keys only the value is kept. The captured suffix serves only
				// to make each key distinct, so several entries need suffixes such as .1 and .2.
				this.cleanFiles.add(new File(value));
				continue;
			}
			Matcher nyxEditPropLibMt = nyxEditLibProp
					.matcher((String) key);
			if (nyxEditPropLibMt.find()) {
				this.nyxEditLib.add(new File(value));
				continue;
			}
			Matcher nyxEditPropDirMt = nyxEditDirProp
					.matcher((String) key);
			if (nyxEditPropDirMt.find()) {
				this.nyxEditDir.add(new File(value));
				continue;
			}
			Matcher nyxCliPropLibMt = nyxCliLibProp.matcher((String) key);
			if (nyxCliPropLibMt.find()) {
				this.nyxCliLib.add(new File(value));
				continue;
			}
			Matcher nyxCliPropDirMt = nyxCliDirProp.matcher((String) key);
			if (nyxCliPropDirMt.find()) {
				this.nyxCliDir.add(new File(value));
				continue;
			}
			Matcher servletBootDirPropMt = servletBootDirProp
					.matcher((String) key);
			if (servletBootDirPropMt.find()) {
				this.servletBootDir.add(new File(value));
				continue;
			}
			Matcher servletBootLibPropMt = servletBootLibProp
					.matcher((String) key);
			if (servletBootLibPropMt.find()) {
				this.servletBootLib.add(new File(value));
				continue;
			}
			Matcher nyxUpdatePropLibMt = nyxUpdateLibProp
					.matcher((String) key);
			if (nyxUpdatePropLibMt.find()) {
				this.nyxUpdateLib.add(new File(value));
				continue;
			}
			Matcher nyxUpdatePropDirMt = nyxUpdateDirProp
					.matcher((String) key);
			if (nyxUpdatePropDirMt.find()) {
				this.nyxUpdateDir.add(new File(value));
				continue;
			}
			Matcher nyxDownloadPropUrlMt = nyxDownloadUrlProp
					.matcher((String) key);
			if (nyxDownloadPropUrlMt.find()) {
				// Download start points stay strings, unlike the other lists, because they are
				// passed on as URLs rather than local paths.
				this.nyxDownloadUrl.add(value);
				continue;
			}
			Matcher nyxDownloadPropLibMt = nyxDownloadLibProp
					.matcher((String) key);
			if (nyxDownloadPropLibMt.find()) {
				this.nyxDownloadLib.add(new File(value));
				continue;
			}
			Matcher nyxDownloadPropDirMt = nyxDownloadDirProp
					.matcher((String) key);
			if (nyxDownloadPropDirMt.find()) {
				this.nyxDownloadDir.add(new File(value));
				continue;
			}

		}
		return true;
	}

	/**
	 * Tries a plain delete first, which removes a file or an empty directory. Only if that fails
	 * and the path is a directory does it recurse into the children. A failing child is reported
	 * but does not stop its siblings. It returns true only when the path itself is gone, and false
	 * when the path is missing or still cannot be removed.
	 */
	private boolean delete(File file) {
		if (!file.exists()) {
			SecureSwitchUtility.getErr().println(
					"Not found : " + file.getAbsolutePath());
			return false;
		}
		if (file.delete()) {
			SecureSwitchUtility.getOut().println(
					"Delete Success : " + file.getAbsolutePath());
			return true;
		}
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (!delete(f)) {
					SecureSwitchUtility.getErr().println(
							"Delete Failed : " + f.getAbsolutePath());
				}
			}
			if (file.delete()) {
				SecureSwitchUtility.getOut().println(
						"Delete Success : " + file.getAbsolutePath());
				return true;
			}
		}
		return false;
	}

	public void execute() throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, IOException,
			InterruptedException, URISyntaxException, NoSuchFieldException {

		// HELP returns here, so none of the later branches, and no process start, can run in help
		// mode.
		if (Mode.HELP == this.mode) {
			SecureSwitchUtility
					.getOut()
					.println(
							"-- Command Usage -------------------------------------------");
			SecureSwitchUtility.getOut().println(
					"java -Dnyx.home=<NYX_HOME> -Dnyx.conf=<NYX_CONF> ");
			SecureSwitchUtility.getOut().println(
					"     -cp <CLASSPATH> jp.valsarel.SecureSwitch <BOOT_MODE>");
			SecureSwitchUtility.getOut().println("");
			SecureSwitchUtility.getOut().println(
					" NYX_HOME  : It's SecureSwitch home directory.");
			SecureSwitchUtility.getOut().println(
					" NYX_CONF  : It's nyx.properties file path.");
			SecureSwitchUtility.getOut().println(
					" CLASSPATH : It's nyx-loader.jar file path.");
			SecureSwitchUtility.getOut().println(" BOOT_MODE");
			Mode.echoHelp();
			return;
		}

		if (Mode.CLEAN == this.mode) {
			// Each entry is handled on its own; the result of delete is ignored, so one missing or
			// stuck path does not stop the others.
			for (File f : this.cleanFiles) {
				delete(f);
			}
		} else if (Mode.ENV == this.mode) {
			// The loaders here serve only to list the resolved jar URLs; nothing is loaded or
			// started in this mode.
			NyxBootLoader nyxEditLoader = new NyxBootLoader(
					this.nyxEditLib.toArray(new File[0]),
					this.nyxEditDir.toArray(new File[0]));
			NyxBootLoader nyxCliLoader = new NyxBootLoader(
					this.nyxCliLib.toArray(new File[0]),
					this.nyxCliDir.toArray(new File[0]));
			NyxBootLoader nyxDownloadLoader = new NyxBootLoader(
					this.nyxDownloadLib.toArray(new File[0]),
					this.nyxDownloadDir.toArray(new File[0]));
			NyxBootLoader nyxUpdateLoader = new NyxBootLoader(
					this.nyxUpdateLib.toArray(new File[0]),
					this.nyxUpdateDir.toArray(new File[0]));
			// The servlet loader is given only the boot libs, so the servlet boot dirs are not
			// part of the listing.
			NyxBootLoader servletLoader = new NyxBootLoader(
					this.servletBootLib.toArray(new File[0]));

			SecureSwitchUtility.getOut().println(
					"-- " + NyxConfigure.getNyxConf() + " ---------");
			NyxConfigure.store(SecureSwitchUtility.getOut(),
					"SecureSwitch System Properties");
			SecureSwitchUtility.getOut().println("");
			
			SecureSwitchUtility
					.getOut()
					.println(
							"-- Nyx CLI jar files -----------------------------------------");
			for (URL u : nyxCliLoader.getUrls()) {
				SecureSwitchUtility.getOut().println(u);
			}
			SecureSwitchUtility
					.getOut()
					.println(
							"-- Nyx Edit jar files -----------------------------------------");
			for (URL u : nyxEditLoader.getUrls()) {
				SecureSwitchUtility.getOut().println(u);
			}
			SecureSwitchUtility
					.getOut()	
					.println(
							"-- Nyx Update jar files -----------------------------------------");
			for (URL u : nyxUpdateLoader.getUrls()) {
				SecureSwitchUtility.getOut().println(u);
			}
			
			SecureSwitchUtility
			.getOut()	
			.println(
					"-- Nyx Update Module Download jar files -----------------------------------------");
			for (URL u : nyxDownloadLoader.getUrls()) {
				SecureSwitchUtility.getOut().println(u);
			}

			SecureSwitchUtility
					.getOut()
					.println(
							"-- Servlet Boot jar files -----------------------------------------");
			for (URL u : servletLoader.getUrls()) {
				SecureSwitchUtility.getOut().println(u);
			}
		} else if (Mode.EDIT == this.mode) {
			// The child JVM's working directory comes from nyx.edit.home. Unlike CLI mode, no
			// trailing arguments are passed to the boot class.
			File home = new File(NyxConfigure.getProperty("nyx.edit.home"));
			File[] bootLibs = this.nyxEditLib.toArray(new File[0]);
			File[] bootDirs = this.nyxEditDir.toArray(new File[0]);
			String bootClassName = NyxConfigure.getProperty("nyx.edit.class");
			List<String> cmdarray = makeJavaCommandArray(this.nyxEditVmArgs,
					this.nyxEditExArgs, bootLibs, bootDirs, bootClassName);
			printCommand(cmdarray);
			Process p = Runtime.getRuntime().exec(
					cmdarray.toArray(new String[0]), null, home);
			// waitProcess returns at once, so execute, and with it main, ends while the child
			// still runs.
			waitProcess(p);
		} else if (Mode.CLI == this.mode) {
			File home = new File(NyxConfigure.getProperty("nyx.cli.home"));
			File[] bootLibs = this.nyxCliLib.toArray(new File[0]);
			File[] bootDirs = this.nyxCliDir.toArray(new File[0]);
			String bootClassName = NyxConfigure.getProperty("nyx.cli.class");
			List<String> cmdarray = makeJavaCommandArray(this.nyxCliVmArgs,
					this.nyxCliExArgs, bootLibs, bootDirs, bootClassName);
			// Arguments after the mode word are appended after the boot class name, so "cli a b"
			// ends the command with "<class> a b".
			for (int i = 1; i < this.args.length; i++) {
				cmdarray.add(this.args[i]);
			}
			printCommand(cmdarray);
			Process p = Runtime.getRuntime().exec(
					cmdarray.toArray(new String[0]), null, home);
			waitProcess(p);
		} else if (Mode.UPDATE == this.mode) {
			SecureSwitchUtility
					.getOut()
					.println(
							"-- Local Update -------------------------------------------");
			// Update runs inside this JVM through NyxUpdate rather than in a child process. The
			// base directory comes from nyx.update.base.
			NyxBootLoader nyxUpdateLoader = new NyxBootLoader(
					this.nyxUpdateLib.toArray(new File[0]),
					this.nyxUpdateDir.toArray(new File[0]));
			File nyxHome = new File(System.getProperty("nyx.home", "."));
			File updateDir = new File(
					NyxConfigure.getProperty("nyx.update.base"));
			NyxUpdateObserver observer = new NyxUpdateObserverImpl();
			NyxUpdate update = new NyxUpdate(nyxHome, updateDir, observer);
			update.update(nyxUpdateLoader);
		} else if (Mode.DOWNLOAD == this.mode) {
			SecureSwitchUtility
					.getOut()
					.println(
							"-- Download -------------------------------------------");
			// Download also runs inside this JVM. It starts from every nyx.download.urls value and
			// writes under nyx.download.dir.
			NyxBootLoader nyxDownloadLoader = new NyxBootLoader(
					this.nyxDownloadLib.toArray(new File[0]),
					this.nyxDownloadDir.toArray(new File[0]));
			File nyxHome = new File(System.getProperty("nyx.home", "."));
			String[] startURLs = this.nyxDownloadUrl.toArray(new String[0]);
			File downloadDir = new File(NyxConfigure.getProperty("nyx.download.dir"));
			NyxDownloadObsever observer = new NyxDownloadObserverImpl();
			NyxDownload download = new NyxDownload(nyxHome, startURLs, downloadDir, observer);
			download.download(nyxDownloadLoader);
		} else {
			// HELP has returned and every other mode is handled above, so only START and STOP
			// reach here. Both share the servlet home, class path and boot class.
			File home = new File(
					NyxConfigure.getProperty("servlet.container.home"));
			File[] servletBootLibs = this.servletBootLib
					.toArray(new File[0]);
			File[] servletBootDirs = this.servletBootDir
					.toArray(new File[0]);
			String servletBootClassName = NyxConfigure
					.getProperty("servlet.container.class");

			if (Mode.START == this.mode) {
				List<String> cmdarray = makeJavaCommandArray(this.servletVmArgs,
						this.servletExArgs, servletBootLibs, servletBootDirs,
						servletBootClassName);
				// The start command value is appended after the boot class, where the container
				// class receives it as its program argument.
				cmdarray.add(NyxConfigure
						.getProperty("servlet.container.command.start"));
				printCommand(cmdarray);
				Process p = Runtime.getRuntime().exec(
						cmdarray.toArray(new String[0]), null, home);
				waitProcess(p);
			} else if (Mode.STOP == this.mode) {
				// Stop passes an empty Properties in place of the servlet extends, so its command
				// carries the -D options but no -X options.
				List<String> cmdarray = makeJavaCommandArray(this.servletVmArgs,
						new Properties(), servletBootLibs, servletBootDirs,
						servletBootClassName);
				cmdarray.add(NyxConfigure
						.getProperty("servlet.container.command.stop"));
				printCommand(cmdarray);
				Process p = Runtime.getRuntime().exec(
						cmdarray.toArray(new String[0]), null, home);
				waitProcess(p);
			}
		}
	}

	/**
	 * Echoes the command as one space-joined line for display only; the real exec call gets the
	 * list elements unjoined.
	 */
	private void printCommand(List<String> cmdarray) {
		SecureSwitchUtility.getOut().println("--");
		for (String cmd : cmdarray) {
			SecureSwitchUtility.getOut().print(cmd + " ");
		}
		SecureSwitchUtility.getOut().println("");
	}

	/**
	 * Builds the list in the order java, one -D per VM property, one -X per extension value, -cp,
	 * class path, boot class. For example, {nyx.home=/opt/nyx} and {heap=mx512m} give [java,
	 * -Dnyx.home=/opt/nyx, -Xmx512m, -cp, <path>, <class>]. The -D and -X entries follow
	 * Properties key order, not the order of the configuration.
	 */
	private List<String> makeJavaCommandArray(Properties vmArgs,
			Properties exArgs, File[] libPath, File[] classPath,
			String bootClassName) throws URISyntaxException {

		String javaHome = System.getProperty("java.home");
		// Uses the java binary of the JVM running this code. On Windows ".exe" is appended to the
		// bin/java path.
		String javaCommand = new File(javaHome, "bin/java").getAbsolutePath();
		if (System.getProperty("os.name").startsWith("Windows")) {
			javaCommand += ".exe";
		}

		ArrayList<String> cmdarray = new ArrayList<String>();
		cmdarray.add(javaCommand);

		for (Object key : vmArgs.keySet()) {
			cmdarray.add("-D" + key + "=" + vmArgs.getProperty((String) key));
		}

		for (Object key : exArgs.keySet()) {
			// Only the value is used and the key is dropped, so the value must hold the text that
			// follows -X.
			cmdarray.add("-X" + exArgs.getProperty((String) key));
		}

		cmdarray.add("-cp");

		// The loader serves only to expand the lib and dir entries into URLs. new File(URI) throws
		// IllegalArgumentException for a non-file URL, so every URL it returns must use the file:
		// scheme.
		NyxBootLoader loader = new NyxBootLoader(libPath, classPath);

		StringBuilder cp = new StringBuilder();
		// exec passes each list element as one argument without shell parsing, so the value is
		// not quoted. Each entry is followed by the path separator, so with entries /a and /b on
		// Unix the value is /a:/b: with a trailing separator.
		for (URL u : loader.getUrls()) {
			cp.append(new File(u.toURI()).getAbsolutePath());
			cp.append(File.pathSeparatorChar);
		}

		cmdarray.add(cp.toString());
		cmdarray.add(bootClassName);
		return cmdarray;
	}

	/**
	 * Despite its name, this method does not wait. It starts one thread copying console input to
	 * the child's stdin and two threads copying the child's stdout and stderr to the launcher's
	 * streams. The stdin thread is a daemon, so a pending console read does not keep the JVM alive
	 * once the output threads end.
	 */
	private void waitProcess(Process p) {
		final InputStream bstd = p.getInputStream();
		final InputStream berr = p.getErrorStream();
		final OutputStream bout = p.getOutputStream();

		final StdInRunnable stdInRunnable = new StdInRunnable(bout);
		Thread ti = new Thread(stdInRunnable);
		ti.setDaemon(true);

		Thread ts = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int b = -1;
					PrintStream ps = SecureSwitchUtility.getOut();
					// Copies one byte at a time and flushes after each, so partial lines such as
					// prompts show up at once.
					while ((b = bstd.read()) > 0) {
						ps.write(b);
						ps.flush();
					}
					// End of the child's output tells the stdin relay to stop. The flag is checked
					// only after a console byte has been read and forwarded.
					stdInRunnable.running = false;
				} catch (Exception e) {
					// read errors are ignored; the stream is closed below
				} finally {
					try {
						bstd.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		Thread te = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int b = -1;
					PrintStream ps = SecureSwitchUtility.getErr();
					while ((b = berr.read()) > 0) {
						ps.write(b);
						ps.flush();
					}
					stdInRunnable.running = false;
				} catch (Exception e) {
					// read errors are ignored; the stream is closed below
				} finally {
					try {
						berr.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// None of the three threads is joined, so this returns right after starting them and
		// execute() finishes before the child process exits; main then returns while the
		// non-daemon output threads keep the JVM alive.
		ti.start();
		ts.start();
		te.start();

	}

	/**
	 * Non-static inner class holding the child's stdin. A single instance is shared with both
	 * output threads through the running flag.
	 */
	private class StdInRunnable implements Runnable {
		private OutputStream bout = null;
		
		/**
		 * Written by the stdout and stderr threads and read by the stdin thread; volatile so the
		 * stdin thread sees the change.
		 */
		private volatile boolean running = false;

		private StdInRunnable(OutputStream bout) {
			this.bout = bout;
		}

		@Override
		public void run() {
			try {
				running = true;
				int b = -1;
				BufferedReader reader = SecureSwitchUtility.getIn();
				// The flag is tested after the write, so a byte typed after the child's output
				// ends is still forwarded before the loop stops.
				while ((b = reader.read()) > 0) {
					bout.write(b);
					bout.flush();
					if (!running) {
						break;
					}
				}
			} catch (Exception e) {
				// write errors are ignored; the stream is closed below
			} finally {
				try {
					// Closing the child's stdin gives the child end-of-file on its input.
					bout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * ブートローダーのエントリーポイントです。
	 * 
	 * @param args
	 *            コマンドライン引数
	 */
	public static void main(String[] args) {
		// Any failure, including errors from the mode handlers, is caught and only printed. main
		// then returns normally without setting an exit status.
		try {
			SecureSwitch ss = new SecureSwitch(args);
			if (ss.initEnveloment()) {
				ss.execute();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Each constant pairs the word typed on the command line with its help text. echoHelp lists
	 * them in declaration order.
	 */
	public static enum Mode {
		START("start", "SecureSwitchを起動します"), STOP("stop", "SecureSwitchを停止します"), UPDATE(
				"update", "SecureSwitchのプログラムをアップデートします"), DOWNLOAD("download","アップデートファイルをダウンロードします"), EDIT("edit",
				"SecureSwitchのカーネル設定DBを編集します"), CLEAN("clean",
				"SecureSwitchのテンポラリファイルを削除します"), ENV("env",
				"SecureSwitchの環境設定を表示します"), CLI("cli",
				"SecureSwitchのRPCコマンドを実行します"), HELP("help", "ヘルプを表示します");

		private Mode(String value, String text) {
			this.value = value;
			this.text = text;
		}

		private String value = null;

		private String text = null;

		/**
		 * Matching is exact and case-sensitive, so "Start" or a null value falls through to HELP
		 * rather than failing.
		 */
		public static Mode parse(String value) {
			for (Mode m : Mode.values()) {
				if (m.value.equals(value)) {
					return m;
				}
			}
			return HELP;
		}

		public static void echoHelp() {
			for (Mode m : Mode.values()) {
				SecureSwitchUtility.getOut().print("  ");
				SecureSwitchUtility.getOut().print(m.value);
				SecureSwitchUtility.getOut().print("\t: ");
				SecureSwitchUtility.getOut().println(m.text);
			}
		}
	}
}
