/*
 * Receives connectivity-change broadcasts and hands the currently active network to one listener;
 * broadcasts with any other action are ignored.
 */
package com.lanvezo.player.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

public class NetCheckReceiver extends BroadcastReceiver {
	private final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private final String TAG ="NetCheckReceiver";
	/**
	 * Only one listener is held; setting another replaces it, and null stops delivery.
	 */
	private OnNetChangeListener mOnNetChangeListener = null;
	public interface OnNetChangeListener{
		public void OnNetChange(NetworkInfo aActiveInfo);
	}
	public void setOnNetChangeListener(OnNetChangeListener listener){
		mOnNetChangeListener = listener;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if(TextUtils.equals(intent.getAction(), CONNECTIVITY_CHANGE_ACTION)){
			Log.i(TAG,"网络变化了");
			if(context!=null){
				ConnectivityManager mConnMgr =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(mConnMgr!=null){
					// Null when no network is active; it is passed on as is, so listeners must
					// handle null.
					NetworkInfo aActiveInfo = mConnMgr.getActiveNetworkInfo();
					if(mOnNetChangeListener!=null){
						mOnNetChangeListener.OnNetChange(aActiveInfo);
					}
				}
			}
		}
	}

}
