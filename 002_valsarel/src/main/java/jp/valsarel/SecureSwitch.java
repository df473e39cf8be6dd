/*
 * Launches and manages a server installation from a properties file. It reads the nyx.home and
 * nyx.conf system properties, takes a boot mode from the first argument or a typed line, loads the
 * file, expands ${key} references, and sorts keys by prefix into per-target JVM options and file
 * lists. execute then acts on the mode: it prints help or the settings, deletes listed files,
 * hands off to NyxUpdate or NyxDownload, or spawns a child JVM whose standard streams are piped to
 * this process. initEnveloment() must run before execute(), since execute reads only the state it
 * fills.
 */
package jp.valsarel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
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
 * SecureSwitch起動ローダー
 *
 */
public class SecureSwitch {

	public static final String VERSION = "1.0.3";

	/**
	 * Matches one ${name} reference, with group 1 as the name; the name cannot contain '}'. Only
	 * the first match in a value is used in each expansion pass.
	 */
	private static final Pattern macro = Pattern.compile("\\$\\{([^\\}]+)\\}");

	/**
	 * The prefix patterns below are applied with find(), so they match anywhere in a key. The part
	 * after the prefix is group 1: the property and extends tables use it as the option name, and
	 * the file and URL lists ignore it.
	 */
	private static final Pattern cleanProp = Pattern.compile("nyx\\.clean\\.(.+)");

	private static final Pattern nyxEditLibProp = Pattern.compile("nyx\\.edit\\.libs\\.(.+)");
	private static final Pattern nyxEditDirProp = Pattern.compile("nyx\\.edit\\.dirs\\.(.+)");
	private static final Pattern nyxEditVmProp = Pattern.compile("nyx\\.edit\\.property\\.(.+)");
	private static final Pattern nyxEditExProp = Pattern.compile("nyx\\.edit\\.extends\\.(.+)");

	private static final Pattern nyxCliLibProp = Pattern.compile("nyx\\.cli\\.libs\\.(.+)");
	private static final Pattern nyxCliDirProp = Pattern.compile("nyx\\.cli\\.dirs\\.(.+)");
	private static final Pattern nyxCliVmProp = Pattern.compile("nyx\\.cli\\.property\\.(.+)");
	private static final Pattern nyxCliExProp = Pattern.compile("nyx\\.cli\\.extends\\.(.+)");

	private static final Pattern servletVmProp = Pattern.compile("servlet\\.container\\.property\\.(.+)");
	private static final Pattern servletExProp = Pattern.compile("servlet\\.container\\.extends\\.(.+)");
	private static final Pattern servletBootDirProp = Pattern.compile("servlet\\.container\\.boot\\.dirs\\.(.+)");
	private static final Pattern servletBootLibProp = Pattern.compile("servlet\\.container\\.boot\\.libs\\.(.+)");

	private static final Pattern nyxUpdateLibProp = Pattern.compile("nyx\\.update\\.libs\\.(.+)");
	private static final Pattern nyxUpdateDirProp = Pattern.compile("nyx\\.update\\.dirs\\.(.+)");

	private static final Pattern nyxDownloadUrlProp = Pattern.compile("nyx\\.download\\.urls\\.(.+)");
	private static final Pattern nyxDownloadLibProp = Pattern.compile("nyx\\.download\\.libs\\.(.+)");
	private static final Pattern nyxDownloadDirProp = Pattern.compile("nyx\\.download\\.dirs\\.(.+)");

