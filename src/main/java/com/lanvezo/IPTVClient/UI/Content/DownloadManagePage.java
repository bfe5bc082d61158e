/*
 * Shows the locally recorded downloads in a list and lets the user pause, resume, retry, play,
 * delete or clear them through a bound download service. onCreate binds the service, and the
 * connection posts MSG_SERVICE_BIND. The handler then calls prepareData to build the row data and
 * holders, and afterwards downloadTask to register the observer. Observer callbacks become handler
 * messages, so widget changes happen inside handleMessage. getView attaches each visible row's
 * widgets to the ItemHolder in map, keyed by the record's first clip code ("address"). This lets
 * the handler update a row in place and leaves it alone when the row is off screen.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.history.Localuncompleted;
import com.lanvezo.Utilities.widgets.DelayedImageView;
import com.lanvezo.Utilities.widgets.DownloadManageProgressBar;
import com.lanvezo.Utilities.widgets.ResPool;
import com.lanvezo.Utilities.widgets.UIFunc;
import com.lanvezo.common.beans.BasePlayable;
import com.lanvezo.common.beans.Playable;
import com.lanvezo.download.DownloadService;
import com.lanvezo.player.download.Interface.IDownloadService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DownloadManagePage extends Activity {
	private final static String TAG = "DownloadManagePage";

	/**
	 * Null until onServiceConnected runs. prepareData checks it for null, so an onResume that
	 * comes before binding leaves the list empty.
	 */
	public DownloadService.MyBinder binder;

	/**
	 * Message codes handled by MsgHandler. Observer callbacks and the service connection post
	 * these instead of touching views themselves.
	 */
	private final int MSG_DOWNLOADED_M3U8 = 1;
	private final int MSG_UPDATE_PROGRESSBAR = 2;
	private final int MSG_TASK_ERROR = 3;
	private final int MSG_TASK_COMPLETED = 4;
	private final int MSG_SERVICE_BIND = 5;
	private final int MSG_UPDATE_SPEED = 6;
	private final int MSG_LOW_SDCARD = 7;
	private final int MSG_NET_UNABLE = 8;

	/**
	 * ARGB colours for the progress bar and info text. COLOR_ERROR marks a failed task; the other
	 * two are used for normal display.
	 */
	private final int COLOR_NORMAL = 0xFF717880;
	private final int COLOR_PAUSE = 0xFF717880;
	private final int COLOR_ERROR = 0xFFA6060C;

	private ListView lv = null;
	private MyAdapter adapter = null;

	/**
	 * One map per stored record, holding keys such as "address", "videoname", "progress" and
	 * "filesize". Its order is the adapter's row order and the index used by the context menu.
	 */
	private List<Map<String, Object>> myData = null;
	/**
	 * ItemHolder per record, keyed by the same "address" value as myData. prepareData fills both
	 * from the same record list, so every row has a holder.
	 */
	private HashMap<String, ItemHolder> map = null;

	// 当前正在缓存的节目的code
	private String curTaskCode = null;

	// 是否是离线状态
	private boolean bOffline = false;

	/**
	 * Posts MSG_SERVICE_BIND instead of filling the list here, so that prepareData and observer
	 * registration run through the handler. The cast requires the service to return its MyBinder.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadService.MyBinder) service;
			Message msg = handler.obtainMessage(MSG_SERVICE_BIND);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Registers one observer on the bound service. Every callback records the code it reports in
	 * curTaskCode and forwards progress, errors and completion to the handler. Must run after
	 * prepareData, because callbacks look up holders in map.
	 */
	public void downloadTask() {
		binder.AddObserver(new IDownloadService.IObserverDownload() {

			@Override
			public void didDownload(String strItemCode, int nIndex,
					int nProgress) {
				curTaskCode = strItemCode;
				Message msg = new Message();
				msg.what = MSG_UPDATE_PROGRESSBAR;
				msg.obj = nProgress;
				handler.sendMessage(msg);
			}

			@Override
			public void didInit(String strItemCode, List<Long> m_aryBandWidth,
					int n_ClipCounts, int n_FileSize) {
				// Besides posting the clip count, this callback writes the file size straight into
				// the holder so later progress text has a total.
				curTaskCode = strItemCode;
				Message msg = new Message();
				msg.what = MSG_DOWNLOADED_M3U8;
				msg.obj = n_ClipCounts;
				handler.sendMessage(msg);

				if (map != null && map.containsKey(curTaskCode)) {
					ItemHolder holder = map.get(curTaskCode);
					// n_FileSize is in bytes and is cut to whole megabytes by integer division.
					// For example, 5,767,168 bytes / 1024 / 1024 = 5. Anything below 1,048,576
					// bytes becomes 0.
					holder.m_nFileSize = n_FileSize / 1024 / 1024;
				}

				// A stream with no clips has nothing to fetch, so the row is switched to the error
				// state through MSG_TASK_ERROR.
				if (n_ClipCounts < 1) {
					Message msg1 = new Message();
					msg1.what = MSG_TASK_ERROR;
					msg1.obj = strItemCode;
					handler.sendMessage(msg1);
				}
			}

			@Override
			public void doingDownload(String strItemCode, int nIndex,
					int percent, long speed, int nProgress) {
				curTaskCode = strItemCode;
				Message msg = new Message();
				msg.what = MSG_UPDATE_SPEED;
				// Bytes per second become kilobytes per second by long division, so the message
				// object is a Long.
				msg.obj = speed/1024;
				handler.sendMessage(msg);

				// The same callback also sends the progress, so the bar advances on every chunk
				// and not just on didDownload.
				Message msg1 = new Message();
				msg1.what = MSG_UPDATE_PROGRESSBAR;
				msg1.obj = nProgress;
				handler.sendMessage(msg1);
			}

			@Override
			public void willDownload(String strItemCode, int nIndex) {
				curTaskCode = strItemCode;
			}

			@Override
			public void willInit(String strItemCode) {
				// A task that is starting resets the speed to 0 before any chunk data arrives.
				curTaskCode = strItemCode;

				Message msg = new Message();
				msg.what = MSG_UPDATE_SPEED;
				msg.obj = 0;
				handler.sendMessage(msg);
			}

			@Override
			public void onCompleted(String strItemCode) {
				// Records the finish time as "yyyy/MM/dd HH:mm". The holder is updated here,
				// before the message is posted, so MSG_TASK_COMPLETED can show the size and date.
				Calendar c = Calendar.getInstance(Locale.CHINA);
				SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm",
						java.util.Locale.CHINA);
				if (map != null && map.containsKey(strItemCode)) {
					ItemHolder item = map.get(strItemCode);
					item.state = DownloadService.TASK_COMPLETED;
					item.strDate = s.format(c.getTime());
					// The file name is whatever the service reports as current at the time of the
					// callback. A completed row later plays this name.
					item.strFileName = binder.getFilename();
				}
				Message msg = handler.obtainMessage(MSG_TASK_COMPLETED);
				msg.obj = strItemCode;
				handler.sendMessage(msg);
			}

			@Override
			public void onLowSDCard(String strItemCode) {
				Log.i(TAG,"onLowSDCard: "+strItemCode);
				// The item code travels in msg.obj so the handler can mark that row as failed
				// after the toast.
				Message msg = handler.obtainMessage(MSG_LOW_SDCARD);
				msg.obj = strItemCode;
				handler.sendMessage(msg);
			}

			@Override
			public void onNetUnable() {
				Log.e(TAG,"请检查wifi连接是否正常");
				// This message carries no item code.
				handler.sendEmptyMessage(MSG_NET_UNABLE);
			}
		});

		// Read right after registering, so the page knows the running task even before the first
		// callback arrives.
		curTaskCode = binder.getCurrentTaskCode();

	}

	/**
	 * Created with the default constructor while the activity is constructed, so messages are
	 * handled on that thread's looper.
	 */
	private Handler handler = new MsgHandler();

	private class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOADED_M3U8:
				Debug.Err(TAG, "setMax(): " + (Integer) msg.obj);
				break;
			case MSG_UPDATE_PROGRESSBAR:
				// Takes the task code from the service again and does not rely on the field. Only
				// a holder that is still ACTIVATED and has widgets bound gets redrawn, but its
				// progress is stored either way.
				curTaskCode = binder.getCurrentTaskCode();
				if (map != null && map.containsKey(curTaskCode)) {
					ItemHolder holder = map.get(curTaskCode);
					holder.m_nProgress = (Integer) msg.obj;

					if (holder.state == DownloadService.TASK_UNCOMPLETED_ACTIVATED) {
						if (holder.pb != null) {
							holder.pb.setVisibility(View.VISIBLE);
							holder.pb.setProgressColor(COLOR_NORMAL);
							holder.pb.setProgress(holder.m_nProgress);
						}
						if (holder.tv_info != null) {
							// Progress is scaled so that 10000 means complete. It is multiplied
							// before dividing to keep precision: 200 MB at progress 2500 gives
							// 200*2500/10000 = 50, shown as "50M/200M".
							holder.tv_info
									.setText((holder.m_nFileSize
											* holder.m_nProgress / 10000)
											+ "M/" + holder.m_nFileSize + "M");
							holder.tv_info.setTextColor(COLOR_NORMAL);
						}
						if (holder.btn != null) {
							holder.btn
									.setBackgroundResource(R.drawable.download_pause);
						}
						if (holder.tv_state != null) {
							// The label names what a tap will do, so an active download shows the
							// pause action.
							holder.tv_state.setText("暂停");
						}

						Debug.Err(TAG, "setProgress(): " + (Integer) msg.obj);
					}
				}

				break;
			case MSG_TASK_ERROR:

				String code = (String) msg.obj;
				if (map != null && map.containsKey(code)) {
					ItemHolder holder = map.get(code);
					// Sets the state before repainting, so the next getView for this row and the
					// next button tap both treat it as failed. The bar stays visible in red at its
					// last progress.
					holder.state = DownloadService.TASK_UNCOMPLETED_ERROR;
					if (holder.pb != null) {
						holder.pb.setVisibility(View.VISIBLE);
						holder.pb.setProgressColor(COLOR_ERROR);
						holder.pb.setProgress(holder.m_nProgress);
					}
					if (holder.tv_info != null) {
						holder.tv_info.setText("下载失败，点击重试");
						holder.tv_info.setTextColor(COLOR_ERROR);
					}
					if (holder.btn != null) {
						holder.btn
								.setBackgroundResource(R.drawable.download_retry);
					}
					if (holder.tv_state != null) {
						holder.tv_state.setText("重试");
					}
				}

				break;
			case MSG_TASK_COMPLETED:
				// The state and date were already set in onCompleted. Here the bar is hidden and
				// the size/date line shown.
				String itemCode = (String) msg.obj;
				if (map != null && map.containsKey(itemCode)) {
					ItemHolder holder = map.get(itemCode);
					if (holder.pb != null) {
						holder.pb.setVisibility(View.GONE);
					}
					if (holder.tv_info != null) {
						holder.tv_info.setText("下载完成");
						holder.tv_info.setTextColor(COLOR_NORMAL);
					}
					if (holder.tv_completeInfo != null) {
						holder.tv_completeInfo.setVisibility(View.VISIBLE);
						holder.tv_completeInfo.setText(holder.m_nFileSize
								+ "M " + holder.strDate);
					}
					if (holder.btn != null) {
						holder.btn.setBackgroundResource(R.drawable.download_play);
					}
					if (holder.tv_state != null) {
						holder.tv_state.setText("播放");
					}

				}

				break;
			case MSG_SERVICE_BIND:
				// prepareData must come first, because downloadTask's callbacks and this handler
				// both look items up in map.
				prepareData();
				downloadTask();
				break;
			case MSG_UPDATE_SPEED:
				break;
			case MSG_LOW_SDCARD:
				// After the toast, the code is re-posted as MSG_TASK_ERROR so the same row
				// switches to retry.
				Toast.makeText(DownloadManagePage.this, "磁盘空间不足", Toast.LENGTH_SHORT).show();
				Message msgLowSD = handler.obtainMessage(MSG_TASK_ERROR);
				msgLowSD.obj = msg.obj;
				handler.sendMessage(msgLowSD);
				break;
			case MSG_NET_UNABLE:
				Toast.makeText(DownloadManagePage.this, "请检查wifi连接是否正常", Toast.LENGTH_SHORT).show();
				Message msgNetUnable = handler.obtainMessage(MSG_TASK_ERROR);
				msgNetUnable.obj = msg.obj;
				handler.sendMessage(msgNetUnable);
				break;
			default:
				Debug.Err(TAG, "something error...");
				break;
			}
		}
	}

	/**
	 * Rebuilds myData from stored records and then map from myData, taking each state from the
	 * service's task list. Does nothing until the service is bound, and ends by asking the list to
	 * redraw.
	 */
	private void prepareData() {
		if(binder!=null){
		curTaskCode = binder.getCurrentTaskCode();

		// 此处取出本地数据库存储的节目的记录
		if (myData != null) {
			myData.clear();
		} else {
			myData = new ArrayList<Map<String, Object>>();
		}

		// Stored records come from Localuncompleted; the argument is passed unchanged.
		List<BasePlayable> videos = Localuncompleted.getPlayables(30);
		for (int i = 0; i < videos.size(); i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();

			String itemCode = videos.get(i).getItemCode();
			Playable play_item = videos.get(i);

			// The saved progress of a download lives in the record's current-time value. It is
			// stored twice: as a Long under "episode_time" and unchanged under "progress".
			item.put("episode_time",new Long(play_item.getCurrentTime().intValue()));
			item.put("index", play_item.getNumber());
			item.put("code", itemCode);
			item.put("videoname", play_item.getTitle());
			item.put("progress", play_item.getCurrentTime());
			item.put("time", ((BasePlayable)play_item).getMoment());
			// The first clip code is the key used for rows, holders and service tasks, so each
			// record needs at least one clip code.
			item.put("address", (play_item.getClipCodes()).get(0));
			item.put("isMovie", ((BasePlayable)play_item).getIsMovie());
			item.put("imgurl", play_item.getUrl());
			item.put("filename", ((BasePlayable)play_item).getFilename());
			item.put("filesize", ((BasePlayable)play_item).getFilesize());
			item.put("date", ((BasePlayable)play_item).getDate());

			myData.add(item);		
		}
		
		if (map != null) {
			map.clear();
		} else {
			map = new HashMap<String, ItemHolder>();
		}

		HashMap<String, DownloadService.Task> tasks = binder.getTaskList();
		for (int i = 0; i < myData.size(); i++) {
			ItemHolder holder = new ItemHolder();
			System.out.println(tasks.toString()+" $$ "+myData+myData.get(i).get("address")+" $$ "+tasks.get(myData.get(i).get("address"))+" "+tasks.size());
			// Every stored record needs a task in the service's list under its first clip code,
			// because getState is called on the lookup result.
			holder.state = tasks.get(myData.get(i).get("address")).getState();
			// These casts require the record's current time and file size to be Integer values.
			holder.m_nProgress = (Integer) myData.get(i).get("progress");
			holder.m_nFileSize = (Integer) myData.get(i).get("filesize");
			holder.strFileName = (String) myData.get(i).get("filename");
			holder.strDate = (String) myData.get(i).get("date");
			map.put((String) myData.get(i).get("address"), holder);
		}
		adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Code of the row awaiting delete confirmation. The dialog listener reads this field when
	 * clicked, so opening a second dialog replaces the target.
	 */
	String strCode = null;

	/**
	 * On confirmation, removes the record from storage, deletes the service task, and drops the
	 * first matching row and its holder before redrawing.
	 */
	private void ShowDeleteDialog(String code) {
		strCode = code;
		new AlertDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.deleteall)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								BasePlayable p = new BasePlayable();
								p.setCode(strCode);
								Localuncompleted.delete(p);
								binder.DeleteTask(strCode);
								if (myData != null) {

									for (int i = 0; i < myData.size(); i++) {

										if (myData.get(i).get("address")
												.equals(strCode)) {
											myData.remove(i);

											// Stops at the first match; continuing after remove(i)
											// would skip the element that shifted into index i.
											break;
										}
									}
								}
								if (map != null && map.containsKey(strCode)) {
									map.remove(strCode);
								}
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								return;
							}
						}).show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id 0 is the only entry added in onCreateContextMenu. The menu position indexes
		// myData because the adapter shows myData in order.
		if (item.getItemId() == 0) {
			int selectedPosition = ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).position;
			String code = (String) myData.get(selectedPosition).get("address");
			ShowDeleteDialog(code);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_manage_page);

		// The service is bound through the application context with an implicit intent, so
		// onDestroy must unbind through the application context too.
		Intent intent = new Intent();
		intent.addCategory(DownloadManagePage.this.getPackageName());
		intent.setAction("com.lanvezo.download.DownloadService");
		getApplicationContext().bindService(intent, conn,
				Context.BIND_AUTO_CREATE);

		Intent it = getIntent();
		// In offline mode the back button is hidden and the back key asks before finishing.
		bOffline = it.getBooleanExtra("offline", false);

		lv = (ListView) findViewById(R.id.download_manage_lv);

		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("视频选项");
				menu.add(0, 0, 0, "删除");
			}
		});

		// 此键为跳转回上一个页面的键
		final Button btnBack = (Button) findViewById(R.id.title_button_return);
		// 此键为清空所有缓存的节目数据的按钮
		Button btnClear = (Button) findViewById(R.id.title_button_clear);

		if (bOffline) {
			btnBack.setVisibility(Button.INVISIBLE);
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Releases resources pooled under this page's name, then asks the hosting
				// TabContainer to close this sub-activity. The activity must be running inside a
				// TabContainer.
				ResPool.ClearOwnerBuffer("DownloadManagePage");
				((TabContainer) getParent()).DestroySubActivity();

			}
		});

		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only decides which dialog to show. The confirm handler reads the records again
				// when it runs.
				List<BasePlayable> videos = Localuncompleted.getPlayables(30);
				if (videos.size() != 0) {
					new AlertDialog.Builder(DownloadManagePage.this)
							.setTitle(R.string.prompt)
							.setMessage(R.string.deleteall)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											List<BasePlayable> videos = Localuncompleted.getPlayables(30);
											List<String> list = new ArrayList<String>();
											// Collects the first clip codes before dropping
											// storage, because those codes are what the service
											// uses to find each task.
											for (int i = 0; i < videos.size(); i++) {
												Playable play_item = videos.get(i);
												list.add((play_item.getClipCodes()).get(0));
											}
											for (int i = 0; i < list.size(); i++) {
												binder.DeleteTask(list.get(i));
											}
											// After the tasks are deleted, the stored records go
											// in one call and the in-memory list and holders are
											// cleared to match.
											Localuncompleted.dropStorage();
											myData.clear();
											map.clear();
											adapter.notifyDataSetChanged();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											return;
										}
									}).show();
				} else {
					new AlertDialog.Builder(DownloadManagePage.this)
							.setTitle(R.string.prompt)
							.setMessage(R.string.nothingclear)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											return;
										}
									}).show();
				}

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes rows each time the page returns. On the first resume the service is usually
		// not bound yet, so the first fill comes from MSG_SERVICE_BIND.
		prepareData();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Debug.Err("dev-DownloadPage", "onDestroy");
		// Unbinds first, then a background thread checks UIFunc.DownloadServiceAlive every 300 ms
		// and kills this process once the flag is false.
		getApplicationContext().unbindService(conn);

		new Thread() {
			@Override
			public void run() {
				while (UIFunc.DownloadServiceAlive) {
					try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		// Back is always consumed. It clears this page's pooled resources, then either asks to
		// exit (offline) or hands control back to the TabContainer; other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			ResPool.ClearOwnerBuffer("DownloadManagePage");
			if (bOffline) {
				showExitDialog();
			} else {
				((TabContainer) getParent()).DestroySubActivity();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void showExitDialog() {
		// Cancel does nothing; OK finishes the activity.
		new AlertDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.exitMessage)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	/**
	 * Rows come straight from myData. getItem returns null, so code that needs a row's data reads
	 * myData by position.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return myData == null ? 0 : myData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row may still be attached to the item it showed before. Its widgets are
			// detached from that holder, but only where the holder still points at this row, since
			// another row may already have taken that item. Otherwise handler updates would paint
			// the wrong row.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();

				// 复用的行视图先与原来的条目解除绑定
				String code = holder.itemCode;
				if (map.containsKey(code)) {
					Log.i("tag000","1  "+holder.itemCode);
					ItemHolder item = map.get(code);
					
					if (item.pb == holder.progressBar) {
						item.pb = null;
					}
					if (item.tv_info == holder.tv_info) {
						item.tv_info = null;
					}
					if (item.tv_completeInfo == holder.tv_completeInfo) {
						item.tv_completeInfo = null;
					}
					if (item.btn == holder.controlButton) {
						item.btn = null;
					}
					if (item.tv_state == holder.tv_state) {
						item.tv_state = null;
					}
				}

			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.downloaded_manage_item_row, null);
				holder.img = (DelayedImageView) convertView
						.findViewById(R.id.program_img);
				holder.tv_videoname = (TextView) convertView
						.findViewById(R.id.download_text_name);
				holder.progressBar = (DownloadManageProgressBar) convertView
						.findViewById(R.id.download_progress);
				holder.tv_info = (TextView) convertView
						.findViewById(R.id.download_text_info);
				holder.tv_completeInfo = (TextView) convertView
						.findViewById(R.id.download_text_complete_info);

				holder.controlButton = (ImageView) convertView
						.findViewById(R.id.download_control_button);
				holder.tv_state = (TextView) convertView
						.findViewById(R.id.download_state_text);

				convertView.setTag(holder);
			}
			
			holder.img.setEnabled(false);
			// Clears the previous picture before the new item's image is set.
			holder.img.setImageURI(null);
			holder.img.setEnabled(true);

			// The row now belongs to this item, so its widgets are attached to the holder for
			// handler updates.
			holder.itemCode = (String) myData.get(position).get("address");
			if (map.containsKey(holder.itemCode)) {
				Log.i("tag000","2  "+holder.itemCode);
				ItemHolder item = map.get(holder.itemCode);
				item.pb = holder.progressBar;
				item.tv_info = holder.tv_info;
				item.tv_completeInfo = holder.tv_completeInfo;
				item.btn = holder.controlButton;
				item.tv_state = holder.tv_state;
			}

			holder.img.setEnabled(false);
			holder.img.setImageURI(Uri.parse((String) myData.get(position).get(
					"imgurl")));
			holder.img.setEnabled(true);
			String title = (String) myData.get(position).get("videoname");

			// isMovie is stored as a string. A series gets its episode number placed between two
			// resource strings.
			if (((String) myData.get(position).get("isMovie")).equals("false")) {
				title = title
						+ " "
						+ GlobalVar.g_Resources
								.getString(R.string.detailPageEps1)
						+ (Integer) myData.get(position).get("index")
						+ GlobalVar.g_Resources
								.getString(R.string.detailPageEps2);
			}

			holder.tv_videoname.setText(title);
			// Resets the parts that only some states show, because a recycled row keeps its old
			// visibility and text.
			holder.progressBar.setVisibility(View.GONE);
			holder.progressBar.setRound(0.54f);
			holder.tv_completeInfo.setText("");
			holder.tv_completeInfo.setTextColor(COLOR_NORMAL);
			holder.tv_completeInfo.setVisibility(View.GONE);

			ItemHolder itemHolder = map.get(holder.itemCode);
			// Among ACTIVATED items, only the one the service is running shows live progress from
			// the binder. The rest show as waiting.
			if (itemHolder.state == DownloadService.TASK_UNCOMPLETED_ACTIVATED) {
				if (holder.itemCode.equals(curTaskCode)) {
					if (binder != null) {
						itemHolder.m_nProgress = binder.getCurrentProgress();
					}
					itemHolder.strState = "暂停";
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressBar.setProgressColor(COLOR_NORMAL);
					holder.progressBar.setProgress(itemHolder.m_nProgress);

					holder.tv_info.setText((itemHolder.m_nFileSize
							* itemHolder.m_nProgress / 10000)
							+ "M/" + itemHolder.m_nFileSize + "M");
					holder.tv_info.setTextColor(COLOR_NORMAL);
					holder.controlButton
							.setBackgroundResource(R.drawable.download_pause);
					holder.tv_state.setText(itemHolder.strState);
				} else {
					itemHolder.strState = "等待中";
					holder.tv_info.setText("等待下载...");
					holder.tv_info.setTextColor(COLOR_NORMAL);
					holder.controlButton
							.setBackgroundResource(R.drawable.download_wait);
					holder.tv_state.setText(itemHolder.strState);
				}

			} else if (itemHolder.state == DownloadService.TASK_UNCOMPLETED_PAUSE) {
				
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgressColor(COLOR_NORMAL);
				holder.progressBar.setProgress(itemHolder.m_nProgress);
				holder.tv_info.setText("点击继续下载");
				holder.tv_info.setTextColor(COLOR_NORMAL);
				holder.controlButton
						.setBackgroundResource(R.drawable.download_retry);
				holder.tv_state.setText("继续");
			} else if (itemHolder.state == DownloadService.TASK_UNCOMPLETED_ERROR) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgressColor(COLOR_ERROR);
				holder.progressBar.setProgress(itemHolder.m_nProgress);
				holder.tv_info.setText("下载失败，点击重试");
				holder.tv_info.setTextColor(COLOR_ERROR);
				holder.controlButton
						.setBackgroundResource(R.drawable.download_retry);
				holder.tv_state.setText("重试");
			} else if (itemHolder.state == DownloadService.TASK_COMPLETED) {

				holder.tv_info.setText("下载完成");
				holder.tv_completeInfo.setVisibility(View.VISIBLE);
				holder.tv_completeInfo.setText(itemHolder.m_nFileSize
						+ "M "
						+ itemHolder.strDate);
				holder.tv_info.setTextColor(COLOR_NORMAL);
				holder.controlButton
						.setBackgroundResource(R.drawable.download_play);
				holder.tv_state.setText("播放");
			}

			// The tag carries the item code, so the listener finds the holder at tap time rather
			// than capturing it at bind time.
			holder.controlButton.setTag(holder.itemCode);
			holder.controlButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches state by the holder's current state: active becomes paused, paused
					// or failed is queued and started, and completed is played. The holder's
					// widgets must be bound, as they are for a row the user can tap.
					String code = (String) v.getTag();
					if (map.containsKey(code)) {
						ItemHolder holder = map.get(code);
						if (holder.state == DownloadService.TASK_UNCOMPLETED_ACTIVATED) {
							holder.pb.setVisibility(View.VISIBLE);
							holder.pb.setProgressColor(COLOR_NORMAL);
							holder.pb.setProgress(holder.m_nProgress);
							holder.tv_info.setText("点击继续下载");
							holder.tv_info.setTextColor(COLOR_NORMAL);
							holder.btn
									.setBackgroundResource(R.drawable.download_retry);
							holder.tv_state.setText("继续");
							holder.state = DownloadService.TASK_UNCOMPLETED_PAUSE;
							binder.PauseTask(code);
						} else if (holder.state == DownloadService.TASK_UNCOMPLETED_PAUSE
								|| holder.state == DownloadService.TASK_UNCOMPLETED_ERROR) {
							holder.strState = "等待中";
							holder.pb.setVisibility(View.GONE);
							holder.tv_info.setText("等待下载...");
							holder.tv_info.setTextColor(COLOR_NORMAL);
							holder.btn
									.setBackgroundResource(R.drawable.download_wait);
							holder.tv_state.setText(holder.strState);
							holder.state = DownloadService.TASK_UNCOMPLETED_ACTIVATED;
							binder.StartTask(code);
						} else if (holder.state == DownloadService.TASK_COMPLETED) {
							// Completed downloads live in a per-item folder under the M3U8 cache,
							// named by the first clip code.
							String url = GlobalVar.GetM3u8CacheDir()
									.toString()
									+ "/"
									+ myData.get(position).get("address") + "/";

							File file = new File(url);

							// 每个分片按10秒计算总时长
							int totalEpisodeTime = 10000 * (file.listFiles().length - 1);

							String title = (String) myData.get(position).get(
									"videoname");
							if (((String) myData.get(position).get("isMovie"))
									.equals("false")) {
								title = title
										+ "["
										+ GlobalVar.g_Resources
												.getString(R.string.detailPageEps1)
										+ (Integer) myData.get(position).get(
												"index")
										+ GlobalVar.g_Resources
												.getString(R.string.detailPageEps2)
										+ "]";
							}
							try {
								// Playback uses the file name recorded at completion, not the
								// folder path built above.
								SwitchToView.SwitchToPlayer(
										DownloadManagePage.this, title,
										holder.strFileName, totalEpisodeTime);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

				}
			});

			return convertView;
		}
	}

	/**
	 * Per-item state plus the widgets of the row currently showing the item. The widget fields are
	 * null while the item is off screen or its row was recycled.
	 */
	private class ItemHolder {
		DownloadManageProgressBar pb;
		int m_nProgress;
		int m_nFileSize;
		String strDate;
		String strFileName;
		TextView tv_info;
		TextView tv_completeInfo;
		ImageView btn;
		String strState;
		int state;
		TextView tv_state;
	}

	/**
	 * Stored as each row view's tag. itemCode names the item the row currently shows, which
	 * getView uses to detach it on recycle.
	 */
	public final class ViewHolder {
		public String itemCode;
		public TextView tv_state;
		public DelayedImageView img;
		public TextView tv_videoname;
		public DownloadManageProgressBar progressBar;
		public TextView tv_info;
		public TextView tv_completeInfo;
		public ImageView controlButton;
	}
}
