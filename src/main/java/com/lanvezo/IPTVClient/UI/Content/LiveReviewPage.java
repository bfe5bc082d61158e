/*
 * Shows a list of channels, each row with its current live program, and opens a detail page or
 * starts playback for a channel. onResume starts WatchChannelsTask only while channelList is still
 * null. The task loads the channel list from the EPG server and publishes it so rows appear at
 * once. It then fills channelInfoCache, keyed by channel code, from the live query, the review
 * query and a per-channel schedule query. The adapter builds rows from channelList and the cache.
 * A row click packs the channel and its cached info into a Bundle for LiveReviewSubListPage,
 * started through the parent TabContainer.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_ChannelLive;
import com.eltelin.BCTI_Review;
import com.eltelin.BCTI_Schedule;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.QueryParam;
import com.eltelin.server.BctiFactory;
import com.eltelin.server.IBctiServer;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.DelayedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LiveReviewPage extends Activity {

	public static final String TAG = "LiveReviewPage";
	private List<BCTI_Channel> channelList = null;
	/**
	 * Shared by the background task and the UI thread; every lookup and insert is done while
	 * holding the lock on this map.
	 */
	private HashMap<String, ChannelInfoHolder> channelInfoCache = new HashMap<String, ChannelInfoHolder>();

	private ListView lv = null;
	ProgressBar loading = null;
	private mainAdapter adapter=null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_list_page);

		loading = (ProgressBar) findViewById(R.id.loading_livePage);

		lv = (ListView) findViewById(R.id.live_channel_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// channelList can be replaced by the task at any time, so the position is checked
				// against the current list.
				if (channelList != null && position < channelList.size()) {
					Bundle exData = new Bundle();
					BCTI_Channel channel = channelList.get(position);
					if(channel != null){
						String channelCode = channel.getCode();
						exData.putString("channelCode", channelCode);
						exData.putString("channelID",channel.getChannelID());
						exData.putString("channelName", channel.getName());
						String strImgUrl = null;
						// If the server or its context info is null, the NullPointerException is
						// swallowed and the logo extra is put as null.
						try {
							strImgUrl = ((EpgServer) EpgServer.GetEpgServer())
									.getContextInfo().getImagSvrAddr() + channel.getIcon2();
						} catch (NullPointerException err) {
						}
						exData.putString("channelLogo", strImgUrl);
						exData.putString("liveChannelURL", channel.getUrl1());
						exData.putString("reviewchannelURL", channel.getUrl2());

						// The task may not have reached this channel yet; in that case the live
						// and review extras are left out of the Bundle.
						ChannelInfoHolder info = null;
						synchronized (channelInfoCache) {
							if (channelInfoCache.containsKey(channelCode)) {
								info = channelInfoCache.get(channelCode);
							}
						}

						if (info != null) {
							exData.putString("liveName", info.liveName);
							exData.putString("liveStartTime", info.liveStartTime);
							exData.putString("liveEndTime", info.liveEndTime);
							exData.putString("reviewStartDate",
									info.reviewStartDate);
							exData.putString("reviewEndDate", info.reviewEndDate);
						}
						
						((TabContainer) LiveReviewPage.this.getParent())
							.StartNewActivity(LiveReviewSubListPage.class, exData);
					} 
				}
			}
		});
		adapter=new mainAdapter(this) ;
		lv.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only once, so coming back to this page keeps the list already shown instead of
		// querying again.
		if (channelList == null) {
			updateView();
		}
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onDestroy() {
		EpgFactory.ReleaseLivePageEpgInterface();
		adapter = null;
		super.onDestroy();
		Log.i("qyc","LRP OnDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results with this request code are reported. The label joins channel code, channel
		// name and the current yyyyMMddHHmmss time with underscores. The "live" extra picks
		// EndPlayLive or EndPlayTVod as the event name.
		if(requestCode == 200233){
			SimpleDateFormat sm = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
	    	Date date = new Date(System .currentTimeMillis());
			if(data != null) {
				Bundle extras = data.getExtras();
				String code = extras.getString("channelcode");
				String name = extras.getString("channelname");
				String label = code + "_" + name + "_" + sm.format(date);
				boolean bLive = extras.getBoolean("live");
				StatService.onEvent(this, bLive ? "EndPlayLive" : "EndPlayTVod", label, 1);
			}
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("Event count:",String.valueOf(event.getRepeatCount()));
		// A first, non-repeated back press returns false without calling super, so Activity's own
		// back handling is skipped here; repeated presses go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){  
            return false;  
        } 
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The live fields come from queryLive, reviewStartDate and reviewEndDate from the schedule
	 * query, and the two enable dates from queryReview.
	 */
	class ChannelInfoHolder {
		String liveName;
		String liveStartTime;
		String liveEndTime;

		String reviewStartDate;
		String reviewEndDate;
		String reviewStartEnableDate;
		String reviewEndEnableDate;
	}

	/**
	 * The spinner is hidden again in onPostExecute once all queries finish.
	 */
	private void updateView() {
		loading.setVisibility(View.VISIBLE);

		WatchChannelsTask task = new WatchChannelsTask();
		task.execute();
	}

	private class WatchChannelsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Volatile because it is written on the background thread and read in onProgressUpdate on
		 * the UI thread.
		 */
		private volatile List<BCTI_Channel> loadedList = null;

		@Override
		protected void onProgressUpdate (Void... values){
			super.onProgressUpdate(values);
			// channelList is assigned here, on the UI thread, so the adapter never sees it change
			// during a layout pass.
			channelList = loadedList;
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			QueryParam qp = new QueryParam();
			qp.pageIndex = 1;
			qp.pageSize = 999;  //999个频道数够了
			// Loads a single page of up to 999 channels.
			loadedList = EpgServer.GetEpgServer().QueryChannelList(qp);
			
			if (loadedList != null) {
				// The first publish shows the bare channel rows; the later publish and
				// onPostExecute redraw them as live info arrives.
				publishProgress();
				String version = String.valueOf(GlobalVar.GetConfigFloat("service_version"));
				IBctiServer bcti = BctiFactory.createBctiServer(version);
				List<BCTI_ChannelLive> channelLiveList = new ArrayList<BCTI_ChannelLive>();
				bcti.queryLive("", "", channelLiveList);
				if (channelLiveList != null) {
					for (BCTI_ChannelLive liveChannel : channelLiveList) {
						if (liveChannel != null) {
							String channelCode = liveChannel.getCode();
							/* 直播 */
							BCTI_Schedule liveSchedule = liveChannel
									.getSchedule();
							Log.e(TAG, channelCode + ": " + liveChannel.getName());

							// Get-or-create under the lock, so the live, review and schedule steps
							// all write into the same holder for a given code.
							ChannelInfoHolder info;
							synchronized (channelInfoCache) {
								if (channelInfoCache.containsKey(channelCode)) {
									info = channelInfoCache.get(channelCode);
								} else {
									info = new ChannelInfoHolder();
									channelInfoCache.put(channelCode, info);
								}
							}

							// With no schedule, any live fields already cached for this channel
							// are kept.
							if (liveSchedule != null) {
								info.liveName = liveSchedule.getName();
								info.liveStartTime = liveSchedule
										.getStarttime();
								info.liveEndTime = liveSchedule.getEndtime();
							}
						}
					}
				}
				// Redraws rows now that live program names and times are cached.
				publishProgress();
				
				List<BCTI_Review> channelReviewList = new ArrayList<BCTI_Review>();
				bcti.queryReview("", channelReviewList);
				if (channelReviewList != null) {
					for (BCTI_Review review : channelReviewList) {
						if (review != null) {
							String channelCode = review.getCode();
							ChannelInfoHolder info;
							synchronized (channelInfoCache) {
								if (channelInfoCache.containsKey(channelCode)) {
									info = channelInfoCache.get(channelCode);
								} else {
									info = new ChannelInfoHolder();
									channelInfoCache.put(channelCode, info);
								}
							}

							info.reviewStartEnableDate = review.getStartTime();
							info.reviewEndEnableDate = review.getEndTime();
						}
					}
				}
				
				// Runs one schedule query per channel, which is the slowest part of the task.
				for (BCTI_Channel channel : loadedList) {
					if (channel != null) {
						String strChannelCode = channel.getCode();

						ChannelInfoHolder info;
						synchronized (channelInfoCache) {
							if (channelInfoCache.containsKey(strChannelCode)) {
								info = channelInfoCache.get(strChannelCode);
							} else {
								info = new ChannelInfoHolder();
								channelInfoCache.put(strChannelCode, info);
							}
						}
						BCTI_ScheduleInfo scheduleInfo = new BCTI_ScheduleInfo();
						// The window runs from ten days ago to five days ahead, as yyyyMMdd. The
						// offsets are -864,000,000 ms and 432,000,000 ms, both within int range,
						// so the int products do not overflow before widening to long. Only the
						// start and end dates from the result are kept.
						EpgServer.GetEpgServer()
								.QueryScheduleList_v2(strChannelCode,
										getDay(-10 * 24 * 60 * 60 * 1000),
										getDay(5 * 24 * 60 * 60 * 1000), 16, scheduleInfo);	
						info.reviewStartDate = scheduleInfo.getStartDate();
						info.reviewEndDate = scheduleInfo.getEndDate();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The adapter is null after onDestroy, so a task that finishes later skips the
			// refresh.
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}

			loading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Takes characters 8–11 of a yyyyMMddHHmm-style string as hours and minutes; for example
	 * "…1930…" at those positions gives "19:30". Strings shorter than 12 characters throw
	 * StringIndexOutOfBoundsException.
	 */
	private String parseTime(String time){
		return time.substring(8,10) + ":" + time.substring(10,12);
	}

	/**
	 * Offsets the current time by the given milliseconds, then formats the date in the default
	 * locale and time zone.
	 */
	private String getDay(long milliseconds) {
		long time = new Date().getTime() + milliseconds;
		return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
	}


	
	/**
	 * Child views of one row, stored as the row's tag so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		DelayedImageView logo;

		TextView channelTitle;
		TextView channelProgramTime;

		ImageView btnPlay;
	}

	class mainAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public mainAdapter(Context context) {
			
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Zero rows until the first publish sets channelList.
			return channelList == null ? 0 : channelList.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the channel; the click handler reads channelList
			// directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls
			// to findViewById() on each row.
			if (convertView == null) {
	
			    convertView=mInflater.inflate(R.layout.live_review_item_row, null);

				holder = new ViewHolder();
				holder.logo = (DelayedImageView) convertView.findViewById(R.id.live_channle_logo);
				holder.channelTitle = (TextView) convertView
						.findViewById(R.id.live_channel_title);
				holder.channelProgramTime = (TextView) convertView
						.findViewById(R.id.channel_program_time);
				holder.btnPlay = (ImageView) convertView.findViewById(R.id.live_play);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row still holds the previous channel's image, texts and listener, so all
			// are cleared before it is filled.
			holder.logo.setEnabled(false);
			holder.logo.setImageURI(null);
			holder.logo.setEnabled(true);
			
			holder.channelTitle.setText("");
			holder.channelProgramTime.setText("");
			
			holder.btnPlay.setOnClickListener(null);
			
			if (channelList != null && position < channelList.size()) {
				final BCTI_Channel channel = channelList.get(position);
				if (channel != null) {
					holder.logo.setEnabled(false);
					
					String strImgUrl = null;
					try {
						strImgUrl = ((EpgServer) EpgServer.GetEpgServer())
								.getContextInfo().getImagSvrAddr() + channel.getIcon2();
					} catch (NullPointerException err) {
					}
					Log.e(TAG, "strImgUrl = " + strImgUrl);
					// A failed address lookup or an empty result leaves the cleared logo in place.
					if (strImgUrl != null && !strImgUrl.equals("")) {
						holder.logo.setImageURI(Uri.parse(strImgUrl));
					}
					holder.logo.setEnabled(true);
					// The live URL is kept in the button's tag and read back on click; name and
					// code come from the captured channel.
					holder.btnPlay.setTag(channel.getUrl1());
					holder.btnPlay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String url = (String) v.getTag();
							Log.i(TAG , "url = " + url);
							Bundle extras = new Bundle();
				    		extras.putString("channelname", channel.getName());
				    		extras.putString("channelcode", channel.getCode());
							SwitchToView.SwitchToPlayer(LiveReviewPage.this, url, true,extras);
							SimpleDateFormat sm = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
					    	Date date = new Date(System .currentTimeMillis());
							String label = channel.getCode() + "_" + channel.getName() + "_" + sm.format(date);
							// Uses the same code_name_time label format as the end events in
							// onActivityResult.
							StatService.onEvent(LiveReviewPage.this, "StartPlayLive", label, 1);
						}
					});
				
					// The cache may have no entry yet; the title and time stay blank until a later
					// refresh after the task fills it.
					ChannelInfoHolder cachedInfo;
					synchronized (channelInfoCache) {
						cachedInfo = channelInfoCache.get(channel.getCode());
					}
					if (cachedInfo != null) {
						ChannelInfoHolder info = cachedInfo;
						if (info != null) {
							if (!TextUtils.isEmpty(info.liveName)) {
								holder.channelTitle.setText(info.liveName);
							}

							if (!TextUtils.isEmpty(info.liveStartTime)
									&& !TextUtils.isEmpty(info.liveEndTime)) {
								// Shows a range such as "19:30-20:00" and is set only when both
								// times are present.
								holder.channelProgramTime.setText(parseTime(info.liveStartTime)+"-"+parseTime(info.liveEndTime));
							}
						}
					}
				}
			} 

			return convertView;
		}
		
		/**
		 * Ignores the position and refreshes the whole list.
		 */
		public void notifyDataSetChanged(int position) {
			super.notifyDataSetChanged();
		}
		
	}
}
