package jp.valsarel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.common.log.NyxSimpleFormatter;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 文字列ユーティリティクラスです。
 *
 */
public class TextUtility {

	private static final BASE64Decoder base64Decoder = new BASE64Decoder();
	private static final BASE64Encoder base64Encoder = new BASE64Encoder();

	private static SecureRandom secureRandom = null;

	static {
		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文字列value内に半角カナがあるかチェックします。</br>
	 * 範囲は0xFF61-0xFF9Fです。
	 *
	 * @param value チェック対象の文字列
	 * @return 半角カナがある場合は true
	 */
	public boolean checkHalfKana(String value) {
		if(value == null) return false;
		// The class runs from U+FF61 to U+FF9F; the case flags have no effect on these characters.
		Pattern p = Pattern.compile("[｡-ﾟ]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(value);
		return m.find();
	}

	/**
	 * 文字列value内にひらがながあるかチェックします。
	 *
	 * @param value チェック対象の文字列
	 * @return ひらがながある場合は true
	 */
	public boolean checkHiragana(String value) {
		if(value == null) return false;
		// The range covers the hiragana block from small a up to vu, so the iteration marks and
		// long-vowel sign are not counted as hiragana.
		Pattern p = Pattern.compile("[ぁ-ゔ]");
		Matcher m = p.matcher(value);
		return m.find();
	}

	/**
	 * 文字列value内がすべてひらがなで構成されるかチェックします。
	 *
	 * @param value チェック対象の文字列
	 * @return ひらがなのみで構成される場合は true
	 */
	public boolean isOnlyHiragana(String value) {
		if(value == null) return false;
		// Any character outside the range makes the result false; an empty string has no such
		// character and returns true.
		Pattern p = Pattern.compile("[^ぁ-ゔ]");
		Matcher m = p.matcher(value);
		return !m.find();
	}

	/**
	 * 郵便番号の基本的な判別をします。
	 *
	 * @param value 郵便番号
	 * @return 郵便番号フォーマットの場合 true
	 */
	public boolean isPostalCode(String value) {
		if(value == null) return false;
		Pattern p = Pattern.compile("[0-9]{3}-[0-9]{4}", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(value);
		return m.matches();
	}

	/**
	 * 文字列 value 内に HTML タグがあるかチェックします
	 *
	 * @param value チェック対象の文字列
	 * @return タグがある場合は true
	 */
	public boolean checkHtmlTag(String value) {
		if(value == null) return false;
		Pattern p = Pattern.compile("<[^>]+>", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(value);
		return m.find();
	}

	/**
	 * 数値判定をします。
	 * 空文字列もtrueを返します。
	 */
	public boolean isNumber(String value) {
		// Null and "" count as numbers so that an optional field passes; callers must check
		// emptiness themselves.
		if(isEmpty(value)) return true;

		try {
			// Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and a
			// trailing "d" or "f".
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 符号なし数値判定をします。
	 * 空文字列もtrueを返します。
	 */
	public boolean isUnsignedNumber(String value) {
		if(isEmpty(value)) return true;

		try {
			double d = Double.parseDouble(value);
			// "-0" parses to -0.0, which compares equal to 0.0 and so counts as unsigned; "NaN"
			// fails this test.
			return d >= 0.0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 文字列の未入力チェックを行います
	 */
	public boolean isEmpty(String value){
		return value == null || "".equals(value);
	}

	/**
	 * 文字列一致チェックを行います
	 */
	public boolean isEquals(String value1, String value2){
		// Null and "" are treated as the same value, so isEquals(null, "") is true.
		boolean emp = isEmpty(value1);
		if(!emp){
			return value1.equals(value2);
		} else {
			emp = isEmpty(value2);
			if(!emp){
				return value2.equals(value1);
			} else {
				return true;
			}
		}
	}

	/**
	 * nullまたは空文字列をデフォルト値("")に変更します
	 */
    public String nvl(String value){
    	return nvl(value,"");
    }

    /**
     * nullまたは空文字列をreplaceに変更します
     *
     * @param  replace 置き換えする値
     */
    public String nvl(String value,String replace){
    	boolean b = value == null || "".equals(value);
        return (b) ? replace : value;
    }

    /**
     * 与えられたObject類からnullならば""を、それ以外の場合はreplaceを返します。
     *
     * @param  isVal オブジェクト値
     * @param  replace 置き換えする値
     */
     public String getEmpty(Object isVal, String replace) {
         // The result does not depend on the content of isVal, only on whether it is null.
         return (isVal != null) ? replace : "";
     }

    /**
     * 文字列を置換する際に使用する
     *
     * @param  value 対象の文字列
     * @param  regex 正規表現
     * @param  replacement 置換する文字列
     */
    public String replace(String value, String regex, String replacement) {
    	// Null input returns "" rather than null, so chained calls never see null.
    	if(isEmpty(value)) return "";
        return value.replaceAll(regex, replacement);
    }

    /**
     * URLエンコードをします。
     * @param value 変換する文字列
     * @param encode エンコード文字列
     */
    public String urlEncode(String value, String encode) throws UnsupportedEncodingException {
    	return URLEncoder.encode(value, encode);
    }

    /**
     * URLエンコードをします。ISO8859-1でエンコードします。
     * @param value 変換する文字列
     */
    public String urlEncode(String value) throws UnsupportedEncodingException {
    	// "8859_1" is the Java alias for ISO-8859-1; characters outside it are encoded as '?'.
    	return urlEncode(value, "8859_1");
    }

    /**
     * value のバイト列を Base64 でエンコードします。
     *
     * @param value 変換するバイト列
     */
    public String base64Encode(byte[] value) {
    	// encodeBuffer inserts line breaks every 76 output characters and ends the output with a
    	// line break.
    	return new BASE64Encoder().encodeBuffer(value);
    }

    /**
     * value の内容を Base64 でエンコードし、OutputStream に出力します。
     *
     * @param value 変換する入力ストリーム
     * @param out 出力先
     */
    public void base64Encode(InputStream value, OutputStream out) throws IOException {
    	new BASE64Encoder().encodeBuffer(value, out);
    }

    /**
     * value の文字列を Base64 でデコードします。
     *
     * @param value 変換する文字列
     */
    public byte[] base64Decode(String value) throws IOException {
    	return new BASE64Decoder().decodeBuffer(value);
    }

    /**
     * value の文字列の 改行キーを <br> タグに置換します。
     *
     * @param value 変換する文字列
     */
    public String encodeBR(String value) {
    	value = replace(value, "\r", "");
    	value = replace(value, "\n", "<br/>");
    	return value;
    }

    /**
     * value の文字列の HTML 実体参照をエンコードします。
     *
     * @param value 変換する文字列
     */
    public String encodeEntityRef(String value) {
    	// The ampersand must be replaced first; otherwise the ampersands in "&lt;" and the other
    	// entities would be escaped again.
    	value = replace(value, "&", "&amp;");
    	value = replace(value, "<", "&lt;");
    	value = replace(value, ">", "&gt;");
    	value = replace(value, "\"", "&quot;");
    	// Every space becomes "&nbsp;", so runs of spaces are kept in the output and lines do not
    	// wrap at spaces.
    	value = replace(value, " ", "&nbsp;");
    	return value;
    }

    /**
     * Base64 でデコードします。
     *
     * @param value 復元対象の入力ストリーム
     * @param out 出力ストリーム
     */
    public void base64Decode(InputStream value, OutputStream out) throws IOException {
    	new BASE64Decoder().decodeBuffer(value, out);
    }

    /**
     * Throwable の内容から出力文字列を取得します。
     *
     * @param th 標準エラー
     */
    public String outThrowable(Throwable th) {
    	StringBuffer sb = new StringBuffer();
    	NyxSimpleFormatter.outThrowable(sb, th);
    	return sb.toString();
    }

    /**
     * ランダムなIDを生成して返す。
     */
    public String random() {
    	// generateSeed draws fresh entropy on every call, which can block and is slower than
    	// nextBytes alone.
    	byte[] s = secureRandom.generateSeed(8);
    	byte[] b = new byte[8];
    	secureRandom.setSeed(s);
    	secureRandom.nextBytes(b);
    	// 8 bytes encode to 12 Base64 characters, the last being '='. Punctuation such as '+', '/'
    	// and '=' becomes 'A', and the trailing line break from encodeBuffer is trimmed.
    	return "_" + base64Encode(b).trim().replaceAll("\\p{Punct}", "A");
    }

    /**
     * 正規表現で一致した文字列の一部を取得して返す。
     *
     * @param regex 正規表現
     * @param input 入力文字列
     * @param group 取得するキャプチャグループの番号(0 ならグループ分けせずに全体)
     * @return 一致した場合は対象の部分、一致しなければ null
     */
    public String getPart(String regex, CharSequence input, int group) {
    	Pattern pt = Pattern.compile(regex);
    	Matcher m = pt.matcher(input);
    	if(!m.find()) return null;
    	// A group number above the pattern's group count throws IndexOutOfBoundsException; a group
    	// that did not take part in the match gives null.
    	return m.group(group);
    }
}