	private String confFile;
	private String[] args;
	private Mode mode;
	/**
	 * Holds every loaded key after ${...} expansion; execute reads settings such as nyx.edit.home
	 * only from here.
	 */
	private Properties configure = new Properties();
	/**
	 * Option tables keyed by the key suffix: property tables become -Dsuffix=value arguments, and
	 * extends tables become -X followed by the value.
	 */
	private Properties nyxEditVmArgs = new Properties();
	private Properties nyxEditExArgs = new Properties();
	private Properties nyxCliVmArgs = new Properties();
	private Properties nyxCliExArgs = new Properties();
	private Properties servletVmArgs = new Properties();
	private Properties servletExArgs = new Properties();
	/**
	 * Path lists are filled in the key set's iteration order, so their order need not follow the
	 * lines of the file.
	 */
	private ArrayList<File> cleanFiles = new ArrayList<File>();
	private ArrayList<File> nyxEditLib = new ArrayList<File>();
	private ArrayList<File> nyxEditDir = new ArrayList<File>();
	private ArrayList<File> nyxCliLib = new ArrayList<File>();
	private ArrayList<File> nyxCliDir = new ArrayList<File>();

	private ArrayList<File> servletBootDir = new ArrayList<File>();
	private ArrayList<File> servletBootLib = new ArrayList<File>();

	private ArrayList<File> nyxUpdateLib = new ArrayList<File>();
	private ArrayList<File> nyxUpdateDir = new ArrayList<File>();

	private ArrayList<String> nyxDownloadUrl = new ArrayList<String>();
	private ArrayList<File> nyxDownloadLib = new ArrayList<File>();
	private ArrayList<File> nyxDownloadDir = new ArrayList<File>();


	/**
	 * args must be non-null; an empty array is accepted and makes initEnveloment prompt for a
	 * mode.
	 */
	public SecureSwitch(String[] args) throws IOException {
		if (args == null) {
			throw new UnsupportedOperationException("Args is null.");
		}
		this.args = args;
	}

