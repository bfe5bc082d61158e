/*
 * Declares a downloader driven by URL strings. DownloadByURL takes a URL with a segment index, a
 * catalog and a segment URL and returns a boolean. AddObserver registers callbacks under a URL,
 * and those callbacks report that URL together with the segment index and segment URL.
 * DownloadStart begins the work, and Stop, Clear and Destroy end it.
 */
package com.lanvezo.player.download.Interface;

public interface IDownloader {
	public interface IObserverDownloader {
		public void willDownload(String strURL,int ts_index, String strURL_ts,long itemTotalSize);//即将下载STRURL
		public void doingDownload(String strURL,int ts_index,String strURL_ts,int progress,long downloadSize);//正在下载STRURL的进度
		public void didDownload(String strURL,int ts_index,String strURL_ts);//已经下载完成STRURL
		public void onLowSDCard(String strURL);//SD卡空间不足
		public void onCompleted(String strURL);//所有URL下载完毕
	}
	
	public void DownloadStart();//启动下载
	public void Stop();//停止下载
	public void Destroy();//销毁下载器
	public boolean DownloadByURL(String strURL,int ts_index, String strCatalog,String strURL_ts,boolean iterator);
	public void AddObserver(String strURL,IObserverDownloader oDownloader);
	
	public void setDownloadDir(String strURLPrefix);
	public String getDownloadDir();
	public void Clear();
}
