/*
 * Runs a VLC-based player screen. It gives the VLC view a DRM key callback that asks the service
 * adapter for 16-byte keys, wraps the view in a VLCPlayerAdapter, and hands that adapter to the
 * controller. It then either plays a local file or creates a PlayDataServiceAdapter whose events
 * drive the loading views, dialogs and program info. Program info, dialogs and auth errors that
 * arrive from the service are posted through mHandler before they touch views or the player
 * adapter. mType is shared with the service adapter and kept in step through setVideoType whenever
 * it changes to TYPE_EPISODE or TYPE_ERROR.
 */
package com.lanvezo.player;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.iptv.plugin.aidl.PlayData;
import com.lanvezo.player.adapter.PlayDataServiceAdapter;
import com.lanvezo.player.adapter.PlayerAdapter;
import com.lanvezo.player.adapter.VLCPlayerAdapter;
import com.lanvezo.player.controller.PlayerController;
import com.lanvezo.player.vlc.IPlayer;
import com.lanvezo.player.vlc.VLCView;
import com.lanvezo.vplayer.R;

/**
 * Player activity built on the VLC view. Except for local files, program details, play URLs and
 * DRM keys come through a PlayDataServiceAdapter.
 */
public class VPlayer extends BasePlayer {
	private final static String TAG = "VPlayer";
	public static String DRM_SCHEME_NAME = "bestvdrm";

	private ImageView mBackgroundImage;
	private ProgressBar mProgressBar;
	private TextView mWaitingInfoText;

