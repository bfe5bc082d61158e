/*
 * Binds the player to a remote play data service and turns its callbacks into play URLs for a
 * PlayerAdapter and events for one OnPlayDataEventListener. connectToPlayDataService reads the
 * intent extras and binds. On connection it either plays a given URL directly or registers an
 * observer and requests the program detail, and that observer then delivers details, play URLs and
 * auth results. Episode changes go through getEpisodePlayUrl, which reports the outgoing position,
 * uploads the access log and fetches the next URL. mType, shared with the activity through
 * setVideoType, chooses which of these steps run.
 */
package com.lanvezo.player.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.iptv.plugin.aidl.IPlayDataObserver;
import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.iptv.plugin.aidl.PlayData;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.player.vlc.accesslog.AccessLog;

public class PlayDataServiceAdapter {
	private static final String TAG = "VPlayDataAdapter";

	/**
	 * TYPE_VOD is only a default; the constructor overwrites it.
	 */
	private int mType = BasePlayer.TYPE_VOD;
	private BasePlayer mPlayer;

	private PlayData mData;
	private String mItemCode;
	private String mCategoryCode;
	private String mPlayUrl;
	/**
	 * Episode being played: taken from the EpisodenIndex extra (0 when absent) and replaced in
	 * getPlayUrl.
	 */
	private int mCurEpsIndex = 0;
	/**
	 * Start position passed to setPlayUrl. It is -1 until a bundle is read, then the Time extra (0
	 * when absent), and 0 after any episode change.
	 */
	private int mLastPosition = -1;
	private OnPlayDataEventListener mDataEventListener;
	private AccessLog mAccessLog;

	private PlayerAdapter mPlayerAdapter;

	public PlayDataServiceAdapter(BasePlayer player, int type,
			PlayerAdapter playerAdapter) {
		this.mPlayer = player;
		this.mType = type;
		this.mPlayerAdapter = playerAdapter;
	}

	/**
	 * Holds a single listener; a second call replaces the first.
	 */
	public void addOnPlayDataEventListener(OnPlayDataEventListener listener) {
		mDataEventListener = listener;
	}

	public interface OnPlayDataEventListener {
		void onProgramInfoRecved(PlayData data, String strProgramName);

		void onLoadProgramInfo();

		void onAuthFailed(int reason, String itemCode, String clipCode);
	}

	public boolean bindService() {
		Intent intent = new Intent();
		intent.setAction("com.lanvezo.iptv.plugin.service.PlayDataService");
		// The category is the host activity's package name, which is how the service intent is
		// matched to this app.
		intent.addCategory(mPlayer.getPackageName());
		boolean res = mPlayer.bindService(intent, mPlayDataServiceConn,
				Context.BIND_AUTO_CREATE);
		// mBound stays true once any bind has succeeded, even if a later call fails.
		mBound = mBound || res;
		return res;
	}

	public void unbindPlayDataService() {
		// Unbinds whenever a binding was made, whether or not a binder is currently held.
		if ((mPlayDataServiceConn != null) && mBound) {
			mPlayer.unbindService(mPlayDataServiceConn);
			mBound = false;
		}
	}