	/**
	 * 環境設定初期化
	 * @return true:成功
	 */
	public boolean initEnveloment() throws IOException {

		// Defaults to the working directory, and the config path defaults to conf/nyx.properties
		// under its absolute form; -D options can override both.
		String nyxHome = System.getProperty("nyx.home", ".");
		this.confFile = System.getProperty("nyx.conf",
				new File(new File(nyxHome).getAbsoluteFile(), "/conf/nyx.properties").getAbsolutePath());

		// バナー表示
		SecureSwitchUtility.getOut().println("============================================================");
		SecureSwitchUtility.getOut().println("[ SecureSwitch BootLoader version " + VERSION + "]");
		SecureSwitchUtility.getOut().println("  Powered by Nyx Kernel");
		SecureSwitchUtility.getOut().println("  Copyright (C) Nyx Project. All right reserved.");
		SecureSwitchUtility.getOut().println("============================================================");
		SecureSwitchUtility.getOut().println("nyx.home : "+nyxHome);
		SecureSwitchUtility.getOut().println("nyx.conf : "+this.confFile);
		SecureSwitchUtility.getOut().println("------------------------------------------------------------");

		// 起動モード選択
		if (this.args.length > 0) {
			// An unknown word yields HELP through Mode.parse; the remaining args stay in place for
			// CLI mode.
			this.mode = Mode.parse(this.args[0]);
		} else {
			SecureSwitchUtility.getOut().println("Boot modeが指定されていません");
			Mode.echoHelp();
			SecureSwitchUtility.getOut().print("Boot modeを指定してください > ");
			// For a non-null string split never returns null or an empty array, so an empty line
			// gives [""], which Mode.parse maps to HELP. Leading spaces do the same: " cli x"
			// gives ["", "cli", "x"].
			String[] part = SecureSwitchUtility.getInput().split("\\s+");
			if (part == null || part.length <= 0) {
				part = new String[]{ Mode.HELP.value };
			}
			// The typed words replace args, so in CLI mode the words after the mode are forwarded
			// to the child just as command-line arguments would be.
			this.args = part;
			this.mode = Mode.parse(part[0]);
		}
		SecureSwitchUtility.getOut().println("Boot mode : "+this.mode);
		SecureSwitchUtility.getOut().println("");

		// 環境設定初期化
		Properties conf = new Properties();
		// A missing or unreadable file throws IOException out to main, so no mode runs, not even
		// help.
		conf.load(new FileInputStream(this.confFile));

		// An explicit nyx.home system property overrides the file's value, so ${nyx.home}
		// references expand to it; with the default '.', the file's own value is kept.
		if (!".".equals(nyxHome)) {
			conf.setProperty("nyx.home", nyxHome);
		}

		this.initEnveloment(conf);

		// Uses the raw value from conf rather than the expanded one, and Properties rejects null
		// values, so nyx.home must be set in the file or as a system property other than '.'.
		// These defaults are set before the loop, so a matching nyx.cli.property or
		// servlet.container.property key can replace them.
		this.nyxCliVmArgs.put("nyx.home", conf.get("nyx.home"));
		this.nyxCliVmArgs.put("nyx.conf", this.confFile);

		this.servletVmArgs.put("nyx.home", conf.get("nyx.home"));
		this.servletVmArgs.put("nyx.conf", this.confFile);

		// Each key lands in at most one target, because the checks run in a fixed order and the
		// first match ends with continue; keys matching no prefix stay only in configure. For
		// example, nyx.cli.property.file.encoding=UTF-8 becomes file.encoding=UTF-8 in the CLI
		// table, and nyx.clean.tmp=/var/tmp/x adds that path to the clean list.
		for (Object key: this.configure.keySet()) {
			String value = this.configure.getProperty((String)key);
			Matcher servletVmPropMt = servletVmProp.matcher((String)key);
			if (servletVmPropMt.find()) {
				this.servletVmArgs.put(servletVmPropMt.group(1), value);
				continue;
			}
			Matcher servletExPropMt = servletExProp.matcher((String)key);
			if (servletExPropMt.find()) {
				this.servletExArgs.put(servletExPropMt.group(1), value);
				continue;
			}
			Matcher nyxEditVmPropMt = nyxEditVmProp.matcher((String)key);
			if (nyxEditVmPropMt.find()) {
				this.nyxEditVmArgs.put(nyxEditVmPropMt.group(1), value);
				continue;
			}
			Matcher nyxEditExPropMt = nyxEditExProp.matcher((String)key);
			if (nyxEditExPropMt.find()) {
				this.nyxEditExArgs.put(nyxEditExPropMt.group(1), value);
				continue;
			}
			Matcher nyxCliVmPropMt = nyxCliVmProp.matcher((String)key);
			if (nyxCliVmPropMt.find()) {
				this.nyxCliVmArgs.put(nyxCliVmPropMt.group(1), value);
				continue;
			}
			Matcher nyxCliExPropMt = nyxCliExProp.matcher((String)key);
			if (nyxCliExPropMt.find()) {
				this.nyxCliExArgs.put(nyxCliExPropMt.group(1), value);
				continue;
			}
			Matcher cleanPropMt = cleanProp.matcher((String)key);
			if (cleanPropMt.find()) {
				this.cleanFiles.add(new File(value));
				continue;
			}
			Matcher nyxEditPropLibMt = nyxEditLibProp.matcher((String)key);
			if (nyxEditPropLibMt.find()) {
				this.nyxEditLib.add(new File(value));
				continue;
			}
			Matcher nyxEditPropDirMt = nyxEditDirProp.matcher((String)key);
			if (nyxEditPropDirMt.find()) {
				this.nyxEditDir.add(new File(value));
				continue;
			}
			Matcher nyxCliPropLibMt = nyxCliLibProp.matcher((String)key);
			if (nyxCliPropLibMt.find()) {
				this.nyxCliLib.add(new File(value));
				continue;
			}
			Matcher nyxCliPropDirMt = nyxCliDirProp.matcher((String)key);
			if (nyxCliPropDirMt.find()) {
				this.nyxCliDir.add(new File(value));
				continue;
			}
			Matcher servletBootDirPropMt = servletBootDirProp.matcher((String)key);
			if (servletBootDirPropMt.find()) {
				this.servletBootDir.add(new File(value));
				continue;
			}
			Matcher servletBootLibPropMt = servletBootLibProp.matcher((String)key);
			if (servletBootLibPropMt.find()) {
				this.servletBootLib.add(new File(value));
				continue;
			}
			Matcher nyxUpdatePropLibMt = nyxUpdateLibProp.matcher((String)key);
			if (nyxUpdatePropLibMt.find()) {
				this.nyxUpdateLib.add(new File(value));
				continue;
			}
			Matcher nyxUpdatePropDirMt = nyxUpdateDirProp.matcher((String)key);
			if (nyxUpdatePropDirMt.find()) {
				this.nyxUpdateDir.add(new File(value));
				continue;
			}
			Matcher nyxDownloadPropUrlMt = nyxDownloadUrlProp.matcher((String)key);
			if (nyxDownloadPropUrlMt.find()) {
				this.nyxDownloadUrl.add(value);
				continue;
			}
			Matcher nyxDownloadPropLibMt = nyxDownloadLibProp.matcher((String)key);
			if (nyxDownloadPropLibMt.find()) {
				this.nyxDownloadLib.add(new File(value));
				continue;
			}
			Matcher nyxDownloadPropDirMt = nyxDownloadDirProp.matcher((String)key);
			if (nyxDownloadPropDirMt.find()) {
				this.nyxDownloadDir.add(new File(value));
				continue;
			}
		}

		return true;
	}

