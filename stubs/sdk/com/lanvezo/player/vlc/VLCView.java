/*
 * STAND-IN for com.lanvezo.player.vlc.VLCView, the libvlc (JNI) video view, whose native player
 * and libraries are not part of this project. It renders no video. It opens the source it is
 * given (an HLS playlist over http(s), or a local file), learns the duration from it, asks its
 * QueryDrmKeyCallback for the key of a DRM-scheme stream and checks that key on the first segment,
 * and then plays a clock (SystemClock.uptimeMillis on a main-thread Handler), so that the player
 * gets onPrepared, position, pause, seek and onCompletion as it would from the real view. It fills
 * the AccessLog it is given and keeps it in AccessLogDatabase while the play runs.
 */
package com.lanvezo.player.vlc;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvezo.player.vlc.accesslog.AccessLog;
import com.lanvezo.player.vlc.accesslog.AccessLogDatabase;
import com.lanvezo.vplayer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VLCView extends View implements IPlayer {
	private static final String TAG = "VLCView";

	private static final int STATE_IDLE = 0;
	private static final int STATE_OPENING = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_STOPPED = 4;
	private static final int STATE_ENDED = 5;
	private static final int STATE_ERROR = 6;

	/** Local files written by the offline download are named ...-<durationSec>-1-1.bestv. */
	private static final Pattern LOCAL_FILE_DURATION = Pattern.compile("-(\\d+)-1-1\\.bestv$");

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	private static final int MAX_REDIRECTS = 5;

	private String mDrmScheme;
	private volatile QueryDrmKeyCallback mQueryDrmKeyCallback;
	private PlayerEventListner mListener;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// Playback state, touched on the main thread only.
	private int mState = STATE_IDLE;
	/** Bumped by every setDataSource and stop, so the result of an older open is dropped. */
	private int mSession = 0;
	private long mOpenTime;
	private int mDuration = 0;
	/** Position at mBaseTime; while the clock runs, the position moves on from there. */
	private int mBasePosition = 0;
	private long mBaseTime;
	private boolean mSuspended = false;

	private final Object mLogLock = new Object();
	private AccessLog mAccessLog;

	private final Runnable mCompletion = new Runnable() {
		@Override
		public void run() {
			freezeClock();
			mBasePosition = mDuration;
			mState = STATE_ENDED;
			saveLog();
			if (mListener != null) {
				mListener.onCompletion(VLCView.this);
			}
		}
	};

	public VLCView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VLCView);
		mDrmScheme = a.getString(R.styleable.VLCView_drmScheme);
		a.recycle();
	}

	public void setDrmScheme(String scheme) {
		mDrmScheme = scheme;
	}

	public void setQueryDrmKeyCallback(QueryDrmKeyCallback callback) {
		mQueryDrmKeyCallback = callback;
	}

	@Override
	public void setPlayerEventListner(PlayerEventListner listener) {
		mListener = listener;
	}

	@Override
	public void setDataSource(final String url, int startPos) {
		freezeClock();
		final int session = ++mSession;
		mState = STATE_OPENING;
		mDuration = 0;
		mBasePosition = startPos > 0 ? startPos : 0;
		mOpenTime = SystemClock.uptimeMillis();
		synchronized (mLogLock) {
			if (mAccessLog != null) {
				mAccessLog.setPlayUrl(url);
				saveLog();
			}
		}
		final String drmScheme = mDrmScheme;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int duration;
					if (url.startsWith("http://") || url.startsWith("https://")) {
						duration = openHttp(session, url, drmScheme);
					} else {
						duration = openFile(url);
					}
					postPrepared(session, duration);
				} catch (IOException e) {
					postError(session, e.toString());
				} catch (NumberFormatException e) {
					postError(session, e.toString());
				}
			}
		}, "VLCView-open").start();
	}

	@Override
	public void play() {
		if (mState == STATE_PAUSED) {
			freezeClock();
			mState = STATE_PLAYING;
			if (isClockRunning()) {
				runClock();
			}
		}
	}

	@Override
	public void pause() {
		if (mState == STATE_PLAYING) {
			freezeClock();
			mState = STATE_PAUSED;
			synchronized (mLogLock) {
				if (mAccessLog != null) {
					mAccessLog.setPauseCount(mAccessLog.getPauseCount() + 1);
					saveLog();
				}
			}
		}
	}

	/**
	 * The position and duration stay readable after stop.
	 */
	@Override
	public void stop() {
		freezeClock();
		mSession++;
		if (mState != STATE_IDLE) {
			mState = STATE_STOPPED;
		}
		synchronized (mLogLock) {
			if (mAccessLog != null) {
				mAccessLog.setEndCollectTime(System.currentTimeMillis());
				saveLog();
			}
		}
	}

	@Override
	public void resume() {
		if (mSuspended) {
			mSuspended = false;
			if (isClockRunning()) {
				runClock();
			}
		}
	}

	@Override
	public void suspend() {
		if (!mSuspended) {
			freezeClock();
			mSuspended = true;
		}
	}

	@Override
	public int getDuration() {
		return mDuration;
	}

	@Override
	public int getCurrentPosition() {
		if (isClockRunning()) {
			long pos = mBasePosition + (SystemClock.uptimeMillis() - mBaseTime);
			if (mDuration > 0 && pos > mDuration) {
				pos = mDuration;
			}
			return (int) pos;
		}
		return mBasePosition;
	}

	@Override
	public void seekTo(int msec) {
		if (mState != STATE_OPENING && mState != STATE_PLAYING && mState != STATE_PAUSED) {
			return;
		}
		freezeClock();
		int pos = msec < 0 ? 0 : msec;
		if (mDuration > 0 && pos > mDuration) {
			pos = mDuration;
		}
		mBasePosition = pos;
		synchronized (mLogLock) {
			if (mAccessLog != null) {
				mAccessLog.setSeekCount(mAccessLog.getSeekCount() + 1);
				saveLog();
			}
		}
		if (isClockRunning()) {
			runClock();
		}
	}

	@Override
	public boolean isPlaying() {
		return isClockRunning();
	}

	/**
	 * Nothing is rendered, so there is no surface mode to change.
	 */
	@Override
	public void changeSurfaceMode() {
	}

	/**
	 * Nothing is rendered, so no snapshot is written.
	 */
	@Override
	public void snapshot() {
	}

	/**
	 * May be called from a binder thread. The log is written to AccessLogDatabase at once, so it
	 * survives a crash of this process.
	 */
	@Override
	public void initAccessLog(AccessLog accessLog) {
		synchronized (mLogLock) {
			mAccessLog = accessLog;
			if (mAccessLog != null) {
				getLogDatabase().addLog(mAccessLog);
			}
		}
	}

	/**
	 * Hands the log over for upload: returns its text and stops collecting into it.
	 */
	@Override
	public String retrieveAccessLog() {
		synchronized (mLogLock) {
			if (mAccessLog == null) {
				return "";
			}
			// Books the time played so far.
			freezeClock();
			if (isClockRunning()) {
				runClock();
			}
			mAccessLog.setEndCollectTime(System.currentTimeMillis());
			saveLog();
			String text = mAccessLog.toString();
			mAccessLog = null;
			return text;
		}
	}

	private boolean isClockRunning() {
		return mState == STATE_PLAYING && !mSuspended;
	}

	/**
	 * Stops the clock at the current position and books the time played into the log.
	 */
	private void freezeClock() {
		mHandler.removeCallbacks(mCompletion);
		if (isClockRunning()) {
			int pos = getCurrentPosition();
			synchronized (mLogLock) {
				if (mAccessLog != null) {
					mAccessLog.setPlayTime(mAccessLog.getPlayTime() + (pos - mBasePosition));
				}
			}
			mBasePosition = pos;
		}
		mBaseTime = SystemClock.uptimeMillis();
	}

	private void runClock() {
		mBaseTime = SystemClock.uptimeMillis();
		mHandler.removeCallbacks(mCompletion);
		if (mDuration > 0) {
			mHandler.postDelayed(mCompletion, mDuration - mBasePosition);
		}
	}

	private void saveLog() {
		synchronized (mLogLock) {
			if (mAccessLog != null) {
				getLogDatabase().updateLog(mAccessLog);
			}
		}
	}

	private AccessLogDatabase getLogDatabase() {
		return AccessLogDatabase.getDatabase(getContext().getApplicationContext());
	}

	private void postPrepared(final int session, final int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (session != mSession) {
					return;
				}
				mDuration = duration;
				if (mDuration > 0 && mBasePosition > mDuration) {
					mBasePosition = mDuration;
				}
				synchronized (mLogLock) {
					if (mAccessLog != null) {
						mAccessLog.setPrepareTime(SystemClock.uptimeMillis() - mOpenTime);
						mAccessLog.setDuration(mDuration);
						saveLog();
					}
				}
				Log.i(TAG, "prepared, duration " + mDuration + " ms, start " + mBasePosition + " ms");
				mState = STATE_PLAYING;
				if (isClockRunning()) {
					runClock();
				}
				if (mListener != null) {
					mListener.onPrepared(VLCView.this);
				}
			}
		});
	}

	private void postError(final int session, final String reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (session != mSession) {
					return;
				}
				Log.e(TAG, "cannot play: " + reason);
				mState = STATE_ERROR;
				synchronized (mLogLock) {
					if (mAccessLog != null) {
						mAccessLog.setErrorCount(mAccessLog.getErrorCount() + 1);
						saveLog();
					}
				}
				if (mListener != null) {
					mListener.onError(VLCView.this);
				}
			}
		});
	}

	private void postHLSConnect(final int session) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (session == mSession && mListener != null) {
					mListener.onHLSConnect(VLCView.this);
				}
			}
		});
	}

	/**
	 * A file:// URL or a bare path. Returns the duration in ms from the file name, or 0 when the
	 * name does not carry it.
	 */
	private static int openFile(String url) throws IOException {
		String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
		File file = new File(path);
		InputStream in = new FileInputStream(file);
		in.close();
		Matcher m = LOCAL_FILE_DURATION.matcher(file.getName());
		if (m.find()) {
			return Integer.parseInt(m.group(1)) * 1000;
		}
		return 0;
	}

	/**
	 * Runs on the open thread. Returns the duration in ms: the sum of EXTINF of a complete
	 * playlist, 0 for a live playlist or a source that is no playlist.
	 */
	private int openHttp(int session, String url, String drmScheme) throws IOException {
		String[] playlist = fetchPlaylist(url);
		if (playlist == null) {
			Log.w(TAG, "not an HLS playlist, duration unknown: " + url);
			return 0;
		}
		postHLSConnect(session);

		if (playlist[1].contains("#EXT-X-STREAM-INF")) {
			String variant = pickVariant(playlist[0], playlist[1]);
			if (variant == null) {
				throw new IOException("master playlist without variants");
			}
			playlist = fetchPlaylist(variant);
			if (playlist == null) {
				throw new IOException("variant is not a playlist: " + variant);
			}
		}

		String base = playlist[0];
		double totalSec = 0;
		boolean endList = false;
		long mediaSequence = 0;
		int segmentIndex = 0;
		String drmKeyUri = null;
		String drmKeyIv = null;
		String drmSegment = null;
		long drmSegmentSequence = 0;
		for (String raw : playlist[1].split("\n")) {
			String line = raw.trim();
			if (line.startsWith("#EXTINF:")) {
				String value = line.substring("#EXTINF:".length());
				int comma = value.indexOf(',');
				if (comma >= 0) {
					value = value.substring(0, comma);
				}
				totalSec += Double.parseDouble(value.trim());
			} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
				mediaSequence = Long.parseLong(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
			} else if (line.startsWith("#EXT-X-ENDLIST")) {
				endList = true;
			} else if (line.startsWith("#EXT-X-KEY:")) {
				String attrs = line.substring("#EXT-X-KEY:".length());
				String uri = getAttribute(attrs, "URI");
				if (drmKeyUri == null && drmScheme != null && uri != null
						&& uri.startsWith(drmScheme + "://")
						&& "AES-128".equals(getAttribute(attrs, "METHOD"))) {
					drmKeyUri = uri;
					drmKeyIv = getAttribute(attrs, "IV");
				}
			} else if (line.length() > 0 && !line.startsWith("#")) {
				if (drmKeyUri != null && drmSegment == null) {
					drmSegment = new URL(new URL(base), line).toString();
					drmSegmentSequence = mediaSequence + segmentIndex;
				}
				segmentIndex++;
			}
		}

		if (drmKeyUri != null) {
			checkDrmKey(drmKeyUri, drmKeyIv, drmSegment, drmSegmentSequence);
		}

		return endList ? (int) Math.round(totalSec * 1000) : 0;
	}

	/**
	 * Asks the callback for the key and checks it by decrypting the first block of the first
	 * segment under it: MPEG-TS starts with the sync byte 0x47.
	 */
	private void checkDrmKey(String keyUri, String ivAttr, String segmentUrl, long sequence)
			throws IOException {
		QueryDrmKeyCallback callback = mQueryDrmKeyCallback;
		byte[] key = new byte[16];
		if (callback == null || !callback.queryDrmKey(keyUri, key)) {
			throw new IOException("no DRM key for " + keyUri);
		}
		if (segmentUrl == null) {
			return;
		}

		byte[] iv = new byte[16];
		if (ivAttr != null && (ivAttr.startsWith("0x") || ivAttr.startsWith("0X"))) {
			String hex = ivAttr.substring(2);
			// right-aligned, as a 128-bit number
			for (int i = 0; i < hex.length() / 2 && i < 16; i++) {
				int end = hex.length() - 2 * i;
				iv[15 - i] = (byte) Integer.parseInt(hex.substring(end - 2, end), 16);
			}
		} else {
			for (int i = 0; i < 8; i++) {
				iv[15 - i] = (byte) (sequence >>> (8 * i));
			}
		}

		byte[] head = readHead(segmentUrl, 16);
		byte[] plain;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			plain = cipher.doFinal(head);
		} catch (GeneralSecurityException e) {
			throw new IOException("AES: " + e);
		}
		if (plain[0] != 0x47) {
			throw new IOException("wrong DRM key for " + keyUri);
		}
	}

	private static String getAttribute(String attrs, String name) {
		Matcher m = Pattern.compile("(?:^|,)\\s*" + name + "=(\"[^\"]*\"|[^,]*)").matcher(attrs);
		if (!m.find()) {
			return null;
		}
		String value = m.group(1).trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * The variant with the highest BANDWIDTH, as an absolute URL.
	 */
	private static String pickVariant(String base, String master) throws IOException {
		String best = null;
		long bestBandwidth = -1;
		long bandwidth = -1;
		boolean expectUri = false;
		for (String raw : master.split("\n")) {
			String line = raw.trim();
			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				String value = getAttribute(line.substring("#EXT-X-STREAM-INF:".length()), "BANDWIDTH");
				bandwidth = 0;
				if (value != null) {
					try {
						bandwidth = Long.parseLong(value);
					} catch (NumberFormatException e) {
						bandwidth = 0;
					}
				}
				expectUri = true;
			} else if (expectUri && line.length() > 0 && !line.startsWith("#")) {
				if (bandwidth > bestBandwidth) {
					bestBandwidth = bandwidth;
					best = new URL(new URL(base), line).toString();
				}
				expectUri = false;
			}
		}
		return best;
	}

	/**
	 * Opens url, following redirects (also between http and https). The caller disconnects.
	 */
	private static HttpURLConnection connect(String url) throws IOException {
		String current = url;
		for (int i = 0; i <= MAX_REDIRECTS; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(false);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				return conn;
			}
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			if (code >= 300 && code < 400 && location != null) {
				current = new URL(new URL(current), location).toString();
			} else {
				throw new IOException("HTTP " + code + " for " + current);
			}
		}
		throw new IOException("too many redirects for " + url);
	}

	/**
	 * Returns {final URL, text} of an HLS playlist, or null when the body is no playlist.
	 */
	private static String[] fetchPlaylist(String url) throws IOException {
		HttpURLConnection conn = connect(url);
		try {
			InputStream in = conn.getInputStream();
			byte[] magic = "#EXTM3U".getBytes("US-ASCII");
			byte[] head = new byte[magic.length];
			int n = 0;
			while (n < head.length) {
				int r = in.read(head, n, head.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			for (int i = 0; i < magic.length; i++) {
				if (n < magic.length || head[i] != magic[i]) {
					return null;
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(head, 0, n);
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) > 0) {
				body.write(buf, 0, r);
			}
			return new String[] { conn.getURL().toString(), body.toString("UTF-8") };
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readHead(String url, int length) throws IOException {
		HttpURLConnection conn = connect(url);
		try {
			InputStream in = conn.getInputStream();
			byte[] head = new byte[length];
			int n = 0;
			while (n < length) {
				int r = in.read(head, n, length - n);
				if (r < 0) {
					throw new IOException("segment shorter than " + length + " bytes: " + url);
				}
				n += r;
			}
			return head;
		} finally {
			conn.disconnect();
		}
	}
}
