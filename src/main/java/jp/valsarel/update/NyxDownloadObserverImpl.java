/*
 * Prints download progress to SecureSwitchUtility's output stream. startFile stores the length and
 * target file that downloading and endFile later use, so the calls for one file must come in the
 * order startFile, then downloading, then endFile.
 */
package jp.valsarel.update;

import java.io.File;
import java.net.URL;

import jp.valsarel.SecureSwitchUtility;

public class NyxDownloadObserverImpl implements NyxDownloadObsever {

	private long contentLength = 0;
	private File writeFile = null;

	@Override
	public void startDownloadBean(URL url) {
		SecureSwitchUtility.getOut().println("Start Download Bean " + url);
	}

	@Override
	public void endDownloadBean(String status) {
		SecureSwitchUtility.getOut().println(" " + status);
	}

	@Override
	public void startDownload(int crtCount, int maxCount) {
		SecureSwitchUtility.getOut().println(
				"Start Download. (" + crtCount + "/" + maxCount + ")");
	}

	@Override
	public void startFile(URL url, File writeFile, long contentLength) {
		this.contentLength = contentLength;
		SecureSwitchUtility.getOut().println(
				" Down Loading " + url + " Size " + (contentLength / 1024)
						+ "kbyte");
		this.writeFile = writeFile;
	}

	@Override
	public void downloading(long crtLength) {
		// Percentage of the length given to startFile; for example, 512 of 2048 bytes gives 25.0,
		// printed as "25%". The leading "\r" rewrites the same console line on each call.
		double p = (double) crtLength / (double) contentLength * 100d;
		SecureSwitchUtility.getOut().print(
				"\r To " + writeFile + " " + (int) p + "%");
	}

	@Override
	public void endFile(String status) {
		SecureSwitchUtility.getOut().println(
				"\r To " + writeFile + " " + status);
	}

	@Override
	public void endDownload(String status) {
		SecureSwitchUtility.getOut().println(" " + status);
	}

}
