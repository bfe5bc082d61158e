/*
 * Shows one channel's current program and a day-by-day program guide, from which the user can play
 * the live stream or replay a past program. Intent extras fill the header and a first set of date
 * tabs. UpdateScheduleTask then queries, on a background thread, the schedule range, the current
 * live program, the replay window and the full schedule, and hands the programs to scheduleList
 * grouped by day index. A row of radio buttons and a gallery of list views share that index: each
 * tab id is a gallery position and a key of listViewMap and adapterMap, and selecting either side
 * moves the other. Each row's status, the live times and the replay window decide whether it plays
 * live, replays, or shows no play button.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_ChannelLive;
import com.eltelin.BCTI_Review;
import com.eltelin.BCTI_Schedule;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.server.BctiFactory;
import com.eltelin.server.IBctiServer;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.BesTVListView;
import com.lanvezo.IPTVClient.UI.Utils.BesTVLiveGallery;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.DelayedImageView;
import com.lanvezo.Utilities.widgets.ResPool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LiveReviewSubListPage extends Activity implements
		RadioGroup.OnCheckedChangeListener {
	public final String TAG = "LiveReviewSubListPage";
	public final int MSG_SETUP_DATE = 1;
	public final int MSG_UPDATE_LIVE = 2;
	/**
	 * Text colors for rows: replayable rows use COLOR_BEFORE, the row matching the live program
	 * and the empty tab strip background use COLOR_LIVE, and every other row uses COLOR_FUTURE.
	 */
	private final int COLOR_BEFORE = -9340800;
	private final int COLOR_LIVE = -14143171;
	private final int COLOR_FUTURE = 1718712448;

	private String channelCode = null;
	private String channelID = null;
	private String channelLiveURL = null;
	private String channelReviewURL = null;
	private String liveName = null;
	private String liveStartTime = null;
	private String liveEndTime = null;
	/**
	 * Bounds of the window in which rows may be replayed, filled from queryReview. If they never
	 * load or cannot be parsed, transformTime turns both into 0 and bReview fails for every row.
	 */
	private String reviewStartEnableDate = "";
	private String reviewEndEnableDate = "";
	private String reviewStartDate = "";
	private String reviewEndDate = "";
	/**
	 * Number of date tabs and gallery pages, counted inclusively from reviewStartDate to
	 * reviewEndDate; 0 until those dates are known.
	 */
	private int channelDayNumber = 0;
	/**
	 * Index of the tab to select for today. It keeps 999 until setTodayNum finds today inside the
	 * range, and reset puts 999 back.
	 */
	private int todayNumber = 999;
	private TextView channelTitle = null;
	private DelayedImageView channelLogo = null;
	private TextView channelDetailTitle = null;
	private TextView channelProgramTime = null;
	private ImageView btnPlay = null;
	private RadioGroup radioGroupProgramTime = null;
	private BesTVLiveGallery gallery = null;
	private ProgressBar pb = null;
	private galleryAdapter galleryAdapter = null;
	private HorizontalScrollView hsv = null;
	/**
	 * Per-day list views and their adapters, keyed by day index and created lazily by
	 * galleryAdapter.getView.
	 */
	private HashMap<Integer, BesTVListView> listViewMap = null;
	private HashMap<Integer, listAdapter> adapterMap = null;
	/**
	 * Programs grouped by day: entry i holds the programs of the day i days after reviewStartDate.
	 * The listAdapters read it live, so it is only cleared or filled on the UI thread, followed by
	 * notifyDataSetChanged.
	 */
	private List<List<BCTI_Schedule>> scheduleList = null;

	/**
	 * Snapshot of one row's program, kept in the row's play button tag so the click handler uses
	 * the program bound to that row most recently.
	 */
	private class ReviewHolder {
		String url;
		String start;
		String end;
		int status;
		String liveUrl;
	}
	/**
	 * One fifth of the screen width, so five date tabs fill the strip; it is also the step used to
	 * scroll the strip.
	 */
	private int buttonWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livereview_sub_page);
		listViewMap = new HashMap<Integer, BesTVListView>();
		adapterMap = new HashMap<Integer, listAdapter>();
		scheduleList = new ArrayList<List<BCTI_Schedule>>();

		Display display = getWindowManager().getDefaultDisplay();
		buttonWidth = display.getWidth() / 5;
		
		// The views must be found first because prepareData writes into them; updateView then
		// starts the background load.
		prepareView();
		prepareData(this.getIntent());
		updateView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results for this request code that carry data are counted; the label is code_name_,
		// plus start_end_ for replays, plus the current time as yyyyMMddHHmmss.
		if (requestCode == 200233 && data != null) {
			SimpleDateFormat sm = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.CHINA);
			Date date = new Date(System.currentTimeMillis());

			Bundle extras = data.getExtras();
			String code = extras.getString("channelcode");
			String name = extras.getString("channelname");
			boolean bLive = extras.getBoolean("live");

			String eventId = bLive ? "EndPlayLive" : "EndPlayTVod";

			String label = code + "_" + name + "_";
			if (!bLive) {
				String startime = extras.getString("starttime");
				String endtime = extras.getString("endtime");

				label += startime + "_" + endtime + "_";
			}

			label += sm.format(date);
			
			StatService.onEvent(this, eventId, label, 1);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "onNewIntent");
		// A new intent whose src is "TabContainer" keeps the page as it is; any other source
		// reloads the header and schedule for the new channel.
		String src = intent.getExtras().getString("src");
		if (src == null || !src.equals("TabContainer")) {
			prepareData(intent);
			updateView();
		}
		// Stored in every case so later getIntent calls, such as the channelName lookups in the
		// play handlers, see the newest extras.
		setIntent(intent);
	}

	@Override
	public void onDestroy() {
		ResPool.ClearOwnerBuffer(TAG);

		EpgFactory.ReleaseSubCategpryPageEpgInterface();
		galleryAdapter = null;

		// The maps are set to null so that onProgressUpdate and onPostExecute of a task still
		// running return without touching the released page.
		if (adapterMap != null)
			adapterMap.clear();
		adapterMap = null;
		if (listViewMap != null)
			listViewMap.clear();
		listViewMap = null;
		if (scheduleList != null)
			scheduleList.clear();
		scheduleList = null;

		radioGroupProgramTime = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("Event count:", String.valueOf(event.getRepeatCount()));
		boolean result = false;

		// Only the first press of BACK is handled: the page is cleared and the parent TabContainer
		// closes it. Repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			reset();
			TabContainer tab = (TabContainer) this.getParent();
			tab.DestroySubActivity();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	private void prepareView() {
		this.channelTitle = (TextView) this.findViewById(R.id.sub_title_channel);
		this.channelLogo = (DelayedImageView) this.findViewById(R.id.channel_logo);
		this.channelDetailTitle = (TextView) this
				.findViewById(R.id.live_channel_title);

		this.channelProgramTime = (TextView) this
				.findViewById(R.id.channel_program_time);

		this.btnPlay = (ImageView) this.findViewById(R.id.live_play);

		this.radioGroupProgramTime = (RadioGroup) this
				.findViewById(R.id.tab_radiogroup);

		this.gallery = (BesTVLiveGallery) this.findViewById(R.id.live_gallery);

		this.galleryAdapter = new galleryAdapter();

		this.pb = (ProgressBar) this.findViewById(R.id.loading_livereviewPage);

		this.hsv = (HorizontalScrollView) this
				.findViewById(R.id.livereview_scrollView);

		findViewById(R.id.title_button_channel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TabContainer) (LiveReviewSubListPage.this.getParent()))
								.DestroySubActivity();
						reset();
					}
				});

		this.btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				// The header play button always starts the live stream with the channel code and
				// name; no start or end time is passed.
				String channelName = LiveReviewSubListPage.this.getIntent()
						.getStringExtra("channelName");
				extras.putString("channelcode", channelCode);
				extras.putString("channelname", channelName);

				startPlay(channelLiveURL, true, extras);
			}
		});

		this.radioGroupProgramTime.setOnCheckedChangeListener(this);
		this.gallery.setAdapter(this.galleryAdapter);
		this.gallery
				.setOnItemSelectedListener(new BesTVLiveGallery.OnItemSelectedListener() {

					@Override
					public void onItemSelected(BesTVLiveGallery parent,
							View view, int position, long id) {
						// Sync the date tabs without re-triggering onCheckedChanged
						radioGroupProgramTime
								.setOnCheckedChangeListener(null);
						radioGroupProgramTime.check(position);
						// Scrolling to two buttons before the selected one leaves it in the middle
						// of the five visible slots, e.g. position 4 with 144-pixel buttons
						// scrolls to 288.
						hsv.smoothScrollTo((position - 2) * buttonWidth, 0);
						radioGroupProgramTime
								.setOnCheckedChangeListener(LiveReviewSubListPage.this);
					}

					@Override
					public void onNothingSelected(BesTVLiveGallery parent) {
					}

				});
	}

	/**
	 * Reads channel and program data from the intent and shows it at once, so the header and tabs
	 * appear before the background query replaces them.
	 */
	private void prepareData(Intent intent) {
		channelCode = intent.getStringExtra("channelCode");
		channelID = intent.getStringExtra("channelID");
		channelLiveURL = intent.getStringExtra("liveChannelURL");
		channelReviewURL = intent.getStringExtra("reviewchannelURL");
		liveName = intent.getStringExtra("liveName");
		liveStartTime = intent.getStringExtra("liveStartTime");
		liveEndTime = intent.getStringExtra("liveEndTime");
		reviewStartDate = intent.getStringExtra("reviewStartDate");
		reviewEndDate = intent.getStringExtra("reviewEndDate");

		channelTitle.setText(intent.getStringExtra("channelName"));

		channelLogo.setEnabled(false);

		String strImgUrl = intent.getStringExtra("channelLogo");
		if (strImgUrl != null && !strImgUrl.equals(""))
			channelLogo.setImageURI(Uri.parse(strImgUrl));

		channelLogo.setEnabled(true);

		// parseTime needs all three values, so the header stays empty when any is missing.
		if (liveName != null && liveStartTime != null && liveEndTime != null) {
			channelDetailTitle.setText(liveName);
			channelProgramTime.setText(parseTime(liveStartTime) + "-"
					+ parseTime(liveEndTime));
		} else {
			channelDetailTitle.setText("");
			channelProgramTime.setText("");
		}

		if (!TextUtils.isEmpty(reviewStartDate) && !TextUtils.isEmpty(reviewEndDate)) {
			// Inclusive day count, e.g. a range spanning 15 day boundaries gives getDays 15 and so
			// 16 tabs.
			channelDayNumber = getDays(reviewStartDate, reviewEndDate) + 1;
			this.setTodayNum(reviewStartDate, reviewEndDate);
		}

		// Rebuilds the tabs from the intent dates; it runs even when they are empty, in which case
		// channelDayNumber keeps its current value.
		setupDate();
		Log.i(TAG, "[" + reviewStartDate + ", " + reviewEndDate + ", "
				+ channelDayNumber + ", " + todayNumber + "]");
	}

	private void updateView() {
		pb.setVisibility(View.VISIBLE);

		gallery.setAdapter(galleryAdapter);

		// Emptying scheduleList and setting each cached list view's adapter again makes the day
		// pages show no rows until the task delivers the new channel's data.
		if (scheduleList != null)
			scheduleList.clear();
		else
			scheduleList = new ArrayList<List<BCTI_Schedule>>();

		Set<Integer> set = listViewMap.keySet();
		for (int i : set) {
			if (listViewMap.containsKey(i) && adapterMap.containsKey(i)) {
				BesTVListView lv = listViewMap.get(i);
				if (lv != null)
					lv.setAdapter(adapterMap.get(i));
			}
		}

		new UpdateScheduleTask().execute();
	}

	/**
	 * Loads the schedule off the UI thread and reports progress in two steps: MSG_SETUP_DATE once
	 * the date range is known, and MSG_UPDATE_LIVE once the live program is known. The grouped
	 * programs are handed over in onPostExecute.
	 */
	private class UpdateScheduleTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Channel code when the task started, compared in onPostExecute to drop results for a
		 * channel that has since been replaced.
		 */
		String code;
		// The day lists are filled here and handed to scheduleList, which the day lists' adapters
		// read, on the UI thread.
		List<List<BCTI_Schedule>> dayLists = new ArrayList<List<BCTI_Schedule>>();

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// A null scheduleList means onDestroy has run, so no view is touched.
			if (scheduleList == null)
				return;

			switch (values[0]) {
			case MSG_SETUP_DATE:
				setupDate();
				break;
			case MSG_UPDATE_LIVE:
				// Each header text changes only when the query produced a value, so values from
				// the intent remain otherwise.
				if (!TextUtils.isEmpty(liveName))
					channelDetailTitle.setText(liveName);

				if (!TextUtils.isEmpty(liveStartTime)
						&& !TextUtils.isEmpty(liveEndTime)) {
					channelProgramTime.setText(parseTime(liveStartTime) + "-"
							+ parseTime(liveEndTime));
				}
				break;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			code = channelCode;

			BCTI_ScheduleInfo scheduleInfo = new BCTI_ScheduleInfo();
			// Asks for the schedule range in a window from ten days before to five days after now;
			// only the range's start and end dates are used from the result.
			EpgServer.GetEpgServer().QueryScheduleList_v2(channelCode,
					getDay(-10 * 24 * 3600 * 1000), getDay(5 * 24 * 3600 * 1000),
					16,
					scheduleInfo);

			reviewStartDate = scheduleInfo.getStartDate();
			reviewEndDate = scheduleInfo.getEndDate();

			// Same day-count and today-index calculation as prepareData, now on the server's
			// dates; the tabs are rebuilt from them through MSG_SETUP_DATE.
			if (!TextUtils.isEmpty(reviewStartDate) && !TextUtils.isEmpty(reviewEndDate)) {
				channelDayNumber = getDays(reviewStartDate, reviewEndDate) + 1;
				setTodayNum(reviewStartDate, reviewEndDate);
			}

			publishProgress(MSG_SETUP_DATE);

			// The server implementation is picked from the configured service version, passed as
			// the string form of a float.
			String version = String.valueOf(GlobalVar
					.GetConfigFloat("service_version"));
			IBctiServer bcti = BctiFactory.createBctiServer(version);
			List<BCTI_ChannelLive> channelLiveList = new ArrayList<BCTI_ChannelLive>();

			bcti.queryLive(code, "", channelLiveList);
			// Only the first live entry is used, and the live fields change only when it carries a
			// schedule.
			if (channelLiveList != null && channelLiveList.size() > 0) {
				BCTI_ChannelLive liveChannel = channelLiveList.get(0);
				if (liveChannel != null) {
					BCTI_Schedule liveSchedule = liveChannel.getSchedule();
					if (liveSchedule != null) {
						liveName = liveSchedule.getName();
						liveStartTime = liveSchedule.getStarttime();
						liveEndTime = liveSchedule.getEndtime();
					}
				}
			}

			publishProgress(MSG_UPDATE_LIVE);

			List<BCTI_Review> channelReviewList = new ArrayList<BCTI_Review>();
			bcti.queryReview(code,  channelReviewList);
			// Only the first review entry supplies the replay window; with no entry the previous
			// window stays.
			if (channelReviewList != null && channelReviewList.size() > 0) {
				BCTI_Review review = channelReviewList.get(0);
				reviewStartEnableDate = review.getStartTime();
				reviewEndEnableDate = review.getEndTime();
			}
			Log.d("qyc", "startTime="+reviewStartEnableDate+" endTime="+reviewEndEnableDate);
			List<BCTI_Schedule> tmpList = null;
			
			// A NullPointerException from the query leaves tmpList null, so no day lists are built
			// and every page stays empty.
			try{
				tmpList = EpgServer
					.GetEpgServer()
					.QueryScheduleList(code, reviewStartDate, reviewEndDate);
			}catch(NullPointerException e){
			}
			
			if (tmpList != null) {
				// One empty list per tab is made first, so a program's day offset can index
				// straight into dayLists.
				for (long i = 0; i < channelDayNumber; i++) {
					List<BCTI_Schedule> ondayScheduleList = new ArrayList<BCTI_Schedule>();
					dayLists.add(ondayScheduleList);
				}

				for (int i = 0; i < tmpList.size(); i++) {
					BCTI_Schedule schedule = tmpList.get(i);
					// The first eight characters of the start time are its yyyyMMdd date, e.g. a
					// program starting two days after reviewStartDate lands in dayLists index 2.
					String nowTime = schedule.getStarttime().substring(0, 8);
					int days = getDays(reviewStartDate, nowTime);
					// Programs before the first tab or past the last are skipped.
					if (days >= 0 && days < dayLists.size()) {
						try{
							dayLists.get(days).add(schedule);
						}catch(ArrayIndexOutOfBoundsException e){
							e.printStackTrace();
							break;
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Results are dropped if the channel changed after the task began or the page was
			// destroyed; the progress bar then stays in the state the later load or reset leaves
			// it.
			if (code == null || !code.equals(channelCode)
					|| scheduleList == null || adapterMap == null)
				return;
			scheduleList.addAll(dayLists);

			// Only pages whose list view has been created have an adapter to notify; pages created
			// later read scheduleList directly.
			for (int i = 0; i < channelDayNumber; i++) {
				if (adapterMap.containsKey(i))
					adapterMap.get(i).notifyDataSetChanged();
			}

			// Shows today's page and tab and scrolls the strip so today's tab is the third of the
			// five visible.
			gallery.setSelection(todayNumber);
			radioGroupProgramTime.check(todayNumber);
			hsv.scrollTo((todayNumber-2) * buttonWidth, 0);

			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the page back to its empty state before it is closed, so a reused instance does not
	 * show the previous channel's tabs, header or cached images.
	 */
	private void reset() {
		if (scheduleList != null)
			scheduleList.clear();
		todayNumber = 999;
		channelDayNumber = 0;
		scheduleList.clear();
		channelTitle.setText("");

		channelLogo.setImageURI(null);
		channelDetailTitle.setText("");
		channelProgramTime.setText("");
		radioGroupProgramTime.clearCheck();
		radioGroupProgramTime.removeAllViews();
		hsv.setBackgroundColor(COLOR_LIVE);

		ResPool.ClearOwnerBuffer(TAG);
	}

	/**
	 * Rebuilds one tab per day. Button ids run from 0 to channelDayNumber - 1 so that they match
	 * gallery positions and map keys. The strip keeps the COLOR_LIVE background only when no tab
	 * is added.
	 */
	private void setupDate() {
		radioGroupProgramTime.clearCheck();
		radioGroupProgramTime.removeAllViews();
		hsv.setBackgroundColor(COLOR_LIVE);

		Log.i(TAG, "setupDate[" + reviewStartDate + ", " + reviewEndDate
				+ ", " + channelDayNumber + ", " + todayNumber + "]");

		ViewGroup.LayoutParams lp = new RadioGroup.LayoutParams(buttonWidth,
				ViewGroup.LayoutParams.MATCH_PARENT);

		for (int i = 0; i < channelDayNumber; i++) {
			RadioButton btn = (RadioButton) LayoutInflater.from(this).inflate(
					R.layout.livereview_sub_btn, null);
			// Each tab shows the month and day of reviewStartDate plus i days.
			btn.setText(getDate(reviewStartDate, i));
			btn.setId(i);
			btn.setLayoutParams(lp);
			radioGroupProgramTime.addView(btn);

			hsv.setBackgroundColor(Color.TRANSPARENT);
		}
		// The gallery's page count is channelDayNumber, so it is refreshed after the tabs change.
		galleryAdapter.notifyDataSetChanged();
		gallery.setSelection(todayNumber);
		radioGroupProgramTime.check(todayNumber);
		hsv.scrollTo((todayNumber-2) * buttonWidth, 0);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// clearCheck reports -1, for which no button is found, so clearing the group only logs and
		// never moves the gallery.
		RadioButton rb = (RadioButton) this.findViewById(checkedId);
		if (rb == null) {
			Debug.Err(TAG, "RadioButton [" + checkedId + "] is null!");
			return;
		}

		gallery.setSelection(checkedId);
	}

	/**
	 * Starts the player, then records a StartPlayLive or StartPlayTVod event. Its label has the
	 * same form as the end-of-play label in onActivityResult: code_name_, start_end_ for replays
	 * only, then the current time.
	 */
	private void startPlay(String url, boolean bLive, String startTime,
			String endTime) {
		Bundle extras = new Bundle();
		String channelName = this.getIntent().getStringExtra("channelName");
		extras.putString("channelcode", channelCode);
		extras.putString("channelname", channelName);
		if (!bLive) {
			extras.putString("starttime", startTime);
			extras.putString("endtime", endTime);
		}
		startPlay(url, bLive, extras);

		SimpleDateFormat sm = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA);
		Date date = new Date(System.currentTimeMillis());
		if (bLive) {
			String label = channelCode + "_" + channelName + "_"
					+ sm.format(date);
			
			StatService.onEvent(this, "StartPlayLive", label, 1);
		} else {
			String label = channelCode + "_" + channelName + "_" + startTime
					+ "_" + endTime + "_" + sm.format(date);
			
			StatService.onEvent(this, "StartPlayTVod", label, 1);
		}
	}

	private void startPlay(String url, boolean bLive, Bundle extras) {
		SwitchToView.SwitchToPlayer(LiveReviewSubListPage.this, url,
				bLive, extras);
	}

	/**
	 * Takes characters 8 to 12 of a yyyyMMddHHmmss string as hours and minutes, e.g. a time ending
	 * in 143000 gives 14:30.
	 */
	private String parseTime(String time) {
		String Hour = time.substring(8, 10);
		String Minute = time.substring(10, 12);
		return Hour + ":" + Minute;
	}

	/**
	 * Formats the current time shifted by the given milliseconds as yyyyMMdd; negative values give
	 * earlier days.
	 */
	private String getDay(long milliseconds) {
		long time = new Date().getTime() + milliseconds;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		return sdf.format(new Date(time));
	}

	/**
	 * Turns a yyyyMMdd string into month and day followed by the 月 and 日 suffixes.
	 */
	private String getDay(String time) {
		return String.format("%1$s月%2$s日", time.substring(4, 6),
				time.substring(6, 8));
	}

	/**
	 * Adds i days to midnight of startTime and formats the result as month and day with the 月 and
	 * 日 suffixes, e.g. i = 0 gives startTime's own month and day.
	 */
	private String getDate(String startTime, int i) {
		long lStartTime = transformTime(startTime + "000000") * 1000;

		Log.i("wzx123", "startTime = " + startTime);
		Log.i("wzx123", "i = " + i);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String day = sdf.format(new Date(lStartTime + (i * 24 * 3600 * 1000)));
		day = day.substring(4, 6) + "月" + day.substring(6, 8) + "日";

		return day;
	}

	/**
	 * Parses a yyyyMMddHHmmss string in the default time zone and returns epoch seconds, or 0 when
	 * parsing fails.
	 */
	private long transformTime(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		long seconds = 0;
		try {
			Date day = sdf.parse(time);
			seconds = day.getTime() / 1000;
		} catch (ParseException e) {
		}
		return seconds;
	}

	/**
	 * A row counts as the live program when both stored live times are present and end with the
	 * row's start and end strings, so identical strings match.
	 */
	private boolean bLive(String startTime, String endTime) {
		return !TextUtils.isEmpty(liveStartTime)
				&& liveStartTime.endsWith(startTime)
				&& !TextUtils.isEmpty(liveEndTime)
				&& liveEndTime.endsWith(endTime);
	}

	/**
	 * The window includes its start and excludes its end, so a program starting exactly at the end
	 * bound cannot be replayed.
	 */
	private boolean bReview(String time) {
		long current = transformTime(time);
		long start = transformTime(reviewStartEnableDate);
		long end = transformTime(reviewEndEnableDate);

		return current >= start && current < end;
	}

	private void setTodayNum(String startTime, String endTime) {
		// Now minus one day, compared against midnights of the range ends. The test passes from
		// the first day after the range start through the day after the range end.
		long current = new Date().getTime() / 1000 - 24 * 3600;
		long start = transformTime(startTime + "000000");
		long end = transformTime(endTime + "000000");

		if (current >= start && current <= end) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String now = sdf.format(new Date());
			// Today's offset from the range start, capped at the last tab, e.g. a range starting
			// three days ago gives 3 when there are at least four tabs.
			todayNumber = getDays(startTime, now);
			todayNumber = Math.min(todayNumber, channelDayNumber - 1);
		}
	}

	/**
	 * Days from start to now, both yyyyMMdd. The difference in milliseconds is divided by one day
	 * and rounded, so a day an hour short or long still counts as one. A negative result means now
	 * is earlier.
	 */
	private int getDays(String start, String now) {
		int days = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		try {
			// Rounded to whole days. Parse failures and null inputs give 0.
			long rounded = Math.round((sdf.parse(now).getTime() - sdf.parse(start).getTime())
					/ (24 * 3600 * 1000.0));
			days = Integer.parseInt(String.valueOf(rounded));
		} catch (ParseException e) {
		} catch (NullPointerException e) {
		}

		return days;
	}

	private class ViewHolder {
		TextView startTime;
		TextView name;
		ImageView play;
	}

	/**
	 * One gallery page per day, each a list view cached by position in listViewMap, with its
	 * adapter in adapterMap, so a page keeps its list and scroll state across gallery recycling.
	 */
	class galleryAdapter extends BaseAdapter {
		Gallery.LayoutParams gallery_lp = null;

		public galleryAdapter() {
			gallery_lp = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

		public int getCount() {
			return channelDayNumber;
		}

		public Object getItem(int position) {
			if (listViewMap.containsKey(position))
				return listViewMap.get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BesTVListView lv;

			// convertView is ignored, because each position must return its own list view bound to
			// its own day.
			if (listViewMap.containsKey(position)) {
				lv = listViewMap.get(position);
			} else {
				lv = new BesTVListView(LiveReviewSubListPage.this);
				lv.setVerticalScrollBarEnabled(false);
				lv.setCacheColorHint(Color.TRANSPARENT);

				Resources res = getResources();

				Drawable divider = res
						.getDrawable(R.drawable.sub_live_review_list_divider);
				lv.setDivider(divider);
				lv.setDividerHeight(res
						.getDimensionPixelSize(R.dimen.sub_live_review_list_divider_height));
				lv.setLayoutParams(gallery_lp);

				listAdapter myadapter = new listAdapter(
						LiveReviewSubListPage.this, position);
				lv.setAdapter(myadapter);
				lv.setTag(position);

				adapterMap.put(position, myadapter);
				listViewMap.put(position, lv);
			}

			return lv;
		}
	}

	/**
	 * Lists the programs of one day; pos is the day index into scheduleList. It reads that list on
	 * every call, so data added later shows after notifyDataSetChanged.
	 */
	class listAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		int pos = 0;

		public listAdapter(Context context, int position) {
			mInflater = LayoutInflater.from(context);

			pos = position;
		}

		public int getCount() {
			if (scheduleList != null && scheduleList.size() > pos
					&& scheduleList.get(pos) != null)
				return scheduleList.get(pos).size();
			else
				return 0;
		}

		public Object getItem(int position) {
			// Unlike getCount, this does not check scheduleList for null or size before reading
			// index pos.
			if (scheduleList.get(pos) != null
					&& scheduleList.get(pos).size() > position)
				return scheduleList.get(pos).get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled through the ViewHolder tag, so every branch below sets color and
			// play visibility again rather than leaving a recycled row's old values.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.livereview_sub_row,
						null);

				holder = new ViewHolder();
				holder.startTime = (TextView) convertView
						.findViewById(R.id.livereview_starttime);
				holder.name = (TextView) convertView
						.findViewById(R.id.livereview_name);
				holder.play = (ImageView) convertView
						.findViewById(R.id.livereview_sub_play);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (scheduleList != null && scheduleList.size() > pos) {
				List<BCTI_Schedule> ondayScheduleList = scheduleList.get(pos);
				if (ondayScheduleList != null && ondayScheduleList.size() > position) {
					BCTI_Schedule schedule = ondayScheduleList.get(position);
					if (schedule != null) {
						// Status 1 with matching live times shows the play button in the live
						// color. Status 1 with a start inside the replay window shows it in the
						// earlier color. Everything else hides it.
						if (schedule.getStatus() == 1
								&& bLive(schedule.getStarttime(),
										schedule.getEndtime())) {
							holder.name.setTextColor(COLOR_LIVE);
							holder.startTime.setTextColor(COLOR_LIVE);
							holder.play.setVisibility(View.VISIBLE);
						} else if (schedule.getStatus() == 1
								&& bReview(schedule.getStarttime())) {
							holder.name.setTextColor(COLOR_BEFORE);
							holder.startTime.setTextColor(COLOR_BEFORE);
							holder.play.setVisibility(View.VISIBLE);
						} else {
							holder.name.setTextColor(COLOR_FUTURE);
							holder.startTime.setTextColor(COLOR_FUTURE);
							holder.play.setVisibility(View.GONE);
						}
	
						holder.name.setText(schedule.getName());
						holder.name.setFocusable(false);
						holder.startTime.setText(parseTime(schedule.getStarttime()));
						holder.startTime.setFocusable(false);
						
	
						String url = channelReviewURL; 
						// Adds '?code=' when the base has no query yet and '&code=' when it has
						// one. The start and end times are sent as epoch seconds from
						// transformTime.
						url += channelReviewURL.contains("?")?"&code=":"?code=";
						url += channelID+"&source=BesTV&client=1&resolution=1"
								+"&starttime=" + transformTime(schedule.getStarttime())
								+"&endtime=" + transformTime(schedule.getEndtime());
	
						Log.i(TAG, "reviewUrl = " + url);
	
						ReviewHolder review = new ReviewHolder();
						review.url = url;
						review.liveUrl = channelLiveURL;
						review.start = schedule.getStarttime();
						review.end = schedule.getEndtime();
						review.status = schedule.getStatus();
	
						// The listener reads the row's program from the tag, so a recycled row
						// plays the program it shows now.
						holder.play.setTag(review);
						holder.play.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								ReviewHolder review = (ReviewHolder) v.getTag();
								Log.i(TAG, "url = " + review.url);
	
								// The tests run again on click, so a row whose state changed since
								// it was drawn starts nothing.
								if (review.status == 1) {
									if (bLive(review.start, review.end)) {
										Bundle extras = new Bundle();
										String channelName = LiveReviewSubListPage.this
												.getIntent().getStringExtra(
														"channelName");
										extras.putString("channelcode",
												channelCode);
										extras.putString("channelname",
												channelName);
	
										startPlay(review.liveUrl, true, extras);
									} else if (bReview(review.start)) {
										startPlay(review.url, false, review.start,
												review.end);
									}
								}
							}
						});
					}
				}
			}

			return convertView;
		}
	}
}
