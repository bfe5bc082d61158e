/*
 * Shows the detail screen for one program inside a TabContainer parent activity. onCreate, or
 * onNewIntent, starts a background fetch keyed by the item code. When it finishes, the fetch fills
 * the image, title, length or episode count, credits and an episode grid. Play hands off to the
 * player through SwitchToView. Download goes through the binder of a bound LocalPlaybackService:
 * it either queues one clip directly or, for multi-episode programs, toggles a download mode in
 * which grid taps queue clips. Every outcome is reported in a download bar owned by the parent; a
 * Handler hides the bar after a delay, and the bar's tag decides whether tapping it opens the
 * download manager.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Program;
import com.eltelin.BCTI_VideoClip;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.DelayedImageView;
import com.lanvezo.Utilities.widgets.ResPool;
import com.lanvezo.common.LocalPlayback.LocalPlaybackService;
import com.lanvezo.common.LocalPlayback.LocalPlaybackTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailPage extends Activity implements OnClickListener {
	private String TAG = "DetailPage";
	/**
	 * The program currently shown. Only onPostExecute sets it, and only when the fetched code
	 * still matches programCode; reset and onDestroy clear it, and the grid adapter reads it for
	 * its count and cells.
	 */
	private BCTI_Program mProgram = null;
	/**
	 * programCode is the item the page currently wants; a fetch result whose code differs from it
	 * is discarded.
	 */
	private String categoryCode = null, programCode = null;
	/***********************************************************************
	   * @category UI elements
	  ***********************************************************************/
	private ScrollView m_scroll = null;
	private ProgressBar pbLoading = null;
	private DelayedImageView programImage = null;
	private TextView tvProgramTitle = null, tvProgramTime = null,
	tvProgramInfo = null;
	private ImageButton btnPlay = null;
	private Button btnDownload = null;
	private GridView m_gridEps = null; 
	private myAdapter m_lvEpsAdapter = null;
	/**
	 * When true, grid cells show download state and a cell tap queues that clip instead of playing
	 * it.
	 */
	private boolean bDownloadMode = false;
	public TextView tvDownloadBar = null;
	/*********************************************************************** 
	 * @category 私有常量 
	 **********************************************************************/
    private static final int DELAYMESSAGE = 1;
	private final int TONOTHING = 10;
	private final int TODOWNLOADMANAGE = 11;
	/***********************************************************************
	 * @category 动画
	 **********************************************************************/
	private Animation animHide = null;
	private Animation animAppear = null;
	/***********************************************************************
	 * @category 获取节目数据
	 **********************************************************************/
	private class WatchProgramDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured at creation so onPostExecute can compare it with the page's programCode, which
		 * may change meanwhile.
		 */
		private String strItemCode = null;
		private BCTI_Program program = null;
		
		public WatchProgramDataTask(String itemCode){
			strItemCode = itemCode;
		}
		@Override
		protected Void doInBackground(Void... params) {
				// Runs off the main thread and only stores the result; all view work waits for
				// onPostExecute.
				program = EpgFactory
						.GetDetailPageEpgInterface().GetItemDetail(
								strItemCode);
			
			return null;
		}

		// 在主线程中执行
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Guards against stale results: if the user opens item A and then item B through
			// onNewIntent, A's late result sees programCode B and is dropped.
			if (strItemCode.equals(DetailPage.this.programCode)) {
				DetailPage.this.mProgram = program;
			}
			// When the fetch returned null, nothing is filled in; the scroll view stays invisible
			// while the spinner is hidden below, leaving an empty page.
			if (strItemCode.equals(DetailPage.this.programCode) && DetailPage.this.mProgram != null) {
				// The image server address and the icon path are concatenated as is, with no
				// separator added.
				String strImgUrl = ((EpgServer) EpgServer.GetEpgServer())
						.getContextInfo().getImagSvrAddr()
						+ DetailPage.this.mProgram.getIcon();
				programImage.setEnabled(false); // 取消掉程序的点击事件什么的屏蔽用户错误操作
				programImage.setImageURI(Uri.parse(strImgUrl));
				programImage.setEnabled(true);
				tvProgramTitle.setText(DetailPage.this.mProgram.getName());
				// Any count other than one shows the total episode count. Exactly one shows the
				// length through SecondToString, so 125 seconds reads as 2 minutes 5 seconds.
				if(DetailPage.this.mProgram.getEpisodenNume() != 1) {
					tvProgramTime.setText(GlobalVar.g_Resources
							.getString(R.string.episode_all)
							+ DetailPage.this.mProgram.getEpisodenNume()
							+ GlobalVar.g_Resources.getString(R.string.episode));
				} else {
					tvProgramTime.setText(GlobalVar.g_Resources
							.getString(R.string.episodeTime)
							+ SecondToString(DetailPage.this.mProgram.getLength()));
				}
				// Listeners are attached only once data has arrived, and reset removes them, so
				// these buttons do nothing while loading. Play reads the index, news and
				// categoryCode extras of the current intent.
				btnPlay.setOnClickListener(new OnClickListener() { // 观看按钮
							public void onClick(View button) {
								SwitchToView.SwitchToPlayer(DetailPage.this
										, DetailPage.this.mProgram.getCode()
										, DetailPage.this.mProgram.getName()
										, DetailPage.this.getIntent().getExtras().getInt("index")
										,0
										,false
										,DetailPage.this.getIntent().getExtras().getBoolean("news")
										,DetailPage.this.getIntent().getExtras().getString("categoryCode")
										);
							}
						});
				btnDownload.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The tap is ignored silently until the asynchronously bound service has
						// connected and reports ready.
						if(binder == null || binder.isReady() == false){
							return;
						}
						// For multi-episode programs the button toggles download mode and the
						// adapter refresh repaints cells in download or normal colours; a single
						// clip is queued straight away at index 0.
						if(DetailPage.this.mProgram.getEpisodenNume() != 1){
							if(bDownloadMode == false){
								tvDownloadBar.setText("请选择剧集...");
								tvDownloadBar.setTag(TONOTHING);
								// The hint is tagged TONOTHING, so tapping it only detaches the
								// bar's listener.
								showDownloadBar(3000);
								bDownloadMode = true;
							} else{
								bDownloadMode = false;
							}
							m_lvEpsAdapter.notifyDataSetChanged();
						} else {
							AddTask(mProgram, 0);
						}
					}
				});
				// Only non-null fields are included: director and actor each end with a newline,
				// and the description follows its label on an indented line.
				String details = "";
				if (DetailPage.this.mProgram.getDirector() != null) {
					details += GlobalVar.g_Resources
							.getString(R.string.director)
							+ DetailPage.this.mProgram.getDirector() + "\n";
				}
				if (DetailPage.this.mProgram.getActor() != null) {
					details += GlobalVar.g_Resources.getString(R.string.actor)
							+ DetailPage.this.mProgram.getActor() + "\n";
				}
				if (DetailPage.this.mProgram.getDesc() != null) {
					details += GlobalVar.g_Resources
							.getString(R.string.description)
							+ "\n\t"
							+ DetailPage.this.mProgram.getDesc();
				}
				
				tvProgramInfo.setText(details);
				
				// The grid is shown only for more than one episode, and its height is recomputed
				// from the now non-empty adapter.
				if(DetailPage.this.mProgram.getEpisodenNume() > 1) {
					m_gridEps.setVisibility(View.VISIBLE);
					setListViewHeightBasedOnChildren(m_gridEps);
				} else {
					m_gridEps.setVisibility(View.GONE);
				}
				m_scroll.setVisibility(View.VISIBLE);
				m_scroll.fullScroll(ScrollView.FOCUS_UP);
			}
			// Only the current item's fetch hides the spinner, so a stale result never hides the
			// spinner of a newer load.
			if (strItemCode.equals(DetailPage.this.programCode)) {
				pbLoading.setVisibility(View.GONE);
			}
		}

		
	}
	/***********************************************************************
	 * @method DetailPage
	 * @description 显示详细信息页
	 **********************************************************************/
	public DetailPage() {
	}
	
	/**
	 * Set in onServiceConnected. Binding is asynchronous, so each use checks for null first.
	 */
	private LocalPlaybackService.LocalPlaybackBinder binder;  
	/**
	 * Bound and unbound through the application context, which needs this same instance both
	 * times.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		// 服务断开时回调该方法
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		// 服务连接时回调该方法
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 强制转换，获取到服务响应的Binder对象
			binder = (LocalPlaybackService.LocalPlaybackBinder) service;
		}
	};

	/**
	 * 初始化控件
	 */
	private void prepareView() {
		Button btnReturn = (Button) findViewById(R.id.title_button_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same teardown as the back key: free the image buffers, empty the page, then let
				// the parent destroy this sub-activity.
				ResPool.ClearOwnerBuffer("DetailPage");
				DetailPage.this.reset();
				((TabContainer) DetailPage.this.getParent()).
				DestroySubActivity();
			}
		});
		m_scroll = (ScrollView)findViewById(R.id.detail_scroll);
		pbLoading = (ProgressBar)findViewById(R.id.progressBar);
		programImage = (DelayedImageView) findViewById(R.id.detail_view);
		tvProgramTitle = (TextView) findViewById(R.id.detail_text_name);
		tvProgramTime = (TextView) findViewById(R.id.detail_text);
		btnPlay = (ImageButton) findViewById(R.id.detail_play);
		btnDownload = (Button) findViewById(R.id.download_button);
		tvProgramInfo = (TextView) findViewById(R.id.details_content);
		m_gridEps = (GridView) findViewById(R.id.episodes);
		// The position comes from the ViewHolder tag. In download mode the + icon appears only
		// when AddTask reports a new task. Otherwise that episode plays with news false and no
		// category.
		m_gridEps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mProgram != null) {
					ViewHolder item = (ViewHolder)view.getTag();
					if(DetailPage.this.bDownloadMode){
						if(AddTask(mProgram, item.position)) {
							item.iconAdd.setVisibility(View.VISIBLE);
						}
					} else {
						SwitchToView.SwitchToPlayer(DetailPage.this
								, DetailPage.this.mProgram.getCode()
								, DetailPage.this.mProgram.getName()
								, item.position
								,0
								,false
								,false
								,null
								);
					}
				}
			}
		});
		m_lvEpsAdapter = new myAdapter(DetailPage.this);
		m_gridEps.setAdapter(m_lvEpsAdapter);
		// Before data arrives the adapter count is 0, so the loop is skipped and the grid height
		// is set to 0.
		m_gridEps.setVisibility(View.GONE);
		setListViewHeightBasedOnChildren(m_gridEps);
		// prepareView needs a TabContainer parent; the cast throws ClassCastException under any
		// other parent.
		tvDownloadBar = ((TabContainer)getParent()).getDownloadBar();
		tvDownloadBar.setTag(TONOTHING);
		animHide = AnimationUtils.loadAnimation(this, R.anim.download_bar_hide);
		animAppear = AnimationUtils.loadAnimation(this, R.anim.download_bar_appear);
	}
	/**
	 * Returns the page to its empty state without finishing it. It also cancels any pending hide
	 * and hides the shared bar, so no message outlives the page.
	 */
	private void reset(){
		m_scroll.fullScroll(ScrollView.FOCUS_UP);
		m_scroll.setVisibility(View.VISIBLE);
		pbLoading.setVisibility(View.GONE);
		bDownloadMode = false;
		programImage.setImageDrawable(null);
		programImage.setBackgroundResource(R.drawable.loading_default);
		tvProgramTitle.setText("");
		tvProgramTime.setText("");
		btnPlay.setOnClickListener(null);
		btnDownload.setOnClickListener(null);
		tvProgramInfo.setText("");
		mProgram = null;
		m_gridEps.setVisibility(View.GONE);
		m_lvEpsAdapter.notifyDataSetChanged();
		handler.removeMessages(DELAYMESSAGE);
		tvDownloadBar.setVisibility(View.GONE);
		tvDownloadBar.setTag(TONOTHING);
		tvDownloadBar.setOnClickListener(null);
	}
	/**
	 * Minutes are not rolled into hours: 3600 gives 60 minutes, 60 gives 1 minute with the zero
	 * seconds omitted, and 0 gives an empty string.
	 */
	private String SecondToString(int nSecond) {
		int nM = nSecond / 60;
		int nS = nSecond % 60;
		String strRet = "";
		if (nM > 0) {
			strRet += nM + GlobalVar.g_Resources.getString(R.string.minute);
		}
		if (nS > 0) {
			strRet += nS + GlobalVar.g_Resources.getString(R.string.second);
		}
		return strRet;
	}
	// Called with the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		// Binds by action, with the package name as category; BIND_AUTO_CREATE starts the service
		// if it is not running.
		Intent intent = new Intent();
		intent.addCategory(getPackageName());
		intent.setAction("com.lanvezo.common.LocalPlayback.LocalPlaybackService");  
		getApplicationContext().bindService(intent, conn, BIND_AUTO_CREATE);
		// The launching intent must carry extras; getExtras() returns null otherwise, and this
		// line would throw.
		this.categoryCode = getIntent().getExtras().getString("categoryCode");
		this.programCode = getIntent().getExtras().getString("itemCode");
		prepareView();
		
		// The content stays hidden behind the spinner until onPostExecute for this code runs.
		m_scroll.setVisibility(View.INVISIBLE);
		pbLoading.setVisibility(View.VISIBLE);
		new WatchProgramDataTask(programCode).execute();
	}
	/**
	 * Steps through the items five at a time, measuring the first item of each row of five, and
	 * counts the first row twice. For example, 12 episodes measure i = 0, 5 and 10, giving four
	 * item heights in total.
	 */
	public void setListViewHeightBasedOnChildren(GridView gridView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		int totalHeight = 0;
		if (listAdapter != null) {
			for (int i = 0, len = listAdapter.getCount(); i < len; i += 5) { // listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, gridView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 每行取一个子项累计高度
				if (i == 0) {
					totalHeight += listItem.getMeasuredHeight();
				}
			}

			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			params.height = totalHeight;
			gridView.setLayoutParams(params);
		}
	}
	/**
	 * Returns true only when the binder accepts a new task. Every path shows a bar message for
	 * three seconds, and only the queued or completed messages are tagged to open the download
	 * manager.
	 */
	private boolean AddTask(BCTI_Program program, int index) {
		boolean ret = false;
		if(program == null) {
			tvDownloadBar.setText("下载失败，请重试");
			tvDownloadBar.setTag(TONOTHING);
			showDownloadBar(3000);
			return false;
		}
		List<BCTI_VideoClip> aryVc = program.getVideoClipList();
		// Fails on a missing or unready binder, or when no clip exists at index, for example index
		// 3 with only 3 clips.
		if(binder == null || binder.isReady() == false || aryVc == null || aryVc.size() <= index || aryVc.get(index) == null ) {
			tvDownloadBar.setText("下载失败，请重试");
			tvDownloadBar.setTag(TONOTHING);
			showDownloadBar(3000);
			return false;
		}
		String videoCode = aryVc.get(index).getVideoCode();
		/* 检查目标任务是否存在  */
		Map<String, LocalPlaybackTask> tasks = binder.queryTasks();
		// Tasks are keyed by video code, so a clip already queued or downloaded is reported
		// instead of being added again, and false is returned.
		LocalPlaybackTask task = tasks.get(videoCode);
		if(task != null) {
			// Completed downloads get their own message, matching the grid colouring in getView.
			if(task.getStatus() == LocalPlaybackTask.TASK_STATUS_COMPLETED) {
				tvDownloadBar.setText("已下载完成，点击查看...");
				tvDownloadBar.setTag(TODOWNLOADMANAGE);
				showDownloadBar(3000);
			} else {
				tvDownloadBar.setText("已存在下载队列，点击查看...");
				tvDownloadBar.setTag(TODOWNLOADMANAGE);
				showDownloadBar(3000);
			}
			ret = false;
		} else {
			task = new LocalPlaybackTask();
			task.setVideoCode(videoCode);
			if(program != null) {
				task.setItemCode(program.getItemCode());
				task.setProgramName(program.getName());
				task.setImageUrl(((EpgServer) EpgServer.GetEpgServer())
						.getContextInfo().getImagSvrAddr()
						+ program.getIcon());
				// Episode tasks record the clip's episode index, while single-clip tasks record
				// the program length.
				if(program.getEpisodenNume() > 1 ) {
					task.setEpisode(true);
					task.setEpisodeIndex(aryVc.get(index).getEpisodeIndex());
				} else {
					task.setDuration(program.getLength());
				}
			}
			ret = binder.addTask(task);
			if(ret) {
				tvDownloadBar.setText("已加入下载队列，点击查看...");
				tvDownloadBar.setTag(TODOWNLOADMANAGE);
				showDownloadBar(3000);
			} else {
				tvDownloadBar.setText("下载失败，请重试");
				tvDownloadBar.setTag(TONOTHING);
				showDownloadBar(3000);
			}
		}
		return ret;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The StatService calls are paired across onResume and onPause so the page's visit is
		// tracked.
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
		// Logs an EndPlayProgram event whose label is the video code, the name and a 14-digit
		// timestamp joined by underscores. The clip comes from the index extra of the current
		// intent.
		if(requestCode == 200233 && data != null) {
			SimpleDateFormat formatter   =   new   SimpleDateFormat ("yyyyMMddHHmmss", Locale.CHINA);
			Date curDate =  new Date(System.currentTimeMillis());
			int index = this.getIntent().getExtras().getInt("index");
			BCTI_VideoClip vc = mProgram.getVideoClipList().get(index);
			String label = vc.getVideoCode() + '_' + mProgram.getName() + '_' + formatter.format(curDate);
			StatService.onEvent(this, "EndPlayProgram", label, 1);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String src = intent.getExtras().getString("src");
		// Intents whose src is TabContainer keep the current page. Others replace the intent and
		// reload, with the old mProgram kept until the new result arrives.
		if( src == null || src.equals("TabContainer") == false) {
			setIntent(intent);
			this.categoryCode = getIntent().getExtras().getString("categoryCode");
			this.programCode = getIntent().getExtras().getString("itemCode");
			if(m_scroll != null) {
				m_scroll.fullScroll(ScrollView.FOCUS_UP);
			}
			m_scroll.setVisibility(View.INVISIBLE);
			pbLoading.setVisibility(View.VISIBLE);
			new WatchProgramDataTask(programCode).execute();
		}
	}

	@Override
	protected void onDestroy() {
		if(programImage != null) {
			// Clearing the callback detaches the drawable from the view that is being released.
			BitmapDrawable bitmapDrawable = (BitmapDrawable)programImage.getDrawable();
			if(bitmapDrawable!=null)
				bitmapDrawable.setCallback(null);
			programImage = null;
		}
		// Releases the EPG interface that WatchProgramDataTask obtained from EpgFactory.
		EpgFactory.ReleaseDetailPageEpgInterface();
	    m_gridEps.setAdapter(null);
	    m_scroll = null;
	    pbLoading =null;
	    programImage = null;
	    tvProgramTitle = null;
	    tvProgramTime= null;
	    btnPlay=null;
	    btnDownload=null;
	    tvProgramInfo=null;
	    m_gridEps=null;
		m_lvEpsAdapter = null;
		mProgram = null;
		Debug.Err(TAG, "onDestroy");
		// Unbinds through the application context to match the bind in onCreate.
		getApplicationContext().unbindService(conn);  
		super.onDestroy();
	}

	// 截获返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default back handling, so the parent TabContainer decides what
		// replaces this page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			reset();
			ResPool.ClearOwnerBuffer("DetailPage");
			( (TabContainer)getParent() ).DestroySubActivity();
				
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * The position is rewritten on each bind, so a recycled cell always reports the episode it
	 * currently shows.
	 */
	private class ViewHolder {
		TextView tvEps;
		ImageView iconAdd;
		int position;
	}
	class myAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public myAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count follows the clip list size, which is 0 before data arrives or after reset.
			return (DetailPage.this.mProgram == null || DetailPage.this.mProgram.getVideoClipList() == null) ? 0
					: DetailPage.this.mProgram.getVideoClipList().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.detail_eps_grid_item,
						null);
				holder = new ViewHolder();
				holder.tvEps = (TextView) convertView
						.findViewById(R.id.detail_eps);
				holder.iconAdd = (ImageView) convertView
						.findViewById(R.id.detail_eps_add_task_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.position = position;
			// The icon is hidden on every bind so a recycled cell never keeps another episode's
			// icon.
			holder.iconAdd.setVisibility(View.GONE);
			if (DetailPage.this.mProgram != null
					&& DetailPage.this.mProgram.getVideoClipList() != null
					&& position < DetailPage.this.mProgram.getVideoClipList()
							.size()) {
				holder.tvEps.setText("" + 
						mProgram.getVideoClipList().get(position)
								.getEpisodeIndex());
				String videoCode = mProgram.getVideoClipList().get(position).getVideoCode();
				// Download mode queries the binder map for each cell. Completed clips get the
				// downloaded background and white text; other clips get the download background
				// and red text, plus the + icon if they are already queued.
				if(DetailPage.this.bDownloadMode){
					boolean isAdded = false;
					boolean isCompleted = false;
					if(DetailPage.this.binder != null) {
						Map<String, LocalPlaybackTask> tasksMap = DetailPage.this.binder.queryTasks();
						if(tasksMap != null) {
							LocalPlaybackTask task = tasksMap.get(videoCode);
							if(task != null) {
								isAdded = true;
								isCompleted = (task.getStatus() == LocalPlaybackTask.TASK_STATUS_COMPLETED);
							}
						}
					}
					if(isCompleted) {
							holder.tvEps.setBackgroundResource(R.drawable.bg_detail_eps_grid_item_downloaded);
							holder.tvEps.setTextColor(0xFFffffff);
					} else {
						holder.tvEps.setBackgroundResource(R.drawable.bg_detail_eps_grid_item_download);
						holder.tvEps.setTextColor(0xFFA6060C);
						
					if(isAdded) {
						holder.iconAdd.setVisibility(View.VISIBLE);
					}
					}
				} else {
					// Outside download mode every cell looks alike whatever its download state.
					holder.tvEps.setBackgroundResource(R.drawable.bg_detail_eps_grid_item_normal);
					holder.tvEps.setTextColor(0xFF717880);
				}
			}
			return convertView;
		}

	}
	/**
	 * Routes bar taps to this activity and replaces any pending hide, so the bar stays up for the
	 * full delay after the latest message: two calls one second apart hide the bar three seconds
	 * after the second.
	 */
	public void showDownloadBar(int delayed){
		tvDownloadBar.setVisibility(View.VISIBLE);
		tvDownloadBar.startAnimation(animAppear);
		tvDownloadBar.setOnClickListener(this);
		handler.removeMessages(DELAYMESSAGE);
		Message msg = handler.obtainMessage(DELAYMESSAGE);
		handler.sendMessageDelayed(msg, delayed);
	}

	@Override
	public void onClick(View v) {
		if((Integer)tvDownloadBar.getTag() == TONOTHING) {
			tvDownloadBar.setOnClickListener(null);
		} else if((Integer)tvDownloadBar.getTag() == TODOWNLOADMANAGE) {
			Bundle exData = new Bundle();
			((TabContainer) this.getParent())
			.StartNewActivity(LocalPlaybackManagePage.class, exData);
			handler.removeMessages(DELAYMESSAGE);
			tvDownloadBar.setAnimation(animHide);
			tvDownloadBar.setVisibility(View.GONE);
			tvDownloadBar.setTag(TONOTHING);
		}
		
	}
	
	 /**
	  * Created with the no-argument constructor during activity construction, so it posts to the
	  * main looper. A hide plays the hide animation, removes the bar and resets its tag to
	  * TONOTHING.
	  */
	 final Handler handler = new Handler() {

	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case DELAYMESSAGE:
	            	tvDownloadBar.startAnimation(animHide);
	            	tvDownloadBar.setVisibility(View.GONE);
	            	tvDownloadBar.setTag(TONOTHING);
	                break;
	            }
	            super.handleMessage(msg);
	        }
	    };
}
