/*
 * Holds product constants, a static license state and a serializable license record that carries
 * an expiry Calendar. When the class is initialized, validLicense runs and sets the static valid
 * flag. getValidLicenseKey reads the record from nyx.ser in the working directory. If that file is
 * absent, it first writes a record that expires three months from now. It then stores the
 * formatted expiry in licenseLimit, which getLicenseLimit returns.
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
 * Nyx Kernel ライセンス管理ユーティリティ。
 */
public class NyxLicense implements Serializable{

    /**
     * Fixed so that records already written to nyx.ser still deserialize after the class is
     * recompiled.
     */
    private static final long serialVersionUID = -1698658650180475706L;

    /** 製品名 */
    public static final String KERNEL_TITLE = "Nyx Kernel";
    /** バージョン */
    public static final String KERNEL_VERSION = "0.6.2";

    /**
     * Numeric form of KERNEL_VERSION.
     */
    public static final double KERNEL_VERSION_VALUE = 0.62d;
    /** コピー文言 */
    public static final String KERNEL_COPY = "Copyright (c) 2009 ExampleSoft Powered by NyxKernel., All right reserved.";
    /** オーナー */
    public static final String KERNEL_OWNER = "K.Tanabe at 2005-th";
    /** ExtJS */
    @Deprecated
    public static final String KERNEL_EXTJS = "Ext 2.0 by extjs.com";
    /** jQuery */
    public static final String KERNEL_JQUERY = "jQuery 1.3.2 by jquery.com";

    /** レビュー版バージョン表記 */
    public static final boolean REVIEW_VERSION = false;

    /** ライセンスキーファイル */
    private static File LICENSE_FILE = new File("nyx.ser");
    
    /**
     * The shown code never sets this back to false after validLicense sets it.
     */
    private static boolean valid = false;
    /**
     * Only getValidLicenseKey assigns this, with the formatted expiry.
     */
    private static String licenseLimit = "";
    
    static {
        // This block comes after the field initializers, so valid = false runs first and cannot
        // overwrite what validLicense sets.
        validLicense();
    }

    
    /**
     * Private, so instances come only from getValidLicenseKey or from deserialization.
     */
    private NyxLicense(Calendar limit) {
        this.limit = limit;
    }
    
    /**
     * ライセンスキーの有効性評価
     */
    public static void validLicense() {
        if( valid == true ) {
            // すでに有効です。
            return;
        }
        
        valid = true;
        return;
    }
    
    /**
     * ライセンスキーの読み込み
     * @return ライセンスキー
     */
    private static NyxLicense getValidLicenseKey() {
        try {
            // ファイルがなければ生成します。
            if( LICENSE_FILE.exists() == false ) {
                // Calendar clamps the day when the month is too short, so an expiry three months
                // after the 31st falls on the target month's last day.
                Calendar limit = Calendar.getInstance();
                limit.add(Calendar.MONTH, 3);
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(LICENSE_FILE));
                out.writeObject(new NyxLicense(limit));
                out.close();
            }
            // A cast failure or a missing class while reading is caught below, like I/O errors.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(LICENSE_FILE));
            NyxLicense ret = (NyxLicense)in.readObject();
            in.close();
            
            // hh is the 1–12 hour field, and the pattern has no AM/PM marker.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            licenseLimit = format.format(ret.limit.getTime());

            return ret;
        } catch (Exception e) {
            // InstantiationError is an Error, so callers that catch only Exception will not
            // intercept it.
            InstantiationError err = new InstantiationError("ライセンスキーが無効です。");
            err.initCause(e);
            throw err;
        }
    }

    /** ライセンス有効期限 */
    private Calendar limit; 
    
    /**
     * ライセンス有効期限を返します。
     * @return ライセンス有効期限
     */
    public static String getLicenseLimit() {
        return licenseLimit;
    }
    
    
    public static final String getProjectDescription() {
    	
    	// The result has line breaks only after the second and fourth fragments, which gives three
    	// lines.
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
