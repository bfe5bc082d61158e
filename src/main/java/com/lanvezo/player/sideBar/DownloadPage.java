/*
 * Activity that lists one item's episodes in pages of 18 and adds a chosen episode as a download
 * task. updateVeiw fetches the episode labels through the parent BasePlayer's IPlayDataService
 * binder and builds one range button per page in a horizontal strip. The grid adapter shows page
 * nPage and colours each cell from the binder's isDownloaded and isDownloadCompleted answers. A
 * cell click sends AddTask with the absolute episode index and shows the reply in an info bar,
 * which a delayed Handler message hides again.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.vplayer.R;

import java.util.List;

/**
 * 【类名 】DownloadPage 【功能描述】下载列表
 */
public class DownloadPage extends Activity {
	private final String TAG = "DownloadPage";
	private volatile IPlayDataService mBinder = null;

	private myAdapter m_gridEpsAdapter;
	private List<String> epsIndexList = null;
	private String strItemCode = null;
	private GridView m_gridEps = null;

	private TextView tvDownloadInfo = null;
	private HorizontalScrollView scroll = null;
	private LinearLayout m_llEpsList = null;

	private Animation animAppear, animHide;

	private int btnWidth = 0;
	private final int nPageSize = 18;
	private int nPage = 1;

	private final int DELAYMESSAGE = 1;
	/**
	 * A DELAYMESSAGE hides the info bar with the hide animation. showDownloadBar removes any
	 * pending message before it posts one, so only the latest delay counts.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAYMESSAGE:
				tvDownloadInfo.startAnimation(animHide);
				tvDownloadInfo.setVisibility(View.INVISIBLE);
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player_download_layout);
		prepareView();
		updateVeiw(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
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
		// The binder is fetched before the listener and adapter are created, because both read
		// mBinder.
		mBinder = ((BasePlayer) getParent()).getBinder();
		m_gridEps = (GridView) findViewById(R.id.episodes_grid);
		m_gridEps
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						ViewHolder item = (ViewHolder) view.getTag();
						String returnMsg = null;
						if (mBinder != null) {
							try {
								// The absolute episode index is (nPage - 1) * 18 + position. For
								// example, page 2, position 3 gives 21.
								returnMsg = mBinder.AddTask(strItemCode,
										(nPage - 1) * nPageSize + position);
								// Only a reply equal to the success string shows the cell's add
								// icon. Any reply is still shown as text below.
								if (returnMsg.equals(getResources().getString(
										R.string.msg_add_task_success))) {
									item.iconAdd.setVisibility(View.VISIBLE);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
								returnMsg = getResources().getString(
										R.string.msg_add_task_failed);
							} catch (NullPointerException e) {
								// A null reply from AddTask ends up here and is reported as the
								// failed message. A RemoteException is reported the same way.
								e.printStackTrace();
								returnMsg = getResources().getString(
										R.string.msg_add_task_failed);
							}

							if (returnMsg != null) {
								tvDownloadInfo.setText(returnMsg);
								// The reply stays visible for 3000 ms before the handler hides it.
								showDownloadBar(3000);
							}
						}
					}
				});
		// The adapter exists before epsIndexList is loaded, and getCount returns 0 until then.
		m_gridEpsAdapter = new myAdapter(this);
		m_gridEps.setAdapter(m_gridEpsAdapter);

		scroll = (HorizontalScrollView) findViewById(R.id.download_episodes_list);
		m_llEpsList = (LinearLayout) findViewById(R.id.download_episodes);
		tvDownloadInfo = (TextView) findViewById(R.id.download_info);

		animHide = AnimationUtils.loadAnimation(this, R.anim.download_bar_hide);
		animAppear = AnimationUtils.loadAnimation(this,
				R.anim.download_bar_appear);

		btnWidth = getResources().getDimensionPixelSize(
				R.dimen.download_eps_btn_width);

	}

	private void updateVeiw(Intent intent) {
		// The Intent must carry extras holding itemCode. If mBinder is null, epsIndexList stays
		// null and no buttons or cells are built.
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

			// One button is built per page of 18. With 40 episodes, i takes 0, 18 and 36, so three
			// buttons are built.
			for (int i = 0; i < epsIndexList.size(); i += nPageSize) {
				LinearLayout llEpsBtn = (LinearLayout) mInflater.inflate(
						R.layout.download_episodes_btn, null);
				TextView tvEpsBtn = (TextView) llEpsBtn
						.findViewById(R.id.download_eps);
				// The first button starts highlighted to match nPage's initial value of 1.
				if (i == 0) {
					llEpsBtn.setPadding(0, 0, 0, 0);
					tvEpsBtn.setBackgroundResource(R.drawable.border_play_btn_selected);
					tvEpsBtn.setTextColor(0xffa25414);
				}
				// The tag holds the zero-based page number, which the click handler turns back
				// into nPage.
				tvEpsBtn.setTag(i / nPageSize);
				// Min clamps the last page's end label. With 40 episodes, the third button reads
				// list[36] "-" list[39].
				tvEpsBtn.setText(epsIndexList.get(i)
						+ "-"
						+ epsIndexList.get(Math.min(i + nPageSize - 1,
								epsIndexList.size() - 1)));
				tvEpsBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView tv = null;
						// The previously highlighted button is found by child position nPage - 1,
						// because buttons are added in page order.
						LinearLayout ll = (LinearLayout) m_llEpsList
								.getChildAt(nPage - 1);

						if (ll != null) {
							tv = (TextView) ll.findViewById(R.id.download_eps);
						}

						if (tv != null) {
							tv.setBackgroundResource(R.drawable.border_play_btn_normal);
							tv.setTextColor(0xff515c6a);
						}

						nPage = Integer.parseInt(v.getTag().toString()) + 1;
						// The scroll offset is btnWidth * (nPage - 1) - (btnWidth * 2) / 92,
						// clamped at 0. For example, btnWidth 184 on page 3 gives 368 - 4 = 364.
						scroll.smoothScrollTo(
								Math.max(
										0,
										btnWidth * (nPage - 1) - ((btnWidth * 2) / 92)),
								0);
						Log.i(TAG, "nPage = " + nPage);
						v.setBackgroundResource(R.drawable.border_play_btn_selected);
						((TextView) v).setTextColor(0xffa25414);
						// Redrawing the grid makes getCount and getView use the new page.
						m_gridEpsAdapter.notifyDataSetChanged();
					}
				});

				m_llEpsList.addView(llEpsBtn);
			}

			m_gridEpsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the bar with the appear animation, then replaces any pending hide with one posted
	 * delay ms later.
	 */
	public void showDownloadBar(int delay) {
		tvDownloadInfo.setVisibility(View.VISIBLE);
		tvDownloadInfo.startAnimation(animAppear);

		handler.removeMessages(DELAYMESSAGE);
		Message msg = handler.obtainMessage(DELAYMESSAGE);
		handler.sendMessageDelayed(msg, delay);
	}

