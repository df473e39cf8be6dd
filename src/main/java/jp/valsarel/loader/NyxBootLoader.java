/*
 * Wraps a URLClassLoader built from files, directories or URLs, so classes and resources can be
 * loaded from jar sets outside the application's class path. The File-based constructors turn
 * their arguments into a de-duplicated URL set through toURL. Readable regular files are added
 * directly, and directories are searched for readable entries ending in ".jar". Unreadable or
 * unconvertible entries are reported on SecureSwitchUtility's error stream and skipped rather than
 * thrown. The URL array, given or built, is kept and returned by getUrls.
 */
package jp.valsarel.loader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import jp.valsarel.SecureSwitchUtility;

public class NyxBootLoader {
	private URLClassLoader loader;
	private URL[] urls;
	/**
	 * Subdirectories pass only if their name ends in ".jar", so the recursion in toURL(File, Set)
	 * descends only into such directories, not into an ordinary directory such as "lib".
	 */
	private FileFilter jarFileFilter = new FileFilter() {
		public boolean accept(File pathname) {
			if (pathname == null)
				return false;
			if (!pathname.canRead())
				return false;
			if (!pathname.getName().endsWith(".jar"))
				return false;
			return true;
		}
	};

	/**
	 * With no parent given, URLClassLoader uses the system class loader as its delegation parent.
	 */
	public NyxBootLoader(File[] libs) {
		urls = toURL(libs);
		loader = new URLClassLoader(urls);
	}

	public NyxBootLoader(File[] libs, ClassLoader parent) {
		urls = toURL(libs);
		loader = new URLClassLoader(urls, parent);
	}

	public NyxBootLoader(File[] libs, ClassLoader parent,
			URLStreamHandlerFactory factory) {
		urls = toURL(libs);
		loader = new URLClassLoader(urls, parent, factory);
	}

	public NyxBootLoader(File[] files, File[] dirs) {
		urls = toURL(files, dirs);
		loader = new URLClassLoader(urls);
	}

	public NyxBootLoader(File[] files, File[] dirs, ClassLoader parent) {
		urls = toURL(files, dirs);
		loader = new URLClassLoader(urls, parent);
	}

	public NyxBootLoader(File[] files, File[] dirs, ClassLoader parent,
			URLStreamHandlerFactory factory) {
		urls = toURL(files, dirs);
		loader = new URLClassLoader(urls, parent, factory);
	}

	public NyxBootLoader(URL[] urls) {
		this.urls = urls;
		loader = new URLClassLoader(this.urls);
	}

	public NyxBootLoader(URL[] urls, ClassLoader parent) {
		this.urls = urls;
		loader = new URLClassLoader(this.urls, parent);
	}

	public NyxBootLoader(URL[] urls, ClassLoader parent,
			URLStreamHandlerFactory factory) {
		this.urls = urls;
		loader = new URLClassLoader(this.urls, parent, factory);
	}

	/**
	 * Each directory is added as a URL itself, so classes and resources stored loosely under it
	 * are found, and it is then searched for jars like the libs. Because the set is a HashSet, the
	 * order of the URLs, and so the loader's search order, does not follow the input order.
	 */
	private URL[] toURL(File[] libs, File[] dirs) {
		Set<URL> u = new HashSet<URL>();
		for (File f : libs) {
			toURL(f, u);
		}
		for (File f : dirs) {
			try {
				u.add(f.toURI().toURL());
			} catch (MalformedURLException e) {
				SecureSwitchUtility.getErr()
						.println("Illegal Dir '" + f.toString() + "'");
			}
			toURL(f, u);
		}
		return u.toArray(new URL[0]);
	}

	private URL[] toURL(File[] libs) {
		Set<URL> u = new HashSet<URL>();
		for (File f : libs) {
			toURL(f, u);
		}
		return u.toArray(new URL[0]);
	}

	private void toURL(File lib, Set<URL> urlSet) {
		if (lib == null)
			return;
		if (!lib.canRead()) {
			SecureSwitchUtility.getErr()
					.println("Can't read '" + lib.toString() + "'");
			return;
		}
		// A readable file is added whatever its name; the ".jar" check applies only to entries
		// found inside directories.
		if (lib.isFile()) {
			try {
				urlSet.add(lib.toURI().toURL());
			} catch (MalformedURLException e) {
				SecureSwitchUtility.getErr()
						.println("Illegal File '" + lib.toString() + "'");
			}
			return;
		}
		if (lib.isDirectory()) {
			for (File f : lib.listFiles(jarFileFilter)) {
				toURL(f, urlSet);
			}
			return;
		}
	}

	/**
	 * クラスをロードします.
	 * 
	 * @param name
	 * @return
	 * @throws ClassNotFoundException
	 */
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return loader.loadClass(name);
	}

	/**
	 * リソースを検索します.
	 * 
	 * @param name
	 * @return
	 */
	public URL findResource(String name) {
		return loader.findResource(name);
	}

	/**
	 * リソースを検索します.
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public Enumeration<URL> findResources(String name) throws IOException {
		return loader.findResources(name);
	}

	/**
	 * ローダーに渡したURLを返します.
	 * 
	 * @return
	 */
	public URL[] getUrls() {
		return urls;
	}
}