	// ${key} 形式のマクロを configure の値で置換し、マクロが無くなるまで繰り返す
	private void initEnveloment(Properties conf) {
		// This first loop only checks whether any ${...} remains; if none does, the values are
		// final.
		boolean foundMacro = false;
		for (Object key: conf.keySet()) {
			if (!(key instanceof String)) { continue; }
			String value = conf.getProperty((String)key);
			Matcher macroMt = macro.matcher(value);
			if (macroMt.find()) {
				foundMacro = true;
				break;
			}
		}
		// On the first call conf is the raw file and configure is still empty, so this copies
		// everything. On recursive calls conf is configure itself, so nothing needs copying.
		if (foundMacro == false) {
			if (conf != this.configure) {
				this.configure.putAll(conf);
			}
			return ;
		}
		boolean changed = false;
		// With a=x and b=${a}/y, the first pass finds configure empty, so no lookup succeeds, but
		// every value is new and gets copied, which sets changed. The second pass turns b into
		// x/y, and the third finds no macro and returns. On recursive passes keys are only
		// replaced here, never added, while configure's key set is walked.
		for (Object key: conf.keySet()) {
			if (!(key instanceof String)) { continue; }
			String value = conf.getProperty((String)key);
			Matcher macroMt = macro.matcher(value);
			if (macroMt.find()) {
				// A self-reference such as a=${a} is left as it is, and a name missing from
				// configure leaves the value unchanged. If no other value changes, recursion stops
				// with the ${...} text still in place.
				String v = macroMt.group(1).equals(key) ? null : this.configure.getProperty(macroMt.group(1));
				if (v != null) {
					// replaceFirst treats '$' and '\' in the replacement as special, so both are
					// quoted.
					v = Matcher.quoteReplacement(v);
					value = macroMt.replaceFirst(v);
				}
			}
			// changed compares against the value configure held before this pass, so a pass that
			// replaces nothing ends the recursion.
			if (!value.equals(this.configure.getProperty((String)key))) {
				changed = true;
			}
			this.configure.put(key, value);
		}
		// Each pass works on configure itself, and the recursion ends when no value still
		// contains a ${...} pattern or when a pass changes nothing.
		if (changed) {
			this.initEnveloment(this.configure);
		}
	}

	/**
	 * Recursive delete that reports each outcome; it returns true only if the file itself is gone
	 * at the end.
	 */
	private boolean delete(File file) {
		if (file.exists() == false) {
			SecureSwitchUtility.getErr().println("Not found : "+file.getAbsolutePath());
			return false;
		}
		// A plain delete works for files and empty directories, so recursion happens only for
		// non-empty directories.
		if (file.delete()) {
			SecureSwitchUtility.getOut().println("Delete Success : "+file.getAbsolutePath());
			return true;
		}
		if (file.isDirectory()) {
			// A child failure is reported but does not stop the loop; the directory's final delete
			// then fails and false is returned.
			for (File f: file.listFiles()) {
				if (!this.delete(f)) {
					SecureSwitchUtility.getErr().println("Delete Failed : "+f.getAbsolutePath());
				}
			}
			if (file.delete()) {
				SecureSwitchUtility.getOut().println("Delete Success : "+file.getAbsolutePath());
				return true;
			}
		}
		return false;
	}

