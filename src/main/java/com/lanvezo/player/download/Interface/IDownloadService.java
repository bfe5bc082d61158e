/*
 * Declares only a nested observer for download events keyed by item code. Unlike IDTA's observer,
 * its doingDownload also passes a size and free space, didDownload adds an nCode, and onNetUnable
 * is extra.
 */
package com.lanvezo.player.download.Interface;

import java.util.List;

public interface IDownloadService {

	public interface IObserverDownload {
		public void willInit(String itemCode);
		public void didInit(String itemCode, List<Long> bandwidthList,int filesize,int ts_counts);
		public void doingDownload(String itemCode,int progressIndex,int progress,long size,int freeSpace);
		public void willDownload(String itemCode,int progressIndex);
		public void didDownload(String itemCode,int nCode,int index);
		public void onLowSDCard(String itemCode);//SD卡容量不足
		public void onCompleted(String itemCode);
		public void onNetUnable();			     //网络中断
	}

}
