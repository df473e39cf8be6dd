/*
 * Provides stateless string helpers: null-aware checks and defaults, character and format tests,
 * HTML and quote escaping, URL and MIME Base64 coding, space padding and random tokens. Most
 * helpers treat null and empty alike through isEmpty or nvl, so the escape helpers turn null into
 * an empty string. The coders and the random generator are static and shared by every instance.
 */
package jp.valsarel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.common.log.NyxSimpleFormatter;

import org.apache.commons.io.IOUtils;

public class TextUtility {

	public static final String EMPTY = "";
	
	private static final Base64.Decoder base64Decoder = Base64.getMimeDecoder();
	/**
	 * MIME coders break encoded output into lines of at most 76 characters separated by CRLF, and
	 * the decoder skips characters outside the Base64 alphabet.
	 */
	private static final Base64.Encoder base64Encoder = Base64.getMimeEncoder();
	
	private static SecureRandom RANDAM;
	static {
		try{
			RANDAM = SecureRandom.getInstance("SHA1PRNG");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean checkHalfKana(String value){
		if(value == null){
			return false;
		}
		Pattern p = Pattern.compile("[\uff61-\uff9f]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(value);
		return m.find();
	}
	
	public boolean checkHiragana(String value){
		if(value == null){
			return false;
		}
		Pattern p = Pattern.compile("[\u3041-\u3094]");
		Matcher m = p.matcher(value);
		return m.find();
	}
	
	/**
	 * This looks for any character outside the range, so an empty string counts as only hiragana.
	 */
	public boolean isOnlyHiragana(String value){
		if(value == null){
			return false;
		}
		Pattern p = Pattern.compile("[^\u3041-\u3094]");
		Matcher m = p.matcher(value);
		return !m.find();
	}
	
	public boolean isPostalCode(String value){
		if(value == null){
			return false;
		}
		// matches() needs the whole string to fit: 123-4567 passes, while 1234567 and 123-45678
		// fail.
		Pattern p = Pattern.compile("[0-9]{3}-[0-9]{4}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(value);
		return m.matches();
	}
	
	public boolean checkHtmlTag(String value){
		if(value == null){
			return false;
		}
		Pattern p = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(value);
		return m.find();
	}
	
	/**
	 * Null or empty counts as a number. Otherwise anything Double.parseDouble accepts passes,
	 * including NaN, 1e3 and text with surrounding spaces.
	 */
	public boolean isNumber(String value){
		if(isEmpty(value)){
			return true;
		}
		try{
			Double.parseDouble(value);
			return true;
		}catch(NumberFormatException e){
			return false;
		}
	}
	public boolean isUnsignedNumber(String value){
		if(isEmpty(value)){
			return true;
		}
		try{
			double d = Double.parseDouble(value);
			return d >= 0.0;
		}catch(NumberFormatException e){
			return false;
		}
	}
	
	public boolean isEmpty(Object value){
		return value == null || "".equals(value);
	}
	
	/**
	 * Null and empty are treated as equal, so isEquals(null, "") is true while isEquals("a", null)
	 * is false.
	 */
	public boolean isEquals(String value1, String value2){
		boolean emp = isEmpty(value1);
		if(!emp){
			return value1.equals(value2);
		}
		emp = isEmpty(value2);
		if(!emp){
			return value2.equals(value1);
		}
		return true;
	}
	
	public String nvl(String value){
		return value == null ? "" : value;
	}
	public String nvl(String value, String replace){
		if(value == null){
			return replace;
		}
		return "".equals(value) ? replace : value;
	}
	public String getEmpty(Object isVal, String replace){
		return isVal != null ? replace : "";
	}
	
	public String replace(String value, String regex, String replacement){
		if(isEmpty(value)){
			return "";
		}
		return value.replaceAll(regex, replacement);
	}
	
	public String urlEncode(String value, String encode) throws UnsupportedEncodingException{
		return URLEncoder.encode(value, encode);
	}
	
	public String urlEncode(String value) throws UnsupportedEncodingException{
		return urlEncode(value,"8859_1");
	}
	
	public String base64Encode(byte[] value){
		return base64Encoder.encodeToString(value);
	}
	public void base64Encode(InputStream value, OutputStream out) throws IOException{
		out.write(base64Encoder.encode(IOUtils.toByteArray(value)));
	}
	
	public byte[] base64Decode(String value) throws IOException{
		try {
			return base64Decoder.decode(value);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
	public String encodeBR(String value){
		value = replace(value, "\r", "");
		// CR is dropped before LF is converted, so both CR LF and a lone LF become <br/>.
		value = replace(value, "\n", "<br/>");
		return value;
	}
	public String encodeEntityRef(String value){
		// Ampersands are escaped first so that the & in the entities added by later steps is not
		// escaped again.
		value = replace(value, "&", "&amp;");
		value = replace(value, "<", "&lt;");
		value = replace(value, ">", "&gt;");
		value = replace(value, "\"", "&quot;");
		value = replace(value, " ", "&nbsp;");
		return value;
	}
	
	public String encodeDQuate(String value){
		// The replacement text is backslash, backslash, quote. replaceAll reads this as a literal
		// backslash followed by a quote, so he"llo becomes he\"llo.
		value = replace(value, "\"", "\\\\\"");
		return value;
	}
	public void base64Decode(InputStream value, OutputStream out) throws IOException{
		out.write(base64Decode(IOUtils.toString(value, "ISO-8859-1")));
	}
	
    public String outThrowable(Throwable th){
    	StringBuffer sb = new StringBuffer();
    	NyxSimpleFormatter.outThrowable(sb, th);
    	return sb.toString();
    }
	
	public String random(){
		// The shared generator is reseeded with 8 fresh seed bytes before 8 random bytes are
		// drawn.
		byte[] s = RANDAM.generateSeed(8);
		byte[] b = new byte[8];
		RANDAM.setSeed(s);
		RANDAM.nextBytes(b);
		// 8 bytes encode to 11 Base64 characters plus one = pad. Replacing punctuation (+, / and
		// =) with A gives a 13-character token: _ followed by 12 letters and digits.
		return "_"+base64Encode(b).replaceAll("\\p{Punct}", "A");
	}
	
	public String getPart(String regex, CharSequence input, int group){
        Pattern pt = Pattern.compile(regex);
        Matcher m = pt.matcher(input);
        if(!m.find()) return null;
        return m.group(group);
    }
	
	public String addSpaceR(String src, int maxLength){
		return nvl(src) + getSpace(src, maxLength, ' ');
	}
	
	public String getSpace(String src, int maxLength){
		return getSpace(src, maxLength, ' ');
	}
	
	public String getSpace(String src, int maxLength, char ch){
		
		int n = nvl(src).length();
		StringBuffer sb = new StringBuffer();
		// With src ab and maxLength 5, this appends 3 characters. When src is already as long or
		// longer, the loop does not run and nothing is cut.
		for(int i = 0; i < (maxLength-n); i++){
			sb.append(ch);
		}
		
		return sb.toString();
	}
	
}