	/**
	 * Created with the activity, so posted Runnables run on the thread that built it rather than
	 * on the service callback thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobalVar.g_bvlc = true;
		setContentView(R.layout.vlcplayerview);

		prepareView();

		// The view with id vlc must be both an IPlayer and a VLCView, or one of these casts throws
		// ClassCastException.
		IPlayer view = (IPlayer) findViewById(R.id.vlc);
		VLCView vlcview = (VLCView)view;
		vlcview.setDrmScheme(DRM_SCHEME_NAME);
		vlcview.setQueryDrmKeyCallback(new IPlayer.QueryDrmKeyCallback() {
			@Override
			public boolean queryDrmKey(String szDrmUrl, byte[] bKey) {
				final String szKeyUrl = DRM_SCHEME_NAME + "://";
				szDrmUrl = szDrmUrl.substring(szKeyUrl.length());
				if (null != bKey && bKey.length >= 16) {
					// mPlayDataServiceAdapter is read when the callback fires, not when it is
					// registered; it is assigned further down in onCreate.
					byte drmKey[] = mPlayDataServiceAdapter.getDrmKey(szDrmUrl);
					if (drmKey == null || drmKey.length != 16) {
						Log.e(TAG, "getDrmKey failed");
						return false;
					}
					for (int i = 0; i < 16; i++)
						bKey[i] = drmKey[i];
					return true;
				}
				return false;
			}
		});
		mPlayerAdapter = new VLCPlayerAdapter(view);
		// The observer is registered before the controller gets the adapter, so prepare, buffering
		// and completion events reach this activity from the start.
		registerObserver(mPlayerAdapter);
		mController.setPlayer(mPlayerAdapter);

		mController.setOnExitListener(new PlayerController.OnExitListener() {
			@Override
			public void onExit() {
				VPlayer.this.exit();
			}
		});

		getVideoData();
		// mType is read only after getVideoData has run.
		if (mType == TYPE_LOCAL) {
			playLocalFile();
		} else {
			mPlayDataServiceAdapter = new PlayDataServiceAdapter(this, mType,
					mPlayerAdapter);
			mPlayDataServiceAdapter
					.addOnPlayDataEventListener(new PlayDataServiceAdapter.OnPlayDataEventListener() {

						@Override
						public void onProgramInfoRecved(PlayData data,
								final String strProgramName) {
							// Loading text is the loadingVideo2 string followed directly by the
							// program name.
							String str = GlobalVar.g_Resources
									.getString(R.string.loadingVideo2)
									+ strProgramName;
							postWaitingInfo(str);
							postProgramInfo(data);
						}

                        @Override
                        public void onLoadProgramInfo() {
                        	waitStart();
                        }

                        @Override
                        public void onAuthFailed(int reason, String itemCode, String clipCode) {
                        	// Reasons 1 and 2 double as dialog ids for showDialog. Reason 3
                        	// reports the item and clip codes, and any other value is ignored. The
                        	// service adapter maps result -1 to 1, 301 to 2 and every other
                        	// nonzero result to 3.
                        	switch (reason) {
								case 1:
								case 2:
									postShowDialog(reason);
									break;
								case 3:
									postAuthError(itemCode, clipCode);
									break;
							}
                        }

					});
			// On a mobile network a dialog asks first; its OK goes on with playByDataService.
			if (isMobileNet()) {
				// Returning here skips playByDataService and waitStart until the dialog goes on.
				showDialog(DIALOG_MOBILE_NET);
				return;
			}
			playByDataService();
			waitStart();
		}
	}
	
	@Override
	protected void releaseRes() {
		
	}

	private void prepareView() {
		mBackgroundImage = (ImageView) findViewById(R.id.player_bg);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_bar);
		mWaitingInfoText = (TextView) findViewById(R.id.player_loading_info);
	}

	private void waitStart() {
		// Each view is null-checked, so a layout without one of these ids still works.
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
		if (mWaitingInfoText != null) {
			mWaitingInfoText.setVisibility(View.VISIBLE);
			// Live playback replaces the loading text with its own string.
			if (mType == TYPE_LIVE) {
				mWaitingInfoText.setText(R.string.loadingVideo3);
			}
		}
	}

	private void waitEnd() {
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
		if (mWaitingInfoText != null)
			mWaitingInfoText.setVisibility(View.GONE);
	}

	private void setWaitingInfo(String info) {
		if (mWaitingInfoText != null)
			mWaitingInfoText.setText(info);
	}

	private void postWaitingInfo(final String info) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setWaitingInfo(info);
			}
		});
	}

	private void postProgramInfo(final PlayData playData) {
		// A program with more than one episode becomes TYPE_EPISODE unless it is TYPE_NEWS. The
		// service adapter must get the same type, because its getPlayUrl only sets a URL for
		// TYPE_EPISODE.
		if (mType != TYPE_NEWS && playData != null
				&& playData.GetEpsCount() > 1) {
			// This reassignment happens on the calling thread straight away; only the
			// setProgramInfo call below is posted.
			mType = TYPE_EPISODE;
			mPlayDataServiceAdapter.setVideoType(mType);
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mPlayerAdapter.setProgramInfo(playData, mType, null);
			}
		});
	}

	private void postShowDialog(final int reason) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				showDialog(reason);
			}
		});
	}

	private void postAuthError(final String itemCode, final String videoCode) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				authError(itemCode, videoCode);
			}
		});
	};

	/**
	 * A null adapter is ignored. One anonymous observer is added per call, so calling this twice
	 * doubles every event.
	 */
	public void registerObserver(PlayerAdapter adapter) {
		if (adapter == null)
			return;
		adapter.registerObserver(new PlayerAdapter.PlayerCtrlObserver() {

			@Override
			public void onProgramInfoUpdate(PlayData data, int nType,
					Bundle bundle) {

			}

			@Override
			public void onPrepared(PlayerAdapter adapter) {
				// The first prepared frame hides the progress bar, the loading text and the
				// background image. playEpisode shows the background again for the next episode.
				waitEnd();
				if (mBackgroundImage != null)
					mBackgroundImage.setVisibility(View.GONE);
			}

			@Override
			public void onKeyDownVolumeUp() {

			}

			@Override
			public void onKeyDownVolumeDown() {

			}

			@Override
			public void onError(PlayerAdapter adapter) {
			    // After an error the type is TYPE_ERROR in both places. onCompletion then exits
			    // instead of advancing, and getPlayUrl sets no URL.
			    mType = TYPE_ERROR;
			    if (mPlayDataServiceAdapter != null)
			        mPlayDataServiceAdapter.setVideoType(mType);
			}

			@Override
			public void onEnabledCtrl(PlayerAdapter adapter, boolean enabled) {

			}

			@Override
			public void onCompletion(PlayerAdapter adapter) {
				// No service adapter, as in local playback, or no program data means there is no
				// next episode to play, so the activity exits.
				if (mPlayDataServiceAdapter == null) {
					exit();
				} else {
					int curIndex = mPlayDataServiceAdapter.getCurEpsIndex();
					PlayData playData = mPlayDataServiceAdapter.getPlayData();
					if (playData == null) {
						exit();
					} else {
						// Same object as playData above, read again from the adapter.
						int epsCount = mPlayDataServiceAdapter.getPlayData()
								.GetEpsCount();
						 Log.d(TAG, "onCompletion: curIndex - " + curIndex + "; epsCount - " + epsCount);
						// Only episodes and news advance. With epsCount 4, curIndex 2 plays index 3,
						// while curIndex 3 exits.
						if ((mType == TYPE_EPISODE || mType == TYPE_NEWS)
								&& curIndex < (epsCount - 1)) {
							Log.d(TAG, "onCompletion: playEpisode");
							playEpisode(curIndex + 1);
						} else {
							exit();
						}
					}
				}
			}

			@Override
			public void onBuffering(PlayerAdapter adapter) {
				// Buffering shows the loading views again, with the live string when mType is
				// TYPE_LIVE; the next onPrepared hides them.
				waitStart();
			}
		});
	}

	@Override
	public void playEpisode(int nEpisodenIndex) {
		// Episode switching is done in the superclass. This override only restores the background
		// and sets the loadingVideo1 text, so the screen looks like it does during the first load.
		super.playEpisode(nEpisodenIndex);
		if (mBackgroundImage != null)
			mBackgroundImage.setVisibility(View.VISIBLE);
		setWaitingInfo(getString(R.string.loadingVideo1));
	}
}
