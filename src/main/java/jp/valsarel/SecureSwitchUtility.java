/*
 * Holds the console streams and the yes/no prompting shared by the updater and loader, and reads
 * the current kernel version by reflection. Output and error default to System.out and System.err
 * and can be replaced; input is one buffered reader over System.in. getYesNo keeps two static
 * flags between calls, so a "yesall" or "noall" answer is replayed for later prompts until
 * setUseAll(false) clears it.
 */
package jp.valsarel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;

import jp.valsarel.loader.NyxBootLoader;

public class SecureSwitchUtility {

	private static final String NYX_LISENCE_CLASS_NAME = "jp.valsarel.NyxLicense";
	private static PrintStream _out = System.out;
	private static PrintStream _err = System.err;
	private static BufferedReader _in = new BufferedReader(new InputStreamReader(
			System.in));
	/**
	 * Answer replayed while _useAll is set: true after "yesall", false after "noall".
	 */
	private static boolean _allYesNo = false;
	/**
	 * When true, getYesNo returns _allYesNo without printing a prompt or reading input.
	 */
	private static boolean _useAll = false;

	/**
	 * 標準エラー出力を置換えます.
	 * 
	 * @param err
	 */
	public static void setErr(PrintStream err) {
		if (err == null)
			throw new UnsupportedOperationException("Don't set null stream.");
		_err = err;
	}

	/**
	 * 標準出力を置換えます.
	 * 
	 * @param out
	 */
	public static void setOut(PrintStream out) {
		if (out == null)
			throw new UnsupportedOperationException("Don't set null stream.");
		_out = out;
	}

	/**
	 * 標準入力から一行の文字列を読み込みます.
	 * 
	 * @return
	 * @throws IOException
	 */
	public static String getInput() throws IOException {
		BufferedReader in = getIn();
		String line = in.readLine();
		// readLine gives null at end of input; it is passed on unchanged, and getYesNo then treats
		// it as no.
		if (line == null)
			return null;
		return line.trim();
	}

	/**
	 * yesno関数.
	 * 
	 * @param confirm
	 * @return
	 * @throws IOException
	 */
	public static boolean getYesNo(String confirm, boolean useAll)
			throws IOException {

		if (_useAll)
			return _allYesNo;

		if (useAll) {
			_out.print(confirm + " ( yes / no / yesall / noall ) > ");
		} else {
			_out.print(confirm + " ( yes / no ) > ");
		}

		// Set before reading, so only a yesall or noall answer leaves it true; any other answer
		// falls through to the reset below.
		_useAll = useAll;

		String ki = getInput();

		if (useAll) {
			if ("yesall".equals(ki)) {
				_allYesNo = true;
				return _allYesNo;
			} else if ("noall".equals(ki)) {
				_allYesNo = false;
				return _allYesNo;
			}
		}

		_useAll = false;

		// Only exact lowercase "y" or "yes", after trimming, count as yes; "Y", null, and "yesall"
		// when useAll is false all give false.
		if ("y".equals(ki) || "yes".equals(ki)) {
			return true;
		}

		return false;
	}

	/**
	 * 編集前のkernel のバージョンバリュー(double)を取得します.
	 * 
	 * @param loader
	 * @return
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static double loadCrtKernelVersion(NyxBootLoader loader)
			throws ClassNotFoundException, SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {
		// A null loader yields -1 as the version, without loading anything.
		if (loader == null)
			return -1d;

		// jp.valsarel.NyxLicense
		Class<?> lisenceClass = loader.loadClass(NYX_LISENCE_CLASS_NAME);
		// getField finds only public fields, and getDouble(null) requires the field to be static.
		Field value = lisenceClass.getField("KERNEL_VERSION_VALUE");
		return value.getDouble(null);
	}

	public static PrintStream getOut() {
		return _out;
	}

	public static PrintStream getErr() {
		return _err;
	}

	public static BufferedReader getIn() {
		return _in;
	}

	public static void setUseAll(boolean all) {
		_useAll = all;
	}
	
}
