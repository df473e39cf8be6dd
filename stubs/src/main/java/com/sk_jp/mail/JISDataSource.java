package com.sk_jp.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

/**
 * Stand-in for the com.sk_jp.mail library, which no registry serves: a mail body as ISO-2022-JP
 * text, the form SimpleEmailJapanese hands to JavaMail.
 */
public class JISDataSource implements DataSource {

	private final byte[] data;

	public JISDataSource(String text) {
		try {
			this.data = text.getBytes("ISO-2022-JP");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getContentType() {
		return "text/plain; charset=ISO-2022-JP";
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public String getName() {
		return "JISDataSource";
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("JISDataSource is read only.");
	}
}
