package com.lanvezo.player.vlc;

import com.lanvezo.player.vlc.accesslog.AccessLog;

/**
 * Player view interface used by VLCPlayerAdapter and VPlayer. Positions and durations are in
 * milliseconds; a duration of 0 means unknown or live.
 */
public interface IPlayer {

	/**
	 * Player events. They are delivered on the main thread.
	 */
	public interface PlayerEventListner {
		void onPrepared(IPlayer player);

		void onBuffering(IPlayer player);

		void onCompletion(IPlayer player);

		boolean onError(IPlayer player);

		void onHLSConnect(IPlayer player);
	}

	/**
	 * Asked for the key of a stream whose key URI carries the DRM scheme. The first 16 bytes of
	 * key are filled and true returned, or false when no key is available.
	 */
	public interface QueryDrmKeyCallback {
		boolean queryDrmKey(String drmUrl, byte[] key);
	}

	void setPlayerEventListner(PlayerEventListner listener);

	/**
	 * Opens the source and starts playing it from startPos by itself.
	 */
	void setDataSource(String url, int startPos);

	void play();

	void pause();

	void stop();

	void resume();

	void suspend();

	int getDuration();

	int getCurrentPosition();

	void seekTo(int msec);

	boolean isPlaying();

	void changeSurfaceMode();

	void snapshot();

	/**
	 * Starts collecting into the given log.
	 */
	void initAccessLog(AccessLog accessLog);

	/**
	 * Returns the text of the log being collected, or "" when there is none.
	 */
	String retrieveAccessLog();
}
