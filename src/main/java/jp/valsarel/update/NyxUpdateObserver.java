package jp.valsarel.update;

import java.io.File;

/**
 * Progress callbacks for applying updates. crtCount and maxCount are printed as
 * "crtCount/maxCount", and their range is not checked.
 */
public interface NyxUpdateObserver {
	/**
	 * アップデートの開始説明
	 * 
	 * @param beanFile
	 * @param bean
	 * @param crtCount
	 * @param maxCount
	 */
	public void startUpdate(File beanFile, NyxDownloadBean bean, int crtCount,
			int maxCount);

	/**
	 * ファイルのアップデート開始
	 * 
	 * @param item
	 * @param message
	 * @param crtCount
	 * @param maxCount
	 */
	public void startUpdateFile(NyxDownloadItem item, String message, int crtCount,
			int maxCount);

	/**
	 * ファイルのアップデート終了メッセージ
	 * 
	 * @param status
	 */
	public void endUpdateFile(String status);

	/**
	 * アップデートの終了メッセージ
	 * 
	 * @param status
	 */
	public void endUpdate(String status);
}
