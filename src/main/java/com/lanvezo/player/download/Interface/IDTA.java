/*
 * Declares a download controller that is set up by Init with a URL, a directory and an observer
 * and ended by Stop and Destroy. Its nested observer receives progress and completion callbacks
 * keyed by an item code string.
 */
package com.lanvezo.player.download.Interface;

import java.util.List;

public interface IDTA {
	public void Init(String url,String dir, IObserverDTA oDTA);
	public void Stop();
	public void Destroy();
		
	public String GetURLByRate(long bitRate);
	public String getFilename(int itemIndex);
	public interface IObserverDTA {
		public void willInit(String itemCode);
		public void didInit(String itemCode, List<Long> bandwidthList,int filesize,int ts_counts);
		public void doingDownload(String itemCode,int progress,int index,long bitRate);
		public void willDownload(String itemCode,int index,long bitRate);
		public void didDownload(String itemCode,int index);
		public void onLowSDCard(String itemCode);
		public void onCompleted(String itemCode);
	}
}
