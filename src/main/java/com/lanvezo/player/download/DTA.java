/*
 * Drives the download of one stream's clips and relays progress to an IObserverDTA. Init builds a
 * Downloader and an M3u8Loader, reports willInit and didInit with an estimated total size, and
 * queues every missing clip. It then runs the whole queue on the calling thread, so Init returns
 * only after downloading ends or is stopped, and then tears everything down. Downloader callbacks
 * are forwarded directly except progress, which is stored in fields and reported once a second by
 * a background thread. Stop sets bStop and nulls Loader and DL, and the loops here check bStop
 * between clips.
 */
package com.lanvezo.player.download;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.player.download.Interface.IDTA;
import com.lanvezo.player.download.Interface.IDownloader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DTA implements IDTA {
	private String TAG = "";
	// DownLoad
	private M3u8Loader Loader = null;
	IDownloader DL = null;

	// use for obserber
	private String m_strItemCode;
	private int m_nClipIndex;
	private int m_nPercent;
	private long m_lTotalFileSize = 0;
	private IObserverDTA Observer = null;
	private boolean bStop = false;
	private boolean bReady = false;

	public void Init(String strUrl, String strCode, IObserverDTA Observer) {
		Debug.Warn(TAG, "strUrl = " + strUrl);

		DL = new Downloader();
		regObserver();
		Loader = new M3u8Loader();

		String strFirstClipUrl;
		try{
			int fileSize = 0;
			HttpURLConnection httpConnection = null;
			// Uses the Observer parameter, because the field is assigned only after Loader.Init.
			if(!bStop&& Observer != null)Observer.willInit(strCode);
			Loader.Init(strUrl, strCode);
			this.Observer = Observer;
			strFirstClipUrl = Loader.GetURLByClipIndex(0);
			if(!bStop && Observer !=null){
				try {
					URL url = new URL(strFirstClipUrl);
					httpConnection = (HttpURLConnection) url.openConnection();
					int nStartPos = 0;
					String sProperty = "bytes=" + nStartPos + "-";


					httpConnection.setConnectTimeout(3 * 1000);
					httpConnection.setReadTimeout(3 * 1000);
					// Only the first clip's length is probed, with 3 s timeouts; any failure
					// leaves fileSize at 0.
					httpConnection.setRequestProperty("RANGE", sProperty);

					fileSize = httpConnection.getContentLength();
				} catch (Exception e) {
					if(null!=httpConnection)httpConnection.disconnect();
				}
			}
			// The total assumes every clip is as long as the first, e.g. 120 clips of 500,000
			// bytes give 60,000,000.
			if(!bStop && Observer != null)
				Observer.didInit(strCode, Loader.GetBandwith(), Loader.GetClipCounts(), 
						Loader.GetClipCounts()*fileSize);
			if (bStop) {DL.Clear(); }
			if (!bStop)
			{
				DownLoadVideo(strCode, 0);
			}		
		}catch(NullPointerException ex){
		}

		// Reached after downloading ends, or after a concurrent Stop nulled Loader or DL and a
		// later call threw the NullPointerException absorbed above; Destroy then ends the progress
		// thread and drops the observer.
		Destroy();
	}

	private void regObserver() {
		// Loops until bStop; wait(1000) on the thread itself is not notified here, so it acts as a
		// one-second pause and limits doingDownload reports to one per second.
		new Thread() {
			public void run() {
				while(!bStop) {
					try {
						// bReady stays false until the first progress callback, so nothing is
						// reported before a download starts.
						if (bReady) {
							// Destroy may clear Observer from another thread, so it is read once.
							IObserverDTA observer = Observer;
							if (observer != null) {
								observer.doingDownload(m_strItemCode, m_nClipIndex, m_nPercent, m_lTotalFileSize);
							}
						}
						synchronized (this) {
							wait(1000);
						}
					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			};
		}.start();
		
		DL.AddObserver("", new IDownloader.IObserverDownloader() {
			public void onLowSDCard(String strItemCode) {
				if (!bStop) if(Observer != null) Observer.onLowSDCard(strItemCode);
			}

			public void willDownload(String strItemCode, int nClipIndex, String strLocalFilename, long lTotalFileSize) {
				m_nPercent = 0;
				if (!bStop) if (Observer != null) Observer.willDownload(strItemCode, nClipIndex, lTotalFileSize);
			}

			// Only records values; the polling thread forwards them, which throttles progress
			// reports.
			public void doingDownload(String strItemCode, int nClipIndex, String strLocalFilename, int percent, long lTotalFileSize) {
				m_lTotalFileSize = lTotalFileSize;
				m_strItemCode = strItemCode;
				m_nClipIndex = nClipIndex;
				m_nPercent = percent;
				bReady = true;
			}

			public void didDownload(String strItemCode, int nClipIndex, String strLocalFilename)
			{
				m_nPercent = 0;
				if (!bStop ) if (Observer != null) Observer.didDownload(strItemCode, nClipIndex);
			}

			public void onCompleted(String strItemCode) {
				if (!bStop ) if (Observer != null) Observer.onCompleted(strItemCode);
			}
		});
	}

	public boolean DownLoadVideo(String itemCode, int nFromIndex) throws NullPointerException{
		boolean bSucc = true;
		int error_Clip_Count=0;

		for (int nIndex = 0; (nFromIndex + nIndex) < Loader.GetClipCounts() && !bStop; nIndex++) {
			// DownLoadClip returns false for a clip already on disk, so error_Clip_Count counts
			// existing clips; when all exist (possible only from index 0) onCompleted is sent here
			// because no download will fire it.
			if (!DownLoadClip(itemCode, (nFromIndex + nIndex))) {
				error_Clip_Count++;
			}
			Debug.Err(TAG, "nIndex = " + nIndex);
		}
		if(error_Clip_Count>0){
			if(error_Clip_Count==Loader.GetClipCounts()){
				if(Observer != null) {
					Observer.onCompleted(itemCode);
				}
			}
		}	
		//download task start
		if (!bStop ) {DL.DownloadStart();}
		
		// DownloadStart above has already worked through the queue on this thread; the result is
		// true in every case.
		return bSucc;
	}

	public boolean DownLoadClip(String itemCode, int nClipIndex) throws NullPointerException{
		
		boolean bNeedDownload = true;
	
		// check exist, 
		String strLocalFn = Loader.GetFilenameByClipIndex(nClipIndex);
		Debug.Msg(TAG, "Check File Exist : "+strLocalFn);
		// Observer is called without a null check, so Init must have stored a non-null observer.
		if (Cache.FindFile(strLocalFn)) {
			Observer.didDownload(itemCode, nClipIndex);
			bNeedDownload = false;
		} else {
			DL.DownloadByURL(itemCode, nClipIndex, Loader.GetURLByClipIndex(nClipIndex), strLocalFn, true);
		}
		// True means the clip was queued for download, false that it was already present.
		return bNeedDownload;
	}

	/**
	 * Downloader.Stop only sets a flag read between buffers, so a clip in progress halts at its
	 * next read.
	 */
	public void Stop() {
		bStop = true;
		if (Loader != null) {
			Loader.Stop();
		}
		Loader = null;
		
		if (DL != null) {
			DL.Stop();
		}
		DL = null;
	}

	/**
	 * Setting bStop also ends the progress thread; clearing Observer turns later forwarded
	 * callbacks into no-ops.
	 */
	public void Destroy() {
		if (Loader != null) {
			Loader.Clear();
		}
		Loader = null;

		if (DL != null) {
			DL.Destroy();
		}
		DL = null;

		bStop = true;
		Observer = null;
	}

	public List<Long> GetBandwith() {
		// Needs Loader, which Stop and Destroy set to null.
		return Loader.GetBandwith();
	}

	@Override
	public String GetURLByRate(long m_lCurRate) {
		String strUrl = null;
		try{
			// Any exception, including a null Loader after Stop or Destroy, yields null.
			strUrl = Loader.GetURLByRate(m_lCurRate);
		}catch(Exception e){
		}
		return strUrl;
	}

	@Override
	public String getFilename(int index) {
		return Loader.GetFilenameByClipIndex(index);
	}
}