	private class ViewHolder {
		TextView tvEps;
		ImageView iconAdd;
	}

	class myAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public myAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Returns the cell count for the current page, at most 18. For example, 40 episodes on
			// page 3 gives min(18, 40 - 36) = 4.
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
				holder.iconAdd = (ImageView) convertView
						.findViewById(R.id.download_eps_add_task_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The icon is hidden first because a recycled view keeps whatever visibility its
			// previous episode left.
			holder.iconAdd.setVisibility(View.GONE);

			int index = position + (nPage - 1) * nPageSize;
			if (epsIndexList != null && index < epsIndexList.size()) {
				holder.tvEps.setText(getResources().getString(R.string.downloadPageEps1)
						+ epsIndexList.get(index) + getResources().getString(R.string.downloadPageEps2));
				boolean isDownload = false;
				boolean isCompleted = false;
				try {
					// Two binder calls run per drawn cell. A RemoteException leaves both flags
					// false, so the cell is drawn as not downloaded.
					isDownload = mBinder.isDownloaded(strItemCode, index);
					isCompleted = mBinder.isDownloadCompleted(strItemCode,
							index);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// The completed state takes precedence. The add icon appears only for cells that
				// are downloaded but not completed.
				if (isCompleted) {
					holder.tvEps
							.setBackgroundResource(R.drawable.bg_detail_eps_grid_item_downloaded);
					holder.tvEps.setTextColor(0xffffffff);
				} else {
					holder.tvEps
							.setBackgroundResource(R.drawable.bg_list_item_normal);
					holder.tvEps.setTextColor(0xff515c6a);

					if (isDownload) {
						holder.iconAdd.setVisibility(View.VISIBLE);
					}
				}
			}

			return convertView;
		}
	}
}
