package com.sk_jp.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * Stand-in for the com.sk_jp.mail library, which no registry serves: only the member that
 * SimpleEmailJapanese calls, done through JavaMail.
 */
public class MailUtility {

	/**
	 * Encodes a header word as ISO-2022-JP in MIME B encoding.
	 */
	public static String encodeWordJIS(String text) {
		try {
			return MimeUtility.encodeText(text, "ISO-2022-JP", "B");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
