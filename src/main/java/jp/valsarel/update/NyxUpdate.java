/*
 * Applies update packages, found as subdirectories of an update directory, to a home directory.
 * update reads the current kernel version through the loader, lists the update directory's entries
 * except one named "0.0", sorts them by path and passes them to updateMain. For each entry,
 * updateMain decodes its update.list.xml, checks the version range and asks the user on the
 * console. It then copies each listed item from the package's source directory over its target,
 * reporting every step to the NyxUpdateObserver.
 */
package jp.valsarel.update;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.TreeSet;

import jp.valsarel.SecureSwitchUtility;
import jp.valsarel.loader.NyxBootLoader;

public class NyxUpdate {
	private File nyxHome;
	private File updateDir;
	private NyxUpdateObserver obsever;

	public NyxUpdate(File nyxHome, File updateDir, NyxUpdateObserver obsever)
			throws IOException {
		this.nyxHome = nyxHome;
		this.updateDir = updateDir;
		this.obsever = obsever;
		// canRead is checked first, so a path that does not exist fails with IOException rather
		// than FileNotFoundException.
		if (!this.updateDir.canRead()) {
			throw new IOException("Don't read directory. " + this.updateDir);
		}
		if (!this.updateDir.isDirectory()) {
			throw new FileNotFoundException("Not directory. " + this.updateDir);
		}
	}

	public void update(NyxBootLoader loader) throws IOException,
			SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		double crtVer = SecureSwitchUtility.loadCrtKernelVersion(loader);
		// TreeSet orders Files by pathname, so packages are applied in lexical name order; for
		// example, "1.10" comes before "1.2".
		TreeSet<File> list = new TreeSet<File>();

		File[] fl = updateDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return !"0.0".equals(pathname.getName());
			}
		});

		list.addAll(Arrays.asList(fl));

		updateMain(list.toArray(new File[0]), crtVer);
	}

	private void updateMain(File[] nexts, double crtVer) throws IOException {

		// Clears any earlier yesall or noall answer, so the first prompts of this run are asked.
		SecureSwitchUtility.setUseAll(false);

		for (int i = 0; i < nexts.length; i++) {

			File beanFile = new File(nexts[i], "update.list.xml");
			NyxDownloadBean bean = loadBean(beanFile);
			obsever.startUpdate(beanFile, bean, i + 1, nexts.length);

			boolean ignore = false;
			// Example: a current version of 1.5 against a range of 1.0 to 1.4 prompts "Ignore
			// Update?". Yes applies the package without the Update Start prompt; no skips the
			// package.
			if (crtVer < bean.getStartVar() || bean.getEndVar() < crtVer) {
				String message = "  Unmatch version. Current=" + crtVer
						+ " target=" + bean.getStartVar() + " - "
						+ bean.getEndVar();
				SecureSwitchUtility.getOut().println(message);
				if (SecureSwitchUtility.getYesNo(" Ignore Update? > ", false)) {
					ignore = true;
				} else {
					obsever.endUpdate("Update Skip.");
					continue;
				}
			}

			if (!ignore) {
				if (!SecureSwitchUtility.getYesNo(" Update Start? > ", false)) {
					obsever.endUpdate("Update Skip.");
					continue;
				}
			}

			NyxDownloadItem[] item = bean.getItems();
			// Clears any replayed answer, so the first Orverride prompt of this package is asked.
			SecureSwitchUtility.setUseAll(false);
			for (int j = 0; j < item.length; j++) {
				// Example: "${nyx.home}/lib/a.jar" with home /opt/nyx becomes
				// "/opt/nyx/lib/a.jar". Stripping the home path gives "/lib/a.jar", which resolves
				// under updateDir/<crtVar>, such as updateDir/1.2/lib/a.jar. String.valueOf gives
				// "2.0" for a crtVar of 2.
				String to = item[j].getTo().replace("${nyx.home}",
						nyxHome.getAbsolutePath());
				String from = to.trim().replace(nyxHome.getAbsolutePath(), "");
				File toFile = new File(to);
				File fromFile = new File(new File(updateDir, String
						.valueOf(bean.getCrtVar())), from);
				String message = fromFile.getAbsolutePath() + " => "
						+ toFile.getAbsolutePath();
				obsever.startUpdateFile(item[j], message, j + 1, item.length);
				// Only items whose trimmed deply equals "confirm" prompt the user; any other value
				// is copied without asking. A yesall or noall given here is replayed for later
				// confirm items.
				if (Depry.CONFIRM.code.equals(item[j].getDeply().trim())) {
					if (!SecureSwitchUtility.getYesNo("   Orverride? > ", true)) {
						obsever.endUpdateFile("Skip.");
						continue;
					}
				}
				copy(fromFile, toFile);
				obsever.endUpdateFile("Copyed.");
			}

			obsever.endUpdate("Update Complete.");
		}
	}

	/**
	 * readObject returns the first object in the XML; the cast throws ClassCastException if it is
	 * not a NyxDownloadBean.
	 */
	private NyxDownloadBean loadBean(File beanFile) throws IOException {
		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(
				new FileInputStream(beanFile)));
		NyxDownloadBean bean = (NyxDownloadBean) decoder.readObject();
		decoder.close();
		return bean;
	}

	/**
	 * Creates the target's parent directories, then truncates the target and transfers the source
	 * into it starting at offset 0.
	 */
	private void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		FileChannel fromChan = new FileInputStream(from).getChannel();
		FileChannel toChan = new FileOutputStream(to).getChannel();
		fromChan.transferTo(0, fromChan.size(), toChan);
		fromChan.close();
		toChan.close();
	}

	/**
	 * Deployment modes with the strings matched against item deply values; updateMain compares
	 * only CONFIRM.
	 */
	private enum Depry {
		COPY("copy"), CONFIRM("confirm");
		private String code = "copy";

		private Depry(String code) {
			this.code = code;
		}

	}
}
