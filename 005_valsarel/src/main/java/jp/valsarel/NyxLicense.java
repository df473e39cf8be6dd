/*
 * Holds the kernel's name, version and credit strings, and a limit record that is serialized to a
 * file. Loading the class runs validLicense, which sets a static flag once. getValidLicenseKey
 * creates the file with a limit three months ahead when it is absent, reads the record back, and
 * stores the formatted limit that getLicenseLimit returns.
 */
package jp.valsarel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <p>
 * セキュリティ管理
 *
 * </p>
 */
public class NyxLicense implements Serializable {
	private static final long serialVersionUID = 567122484718844827L;
	public static final String KERNEL_TITLE = "Nyx Kernel";
	public static final String KERNEL_VERSION = "0.5.5";
	public static final String KERNEL_COPY = "Copyright (C) 2005-2008 Nyx Project. All right reserved.";
	public static final String KERNEL_OWNER = "K.Sample at 2005-th";
	public static final String KERNEL_EXTJS = "Ext 2.0 by extjs.com";
	public static final boolean REVIEW_VERSION = false;
	/**
	 * The path is relative, so the file is looked up in the process's working directory.
	 */
	private static File LICENSE_FILE = new File("nyx.ser");
	private static boolean valid = false;
	private static String licenseLimit = "";

	static {
		validLicense();
	}

	/**
	 * コンストラクター
	 */
	private NyxLicense(Calendar limit) {
		this.limit = limit;
	}

	/**
	 * このアプリケーションが有効か検証します。
	 */
	public static void validLicense() {
		// Repeat calls return here without changing anything.
		if (valid) {
			return;
		}
		valid = true;
	}

	/**
	 * ライセンスの有効期限
	 */
	private Calendar limit;

	/**
	 * 有効なライセンスキーを取得します。
	 */
	private static NyxLicense getValidLicenseKey() {
		try {
			// Only the first run writes a record; later runs read the stored limit, so it stays
			// fixed from that first write.
			if (!LICENSE_FILE.exists()) {
				Calendar limit = Calendar.getInstance();
				limit.add(Calendar.MONTH, 3);
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(LICENSE_FILE));
				out.writeObject(new NyxLicense(limit));
				out.close();
			}
			// Any failure here or above, including a stored object that is not a NyxLicense, ends
			// in the catch block.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(LICENSE_FILE));
			NyxLicense ret = (NyxLicense) in.readObject();
			in.close();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			licenseLimit = format.format(ret.limit.getTime());
			return ret;
		} catch (Exception e) {
			// Every exception is rethrown as this error, with the original exception attached as
			// its cause.
			InstantiationError err = new InstantiationError("ライセンスキーが無効です。");
			err.initCause(e);
			throw err;
		}
	}

	/**
	 * ライセンスの有効期限を問い合わせます。
	 * 
	 */
	public static String getLicenseLimit() {
		return licenseLimit;
	}

	/**
	 * プロジェクトの説明文
	 */
	public final static String getProjectDescription() {
		StringBuilder ret = new StringBuilder();
		ret.append("このプロジェクトは、開発したソフトウエアをオープンソースとして公開し、");
		ret.append("多くの開発・構築・運用の現場で広く使われることを目的としています。\n");
		ret.append("このプロジェクトはWebアプリケーションやメール・SSHなどのリモートログイン向けに、");
		ret.append("統合されたSSOサーバーシステムを開発します。\n");
		ret.append("SourceForgeのCVSや掲示板を利用することで、第一線で働く技術者との交流が持て、");
		ret.append("開発されるソフトウエアがより「使える」システムになることを期待しています。");
		return ret.toString();
	}
}
