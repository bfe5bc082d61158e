package com.lanvezo.player.controller;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.player.sideBar.DetailPage;
import com.lanvezo.player.sideBar.DownloadPage;
import com.lanvezo.player.sideBar.EpisodePage;
import com.lanvezo.player.sideBar.NewsPage;
import com.lanvezo.player.sideBar.SharePage;
import com.lanvezo.vplayer.R;

/**
 * Pad overlay. Besides the phone controls it has four buttons on the volume bar that open the
 * side-bar pages (detail, download, share, and episodes or news) inside the player's
 * LocalActivityManager; the started page's window is shown in the overlay's side bar. Pressing the
 * checked button again closes the page. The buttons are enabled by play type once the program is
 * known: 1 gives the first three, 2 and 3 all four, other types none.
 */
public class PlayerControllerForPad extends PlayerController implements AudioControlBarForPad.OnButtonClickListener
{
	private static final String TAG = "PlayerControllerForPad";

	private static final int BTN_DETAIL = 0;

	private static final int BTN_DOWNLOAD = 1;

	private static final int BTN_SHARE = 2;

	/** Episodes for type 2, news for type 3. */
	private static final int BTN_LIST = 3;

	private AudioControlBarForPad mAudioControlBarForPad;

	private View mSideBar;

	private ViewGroup mTabContent;

	/** Id in the LocalActivityManager of the page shown, or null. */
	private String mCurPageId;

	private String mCategoryCode;

	public PlayerControllerForPad(Context context, ActivityGroup activity)
	{
		super(context, activity);
		// Read in makeControllerView, which setPlayer calls after construction.
		ID_CONTROLLER_VIEW_LAYOUT = R.layout.player_overlay_for_pad;
	}

	@Override
	protected void initControllerView(View v)
	{
		super.initControllerView(v);

		mSideBar = v.findViewById(R.id.video_side_bar_layout);
		mTabContent = (ViewGroup) v.findViewById(R.id.tabcontent);
		mSideBar.setVisibility(View.GONE);
		mSideBar.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touches that the page leaves over must not toggle the overlay underneath.
				return true;
			}
		});
	}

	@Override
	protected void makeAudioController()
	{
		mAudioControlBarForPad = new AudioControlBarForPad(mContext, mAudioControlBarLayout);
		mAudioControlBar = mAudioControlBarForPad;
		mAudioControlBar.init();
		mAudioControlBarForPad.setOnButtonClickListener(this);
		mAudioControlBarForPad.setBtnText(BTN_DETAIL, mContext.getString(R.string.player_detail));
		mAudioControlBarForPad.setBtnText(BTN_DOWNLOAD, mContext.getString(R.string.player_download));
		mAudioControlBarForPad.setBtnText(BTN_SHARE, mContext.getString(R.string.player_share));
		mAudioControlBarForPad.setBtnText(BTN_LIST, mContext.getString(R.string.player_episode));
	}

	@Override
	protected void setEnableCtrl(boolean bEnable)
	{
		super.setEnableCtrl(bEnable);

		mAudioControlBarForPad.setBtnEnabled(false);
		// The pages need the program; local files and plain URLs have none.
		if (bEnable && mData != null)
		{
			mAudioControlBarForPad.setBtnText(BTN_LIST,
					mContext.getString(mType == BasePlayer.TYPE_NEWS ? R.string.player_news : R.string.player_episode));
			mAudioControlBarForPad.setBtnEnabled(mType);
		}
	}

	/**
	 * The bars and the side bar go together: hiding the bars closes the page.
	 */
	@Override
	protected void onHide()
	{
		clearBtnCheck();
	}

	/**
	 * Category of the news being played, passed to the news page.
	 */
	public void setNews(String categoryCode)
	{
		mCategoryCode = categoryCode;
	}

	/**
	 * Unchecks the button and closes the page shown in the side bar.
	 */
	public void clearBtnCheck()
	{
		mAudioControlBarForPad.clearBtnCheck();
		closeSideBar();
	}

	public void onClickListener(View v, int id)
	{
		Log.i(TAG, "open page " + id);
		if (!openSideBar(id))
		{
			mAudioControlBarForPad.clearBtnCheck();
		}
	}

	public void onClickWithCheckedListener(View v, int id)
	{
		Log.i(TAG, "close page " + id);
		closeSideBar();
	}

	/**
	 * Starts the page for button id and shows its window in the side bar. Returns false when
	 * there is no program to show it for.
	 */
	private boolean openSideBar(int id)
	{
		if (mData == null)
		{
			return false;
		}

		Bundle bundle = new Bundle();
		bundle.putString("itemCode", mData.GetCode());

		Class<?> page;
		switch (id)
		{
			case BTN_DETAIL:
				page = DetailPage.class;
				break;
			case BTN_DOWNLOAD:
				page = DownloadPage.class;
				break;
			case BTN_SHARE:
				page = SharePage.class;
				bundle.putString("name", mData.GetName());
				if (GlobalVar.g_bvlc)
				{
					String filename = GlobalVar.GetImageCacheDir().getPath() + "/"
							+ Debug.MD5Encode(mData.GetCode() + "_snapshot");
					if (0 != mPlayerAdapter.snapshot(filename))
					{
						filename = null;
					}
					bundle.putString("snapshot", filename);
				}
				break;
			case BTN_LIST:
				if (mType == BasePlayer.TYPE_NEWS)
				{
					page = NewsPage.class;
					bundle.putString("categoryCode", mCategoryCode);
					bundle.putInt("totalCount", mData.GetEpsCount());
				}
				else
				{
					page = EpisodePage.class;
				}
				break;
			default:
				return false;
		}

		closeSideBar();

		Intent intent = new Intent(mContext, page);
		intent.putExtras(bundle);
		mCurPageId = page.getSimpleName();
		Window window = mActivityGroup.getLocalActivityManager().startActivity(mCurPageId, intent);
		View decor = window.getDecorView();
		if (decor.getParent() != null)
		{
			((ViewGroup) decor.getParent()).removeView(decor);
		}
		mTabContent.addView(decor, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSideBar.setVisibility(View.VISIBLE);

		// The bars stay up while a page is open.
		setAutoHideEnabled(false);
		return true;
	}

	/**
	 * Removes the page's window and destroys the page, so the next open starts it afresh for the
	 * program then playing.
	 */
	private void closeSideBar()
	{
		if (mCurPageId == null)
		{
			return;
		}
		mTabContent.removeAllViews();
		mSideBar.setVisibility(View.GONE);
		LocalActivityManager manager = mActivityGroup.getLocalActivityManager();
		manager.destroyActivity(mCurPageId, true);
		mCurPageId = null;
		setAutoHideEnabled(true);
	}
}