	public void connectToPlayDataService(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			mItemCode = bundle.getString("itemcode");
			mCurEpsIndex = bundle.getInt("EpisodenIndex", 0);
			mCategoryCode = bundle.getString("categoryCode");
			mLastPosition = bundle.getInt("Time", 0);

			// play_url is read only for TYPE_URL. Without an item code or a URL the service is
			// never bound.
			if (mType == BasePlayer.TYPE_URL) {
				mPlayUrl = bundle.getString("play_url");
			}
			if (null != mItemCode || mPlayUrl != null) {
				bindService();
			}
		}
	}

	private ServiceConnection mPlayDataServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder s) {
			// ServiceConnection callbacks run on the main thread; the binder is replaced on every
			// reconnect.
			mPlayDataBinder = IPlayDataService.Stub.asInterface(s);
			// TYPE_URL with a URL plays directly from the last position and registers no observer.
			if (mType == BasePlayer.TYPE_URL
					&& mPlayUrl != null) {
				mPlayerAdapter.setPlayUrl(mPlayUrl, mLastPosition);
			} else {
				bindPlayDataObserver(mPlayDataBinder, mItemCode,
						mCategoryCode, mCurEpsIndex);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mPlayDataBinder = null;
		}
	};

	/**
	 * volatile because it is written from ServiceConnection callbacks and read from observer
	 * callbacks on binder threads.
	 */
	private volatile IPlayDataService mPlayDataBinder = null;

	private boolean mBound = false;

	/**
	 * Returns false if registerObserver or getDetail throws RemoteException; the observer may
	 * already be registered when getDetail fails.
	 */
	private boolean bindPlayDataObserver(IPlayDataService bizobj,
			String itemCode, String catCode, int episodeIndex) {
		boolean res = true;

		try {
			bizobj.registerObserver(new IPlayDataObserver.Stub() {
				@Override
				public void didGetItemDetail(boolean bSuccessed, String strCode,
						String strName) throws RemoteException {

					if (!bSuccessed) {
						Debug.Err(TAG, "Get Item Detail Failed");
					} else {
						// mData is fetched only when a listener is set, and it is fetched again
						// from the binder instead of being passed in.
						if (mDataEventListener != null) {
							mData = mPlayDataBinder.getData();
							mDataEventListener.onProgramInfoRecved(mData,
									strName);
						}
					}
				}

				@Override
				public void didGetPlayurl(final String strPlayurl) {
					Debug.Msg(TAG, "Playurl = [" + strPlayurl + "]");
					initAccessLog();
					mPlayer.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPlayerAdapter.setPlayUrl(strPlayurl, mLastPosition);
						}
					});
				}

                @Override
                public void didAuth(int rslt, String ClipCode, String ItemCode) throws RemoteException {
                    Log.i(TAG, "rslt = " + rslt);

                    if (mDataEventListener == null || rslt == 0) return;

                    switch (rslt) {
                    case -1:
                        mDataEventListener.onAuthFailed(
                                1, null, null);
                        break;
                    case 301:
                    	mDataEventListener.onAuthFailed(
                                2, null, null);
                    	break;
                    default:
                        mDataEventListener.onAuthFailed(
                                3, ItemCode, ClipCode);
                        break;
                    }
                }
			});

			Log.d(TAG, "mType = " + mType);
			// TYPE_URL requests no detail. The flag passed is true only for TYPE_NEWS.
			if (mType != BasePlayer.TYPE_URL) {
				bizobj.getDetail(itemCode, episodeIndex,
						(mType == BasePlayer.TYPE_NEWS) ? true : false,
						catCode);
			}
		} catch (RemoteException e) {
			Debug.Err(TAG, "RemoteException: mPlayDataBinder.registerObserver");
			res = false;
		}

		return res;
	}

	private void getPlayUrl(int nEpisodenIndex) {
		// Controls are disabled, the loading UI is shown and playback is stopped before the binder
		// is queried, so they stay that way if no binder is connected or the call throws.
		mPlayerAdapter.setEnableCtrl(false);
		if (mDataEventListener != null) {
			mDataEventListener.onLoadProgramInfo();
		}
		mPlayerAdapter.stop();
		// The index is recorded even when the URL fetch below fails.
		this.mCurEpsIndex = nEpisodenIndex;
		Log.d(TAG, "getPlayurl(" + mCurEpsIndex + ")");
		if (mPlayDataBinder != null) {
			try {
				String url = mPlayDataBinder.getUrl(nEpisodenIndex);
				this.mData = mPlayDataBinder.getData();

				// The URL and data are fetched for every type, but only TYPE_EPISODE notifies the
				// listener and starts playback here.
				if (mType == BasePlayer.TYPE_EPISODE) {
					if (mDataEventListener != null) {
						mDataEventListener.onProgramInfoRecved(mData, mData.GetName());
					}
					initAccessLog();
					mPlayerAdapter.setPlayUrl(url, mLastPosition);
				}
			} catch (RemoteException e) {
				Debug.Err(TAG, "getPlayurl: RemoteException");
			} catch (Exception e) {
				Log.e(TAG, "getPlayurl: Exception");
			}
		}
	}

	public void getEpisodePlayUrl(int nEpisodenIndex) {
		// TYPE_NEWS reports episode 0 as cancelled. The access log of the outgoing episode is
		// uploaded before getPlayUrl starts a new one.
		if (this.mType == BasePlayer.TYPE_NEWS) {
			try {
				mPlayDataBinder.OnPlayCancel(mData.GetCode(), 0,
						mPlayerAdapter.getCurrentPosition(),
						mPlayerAdapter.getDuration(),
						mData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		uploadAccessLog();
		if (this.mType == BasePlayer.TYPE_EPISODE) {
			// For TYPE_EPISODE, observers get the outgoing program data before the new URL is
			// fetched.
			mPlayerAdapter.setProgramInfo(mData, mType, null);
		}
		// Only the first episode resumes at the Time extra; later ones start at 0.
		mLastPosition = 0;
		getPlayUrl(nEpisodenIndex);
	}

	public byte[] getDrmKey(String szKeyUrl) {
		// Returns null on RemoteException or when the service returns none; VPlayer treats null as
		// a failed key lookup.
		byte drmKey[] = null;
		try {
			drmKey = mPlayDataBinder.getDrmKey(szKeyUrl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return drmKey;
	}

	public void saveHistoryRecord() {
		// Does nothing until some program detail has been received.
		if (mData == null)
			return;
		try {
			// TYPE_NEWS always reports episode 0; the others report the current index.
			if (mType == BasePlayer.TYPE_NEWS) {
				mPlayDataBinder.OnPlayCancel(mData.GetCode(), 0,
						mPlayerAdapter.getCurrentPosition(),
						mPlayerAdapter.getDuration(),
						mData);
			} else {
				mPlayDataBinder.OnPlayCancel(mData.GetCode(), mCurEpsIndex,
						mPlayerAdapter.getCurrentPosition(),
						mPlayerAdapter.getDuration(), mData);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void initAccessLog() {
		if (mData == null)
			throw new IllegalStateException("mData = null.");
		// A fresh AccessLog is made per play URL, stamped with the clip code and the wall-clock
		// start time in milliseconds, and handed down through the player adapter to the IPlayer.
		mAccessLog = new AccessLog();
		mAccessLog.setVideoCode(mData.getClipCode());
		mAccessLog.setStartCollectTime(System.currentTimeMillis());
		mPlayerAdapter.initAccessLog(mAccessLog);
	}

	public void uploadAccessLog() {
		String detail = mPlayerAdapter.getAccessLog();
		// Skips the upload when the player has no log text or initAccessLog never ran. The video
		// code and start time come from the AccessLog created with the log.
		if (TextUtils.isEmpty(detail) || mAccessLog == null)
			return;
		try {
			mPlayDataBinder.uploadAccessLog(detail, mAccessLog.getVideoCode(), 
					mAccessLog.getStartCollectTime());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public IPlayDataService getBinder() {
		return mPlayDataBinder;
	}

	public int getCurEpsIndex() {
		return mCurEpsIndex;
	}

	public PlayData getPlayData() {
		return mData;
	}

	/**
	 * The new type affects later getPlayUrl, getEpisodePlayUrl and saveHistoryRecord calls, but
	 * not a detail request already sent.
	 */
	public void setVideoType(int type) {
		this.mType = type;
	}
}
