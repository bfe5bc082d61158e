/*
 * Builds a touch-driven overlay of a top bar, bottom bar and volume control, laid over the
 * activity group's window content, and keeps it in step with a PlayerAdapter. setPlayer must run
 * first: it inflates the layout, adds it full-screen and registers an observer whose callbacks set
 * the title, program type and whether the controls are enabled. Tapping the root toggles show and
 * hide. show starts a once-a-second progress refresh and a 5-second fade-out, both queued on one
 * Handler. That Handler reads the shared mShowing and mDragging flags, which seek and volume drags
 * set to suspend refreshing and fading. Subclasses can swap the layout id and override the init
 * methods and the onShow and onHide hooks.
 */
package com.lanvezo.player.controller;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.iptv.plugin.aidl.PlayData;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.player.adapter.PlayerAdapter;
import com.lanvezo.vplayer.R;

import java.util.Formatter;
import java.util.Locale;

public class PlayerController
{
	public interface OnExitListener
	{
		void onExit();
	}

	private static final String TAG = "VideoController";

	/**
	 * Delay in milliseconds before FADE_OUT hides the bars; each hideDelayed call restarts it.
	 */
	private static final int sDefaultTimeout = 5000;

	protected static final int FADE_OUT = 1;

	private static final int SHOW_PROGRESS = 2;

	/**
	 * When false, show reveals only the top bar; setEnableCtrl drives it through
	 * setCtlBarShowEnabled.
	 */
	protected boolean ctrlBarShowEnabled = true;

	protected PlayerAdapter mPlayerAdapter;

	protected AudioManager mAudioManager;

	protected Context mContext;

	protected ActivityGroup mActivityGroup;

	private ImageButton mPlayButton;

	private ProgressBar mProgress;

	private LinearLayout mBottomControlBar;

	private RelativeLayout mTopControlBar;

	protected LinearLayout mAudioControlBarLayout;

	protected AudioControlBar mAudioControlBar;

	private StringBuilder mFormatBuilder;

	private Formatter mFormatter;

	private boolean mShowing = false;

	private TextView mTitleText;

	private TextView mCurTimeText;

	private Button mCloseButton;

	private Button mShareButton;

	protected PlayData mData;

	private OnExitListener mOnExitListener;

	/**
	 * True while the seek bar or volume bar is held; it blocks auto-hide, stops the refresh loop
	 * and makes setProgress skip its update.
	 */
	private boolean mDragging = false;

	private boolean bAutoHideEnabled = true;

	/**
	 * Subclasses may reassign this before setPlayer calls makeControllerView, which inflates it.
	 */
	protected int ID_CONTROLLER_VIEW_LAYOUT = R.layout.player_overlay_for_phone;

	/**
	 * Set by onProgramInfoUpdate; it selects the live and radio handling in setProgress and
	 * setEnableCtrl and adds the episode suffix to the title.
	 */
	protected int mType = BasePlayer.TYPE_VOD;

	private View mRoot;

