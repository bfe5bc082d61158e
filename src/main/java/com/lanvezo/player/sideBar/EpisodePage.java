/*
 * Activity that pages one item's episodes 18 at a time and switches playback when a cell is
 * picked. onCreate reads the playing episode from the parent BasePlayer to choose the starting
 * page. It then fetches the labels through the binder, builds the page-range strip, and 500 ms
 * later scrolls the strip to that page. The adapter highlights the playing episode and stores its
 * cell in curView. The item click listener uses curView to clear the old highlight, highlights the
 * new cell and calls playEpisode.
 */
package com.lanvezo.player.sideBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.vplayer.R;

import java.util.List;

/**
 * 【类名 】EpisodePage 【功能描述】选集列表
 */
public class EpisodePage extends Activity {
	private final String TAG = "EpisodePage";
	private volatile IPlayDataService mBinder = null;
	/**
	 * mPlayer is the hosting BasePlayer. It is used both to read the current episode and to start
	 * a new one.
	 */
	private BasePlayer mPlayer = null;

	private myAdapter m_gridEpsAdapter;
	private List<String> epsIndexList = null;
	private String strItemCode = null;
	private int nEpsIndex = 0;
	private GridView m_gridEps = null;

	private HorizontalScrollView scroll = null;
	private LinearLayout m_llEpsList = null;

