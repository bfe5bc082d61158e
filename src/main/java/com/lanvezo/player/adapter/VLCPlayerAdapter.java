/*
 * Adapts an IPlayer to PlayerAdapter. Control calls are forwarded straight to the player. The
 * constructor registers this adapter as the player's event listener, and it passes each player
 * event on to every registered PlayerCtrlObserver, handing them this adapter instead of the view.
 */
package com.lanvezo.player.adapter;

import android.text.TextUtils;

import com.lanvezo.player.vlc.IPlayer;
import com.lanvezo.player.vlc.accesslog.AccessLog;

public class VLCPlayerAdapter extends PlayerAdapter implements IPlayer.PlayerEventListner {
	private static final String TAG = "VLCPlayerAdapter";
	
	private IPlayer mPlayer;
	
	public VLCPlayerAdapter(IPlayer player) {
		this.mPlayer = player;
		// The player's prepared, buffering, completion and error events reach this adapter only
		// through this registration.
		this.mPlayer.setPlayerEventListner(this);
	}

	@Override
	public void setPlayUrl(String szPlayUrl, int nStartPos) {
        // A null or empty URL is ignored and the player is left as it was, so no prepare or error
        // event follows.
        if (TextUtils.isEmpty(szPlayUrl)) return;
		mPlayer.setDataSource(szPlayUrl, nStartPos);
	} 

	@Override
	public void play() {
		mPlayer.play();
	}

	@Override
	public void pause() {
		mPlayer.pause();
	}

	@Override
	public void stop() {
		mPlayer.stop();
	}

	@Override
	public void resume() {
		mPlayer.resume();
	}

	@Override
	public void suspend() {
		mPlayer.suspend();
	}
	
	@Override
	public int getDuration() {
		return mPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int time) {
		mPlayer.seekTo(time);
	}

	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public void changeDisplayMode() {
		this.mPlayer.changeSurfaceMode();
	}
	
	@Override
	public int snapshot(String szFileName) {
		// The file name is ignored, and 0 is returned whatever the player does.
		mPlayer.snapshot();
		return 0;
	}

	@Override
	public void onPrepared(IPlayer view) {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onPrepared(this);
			}
		}
	}
	
	@Override
	public void onBuffering(IPlayer view) {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onBuffering(this);
			}
		}
	}
	
	@Override
	public void onCompletion(IPlayer view) {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onCompletion(this);
			}
		}
	}
	
	@Override
	public boolean onError(IPlayer view) {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onError(this);
			}
		}
		// Always returns false after every observer has been notified.
		return false;
	}
	
	@Override
	public void onHLSConnect(IPlayer view) {
		
	}
	
	@Override
	public void initAccessLog(AccessLog accessLog) {
		mPlayer.initAccessLog(accessLog);
	}

	@Override
	public String getAccessLog() {
		// Returns the player's log text as it is; PlayDataServiceAdapter skips the upload when it
		// is empty.
		return mPlayer.retrieveAccessLog();
	}
}
