/*
 * Downloads an HTTP Live Streaming video to local storage as one file. connect fetches the
 * playlist. For a variant playlist it picks the highest-bandwidth entry and loads its media
 * playlist, sums segment durations and estimates the total size from one segment. download then
 * fetches each missing segment through a lazily created TSDownloader, decrypts AES-128 segments
 * with keys cached per key URI, and writes each segment to an indexed temp file, so a later run
 * skips segments already on disk. combineFiles then joins the temp files into the completed file
 * and reports progress through OnDownloadListener, while close, guarded by the session lock, stops
 * the loops through mIsClosed.
 */
package com.lanvezo.common.LocalPlayback.httplive;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvezo.common.LocalPlayback.tools.AESCBCDecryptor;
import com.lanvezo.common.LocalPlayback.tools.EncryptHelper;
import com.lanvezo.common.LocalPlayback.tools.ExternalStorageHelper;
import com.lanvezo.common.LocalPlayback.tools.HttpManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LiveSession {

	private static final String TAG = "LiveSession";

	/**
	 * Number of GET attempts fetchPlaylist makes on one URL before giving up.
	 */
	private static final int MAX_NUM_RETRIES = 3;

	// share of the overall progress taken by downloading the segments
	private static final double DOWNLOAD_PROGRESS_PERCENT = 0.8999999985098839;

	// share of the overall progress taken by combining the segments
	private static final double COMBINE_PROGRESS_PERCENT = 0.10000000149011612;

	/**
	 * One variant stream from a master playlist: its declared bandwidth and the URI of its media
	 * playlist.
	 */
	private static class BandwidthItem {

		int mBandwidth;
		String mURI;

		@Override
		public String toString() {
			return "BandwidthItem [mBandwidth=" + mBandwidth + ", mURI="
					+ mURI + "]";
		}

	};

	/**
	 * Orders variants by ascending bandwidth, so after sorting the last item has the highest
	 * bandwidth.
	 */
	private static Comparator<BandwidthItem> sBandwidthComparator = new Comparator<BandwidthItem>() {

		@Override
		public int compare(BandwidthItem lhs, BandwidthItem rhs) {
			return lhs.mBandwidth < rhs.mBandwidth ? -1 : (lhs.mBandwidth == rhs.mBandwidth ? 0
					: 1);
		}
	};

	/**
	 * Variants sorted by bandwidth; stays empty when the connect URL is already a media playlist,
	 * in which case mMasterURL itself is fetched.
	 */
	private List<BandwidthItem> mBandwidthItems = new ArrayList<BandwidthItem>();

	private String mMasterURL;
	/**
	 * Media playlist whose items are the segments; set by fetchSubPlaylist, so download needs a
	 * successful connect first.
	 */
	private M3UParser mPlaylist;
	/**
	 * Estimated bytes of the whole video, extrapolated from one segment's content length.
	 */
	private int mEstimateFileSize;
	/**
	 * Bytes in the completed file; -1 until a completed file is found or combined, and reset to -1
	 * if combining is cancelled.
	 */
	private int mRealFileSize = -1;

	// in seconds
	private double mDuration;
	/**
	 * Duration of segments finished in the current download() call; the per-segment progress
	 * callback also reads it to place partial progress.
	 */
	private double mDownloadedDuration;

	/**
	 * Created on first use under the session lock, and closed by close().
	 */
	private TSDownloader mTSDownloader;

	/**
	 * True only when connect ended without finding a finished file and the session was not closed,
	 * meaning download work remains.
	 */
	private boolean mInitCheck = false;

	/**
	 * Holds the completed file; the temp directory is created under it.
	 */
	private File mBaseDirectory;
	/**
	 * Holds one file per downloaded segment, and is deleted after a successful combine.
	 */
	private File mTempDirectory;

	/**
	 * Set by close(); download and combineFiles check it so a running download stops between
	 * segments or between reads.
	 */
	private boolean mIsClosed = false;

	/**
	 * Indices of segments still to fetch; a failed index is re-added at the tail, so the other
	 * segments go first.
	 */
	private ConcurrentLinkedQueue<Integer> mTaskQueue = new ConcurrentLinkedQueue<Integer>();

	private OnDownloadListener mOnDownloadListener;

	/**
	 * Fetched AES keys stored under the MD5 of their key URI, so segments that share a key fetch
	 * it only once.
	 */
	private Map<String, byte[]> mAESKeyMap = new HashMap<String, byte[]>();

	public LiveSession(File baseDirectory) {
		mBaseDirectory = baseDirectory;
		mTempDirectory = ExternalStorageHelper.getStorageDir(mBaseDirectory,
				"tmp");
	}

	/**
	 * Loads the playlists and decides whether a download is needed. An empty URL returns with
	 * nothing set. A master item without a bandwidth value throws, and fetchSubPlaylist throws
	 * when the media playlist cannot load or has no end. If the finished file already exists and
	 * no temp segments remain, onCompleted fires at once and initCheck stays false.
	 */
	public void connect(String url) throws HttpLiveException {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		mMasterURL = url;

		// A null result (fetch or parse failure) is not treated as an error here: fetchSubPlaylist
		// fetches mMasterURL again and throws if that also fails.
		M3UParser playlist = fetchPlaylist(url);
		if (playlist != null && playlist.isVariantPlaylist()) {
			mBandwidthItems.clear();

			final int N = playlist.size();
			for (int i = 0; i < N; ++i) {
				BandwidthItem item = new BandwidthItem();

				M3UParser.Item tmp = playlist.itemAt(i);

				Bundle meta = tmp.mMeta;

				if (meta == null || !meta.containsKey("bandwidth")) {
					throw new HttpLiveException();
				}

				item.mBandwidth = meta.getInt("bandwidth");
				item.mURI = tmp.mURI;

				mBandwidthItems.add(item);
			}

			Collections.sort(mBandwidthItems, sBandwidthComparator);

			for (BandwidthItem item : mBandwidthItems) {
				Log.d(TAG, item.toString());
			}
		}

		fetchSubPlaylist();

		File completed = getCompletedFile();
		// A completed file only counts as finished when no temp segments remain; otherwise the
		// session resumes downloading. The file name depends on mDuration, so fetchSubPlaylist()
		// must run first.
		if (!(mTempDirectory.exists() && mTempDirectory.isDirectory() && mTempDirectory
				.list().length != 0)
				&& completed != null
				&& completed.exists()
				&& completed.isFile()) {
			mRealFileSize = (int) completed.length();
			if (mOnDownloadListener != null) {
				mOnDownloadListener.onCompleted();
			}
		} else {
			// Stays false if close() ran during connect, so the caller does not start a download.
			mInitCheck = !mIsClosed;
		}
	}

	public boolean initCheck() {
		return mInitCheck;
	}

	public double getDuration() {
		return mDuration;
	}

	public int getEstimateFileSize() {
		return mEstimateFileSize;
	}

	public int getRealFileSize() {
		return mRealFileSize;
	}

	/**
	 * Must follow a successful connect. The first pass counts segments already on disk toward
	 * progress and queues the rest, and the second pass drains the queue. Low storage calls
	 * onLowExternalStorage and returns without combining. A close() during the loop also returns
	 * early and keeps the temp files for a later resume.
	 */
	public void download() throws HttpLiveException {
		if (mIsClosed) {
			return;
		}

		// Reset because every call recomputes progress from the files on disk.
		mDownloadedDuration = 0;

		final int N = mPlaylist.size();
		for (int i = 0; i < N; ++i) {
			if (isDownloaded(i)) {
				double duration = getTSDuration(i);
				mDownloadedDuration += duration;
				double percent = (mDownloadedDuration / mDuration)
						* DOWNLOAD_PROGRESS_PERCENT;

				if (mOnDownloadListener != null) {
					mOnDownloadListener.onDownload(percent);
				}
			} else {
				mTaskQueue.add(i);
			}
		}

		Integer taskIndex = 0;
		// Failures allowed before giving up, shared by all segments. Example: 400 queued segments
		// give max(10, 20) = 20, so the 21st failure drives the count to -1 and throws.
		int tolerableErrorNum = Math.max(10, mTaskQueue.size() / 20);
		while (!mIsClosed && (taskIndex = mTaskQueue.poll()) != null) {
			if (taskIndex >= 0 && taskIndex < mPlaylist.size()) {
				// Re-checked when polled: an index whose temp file exists by now is counted toward
				// progress instead of fetched again.
				if (isDownloaded(taskIndex)) {
					double duration = getTSDuration(taskIndex);
					mDownloadedDuration += duration;
					double percent = (mDownloadedDuration / mDuration)
							* DOWNLOAD_PROGRESS_PERCENT;

					if (mOnDownloadListener != null) {
						mOnDownloadListener.onDownload(percent);
					}
				} else {
					try {
						downloadTS(taskIndex);
					} catch (HttpLiveException e) {
						e.printStackTrace();

						--tolerableErrorNum;
						if (tolerableErrorNum < 0) {
							throw new HttpLiveException();
						} else {
							mTaskQueue.add(taskIndex);
						}

						continue;
					} catch (LowExternalStorageException e) {
						e.printStackTrace();

						if (mOnDownloadListener != null) {
							mOnDownloadListener.onLowExternalStorage();
						}

						return;
					}
				}
			}
		}

		if (mIsClosed) {
			return;
		}

		try {
			// combineFiles returns false when closed partway through, so onCompleted is not sent
			// in that case.
			if (combineFiles() && mOnDownloadListener != null) {
				mOnDownloadListener.onCompleted();
			}
		} catch (LowExternalStorageException e) {
			e.printStackTrace();

			if (mOnDownloadListener != null) {
				mOnDownloadListener.onLowExternalStorage();
			}

			return;
		}
	}

	public void close() {
		// This lock is shared with the lazy TSDownloader creation in downloadTS and decryptBuffer.
		// The closed downloader stays, so a download already past that creation gets null from it.
		synchronized (this) {
			if (mTSDownloader != null) {
				mTSDownloader.close();
			}

			// Once set, download and combineFiles stop at their next loop check.
			this.mIsClosed = true;
		}
	}

	/**
	 * Repeats the GET while it returns null, up to MAX_NUM_RETRIES times. Returns null if every
	 * attempt fails or if the text does not parse (initCheck false).
	 */
	private M3UParser fetchPlaylist(String url) {
		String playlist = null;
		int numRetries = 0;
		while (playlist == null && numRetries < MAX_NUM_RETRIES) {
			playlist = HttpManager.openUrl(url, "GET", null);
			++numRetries;
		}
		if (playlist == null) {
			return null;
		}

		M3UParser ret = new M3UParser(url, playlist);
		if (!ret.initCheck()) {
			ret = null;
		}

		return ret;
	}

	/**
	 * Picks the last, highest-bandwidth variant; gives -1 when there are none, a case
	 * fetchSubPlaylist avoids by checking the size first.
	 */
	private int getBandwidthIndex() {
		return mBandwidthItems.size() - 1;
	}

	/**
	 * Loads the chosen media playlist into mPlaylist and computes mDuration and mEstimateFileSize.
	 * Throws if the playlist cannot load, if it is not complete (mDuration becomes -1), or if the
	 * sample segment reports no length.
	 */
	private void fetchSubPlaylist() throws HttpLiveException {
		int bandwidthIndex = getBandwidthIndex();

		String url;
		if (mBandwidthItems.size() > 0) {
			url = mBandwidthItems.get(bandwidthIndex).mURI;
		} else {
			url = mMasterURL;
		}

		M3UParser playlist = fetchPlaylist(url);

		if (playlist == null) {
			Log.d(TAG, String.format("failed to load playlist at url '%s'",
					url));
			throw new HttpLiveException();
		} else {
			mPlaylist = playlist;
		}

		if (!mPlaylist.isComplete()) {
			mDuration = -1.0;
			throw new HttpLiveException();
		}

		mDuration = 0;

		final int N = mPlaylist.size();
		for (int i = 0; i < N; i++) {
			mDuration += getTSDuration(i);
		}
		Log.d(TAG, "mDuration: " + mDuration);

		// 预估视频文件的大小
		int index = mPlaylist.size() / 2;

		M3UParser.Item item = mPlaylist.itemAt(index);
		int size = HttpManager.getContentLength(item.mURI);

		if (size < 0) {
			throw new HttpLiveException();
		}

		double duration = getTSDuration(index);

		Log.i(TAG, "mEstimateFileSize = " + size + " * " + mDuration + " / "
				+ duration);

		// Scales the sample's bytes by total duration over sample duration. Example: a 500000-byte
		// segment of 10 in a total of 600 gives 500000 * 60 = 30000000; the int cast truncates.
		mEstimateFileSize = (int) (size * (mDuration / duration));

		Log.d(TAG, "mEstimateFileSize: " + mEstimateFileSize);
	}

	/**
	 * Reads the 'durationUs' value the parser stored for a segment. mDuration and every progress
	 * ratio are built from these same values. Throws for an index past the end or for a segment
	 * without that value.
	 */
	private double getTSDuration(int playlistIndex) throws HttpLiveException {
		if (mPlaylist == null || mPlaylist.size() <= playlistIndex) {
			throw new HttpLiveException();
		}

		M3UParser.Item item = mPlaylist.itemAt(playlistIndex);
		Bundle itemMeta = item.mMeta;
		if (itemMeta == null || !itemMeta.containsKey("durationUs")) {
			throw new HttpLiveException();
		}

		return itemMeta.getDouble("durationUs");
	}

	/**
	 * A segment counts as downloaded once its temp file exists. writeToFile writes to a '.part'
	 * file and renames it, so an interrupted write does not count.
	 */
	private boolean isDownloaded(int playlistIndex) {
		File target = getTempFile(playlistIndex);
		return target != null && target.exists() && target.isFile();
	}

	/**
	 * Fetches one segment, decrypts it in place, stores it as its temp file, then adds its
	 * duration to mDownloadedDuration and reports progress. Every fetch, decrypt or write failure
	 * becomes HttpLiveException, so download() can requeue the index.
	 */
	private void downloadTS(final int playlistIndex) throws HttpLiveException,
			LowExternalStorageException {
		Bundle meta = mPlaylist.meta();
		final int firstSeqNumberInPlaylist;
		if (meta != null && meta.containsKey("media-sequence")) {
			firstSeqNumberInPlaylist = meta.getInt("media-sequence");
		} else {
			firstSeqNumberInPlaylist = 0;
		}

		if (playlistIndex >= mPlaylist.size()) {
			throw new HttpLiveException();
		}

		// Sequence number used for the default AES IV. Example: media-sequence 100 and index 5
		// give 105.
		final int seqNumber = firstSeqNumberInPlaylist + playlistIndex;

		M3UParser.Item item = mPlaylist.itemAt(playlistIndex);

		String url = item.mURI;
		final double duration = getTSDuration(playlistIndex);

		synchronized (this) {
			if (mTSDownloader == null) {
				mTSDownloader = new TSDownloader();
			}
		}

		Log.i(TAG, "start download ts" + playlistIndex);

		byte[] buffer = mTSDownloader
				.download(url, new TSDownloader.OnDownloadListener() {

					@Override
					public void onDownload(double percent) {
						Log.d(TAG, "ts" + playlistIndex + ": " + percent);

						// Adds this segment's duration, weighted by the downloader's percent, to
						// the finished duration, then scales the result into the download share.
						double _percent = ((mDownloadedDuration + duration
								* percent) / mDuration)
								* DOWNLOAD_PROGRESS_PERCENT;
						Log.d(TAG, "[" + mDownloadedDuration + ", "
								+ duration + ", " + percent + "]");
						if (mOnDownloadListener != null) {
							mOnDownloadListener.onDownload(_percent);
						}
					}

				});

		Log.i(TAG,
				"finish download ts" + playlistIndex + ", buffer "
						+ (buffer == null ? "==" : "!=") + " null");
		if (buffer == null) {
			throw new HttpLiveException();
		}

		int len = decryptBuffer(playlistIndex, buffer, seqNumber);
		if (len == -1) {
			throw new HttpLiveException();
		}

		writeToFile(getTempFile(playlistIndex), buffer, len);

		mDownloadedDuration += duration;
		double percent = (mDownloadedDuration / mDuration)
				* DOWNLOAD_PROGRESS_PERCENT;

		if (mOnDownloadListener != null) {
			mOnDownloadListener.onDownload(percent);
		}
	}

	/**
	 * Returns the number of usable bytes in buffer, or -1 when the key, IV or method cannot be
	 * handled. Key info comes from the nearest item at or before playlistIndex that carries
	 * 'cipher-method', so a key declared once applies to the segments after it. When no method is
	 * found, the data is treated as plain and its length is unchanged.
	 */
	private int decryptBuffer(final int playlistIndex, byte[] buffer,
			int seqNumber) {
		// find key info
		boolean found = false;
		Bundle itemMeta = null;

		String method = null;

		for (int i = playlistIndex; i >= 0; i--) {
			M3UParser.Item item = mPlaylist.itemAt(i);
			Bundle _itemMeta = item.mMeta;
			if (_itemMeta != null && _itemMeta.containsKey("cipher-method")) {
				found = true;
				itemMeta = _itemMeta;
				method = _itemMeta.getString("cipher-method");
				break;
			}
		}

		if (!found) {
			method = "NONE";
		}

		int len = -1;

		// The do/while(false) block lets each failure break out with len still -1.
		do {
			if ("NONE".equals(method)) {
				len = buffer.length;
			} else if ("AES-128".equals(method)) {
				if (itemMeta == null || !itemMeta.containsKey("cipher-uri")) {
					Log.d(TAG, "Missing key uri");
					break;
				}

				String keyURI = itemMeta.getString("cipher-uri");
				if (TextUtils.isEmpty(keyURI)) {
					break;
				}

				// Keys are looked up by the MD5 of their URI and fetched through the shared
				// downloader only on a miss.
				byte[] key = mAESKeyMap
						.get(EncryptHelper.encryptMD5(keyURI));
				if (key == null) {
					synchronized (this) {
						if (mTSDownloader == null) {
							mTSDownloader = new TSDownloader();
						}
					}

					key = mTSDownloader.download(keyURI, null);
				}
				if (key == null) {
					Log.i(TAG,
							String.format("failed to fetch cipher key from '%s'.",
									keyURI));
					break;
				}
				mAESKeyMap.put(EncryptHelper.encryptMD5(keyURI), key);
				byte[] ivec = null;
				if (itemMeta != null && itemMeta.containsKey("cipher-iv")) {
					String sval = itemMeta.getString("cipher-iv");
					// An explicit IV must be '0x' or '0X' followed by 32 hex digits: 34 characters
					// for 16 bytes.
					if (!((sval.startsWith("0x") || sval.startsWith("0X")) && sval
							.length() == 34)) {
						Log.d(TAG,
								String.format("malformed cipher IV '%s'.", sval));
						return -1;
					}

					ivec = EncryptHelper.hexString2Bytes(sval.substring(2));
				} else {
					// Without an explicit IV, the IV is the sequence number as 16 big-endian
					// bytes: zeros except the last four. Example: sequence 258 sets byte 14 to 1
					// and byte 15 to 2.
					ivec = new byte[16];
					for (int i = 0; i < 16; i++) {
						ivec[i] = 0;
					}

					ivec[15] = (byte) (seqNumber & 0xff);
					ivec[14] = (byte) ((seqNumber >>> 8) & 0xff);
					ivec[13] = (byte) ((seqNumber >>> 16) & 0xff);
					ivec[12] = (byte) ((seqNumber >>> 24) & 0xff);
				}

				AESCBCDecryptor decryptor = new AESCBCDecryptor();
				decryptor.setKey(key);
				// Decrypts in place; the decryptor's return value becomes the length that gets
				// stored.
				len = decryptor.decrypt(buffer, buffer, buffer.length, ivec);
			} else {
				Log.d(TAG, String.format("Unsupported cipher method '%s'",
						method));
				break;
			}
		} while (false);

		return len;
	}

	/**
	 * Needs free space of at least twice len, or throws LowExternalStorageException. Writes to
	 * '<name>.part' and then renames it, so the final name appears only once the data is complete.
	 * An I/O or rename failure becomes HttpLiveException.
	 */
	private void writeToFile(File file, byte[] data, int len)
			throws HttpLiveException, LowExternalStorageException {
		long count = ExternalStorageHelper.getFreeSpace();
		if (count < len * 2) {
			throw new LowExternalStorageException();
		}
		File part = new File(file.getPath() + ".part");
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(part);
			fout.write(data, 0, len);
			fout.close();
			fout = null;
			if (!part.renameTo(file)) {
				throw new IOException("rename failed: " + part);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new HttpLiveException();
		} finally {
			// fout is non-null here only when write or close threw, because it is cleared after a
			// successful close.
			closeQuietly(fout);
		}
	}

	/**
	 * Closes the stream if it is non-null and ignores IOException; used on error paths, where the
	 * earlier failure is the one reported.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Joins the temp files in index order into the completed file, skipping missing ones, and
	 * counts the bytes into mRealFileSize. On success it deletes the temp directory and returns
	 * true. If closed partway, it deletes the partial file, resets mRealFileSize to -1 and returns
	 * false.
	 */
	private boolean combineFiles() throws HttpLiveException,
			LowExternalStorageException {
		File completed = getCompletedFile();

		mRealFileSize = 0;

		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			fos = new FileOutputStream(completed);
			int N = mPlaylist.size();
			for (int i = 0; !mIsClosed && i < N; ++i) {
				File ts = getTempFile(i);
				if (!ts.exists() || !ts.isFile()) {
					continue;
				}

				// Before each segment it needs free space of twice the segment's size; otherwise
				// it deletes the partial output and throws.
				long count = ExternalStorageHelper.getFreeSpace();
				if (count < ts.length() * 2) {
					fos.close();
					ExternalStorageHelper.deleteDir(completed);

					throw new LowExternalStorageException();
				}
				fis = new FileInputStream(ts);
				byte[] buffer = new byte[512];

				int len;
				while (!mIsClosed && (len = fis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);

					mRealFileSize += len;
				}
				fis.close();

				Log.i(TAG, "combine ts" + i);

				// Combine progress rises from the download share toward 1. Example: with 100
				// segments, i = 49 gives about 0.9 + 50 * 0.1 / 100 = 0.95.
				double percent = DOWNLOAD_PROGRESS_PERCENT
						+ ((i + 1) * COMBINE_PROGRESS_PERCENT / N);
				if (mOnDownloadListener != null) {
					mOnDownloadListener.onDownload(percent);
				}
			}
			fos.close();

			boolean ret;
			if (!mIsClosed) {
				ret = true;

				ExternalStorageHelper.deleteDir(mTempDirectory);
			} else {
				ExternalStorageHelper.deleteDir(completed);

				mRealFileSize = -1;

				ret = false;
			}
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fis);
			closeQuietly(fos);

			if (mOnDownloadListener != null) {
				mOnDownloadListener.onError();
			}

			throw new HttpLiveException();
		}
	}

	/**
	 * Meaningful only after connect, because the name contains the duration.
	 */
	public String getCompletedFilePath() {
		return getCompletedFile().getPath();
	}

	/**
	 * Name built from the integer part of mDuration, so a later session finds an earlier file only
	 * if its duration truncates to the same value.
	 */
	private File getCompletedFile() {
		return new File(mBaseDirectory, "Bestv_Http-" + (int) mDuration
				+ "-1-1.bestv");
	}

	/**
	 * One temp file per segment index; for example, index 7 maps to 'ts7.0' in the temp directory.
	 */
	private File getTempFile(int playlistIndex) {
		return new File(mTempDirectory, "ts" + playlistIndex + ".0");
	}

	/**
	 * A single listener slot; each registration replaces the previous listener.
	 */
	public void registerListener(OnDownloadListener listener) {
		mOnDownloadListener = listener;
	}

	public void unregisterListener() {
		mOnDownloadListener = null;
	}

	/**
	 * onDownload receives overall progress: downloading fills up to DOWNLOAD_PROGRESS_PERCENT, and
	 * combining adds the rest.
	 */
	public interface OnDownloadListener {
		/** 百分比 */
		public void onDownload(double percent);

		public void onCompleted();

		public void onError();

		public void onLowExternalStorage();
	}

}
