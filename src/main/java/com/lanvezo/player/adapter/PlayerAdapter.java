/*
 * Abstract player facade. Subclasses supply the playback calls and access logging, while the base
 * class keeps a set of PlayerCtrlObserver instances and fans program info, control enabling and
 * volume key events out to every one of them. Because the set is a HashSet, an observer that is
 * equal to one already present is not added again, and the order observers are called in is
 * unspecified.
 */
package com.lanvezo.player.adapter;

import android.os.Bundle;

import com.lanvezo.iptv.plugin.aidl.PlayData;
import com.lanvezo.player.vlc.accesslog.AccessLog;

import java.util.HashSet;
import java.util.Set;

public abstract class PlayerAdapter {
	/**
	 * Created non-null in the constructor; the null checks in the broadcast methods cover
	 * subclasses that replace it.
	 */
	protected Set<PlayerAdapter.PlayerCtrlObserver> mPlayerCtrlObservers;
	
	public PlayerAdapter() {
		this.mPlayerCtrlObservers = new HashSet<PlayerAdapter.PlayerCtrlObserver>();
	}
	
	public abstract void setPlayUrl(String szPlayUrl, int nStartPos);
	
	/**
	 * Only notifies observers; the adapter itself stores neither the data nor the type.
	 */
	public void setProgramInfo(PlayData playData, int nType, Bundle bundle) {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onProgramInfoUpdate(playData, nType, bundle);
			}
		}
	}
	
	/**
	 * PlayDataServiceAdapter calls this with false before fetching a new URL, and every observer
	 * receives this adapter with the flag.
	 */
	public void setEnableCtrl(boolean enabled) {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onEnabledCtrl(this, enabled);
			}
		}
	}
	
	public void setDuration(int nDuration) {
	}
	
	public abstract void play();
    
	public abstract void pause();
    
	public abstract void stop();

	public abstract void resume();

	public abstract void suspend();
    
	public abstract int getDuration();
    
	public abstract int getCurrentPosition();
    
	public abstract void seekTo(int time);
    
	public abstract boolean isPlaying();
	
	public abstract void changeDisplayMode();
	
	public abstract int snapshot(String szSavePath);
	
	public void volumeDown() {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onKeyDownVolumeDown();
			}
		}
	}
	
	public void volumeUp() {
		if (mPlayerCtrlObservers != null && mPlayerCtrlObservers.size() > 0) {
			for (PlayerAdapter.PlayerCtrlObserver observer : mPlayerCtrlObservers) {
				observer.onKeyDownVolumeUp();
			}
		}
	}
	
	/**
	 * Null is ignored, and adding an observer already in the set changes nothing.
	 */
	public synchronized void registerObserver(PlayerAdapter.PlayerCtrlObserver observer) {
		if (observer == null)
			return;
		this.mPlayerCtrlObservers.add(observer);
	}
	
	public synchronized void unregisterObserver(PlayerAdapter.PlayerCtrlObserver observer) {
		if (observer == null)
			return;
		this.mPlayerCtrlObservers.remove(observer);
	}
	
	public interface PlayerCtrlObserver {
		/**
		 * Each callback that takes an adapter receives the one that raised the event.
		 */
		public abstract void onPrepared(PlayerAdapter adapter);
		
		public abstract void onProgramInfoUpdate(PlayData playData, int nType, Bundle bundle);
		
		public abstract void onBuffering(PlayerAdapter adapter);
		
		public abstract void onCompletion(PlayerAdapter adapter);
		
		public abstract void onError(PlayerAdapter adapter);
		
		public abstract void onKeyDownVolumeUp();
		
		public abstract void onKeyDownVolumeDown();
		
		public abstract void onEnabledCtrl(PlayerAdapter adapter, boolean enabled);
	}
	
	/**
	 * Receives the AccessLog built in PlayDataServiceAdapter.initAccessLog, before the matching
	 * setPlayUrl call.
	 */
	public abstract void initAccessLog(AccessLog accessLog);
	
	/**
	 * 获取日志接口
	 */
	public abstract String getAccessLog();
}