	/**
	 * 起動処理実行
	 * @throws URISyntaxException 
	 */
	public void execute()
			throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, IOException, InterruptedException, URISyntaxException, NoSuchFieldException {
		// Modes are checked one by one and each branch returns, so exactly one action runs.
		if (Mode.HELP == this.mode) {
			SecureSwitchUtility.getOut().println("-- Command Usage -------------------------------------------");
			SecureSwitchUtility.getOut().println("java -Dnyx.home=<NYX_HOME> -Dnyx.conf=<NYX_CONF> ");
			SecureSwitchUtility.getOut().println("     -cp <CLASSPATH> jp.valsarel.SecureSwitch <BOOT_MODE>");
			SecureSwitchUtility.getOut().println("");
			SecureSwitchUtility.getOut().println(" NYX_HOME  : It's SecureSwitch home directory.");
			SecureSwitchUtility.getOut().println(" NYX_CONF  : It's nyx.properties file path.");
			SecureSwitchUtility.getOut().println(" CLASSPATH : It's nyx-loader.jar file path.");
			SecureSwitchUtility.getOut().println(" BOOT_MODE");
			Mode.echoHelp();
			return ;
		}

		// Missing or undeletable paths are only reported, and clean continues with the rest.
		if (Mode.CLEAN == this.mode) {
			for (File f: cleanFiles) { delete(f); }
			return;
		}

		if (Mode.ENV == this.mode) {
			// The loaders are built only to list the URLs they resolve from the configured paths;
			// the servlet one is given only the servlet.container.boot.libs entries.
			NyxBootLoader nyxEditLoader = new NyxBootLoader(this.nyxEditLib.toArray(new File[0]), this.nyxEditDir.toArray(new File[0]));
			NyxBootLoader nyxCliLoader = new NyxBootLoader(this.nyxCliLib.toArray(new File[0]), this.nyxCliDir.toArray(new File[0]));
			NyxBootLoader nyxDownloadLoader = new NyxBootLoader(this.nyxDownloadLib.toArray(new File[0]), this.nyxDownloadDir.toArray(new File[0]));
			NyxBootLoader nyxUpdateLoader = new NyxBootLoader(this.nyxUpdateLib.toArray(new File[0]), this.nyxUpdateDir.toArray(new File[0]));
			NyxBootLoader servletLoader = new NyxBootLoader(this.servletBootLib.toArray(new File[0]));

			SecureSwitchUtility.getOut().println("-- "+this.confFile+" ---------");
			// Prints the expanded settings, not the raw file.
			configure.store(SecureSwitchUtility.getOut(), "SecureSwitch System Properties");
			SecureSwitchUtility.getOut().println("");
			SecureSwitchUtility.getOut().println("-- Nyx CLI jar files -----------------------------------------");
			for (URL u: nyxCliLoader.getUrls()) { SecureSwitchUtility.getOut().println(u); }
			SecureSwitchUtility.getOut().println("-- Nyx Edit jar files -----------------------------------------");
			for (URL u: nyxEditLoader.getUrls()) { SecureSwitchUtility.getOut().println(u); }
			SecureSwitchUtility.getOut().println("-- Nyx Update jar files -----------------------------------------");
			for (URL u: nyxUpdateLoader.getUrls()) { SecureSwitchUtility.getOut().println(u); }
			SecureSwitchUtility.getOut().println("-- Nyx Update Module Download jar files -----------------------------------------");
			for (URL u: nyxDownloadLoader.getUrls()) { SecureSwitchUtility.getOut().println(u); }
			SecureSwitchUtility.getOut().println("-- Servlet Boot jar files -----------------------------------------");
			for (URL u: servletLoader.getUrls()) { SecureSwitchUtility.getOut().println(u); }
			return;
		}

		if (Mode.EDIT == this.mode) {
			// nyx.edit.home becomes the child's working directory and must be set, since new
			// File(null) throws NullPointerException.
			File home = new File(configure.getProperty("nyx.edit.home"));
			File[] bootLibs = nyxEditLib.toArray(new File[0]);
			File[] bootDirs = nyxEditDir.toArray(new File[0]);
			String bootClassName = configure.getProperty("nyx.edit.class");
			List<String> cmdarray = this.makeJavaCommandArray(nyxEditVmArgs, nyxEditExArgs, bootLibs, bootDirs, bootClassName);
			this.printCommand(cmdarray);
			// The null environment makes the child inherit this process's environment variables.
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[0]), null, home);
			this.waitProcess(p);
			return;
		}

		if (Mode.CLI == this.mode) {
			File home = new File(configure.getProperty("nyx.cli.home"));
			File[] bootLibs = nyxCliLib.toArray(new File[0]);
			File[] bootDirs = nyxCliDir.toArray(new File[0]);
			String bootClassName = configure.getProperty("nyx.cli.class");
			List<String> cmdarray = this.makeJavaCommandArray(nyxCliVmArgs, nyxCliExArgs, bootLibs, bootDirs, bootClassName);
			// Arguments after the mode word are appended after the boot class, so the child's main
			// receives them: 'cli status all' passes status and all.
			for (int i = 1; i < this.args.length; i++) {
				cmdarray.add(this.args[i]);
			}
			this.printCommand(cmdarray);
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[0]), null, home);
			this.waitProcess(p);
			return;
		}

		if (Mode.UPDATE == this.mode) {
			SecureSwitchUtility.getOut().println("-- Local Update -------------------------------------------");
			NyxBootLoader nyxUpdateLoader = new NyxBootLoader(this.nyxUpdateLib.toArray(new File[0]), this.nyxUpdateDir.toArray(new File[0]));

			// Uses the nyx.home system property directly rather than the file's value, so it is
			// '.' unless -Dnyx.home is given.
			File nyxHome = new File(System.getProperty("nyx.home", "."));
			File updateDir = new File(configure.getProperty("nyx.update.base"));

			NyxUpdateObserver observer = new NyxUpdateObserverImpl();

			NyxUpdate update = new NyxUpdate(nyxHome, updateDir, observer);
			update.update(nyxUpdateLoader);
			return;
		}

		if (Mode.DOWNLOAD == this.mode) {
			SecureSwitchUtility.getOut().println("-- Download -------------------------------------------");
			NyxBootLoader nyxDownloadLoader = new NyxBootLoader(this.nyxDownloadLib.toArray(new File[0]), this.nyxDownloadDir.toArray(new File[0]));

			File nyxHome = new File(System.getProperty("nyx.home", "."));
			String[] startURLs = this.nyxDownloadUrl.toArray(new String[0]);
			// nyx.download.dir must be set. The start URLs are the values of the
			// nyx.download.urls.* keys, in key-set order.
			File downloadDir = new File(configure.getProperty("nyx.download.dir"));

			NyxDownloadObsever observer = new NyxDownloadObserverImpl();

			NyxDownload download = new NyxDownload(nyxHome, startURLs, downloadDir, observer);
			download.download(nyxDownloadLoader);
			return;
		}

		// Reached only for START and STOP, the two modes left; both use these servlet settings, so
		// they are read before branching.
		File home = new File(configure.getProperty("servlet.container.home"));
		File[] servletBootLibs = servletBootLib.toArray(new File[0]);
		File[] servletBootDirs = servletBootDir.toArray(new File[0]);
		String servletBootClassName = configure.getProperty("servlet.container.class");

		if (Mode.START == this.mode) {
			List<String> cmdarray = this.makeJavaCommandArray(
					servletVmArgs,
					servletExArgs,
					servletBootLibs,
					servletBootDirs,
					servletBootClassName);
			// The container's start argument follows the boot class, so it reaches the container's
			// main rather than the JVM.
			cmdarray.add(configure.getProperty("servlet.container.command.start"));
			this.printCommand(cmdarray);
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[0]), null, home);
			this.waitProcess(p);
			return;
		} else if (Mode.STOP == this.mode) {
			List<String> cmdarray = this.makeJavaCommandArray(
					servletVmArgs,
					new Properties(),// 停止時は-Xオプションを渡さない
					servletBootLibs,
					servletBootDirs,
					servletBootClassName);
			cmdarray.add(configure.getProperty("servlet.container.command.stop"));
			this.printCommand(cmdarray);
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[0]), null, home);
			this.waitProcess(p);
			return;
		}

	}

	/**
	 * Prints the command with each element followed by a space, so paths containing spaces are not
	 * quoted in the output.
	 */
	private void printCommand(List<String> cmdarray) {
		SecureSwitchUtility.getOut().println("--");
		for (String cmd: cmdarray) {
			SecureSwitchUtility.getOut().print(cmd+" ");
		}
		SecureSwitchUtility.getOut().println("");
	}

	/**
	 * Builds: java [-Dk=v ...] [-X... ...] -cp <entries> <bootClass>. The order is fixed, so
	 * every option precedes the class name.
	 */
	private List<String> makeJavaCommandArray(
			Properties vmArgs, Properties exArgs, File[] libPath, File[] classPath, String bootClassName) throws URISyntaxException {
		// Runs the child with the same Java runtime as this launcher; on Windows the executable
		// name gets .exe.
		String javaHome = System.getProperty("java.home");
		String javaCommand = new File(javaHome, "bin/java").getAbsolutePath();
		if (System.getProperty("os.name").startsWith("Windows")) {
			javaCommand = javaCommand + ".exe";
		}
		ArrayList<String> cmdarray = new ArrayList<String>();
		cmdarray.add(javaCommand);
		for (Object key: vmArgs.keySet()) {
			// The order of -D options follows the key set's iteration order.
			cmdarray.add("-D"+key+"="+vmArgs.getProperty((String)key));
		}
		// An extends entry drops its key: a value of mx512m becomes -Xmx512m.
		for (Object key: exArgs.keySet()) {
			cmdarray.add("-X"+exArgs.getProperty((String)key));
		}
		cmdarray.add("-cp");
		NyxBootLoader loader = new NyxBootLoader(libPath, classPath);
		StringBuilder cp = new StringBuilder();
		// The classpath ends with a trailing separator. With
		// a.jar and b.jar on Unix the result is /p/a.jar:/p/b.jar:.
		for (URL u: loader.getUrls()) {
			// toURI and new File(URI) accept only file: URLs; any other scheme makes new File
			// throw IllegalArgumentException.
			cp.append(new File(u.toURI()).getAbsolutePath());
			cp.append(File.pathSeparatorChar);
		}
		cmdarray.add(cp.toString());
		cmdarray.add(bootClassName);
		return cmdarray;
	}

	/**
	 * Starts three pump threads and returns at once without waiting for the child. The two output
	 * pumps are not daemons, so they keep this JVM alive until the child's streams close; the
	 * daemon stdin pump does not.
	 */
	private void waitProcess(Process p) {
		final InputStream bstd = p.getInputStream();
		final InputStream berr = p.getErrorStream();
		final OutputStream bout = p.getOutputStream();
		final StdInRunnable stdInRunnable = new StdInRunnable(bout);
		Thread ti = new Thread(stdInRunnable);
		ti.setDaemon(true);
		// setRunnable returns the anonymous instance itself, so the StdInRunnable reference is
		// stored in its field before the thread starts.
		Thread ts = new Thread(new Runnable() {
			SecureSwitch.StdInRunnable stdInRunnable;
			public void run() {
				try {
					int b = -1;
					PrintStream ps = SecureSwitchUtility.getOut();
					// Each byte is flushed at once so child output appears as it is written.
					while ((b = bstd.read()) > 0) {
						ps.write(b);
						ps.flush();
					}
					// When the child's output ends, the stdin pump is told to stop; it checks the
					// flag only after forwarding its next input.
					stdInRunnable.running = false;
				} catch (Exception e) {
				} finally {
					try { bstd.close(); } catch (Exception e) { e.printStackTrace(); }
				}
			}
			private Runnable setRunnable(SecureSwitch.StdInRunnable stdin) {
				this.stdInRunnable = stdin;
				return this;
			}
		}.setRunnable(stdInRunnable));
		Thread te = new Thread(new Runnable() {
			SecureSwitch.StdInRunnable stdInRunnable;
			public void run() {
				try {
					int b = -1;
					PrintStream ps = SecureSwitchUtility.getErr();
					// Same as the stdout pump, but copies the child's error stream to this
					// process's error output.
					while ((b = berr.read()) > 0) {
						ps.write(b);
						ps.flush();
					}
					stdInRunnable.running = false;
				} catch (Exception e) {
				} finally {
					try { berr.close(); } catch (Exception e) { e.printStackTrace(); }
				}
			}
			private Runnable setRunnable(SecureSwitch.StdInRunnable stdin) {
				this.stdInRunnable = stdin;
				return this;
			}
		}.setRunnable(stdInRunnable));
		ti.start();
		ts.start();
		te.start();
	}

	// 標準入力を子プロセスへ転送する
	private class StdInRunnable implements Runnable {
		private OutputStream bout;
		/**
		 * Written by the output pump threads and read by this thread; volatile so this thread sees
		 * the change.
		 */
		private volatile boolean running = false;
		private StdInRunnable(OutputStream bout) {
			this.bout = bout;
		}
		/**
		 * Forwards typed input to the child one read value at a time; closing bout in finally
		 * gives the child end of input.
		 */
		public void run() {
			try {
				this.running = true;
				int b = -1;
				BufferedReader reader = SecureSwitchUtility.getIn();
				while ((b = reader.read()) > 0) {
					bout.write(b);
					bout.flush();
					if (this.running == false) { return; }
				}
			} catch (Exception e) {
			} finally {
				try { bout.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * Any failure, including a missing config file, is printed as a stack trace; initEnveloment
	 * returns true whenever it does not throw.
	 */
	public static void main(String[] args) {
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
	 * 起動モードを表現するenum
	 *
	 */
	public enum Mode {
		START("start", "SecureSwitchを起動します"),
		STOP("stop", "SecureSwitchを停止します"),
		UPDATE("update", "SecureSwitchのプログラムをアップデートします"),
		DOWNLOAD("download", "アップデートファイルをダウンロードします"),
		EDIT("edit", "SecureSwitchのカーネル設定DBを編集します"),
		CLEAN("clean", "SecureSwitchのテンポラリファイルを削除します"),
		ENV("env", "SecureSwitchの環境設定を表示します"),
		CLI("cli", "SecureSwitchのRPCコマンドを実行します"),
		HELP("help", "ヘルプを表示します"),
		;


		/**
		 * value is the command word that parse matches; text is the help description.
		 */
		private String value;
		private String text;
		Mode(String value, String text) {
			this.value = value;
			this.text = text;
		}
		/**
		 * Exact, case-sensitive match on value; a null or unknown word returns HELP rather than
		 * failing.
		 */
		public static Mode parse(String value) {
			for (Mode m: Mode.values()) {
				if (m.value.equals(value)) {
					return m;
				}
			}
			return Mode.HELP;
		}
		/**
		 * Lists the modes in declaration order, one per line as word, tab, colon, description.
		 */
		public static void echoHelp() {
			for (Mode m: Mode.values()) {
				SecureSwitchUtility.getOut().print("  ");
				SecureSwitchUtility.getOut().print(m.value);
				SecureSwitchUtility.getOut().print("\t: ");
				SecureSwitchUtility.getOut().println(m.text);
			}
		}
	}

}
