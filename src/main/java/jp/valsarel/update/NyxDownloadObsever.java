package jp.valsarel.update;

import java.io.File;
import java.net.URL;

/**
 * The console implementation keeps the file and length from startFile, so for each file startFile
 * must come before downloading and endFile.
 */
public interface NyxDownloadObsever {
	/**
	 * Bean ダウンロードのURL
	 * 
	 * @param url
	 */
	public void startDownloadBean(URL url);

	/**
	 * ファイルのダウンロード開始
	 * 
	 * @param crtCount
	 * @param maxCount
	 */
	public void startDownload(int crtCount, int maxCount);

	/**
	 * ファイルDL開始
	 * 
	 * @param url
	 * @param writeFile
	 * @param contentLength
	 */
	public void startFile(URL url, File writeFile, long contentLength);

	/**
	 * 現在のデータ量
	 * 
	 * @param crtLength
	 */
	public void downloading(long crtLength);

	/**
	 * ファイルDL終了メッセージ
	 * 
	 * @param status
	 */
	public void endFile(String status);

	/**
	 * BEANファイルダウロードの終了メッセージ
	 * 
	 * @param status
	 */
	public void endDownloadBean(String status);

	/**
	 * 全ダウンロードの終了メッセージ
	 * 
	 * @param status
	 */
	public void endDownload(String status);
}