	private int btnWidth = 0;
	private final int nPageSize = 18;
	private int nPage = 1;
	/**
	 * curView holds the grid cell last drawn or clicked as the playing episode. The click listener
	 * reads it to clear the old highlight.
	 */
	private View curView = null;

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This message is sent once from onCreate. It scrolls the strip to the starting page
			// with the same offset formula the page buttons use.
			case 0x123:
				if (scroll != null) {
					scroll.smoothScrollTo(
							Math.max(
									0,
									btnWidth * (nPage - 1)
											- ((btnWidth * 2) / 92)), 0);
				}

				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player_episode_layout);
		prepareView();
		mPlayer = ((BasePlayer) getParent());
		mBinder = mPlayer.getBinder();

		// The starting page comes from the playing episode. For example, index 37 gives 37 / 18 +
		// 1 = page 3.
		nEpsIndex = mPlayer.getCurEpsIndex();
		nPage = (nEpsIndex / nPageSize) + 1;

		updateVeiw(getIntent());

		// btnWidth is read only by button clicks and the delayed scroll message, so setting it
		// after updateVeiw is enough.
		btnWidth = getResources().getDimensionPixelSize(
				R.dimen.download_eps_btn_width);

		handler.sendEmptyMessageDelayed(0x123, 500);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Clearing the strip stops a new Intent from adding a second set of page buttons. nPage
		// keeps its current value.
		reset();
		updateVeiw(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void prepareView() {
		m_gridEps = (GridView) findViewById(R.id.episodes_grid);
		m_gridEps
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						int index = position + (nPage - 1) * nPageSize;

						// Clicking the episode that is already playing does nothing.
						if (nEpsIndex != index) {
							// curView must already be set, and the adapter sets it when it draws
							// the playing episode.
							ViewHolder holder = (ViewHolder) curView.getTag();

							// The old cell is un-highlighted only if it still shows the playing
							// index. After a page change, the grid may have reused that view for
							// another episode.
							if (holder.index == nEpsIndex) {
								holder.tvEps
										.setBackgroundResource(R.drawable.bg_list_item_normal);
								holder.tvEps.setTextColor(0xff515c6a);
							}

							nEpsIndex = index;
							curView = view;
							ViewHolder viewHolder = (ViewHolder) curView.getTag();

							viewHolder.tvEps.setBackgroundResource(R.drawable.bg_player_sidebar_list_selected);
							viewHolder.tvEps.setTextColor(0xff9c5324);

							mPlayer.playEpisode(nEpsIndex);
						}
					}
				});
		m_gridEpsAdapter = new myAdapter(this);
		m_gridEps.setAdapter(m_gridEpsAdapter);

		scroll = (HorizontalScrollView) findViewById(R.id.play_episodes_list);
		m_llEpsList = (LinearLayout) findViewById(R.id.play_episodes);
	}

	private void updateVeiw(Intent intent) {

		strItemCode = intent.getExtras().getString("itemCode");
		if (mBinder != null) {
			try {
				epsIndexList = mBinder.getEpsIndexList(strItemCode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (epsIndexList != null) {
			LayoutInflater mInflater = LayoutInflater.from(this);

			for (int i = 0; i < epsIndexList.size(); i += nPageSize) {
				LinearLayout llEpsBtn = (LinearLayout) mInflater.inflate(
						R.layout.download_episodes_btn, null);

				if (i == 0) {
					llEpsBtn.setPadding(0, 0, 0, 0);
				}

				TextView tvEpsBtn = (TextView) llEpsBtn
						.findViewById(R.id.download_eps);

				// The highlighted button is the starting page taken from the playing episode, not
				// always the first page.
				if (i / nPageSize == nPage - 1) {
					tvEpsBtn.setBackgroundResource(R.drawable.border_play_btn_selected);
					tvEpsBtn.setTextColor(0xffa25414);
				}

				tvEpsBtn.setTag(i / nPageSize);
				tvEpsBtn.setText(epsIndexList.get(i)
						+ "-"
						+ epsIndexList.get(Math.min(i + nPageSize - 1,
								epsIndexList.size() - 1)));
				tvEpsBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView tv = null;
						LinearLayout ll = (LinearLayout) m_llEpsList
								.getChildAt(nPage - 1);

						if (ll != null) {
							tv = (TextView) ll.findViewById(R.id.download_eps);
						}

						if (tv != null) {
							tv.setBackgroundResource(R.drawable.border_play_btn_normal);
							tv.setTextColor(0xff515c6a);
						}

						// The zero-based tag becomes the one-based nPage, and then the grid is
						// redrawn for that page.
						nPage = Integer.parseInt(v.getTag().toString()) + 1;
						scroll.smoothScrollTo(
								Math.max(
										0,
										btnWidth * (nPage - 1) - ((btnWidth * 2) / 92)),
								0);
						Log.i(TAG, "nPage = " + nPage);
						v.setBackgroundResource(R.drawable.border_play_btn_selected);
						((TextView) v).setTextColor(0xffa25414);
						m_gridEpsAdapter.notifyDataSetChanged();
					}
				});

				m_llEpsList.addView(llEpsBtn);
			}

			m_gridEpsAdapter.notifyDataSetChanged();
		}
	}

	private void reset() {
		m_llEpsList.removeAllViews();
	}

	private class ViewHolder {
		int index;
		TextView tvEps;
	}

	class myAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public myAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return epsIndexList == null ? 0 : Math.min(nPageSize, epsIndexList
					.size() - (nPage - 1) * nPageSize);
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.download_eps_grid_item, null);

				holder = new ViewHolder();
				holder.tvEps = (TextView) convertView
						.findViewById(R.id.download_eps);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int index = position + (nPage - 1) * nPageSize;
			// holder.index records which episode this recycled view shows, so the click listener
			// can test curView against nEpsIndex.
			holder.index = index;

			if (epsIndexList != null && index < epsIndexList.size()) {
				holder.tvEps.setText(getResources().getString(R.string.downloadPageEps1)
						+ epsIndexList.get(index) + getResources().getString(R.string.downloadPageEps2));

				// Each drawn cell re-reads the playing episode from the player, which overwrites
				// nEpsIndex with the player's value.
				nEpsIndex = mPlayer.getCurEpsIndex();
				
				if (index == nEpsIndex) {
					holder.tvEps.setBackgroundResource(R.drawable.bg_player_sidebar_list_selected);
					holder.tvEps.setTextColor(0xff9c5324);
					
					// This records the playing episode's cell for the next click to un-highlight.
					curView = convertView;
				} else {
					holder.tvEps
							.setBackgroundResource(R.drawable.bg_list_item_normal);
					holder.tvEps.setTextColor(0xff515c6a);
				}
			}

			return convertView;
		}
	}
}
