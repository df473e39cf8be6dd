/*
 * Runs an update chain. It fetches an update-list XML from each start URL, checks it against a
 * whitelist, and lets XMLDecoder turn it into a NyxDownloadBean. It stores a re-encoded copy under
 * updateDir/<crtVar>. If the current kernel version falls outside the list's [startVar, endVar]
 * range, it follows the list's nexts; otherwise it downloads every item into that directory. The
 * observer is notified around each list, each file and each chunk read, and an existing file is
 * replaced only after a yes/no prompt. Proxy fields are read on every connection, so set them
 * before download.
 */
package jp.valsarel.update;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import jp.valsarel.SecureSwitchUtility;
import jp.valsarel.loader.NyxBootLoader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NyxDownload {
	private String proxyHost = null;
	/**
	 * Used only while proxyHost is non-null; a value of zero or below turns the proxy off.
	 */
	private int proxyPort = 8080;
	private File nyxHome;
	private File updateDir;
	private String[] startUrls;
	private NyxDownloadObsever obsever;

	public NyxDownload(File nyxHome, String[] startUrls, File updateDir,
			NyxDownloadObsever observer) throws IOException {
		this.nyxHome = nyxHome;
		this.obsever = observer;
		this.startUrls = startUrls;
		this.updateDir = updateDir;
		// A missing directory fails here, with IOException, because canRead is false for it; the
		// FileNotFoundException below is for an existing non-directory.
		if (!this.updateDir.canRead() || !this.updateDir.canWrite()) {
			throw new IOException("Don't read or write directory. "
					+ this.updateDir);
		}
		if (!this.updateDir.isDirectory()) {
			throw new FileNotFoundException("Not directory. " + this.updateDir);
		}
	}

	public void download(NyxBootLoader loader) throws IOException,
			SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		// This one version is compared against every list in the chain, including lists reached
		// through nexts.
		double crtVer = SecureSwitchUtility.loadCrtKernelVersion(loader);
		SecureSwitchUtility.setUseAll(false);
		downloadMain(startUrls, crtVer);
	}

	private void downloadMain(String[] nexts, double crtVer) throws IOException {

		for (int i = 0; i < nexts.length; i++) {

			NyxDownloadBean bean = downloadBean(new URL(nexts[i]));
			// The folder name is the double's string form, so a crtVar of 0.61 gives
			// updateDir/0.61.
			File downDir = new File(updateDir, String.valueOf(bean.getCrtVar()));
			downDir.mkdirs();
			writeBean(bean, downDir);

			// The range is inclusive: with crtVer 0.6, a list with start and end 0.6 is applied,
			// while crtVer 0.5 makes it recurse into that list's nexts instead.
			if (crtVer < bean.getStartVar() || bean.getEndVar() < crtVer) {
				downloadMain(bean.getNexts(), crtVer);
				continue;
			}

			NyxDownloadItem[] item = bean.getItems();
			SecureSwitchUtility.setUseAll(false);
			for (int j = 0; j < item.length; j++) {
				obsever.startDownload(j + 1, item.length);

				// For "${nyx.home}/servlet/webapps/portal.war", the token becomes the home path
				// and that path is then stripped, leaving "/servlet/webapps/portal.war", which
				// File resolves under downDir.
				String writeFile = item[j].getTo().replace("${nyx.home}",
						nyxHome.getAbsolutePath());
				writeFile = writeFile.trim().replace(nyxHome.getAbsolutePath(),
						"");
				URL url = new URL(item[j].getFrom());
				File target = new File(downDir, writeFile);
				// Appending the separator rejects siblings such as "0.61x" as well as ".."
				// escapes; the exception stops the remaining items and lists.
				if (!target.getCanonicalPath().startsWith(
						downDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid target path. " + writeFile);
				}
				downloadFile(url, target);
			}

		}
	}

	/**
	 * Writes the decoded bean through XMLEncoder, not the bytes received, so the saved file holds
	 * only what the bean's properties kept.
	 */
	private void writeBean(NyxDownloadBean bean, File downDir)
			throws IOException {
		File beanFile = new File(downDir, "update.list.xml");
		String confirm = " File found. " + beanFile.getAbsolutePath()
				+ "\n Orver write?";
		if (beanFile.exists()
				&& !SecureSwitchUtility.getYesNo(confirm, true)) {
			obsever.endDownloadBean(" Download Skip.");
			return;
		}
		BufferedOutputStream bout = new BufferedOutputStream(
				new FileOutputStream(beanFile));
		XMLEncoder encoder = new XMLEncoder(bout);
		encoder.writeObject(bean);
		encoder.close();
		bout.close();
		obsever.endDownloadBean(" Donload Complete.");
	}

	private URLConnection getConnection(URL url) throws IOException {

		// Both conditions are needed; with no host, the default route from openConnection is used.
		if (proxyHost != null && proxyPort > 0) {
			SocketAddress proxyAddr = new InetSocketAddress(proxyHost,
					proxyPort);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
			return url.openConnection(proxy);
		} else {
			return url.openConnection();
		}
	}

	private NyxDownloadBean downloadBean(URL url) throws IOException {

		URLConnection con = getConnection(url);

		obsever.startDownloadBean(url);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream in = con.getInputStream();
		byte[] b = new byte[4096];
		// Reads until read returns 0 or -1, buffering the whole list so it can be checked before
		// decoding.
		for (int n; (n = in.read(b)) > 0;) {
			bout.write(b, 0, n);
		}
		in.close();
		byte[] xml = bout.toByteArray();
		// Must come before the decoder is built, so XMLDecoder only ever sees bytes that passed
		// the whitelist.
		checkBeanXml(xml);
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml));

		NyxDownloadBean bean = (NyxDownloadBean) decoder.readObject();
		decoder.close();
		return bean;
	}

	/**
	 * Lets through only what XMLEncoder writes for a NyxDownloadBean: plain values, arrays of
	 * strings and items, and the two beans' own properties. Any other class, method or element
	 * would have XMLDecoder run it, and a DOCTYPE could read local files.
	 */
	private void checkBeanXml(byte[] xml) throws IOException {
		// Collects writable property names from both bean classes into one set, so a property of
		// either class is accepted on any element.
		final Set<String> properties = new HashSet<String>();
		final List<String> classes = Arrays.asList(XMLDecoder.class.getName(), String.class
				.getName(), NyxDownloadBean.class.getName(), NyxDownloadItem.class.getName());
		final List<String> elements = Arrays.asList("java", "object", "void", "array",
				"string", "char", "double", "long", "int", "boolean", "null");
		try {
			for (Class<?> c : new Class<?>[] { NyxDownloadBean.class, NyxDownloadItem.class }) {
				for (PropertyDescriptor p : Introspector.getBeanInfo(c)
						.getPropertyDescriptors()) {
					if (p.getWriteMethod() != null) {
						properties.add(p.getName());
					}
				}
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// If the parser cannot honour this feature, setFeature throws, and the catch below
			// turns that into an IOException, so the check never runs without it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
				public void startElement(String uri, String localName, String qName,
						Attributes attr) throws SAXException {
					String cls = attr.getValue("class");
					String property = attr.getValue("property");
					// Any element outside the list, any method or field attribute, or an unlisted
					// class or property name rejects the whole document.
					if (!elements.contains(qName) || attr.getValue("method") != null
							|| attr.getValue("field") != null
							|| (cls != null && !classes.contains(cls))
							|| (property != null && !properties.contains(property))) {
						throw new SAXException("Not an update list. <" + qName + ">");
					}
				}
			});
		} catch (Exception e) {
			// Introspection errors, parser setup errors and rejections all reach the caller as
			// IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	private void downloadFile(URL url, File writeFile) throws IOException {

		// Parent folders are created before the overwrite prompt, so they remain even when the
		// file is skipped.
		writeFile.getParentFile().mkdirs();

		URLConnection con = getConnection(url);

		// getContentLength gives -1 when the server sends no length, and the observer receives it
		// as is.
		obsever.startFile(url, writeFile, con.getContentLength());

		String confirm = " File found. Orver write?";

		if (writeFile.exists()
				&& !SecureSwitchUtility.getYesNo(confirm, true)) {
			obsever.endFile("Download Skip.");
			return;
		}

		// The connection was opened before the prompt; on the skip path its stream is never read.
		FileOutputStream out = new FileOutputStream(writeFile);
		InputStream in = con.getInputStream();

		// pipe flushes but does not close, so both streams are closed here afterwards.
		pipe(in, out);

		out.close();
		in.close();

		obsever.endFile("Download Complete.");
	}

	private void pipe(InputStream in, OutputStream out) throws IOException {
		int bufsize = 65536;
		BufferedInputStream bin = new BufferedInputStream(in, bufsize);
		BufferedOutputStream bout = new BufferedOutputStream(out, bufsize);

		long crtLength = 0;
		byte[] b = new byte[bufsize];
		int n = -1;
		while ((n = bin.read(b, 0, bufsize)) > 0) {
			bout.write(b, 0, n);
			crtLength += n;
			// The observer receives the running total, not the chunk size: after chunks of 65536
			// and 1000 bytes it gets 65536, then 66536.
			obsever.downloading(crtLength);
		}
		bout.flush();
	}

	/**
	 * The sample's start and end are both 0.6, so it applies only to kernel 0.6; crtVar 0.61 names
	 * its folder, and nexts shows the chain format.
	 */
	public void outputSampleXML(OutputStream out) {
		NyxDownloadBean bean = new NyxDownloadBean();
		bean.setStartVar(0.6);
		bean.setCrtVar(0.61);
		bean.setEndVar(0.6);
		bean.setTitle("SecureSwitch v0.6.0 -> v0.6.1");
		bean.setMemo("This sample update file.");
		bean.setNexts(new String[] { "http://updates.example/update/v0.6.0/update.list.xml" });

		NyxDownloadItem portal = new NyxDownloadItem();
		portal.setFrom("http://updates.example/update/portal.war");
		portal.setTo("${nyx.home}/servlet/webapps/portal.war");
		portal.setDeply("confirm");
		portal.setMemo("Portal war file.");
		NyxDownloadItem ROOT = new NyxDownloadItem();
		ROOT.setFrom("http://updates.example/update/ROOT.war");
		ROOT.setTo("${nyx.home}/servlet/webapps/ROOT.war");
		ROOT.setDeply("confirm");
		ROOT.setMemo("ROOT war file.");

		bean.setItems(new NyxDownloadItem[] { portal, ROOT });

		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(bean);
		// Only flushed, not closed, so the caller's stream stays open.
		encoder.flush();
	}

	public String[] getStartUrls() {
		return startUrls;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

}
