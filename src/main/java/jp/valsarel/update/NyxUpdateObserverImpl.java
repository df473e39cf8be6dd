/*
 * Prints update progress to SecureSwitchUtility's output stream. Package lines are indented by one
 * space and item lines by three, so items appear nested under their package.
 */
package jp.valsarel.update;

import java.io.File;

import jp.valsarel.SecureSwitchUtility;

public class NyxUpdateObserverImpl implements NyxUpdateObserver {

	@Override
	public void endUpdate(String status) {
		SecureSwitchUtility.getOut().println(" " + status);
	}

	@Override
	public void startUpdate(File beanFile, NyxDownloadBean bean, int crtCount,
			int maxCount) {
		
		SecureSwitchUtility.getOut().println(
				"Update " + bean.getTitle() + " (" + crtCount
						+ "/" + maxCount + ")");
		SecureSwitchUtility.getOut().println(" (" + bean.getMemo() + ")");		
	}

	@Override
	public void endUpdateFile(String status) {
		SecureSwitchUtility.getOut().println("   " + status);		
	}

	@Override
	public void startUpdateFile(NyxDownloadItem item, String message, int crtCount,
			int maxCount) {
		// The memo and the source-to-target message go on separate lines, followed by the item's
		// position, for example "(2/5)".
		SecureSwitchUtility.getOut().println(
				" * " + item.getMemo() + "\n   " + message + " ("
						+ crtCount + "/" + maxCount + ")");
	}
}
