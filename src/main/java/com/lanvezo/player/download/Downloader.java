/*
 * Downloads queued clips one after another over HTTP into local files and reports each stage to
 * registered observers. DownloadByURL with a task only adds it to a concurrent queue;
 * DownloadStart then drains the queue on the caller's thread until it is empty or Stop sets bStop.
 * Each clip streams into an index-named .tmp file in FILE_DIRECTORY and is renamed to its target
 * path when finished. A clip is retried up to three times on failure, and a shortage of free space
 * clears the queue and stops the run. Destroy and Clear both null the observer list and buffer, so
 * later downloads cannot run.
 */
package com.lanvezo.player.download;

import android.util.Log;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.player.download.Interface.IDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Downloader implements IDownloader
{
	public String TAG = "Downloader";

	private boolean bStop = false;
	/**
	 * Bytes received across every clip this instance has downloaded, passed to observers as a
	 * running total.
	 */
	private long lTotalFileSize = 0;

	public String FILE_DIRECTORY = GlobalVar.GetM3u8CacheDir().toString() + "/";
	private int downloadBufferSize = 50 * 1024;
	/**
	 * One buffer shared by all downloads, which run one at a time.
	 */
	private byte[] downloadBuffer = new byte[downloadBufferSize];

	// <IObserverDownloader>
	private List<IObserverDownloader> m_aryObserver = new ArrayList<IObserverDownloader>();

	private ConcurrentLinkedQueue<DLTask> m_queTask = new ConcurrentLinkedQueue<DLTask>();

	private class DLTask {
		public String m_strItemCode;
		public int	  m_nClipIndex;
		public String m_strUrl;
		public String m_strFilename;
	}

	public void Destroy()
	{
		m_aryObserver.clear();
		m_aryObserver = null;

		downloadBuffer = null;
		Debug.Err(TAG, "Download Thread Closed");
	}

	public void Clear()
	{
		m_aryObserver.clear();
		m_aryObserver = null;

		downloadBuffer = null;
		Debug.Err(TAG, "Download Thread Closed");
	}

	public void AddObserver(String strName, IObserverDownloader observer)
	{
		m_aryObserver.add(observer);
	}

	public void setDownloadDir(String Dir){
		FILE_DIRECTORY = Dir ;
	}

	public String getDownloadDir(){
		return FILE_DIRECTORY ;
	}

	public boolean DownloadByURL(String itemCode, int ClipIndex, String url, String LocalFileName, boolean bAsync) {
		DLTask task = new DLTask();
		task.m_strItemCode = itemCode;
		task.m_nClipIndex = ClipIndex;
		task.m_strUrl = url;
		task.m_strFilename = LocalFileName;

		m_queTask.add(task);
			
		return true;
	}
	
	public void DownloadStart() {
		// Each task is polled before it runs, so while the last one downloads the queue is already
		// empty; exceptions from a task are swallowed and the next task is taken.
		DLTask task = m_queTask.poll();
		while (!bStop && task != null)
		{
			try {
				DownloadByURL(task);
			}catch (Exception e) {

			}
			task = m_queTask.poll();
		}
	}

	public void Stop()
	{
		// Only sets the flag; the read loop and DownloadStart see it at their next check.
		bStop = true;
	}

	private boolean DownloadByURL(DLTask task)
	{
		boolean bDownloaded = true;

		int ClipIndex = task.m_nClipIndex;
		String LocalFileName = task.m_strFilename;
		Debug.Warn(TAG, "DownloadByURL syn start : " + ClipIndex + ", " + task.m_strUrl + ", " + LocalFileName);
		// skip if the clip file already exists
		File clipFile = new File(LocalFileName);
		// An existing target returns false at once without notifying observers.
		if (!clipFile.exists()) {
			// The temp name depends only on the clip index, e.g. index 7 writes 7.tmp in
			// FILE_DIRECTORY, whatever the target's directory.
			String tempFileName = FILE_DIRECTORY + ClipIndex + ".tmp";
			HttpURLConnection httpConnection = null;
			FileOutputStream oSavedFile = null;
			InputStream input = null;
			int nIndex = 0;

			boolean isRetry = true;
			int timesOfRetry = 0;
			try {
				while (isRetry) {
					// begin DownLoad process

					for (nIndex = (0); nIndex < m_aryObserver.size(); nIndex++)	{
						// willDownload fires again at the start of each retry.
						m_aryObserver.get(nIndex).willDownload(task.m_strItemCode, task.m_nClipIndex, task.m_strFilename, lTotalFileSize);
					}

					try {
						URL url = new URL(task.m_strUrl);
						long lFileSize = 0;
						httpConnection = (HttpURLConnection)url.openConnection();
						// FileOutputStream truncates the temp file, so each attempt restarts from
						// byte 0, matching the bytes=0- range requested below.
						oSavedFile = new FileOutputStream(tempFileName);

						int nStartPos = 0;
						String sProperty = "bytes=" + nStartPos + "-";

						httpConnection.setConnectTimeout(5 * 1000);
						// Connect timeout is 5 s, read timeout 100 s.
						httpConnection.setReadTimeout(100000);
						httpConnection.setRequestProperty("RANGE", sProperty);

						input = httpConnection.getInputStream();
						// -1 when the server sends no length.
						long fileSize = httpConnection.getContentLength();

						// check sd 
						long lAvaildeSpace = Cache.GetFreeSpace();
						// Free space must exceed twice the announced length, e.g. a 4,000,000-byte
						// clip needs more than 8,000,000 free bytes; an unknown length of -1 lets
						// any free space pass.
						if (lAvaildeSpace > (2 * fileSize)) { // condition 2
							int nRead = 0;
							while ((nRead = input.read(downloadBuffer, 0, downloadBufferSize)) > 0 && !bStop) {
								// nPercent is in hundredths of a percent, 10000 * received /
								// length, e.g. 250,000 of 1,000,000 bytes gives 2500, meaning
								// 25.00%.
								int nPercent = 0;
								oSavedFile.write(downloadBuffer, 0, nRead);
								lFileSize += nRead;
								lTotalFileSize += nRead;

								for (nIndex = (0); nIndex < m_aryObserver.size(); nIndex++)	{
									// Without a Content-Length (-1, or 0) the percentage is unknown and stays 0.
									if (fileSize > 0) nPercent = Integer.parseInt(String.valueOf(10000 * lFileSize / fileSize));
									m_aryObserver.get(nIndex).doingDownload(task.m_strItemCode, ClipIndex, LocalFileName, nPercent, lTotalFileSize);
								}
							}

							Debug.Warn(TAG, "DownloadByURL: read end");
							input.close();
							input = null;
							oSavedFile.close();
							oSavedFile = null;
							httpConnection.disconnect();
							httpConnection = null;
						
							// A stopped download is not renamed and the finally block deletes its
							// temp file, so no partial clip appears under the target name.
							if (!bStop) { // Download success Rename
								File f = new File(tempFileName);
								f.renameTo(clipFile);
							}
							Debug.Warn(TAG, "DownloadByURL: Temp File -> clip file");
							
								// Success
								for (nIndex = (0); nIndex < m_aryObserver.size(); nIndex++)	{
									m_aryObserver.get(nIndex).didDownload(task.m_strItemCode, ClipIndex, LocalFileName);
									// The queue is empty only when this was the last task
									// DownloadStart polled, so onCompleted follows the final clip.
									if(m_queTask.isEmpty()){
										m_aryObserver.get(nIndex).onCompleted(task.m_strItemCode);
									}
								}
							
							break;
						} else { // condition 2
							for (nIndex = (0); nIndex < m_aryObserver.size(); nIndex++)	{
								m_aryObserver.get(nIndex).onLowSDCard(task.m_strItemCode);
							}
							// Clearing the queue and stopping ends DownloadStart after this clip.
							m_queTask.clear();
							Log.e(TAG, "");
							Stop();
							break;
						}  // end condition 2
					} catch (Exception ex) {
						if (null != input) {
							try{
								input.close();
							} catch(IOException e)
							{
								e.printStackTrace();
							}
							
							input = null;
						}
						if (null != oSavedFile) {
							try{
								oSavedFile.close();
							}catch(IOException e)
							{
								e.printStackTrace();
							}
							
							oSavedFile = null;
						}

						//Failed
						if (null != httpConnection) {
							httpConnection.disconnect();
							httpConnection = null;
						}

						// Streams and connection were closed above, so the next pass reopens them
						// from scratch.
						timesOfRetry++;
						// After the third failure the clip is given up, so the queue can end.
						if (timesOfRetry == 3) {
							isRetry = false;
							bDownloaded = false;
						}
					}

				}// end retry while
			} catch(Exception ex) {
				ex.printStackTrace();
				// Reached only by exceptions outside the inner try, such as from a willDownload
				// observer; the task goes back to the tail of the queue, where a running
				// DownloadStart meets it again.
				m_queTask.add(task);
				bDownloaded = false;
			}finally
			{
				if (null != httpConnection) {
					httpConnection.disconnect();
				}	
				// tmp file -> delete
				File f = new File(tempFileName);
				// Runs on every path; after a successful rename the temp file no longer exists.
				if (f.exists()) f.delete();
				
			}
		}else{
			return false;
		}
		Debug.Err(TAG, "DownloadByURL: End");
		return bDownloaded;
	}
}