	protected Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case FADE_OUT:
					// A fade-out that arrives with auto-hide off or during a drag is dropped, not
					// retried; only the next hideDelayed schedules another.
					if (bAutoHideEnabled && !mDragging)
					{
						hide();
					}
					break;
				case SHOW_PROGRESS:
					// This refreshes every 1000 ms and stops by itself once the bars hide, a drag
					// starts or playback pauses. show(), the play button and the end of a seek or
					// volume drag start it again.
					setProgress();
					if (!mDragging && mShowing && mPlayerAdapter.isPlaying())
					{
						msg = obtainMessage(SHOW_PROGRESS);
						sendMessageDelayed(msg, 1000);
					}
					break;
			}
		}
	};
	
	private Animation animTopBarHide;
	
	private Animation animTopBarAppear;
	
	private Animation animBottomBarHide;
	
	private Animation animBottomBarAppear;

	public PlayerController(Context context, ActivityGroup activity)
	{
		mContext = context;
		mActivityGroup = activity;
		
		// Precomputed slide animations of 300 ms: the top bar moves up by its own height to hide
		// and back down to appear, and the bottom bar does the same downward.
		Resources res = mContext.getResources();
		animTopBarHide = new TranslateAnimation(0, 0, 0, -res.getDimensionPixelSize(R.dimen.player_overlay_top_bar_height));
		animTopBarHide.setDuration(300);
		animTopBarAppear = new TranslateAnimation(0, 0, 
				-res.getDimensionPixelSize(R.dimen.player_overlay_top_bar_height), 0);
		animTopBarAppear.setDuration(300);
		animBottomBarHide = new TranslateAnimation(0, 0, 
				0, res.getDimensionPixelSize(R.dimen.player_overlay_bottom_bar_height));
		animBottomBarHide.setDuration(300);
		animBottomBarAppear = new TranslateAnimation(0, 0, 
				res.getDimensionPixelSize(R.dimen.player_overlay_bottom_bar_height), 0);
		animBottomBarAppear.setDuration(300);
	}

	public void setPlayer(PlayerAdapter player)
	{
		// Must be assigned before registerObserver, which throws IllegalStateException when it is
		// null.
		mPlayerAdapter = player;

		// The overlay is stacked on the window's content FrameLayout and fills it with
		// MATCH/FILL_PARENT params.
		FrameLayout content = (FrameLayout) mActivityGroup.getWindow().findViewById(android.R.id.content);
		
		View v = makeControllerView();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		content.addView(v, params);

		registerObserver();
	}

	public void setOnExitListener(OnExitListener listener)
	{
		mOnExitListener = listener;
	}

	protected View makeControllerView()
	{
		LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent; setPlayer supplies the layout params when it adds the view.
		mRoot = inflate.inflate(ID_CONTROLLER_VIEW_LAYOUT, null);

		mRoot.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (mShowing)
					{
						hide();
					}
					else
					{
						show();
					}
				}
				// Returning false leaves the event unconsumed by this listener.
				return false;
			}
		});

		initControllerView(mRoot);
		// Controls start disabled until onPrepared or onEnabledCtrl enables them. This also clears
		// ctrlBarShowEnabled, so a tap before then reveals only the top bar.
		setEnableCtrl(false);
		return mRoot;
	}

	protected void initControllerView(View v)
	{
		initTopBar(v);
		initBottomBar(v);
		initAudioController(v);
	}

	protected void initTopBar(View v)
	{
		// appBar buttons / texts
		mTopControlBar = (RelativeLayout) v.findViewById(R.id.player_overlay_top_bar);
		mTopControlBar.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
				{
					hideDelayed();
				}
				// Consuming the touch keeps it from reaching the root's toggle listener, so
				// touching a bar restarts the fade timer instead of hiding the overlay.
				return true;
			}
		});

		mTitleText = (TextView) mTopControlBar.findViewById(R.id.player_overlay_appbar_progname);

		// close button
		mCloseButton = (Button) mTopControlBar.findViewById(R.id.player_overlay_appbar_close);
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mOnExitListener != null)
				{
					mOnExitListener.onExit();
				}
			}
		});

		// share button
		mShareButton = (Button) mTopControlBar.findViewById(R.id.player_overlay_appbar_share_weibo);
		// The share button is optional in the layout, so every use of it is null-checked.
		if (mShareButton != null)
		{
			mShareButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					share();
				}
			});
		}
	}

	protected void initBottomBar(View v)
	{
		// bottom bar
		mBottomControlBar = (LinearLayout) v.findViewById(R.id.player_overlay_bottom_bar);
		mBottomControlBar.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
				{
					hideDelayed();
				}
				return true;
			}
		});

		// play button
		mPlayButton = (ImageButton) mBottomControlBar.findViewById(R.id.play_overlay_control_playandpause);
		mPlayButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// After toggling playback the display refreshes at once. SHOW_PROGRESS then
				// restarts the refresh loop, which continues only if playback is now running.
				hideDelayed();
				doPauseResume();
				setProgress();
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			}
		});

		// current time
		mCurTimeText = (TextView) mBottomControlBar.findViewById(R.id.player_overlay_appbar_curtime);
		mCurTimeText.setText("00:00/00:00");

		// progress bar
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		mProgress = (SeekBar) mBottomControlBar.findViewById(R.id.player_overlay_control_seekbar_stream);
		// The seek bar works on a 0..1000 scale mapped proportionally onto the duration; for
		// example, progress 250 of a 120000 ms stream is 30000 ms.
		mProgress.setMax(1000);
		if (mProgress instanceof SeekBar)
		{
			SeekBar seeker = (SeekBar) mProgress;
			seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
				{
					// Programmatic setProgress calls arrive with fromuser false, so only the
					// user's drag rewrites the time text here.
					if (!fromuser)
					{
						return;
					}
					long duration = mPlayerAdapter.getDuration();
					// Long arithmetic keeps duration * progress from overflowing int for long
					// streams before the result is narrowed back.
					long newposition = (duration * progress) / 1000L;
					mCurTimeText.setText(stringForTime((int) newposition) + "/" + stringForTime((int) duration));
				}

				public void onStartTrackingTouch(SeekBar bar)
				{
					// Removing pending refreshes stops setProgress from fighting the user's thumb
					// position.
					mDragging = true;
					mHandler.removeMessages(SHOW_PROGRESS);
				}

				public void onStopTrackingTouch(SeekBar bar)
				{
					mDragging = false;
					long duration = mPlayerAdapter.getDuration();
					long newposition = (duration * bar.getProgress()) / 1000L;
					// The player seeks only on release; during the drag only the time text follows
					// the thumb.
					mPlayerAdapter.seekTo((int) newposition);
					hideDelayed();
					updatePausePlay();
					mHandler.sendEmptyMessage(SHOW_PROGRESS);
				}
			});
		}
	}

	protected void makeAudioController()
	{
		mAudioControlBar = new AudioControlBar(mContext, mAudioControlBarLayout);
		mAudioControlBar.init();
	}

	protected void initAudioController(View v)
	{
		// volume
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		// The volume bar's range and starting value come from the STREAM_MUSIC maximum and current
		// level read once here.
		int nMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int nVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		mAudioControlBarLayout = (LinearLayout) v.findViewById(R.id.video_control_bar_layout);
		mAudioControlBarLayout.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean bHandled = true;

				int width = v.getMeasuredWidth();
				
				// Distances are measured from the point (width, width), and the test below accepts
				// a quarter disc of radius width around it. For example, with width 200, a touch
				// at (50, 150) gives 150² + 50² = 25000 < 40000 and is handled, while (0, 0) gives
				// 80000 and is not.
				float x = width - event.getX();
				float y = width - event.getY();
				
				// only touches inside the circular area count as handled
				if (x * x + y * y < width * width
						&& (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP))
				{
					hideDelayed();
				}
				else
				{
					// Moves, even inside the disc, and touches outside it return false and are not
					// consumed here.
					bHandled = false;
				}
				
				return bHandled;
			}
		});

		makeAudioController();

		mAudioControlBar.setMax(nMax);
		mAudioControlBar.setProgress(nVol);
		mAudioControlBar.setOnSeekBarChangeListener(new AudioControlBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(AudioSeekBar seekBar)
			{
				// Ending a volume drag restarts the fade timer and the refresh loop, just as the
				// seek bar does.
				mDragging = false;
				hideDelayed();
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			}

			public void onStartTrackingTouch(AudioSeekBar seekBar)
			{
				mDragging = true;
				mHandler.removeMessages(SHOW_PROGRESS);
			}

			public void onProgressChanged(AudioSeekBar seekBar, int progress)
			{
				// Flags 0 changes the stream volume without showing the system volume UI.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
	}

	private void registerObserver()
	{
		if (null == mPlayerAdapter)
		{
			throw new IllegalStateException("mPlayerAdapter not have been initialized.");
		}

		mPlayerAdapter.registerObserver(new PlayerAdapter.PlayerCtrlObserver()
		{
			public void onProgramInfoUpdate(PlayData data, int nType, Bundle args)
			{
				// Stored for share and for setEnableCtrl's share-button decision.
				PlayerController.this.mData = data;
				PlayerController.this.mType = nType;

				if (data != null)
				{
					String progName = data.GetName();
					// Episodes append an episode marker built from two string resources around the
					// episode index.
					if (PlayerController.this.mType == BasePlayer.TYPE_EPISODE)
					{
						progName += "[" + GlobalVar.g_Resources.getString(R.string.eps1)
								+ data.GetEpisodeIndex() + GlobalVar.g_Resources.getString(R.string.eps2) + "]";
					}

					mTitleText.setText(progName);
				}
				else
				{
					// When data is null, args is read without a null check, so callers must pass
					// args in that case.
					String progName = args.getString("programName");
					if (!TextUtils.isEmpty(progName))
					{
						mTitleText.setText(progName);
					}
					
					if (PlayerController.this.mType == BasePlayer.TYPE_LOCAL)
					{
						args.getInt("duration");
					}
				}

				if (PlayerController.this.mType == BasePlayer.TYPE_NEWS)
				{
					// News forwards the category code only when this is the pad subclass and
					// args are present.
					if (PlayerController.this instanceof PlayerControllerForPad)
					{
						if (null != args)
						{
							((PlayerControllerForPad)PlayerController.this).setNews(args.getString("categoryCode"));
						}
					}
				}
			}

			public void onPrepared(PlayerAdapter player)
			{
				Log.i(TAG, "onPrepared");
				// The overlay is hidden before enabling. setEnableCtrl(true) flips
				// ctrlBarShowEnabled, and the full bars appear on the next tap.
				PlayerController.this.hide();
				setEnableCtrl(true);
			}

			public void onBuffering(PlayerAdapter player)
			{
				Log.i(TAG, "onBuffering");
				setEnableCtrl(false);
			}

			public void onEnabledCtrl(PlayerAdapter player, boolean bEnable)
			{
				setEnableCtrl(bEnable);
			}

			public void onError(PlayerAdapter player)
			{
			}

			public void onCompletion(PlayerAdapter player)
			{
			}

			public void onKeyDownVolumeUp()
			{
				// The bar moves to the current volume plus one, clamped to the maximum; for
				// example, with a maximum of 15 and a current level of 15 it stays at 15.
				int nMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int nCur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
				if (nCur > nMax)
				{
					nCur = nMax;
				}
				mAudioControlBar.setProgress(nCur);
			}

			public void onKeyDownVolumeDown()
			{
				// The bar moves one step down, clamped at 0, so a key press at volume 0 leaves the
				// bar at 0.
				int nCur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
				if (nCur < 0)
				{
					nCur = 0;
				}
				mAudioControlBar.setProgress(nCur);
			}
		});
	}

	protected void hideDelayed()
	{
		// Removing first keeps at most one fade pending, so each call pushes the hide a full 5
		// seconds out.
		mHandler.removeMessages(FADE_OUT);
		Message msg = mHandler.obtainMessage(FADE_OUT);
		mHandler.sendMessageDelayed(msg, sDefaultTimeout);
	}

	public boolean isShowing()
	{
		return mShowing;
	}

	protected void onShow()
	{
	}

	private void show()
	{
		// A repeat call while showing skips the animations but still refreshes the button,
		// progress and fade timer below.
		if (!mShowing)
		{
			setProgress();

			mTopControlBar.setVisibility(View.VISIBLE);
			mTopControlBar.startAnimation(animTopBarAppear);
			
			if (ctrlBarShowEnabled)
			{
				mAudioControlBar.setVisibility(View.VISIBLE);
				mBottomControlBar.setVisibility(View.VISIBLE);
				mBottomControlBar.startAnimation(animBottomBarAppear);
				onShow();
			}

			mShowing = true;
		}

		updatePausePlay();
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		hideDelayed();
	}

	protected void onHide()
	{
	}

	private void hide()
	{
		if (mShowing)
		{
			// Stops the refresh loop; the SHOW_PROGRESS handler also checks mShowing before
			// rescheduling.
			mHandler.removeMessages(SHOW_PROGRESS);

			// Each bar starts its slide-out animation before being set to GONE, and only if it is
			// currently shown.
			if (mTopControlBar.isShown())
			{
				mTopControlBar.startAnimation(animTopBarHide);
				mTopControlBar.setVisibility(View.GONE);
			}
			
			if (mBottomControlBar.isShown())
			{
				mBottomControlBar.startAnimation(animBottomBarHide);
				mBottomControlBar.setVisibility(View.GONE);
			}

			if (mAudioControlBar.isShown())
			{
				mAudioControlBar.setVisibility(View.GONE);
			}

			onHide();

			mShowing = false;
		}
	}

	private void updatePausePlay()
	{
		if (mPlayerAdapter.isPlaying())
		{
			mPlayButton.setBackgroundResource(R.drawable.btn_pause);
		}
		else
		{
			mPlayButton.setBackgroundResource(R.drawable.btn_player);
		}
	}

	private void doPauseResume()
	{
		if (mPlayerAdapter.isPlaying())
		{
			mPlayerAdapter.pause();
		}
		else
		{
			mPlayerAdapter.play();
		}
		updatePausePlay();
	}

	/**
	 * Returns the position in milliseconds; 0 is returned when the update is skipped.
	 */
	private int setProgress()
	{
		int position = 0;

		int duration = 0;

		// Live and radio skip the update, and 0 is returned in that case.
		if (mPlayerAdapter != null && !mDragging && mType != BasePlayer.TYPE_LIVE && mType != BasePlayer.TYPE_RADIO)
		{
			position = mPlayerAdapter.getCurrentPosition();
			duration = mPlayerAdapter.getDuration();
			
			if (mProgress != null && duration > 0)
			{
				// Maps the position onto the 0..1000 scale; for example, 45000 of 180000 ms gives
				// 250. The 1000L keeps the multiply in long range.
				long pos = 1000L * position / duration;
				mProgress.setProgress((int) pos);
			}

			mCurTimeText.setText(stringForTime(position) + "/" + stringForTime(duration));
		}

		return position;
	}

	private void share()
	{
		// Sharing needs program data and pauses playback before handing off.
		if (mData != null)
		{
			mPlayerAdapter.pause();
			updatePausePlay();

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction("com.lanvezo.IPTVClient.UI.Content.ShareWeiboPage");
			intent.addCategory(mContext.getPackageName());

			Bundle bundle = new Bundle();

			bundle.putString("name", mData.GetName());
			// The program code, not a file path, is sent under the imagePath key.
			bundle.putString("imagePath", mData.GetCode());

			if (GlobalVar.g_bvlc)
			{
				// The snapshot file name in the image cache directory is the MD5 of the program
				// code plus "_snapshot". A nonzero snapshot result means failure, so a null
				// snapshot extra is sent.
				String filename = GlobalVar.GetImageCacheDir().getPath() + "/"
						+ Debug.MD5Encode(mData.GetCode() + "_snapshot");

				int nRetSnapshot = mPlayerAdapter.snapshot(filename);
				if (0 != nRetSnapshot)
				{
					filename = null;
				}

				bundle.putString("snapshot", filename);
			}

			intent.putExtras(bundle);
			Log.e("handler", "share start");
			GlobalVar.g_Context.startActivity(intent);
			Log.e("handler", "share end");
		}
	}

	private String stringForTime(int timeMs)
	{
		// Minutes do not wrap at 60, so 3725000 ms formats as "62:05".
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60;

		// The shared builder is cleared before every format, so each result is copied to a String
		// before the next call reuses it.
		mFormatBuilder.setLength(0);
		return mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	protected void setCtlBarShowEnabled(boolean bEnable)
	{
		// A change hides the overlay first, so bars revealed under the old setting do not linger.
		// A repeat call with the same value does nothing.
		if (ctrlBarShowEnabled != bEnable)
		{
			hide();
			ctrlBarShowEnabled = bEnable;
		}
	}

	/**
	 * 设置是否能拉动进度条
	 */
	protected void setEnableCtrl(boolean bEnable)
	{
		Debug.Warn(TAG, "EnableCtrl: " + bEnable);
		Debug.Warn(TAG, "mType: " + mType);

		setCtlBarShowEnabled(bEnable);

		// Enabling turns on play and seek and shows share when data is present. Live or radio with
		// no data disables both again.
		if (bEnable)
		{
			mPlayButton.setEnabled(true);
			mProgress.setEnabled(true);

			// 分享
			if (mData != null)
			{
				if (mShareButton != null)
				{
					mShareButton.setVisibility(View.VISIBLE);
				}
			}
			else if (mType == BasePlayer.TYPE_LIVE || mType == BasePlayer.TYPE_RADIO)
			{
				mPlayButton.setEnabled(false);
				mProgress.setEnabled(false);

				// For live and radio without data, the seek bar is shown empty on a 0..10 scale and
				// both controls stay disabled.
				mProgress.setMax(10);
				mProgress.setProgress(0);

				mCurTimeText.setText("－－/－－");
			}
		}
		else
		{
			// Disabling hides share and locks play and seek, but the bars keep whatever visibility
			// setCtlBarShowEnabled left.
			if (mShareButton != null)
			{
				mShareButton.setVisibility(View.INVISIBLE);
			}

			mPlayButton.setEnabled(false);
			mProgress.setEnabled(false);
		}
	}

	/**
	 * 设置控制栏是否自动隐藏
	 */
	protected void setAutoHideEnabled(boolean bEnable)
	{
		bAutoHideEnabled = bEnable;
		Log.i(TAG, "bAutoHideEnabled = " + bAutoHideEnabled);

		// Enabling restarts the fade timer. Disabling leaves any pending FADE_OUT in place, and it
		// then does nothing when it arrives.
		if (bAutoHideEnabled)
		{
			hideDelayed();
		}
	}
}
