/*
 * Shows local playback download tasks as list rows. Each row gets its image, title, progress bar,
 * size text and control button from the task's status, and this adapter is the click listener for
 * every control button. A click pauses a downloading or waiting task, restarts a paused or failed
 * one through the service binder, or opens the player on a completed file. Download events arrive
 * through an observer registered on the binder. Most events post a full refresh to mHandler, while
 * progress events update only the single row last bound as downloading, held in
 * mCurrentTaskHolder.
 */
package com.lanvezo.IPTVClient.UI.Adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.widgets.DownloadManageProgressBar;
import com.lanvezo.common.LocalPlayback.LocalPlaybackService;
import com.lanvezo.common.LocalPlayback.LocalPlaybackTask;
import com.lanvezo.common.asyncImage.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lists local playback tasks, one row per task. This adapter handles every row's control button,
 * and the button's action depends on the task's status.
 */
public class LocalPlaybackTasksAdapter 
		extends ArrayAdapter<LocalPlaybackTask> 
		implements View.OnClickListener {
	private static final String TAG = "LocalPlaybackTasksAdapter";
	
	/**
	 * Set by registerObserver and cleared by unregisterObserver; while it is null, clicks on
	 * downloading, waiting, paused or failed rows have no effect.
	 */
	private LocalPlaybackService.LocalPlaybackBinder mBinder;
	
	private final LayoutInflater mInflater;
	private final Context mContext;
	
	/**
	 * Created without a looper argument, so it runs posted work on the thread that constructed the
	 * adapter; observer callbacks route their view updates through it.
	 */
	private final Handler mHandler;

	/**
	 * 当前正在下载的任务列表项的引用
	 */
	private ViewHolder mCurrentTaskHolder ;
	
	
	// --------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------
	
	public LocalPlaybackTasksAdapter(Context context) {
		// The -1 layout id is never used for inflation because getView is overridden and inflates
		// its own row layout.
		super(context, -1);
		
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = new Handler();
	}
	
	/**
	 * A null list just leaves the adapter empty; tasks keep the list's order.
	 */
	public void setData(List<LocalPlaybackTask> data) {
		clear();
		if (data != null) {
			for (LocalPlaybackTask task : data) {
				add(task);
			}
		}
	}
	
	/**
	 * Tasks are added in the reverse of the map's key iteration order, because each key is
	 * inserted at index 0: keys a, b, c become rows c, b, a. A null map leaves the adapter empty.
	 */
	public void setData(Map<String, LocalPlaybackTask> data) {
		clear();
		
		if (data != null) {
			Set <String> taskKeys = data.keySet();
			List <String> inverse = new ArrayList<String> ();
			
			for (String key : taskKeys) {
				inverse.add(0, key);
			}
			
			for (String key : inverse) {
				add(data.get(key));
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
			// The recycled view may be the tracked downloading row; dropping the reference stops
			// onDownload writing progress into a row that is being rebound to another task. If the
			// new task is downloading, it is tracked again below.
			if(mCurrentTaskHolder == viewHolder){
				mCurrentTaskHolder = null;
			}
		} else {
			convertView = mInflater.inflate(R.layout.local_playback_task_row, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.programImage = (AsyncImageView) convertView.findViewById(R.id.program_img);
			viewHolder.programNameText = (TextView) convertView.findViewById(R.id.download_text_name);
			viewHolder.progressBar = (DownloadManageProgressBar) convertView.findViewById(R.id.download_progress);
			viewHolder.infoText = (TextView) convertView.findViewById(R.id.download_text_info);
			viewHolder.completeInfoText = (TextView) convertView.findViewById(R.id.download_text_complete_info);
			viewHolder.controlButton = (ImageView) convertView.findViewById(R.id.download_control_button);
			viewHolder.promptText = (TextView) convertView.findViewById(R.id.download_state_text);
			viewHolder.progressBar.setRound(0.54f);
			
			convertView.setTag(viewHolder);
		}
		
		// Every field is reset and the listener detached, so a recycled row keeps nothing from its
		// previous task, even when getItem returns null.
		viewHolder.programNameText.setText("");
		viewHolder.progressBar.setProgress(0);
		viewHolder.progressBar.setProgressColor(COLOR_NORMAL);
		viewHolder.infoText.setText("");
		viewHolder.completeInfoText.setText("");
		viewHolder.promptText.setText("");
		viewHolder.controlButton.setTag(null);
		viewHolder.controlButton.setOnClickListener(null);
		
		LocalPlaybackTask task = getItem(position);
		if (task != null) {
			viewHolder.programImage.setImageUrl(task.getImageUrl());
			
			viewHolder.programNameText.setText(titleForTask(task));
			
			// Both views start hidden, and only the states that need them make them visible again.
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.completeInfoText.setVisibility(View.GONE);
			int state = task.getStatus();
			if (state == LocalPlaybackTask.TASK_STATUS_DOWNLOADING) {
				// Only one row is tracked. If several rows are downloading, the last one bound
				// wins.
				mCurrentTaskHolder = viewHolder;
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setProgressColor(COLOR_NORMAL);
				
				// With a max of 100 and a downloaded fraction of 0.375, the cast truncates 37.5 to
				// 37.
				int progress = (int) (viewHolder.progressBar.getMax() * task.getDownloadedPercent());
				viewHolder.progressBar.setProgress(progress);
				// Integer division gives whole megabytes, so a 10,485,759-byte file shows 9M; the
				// downloaded part truncates sum times the fraction, so 9 at 0.5 gives 4, shown as
				// "4M/9M".
				int sum = task.getFileSize() / (1024 * 1024);
				int current = (int)(sum * task.getDownloadedPercent());
				viewHolder.infoText.setText(current + "M/" + sum + "M");
				viewHolder.infoText.setTextColor(COLOR_NORMAL);
				
				viewHolder.controlButton.setBackgroundResource(R.drawable.download_pause);
				viewHolder.promptText.setText(R.string.prompt_pause);
			} else if (state == LocalPlaybackTask.TASK_STATUS_ACTIVATED) { // waiting
				viewHolder.infoText.setText(R.string.info_waiting_for_download);
				viewHolder.infoText.setTextColor(COLOR_NORMAL);
				viewHolder.controlButton.setBackgroundResource(R.drawable.download_wait);
				viewHolder.promptText.setText(R.string.prompt_waiting);
			} else if (state == LocalPlaybackTask.TASK_STATUS_PAUSE) {
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setProgressColor(COLOR_PAUSE);
				
				int progress = (int) (viewHolder.progressBar.getMax() * task.getDownloadedPercent());
				viewHolder.progressBar.setProgress(progress);
				
				viewHolder.infoText.setText(R.string.info_click_to_continue);
				viewHolder.infoText.setTextColor(COLOR_PAUSE);
				viewHolder.controlButton.setBackgroundResource(R.drawable.download_retry);
				viewHolder.promptText.setText(R.string.prompt_continue);
			} else if (state == LocalPlaybackTask.TASK_STATUS_ERROR) {
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setProgressColor(COLOR_ERROR);
				
				int progress = (int) (viewHolder.progressBar.getMax() * task.getDownloadedPercent());
				viewHolder.progressBar.setProgress(progress);
				
				viewHolder.infoText.setText(R.string.info_download_error);
				viewHolder.infoText.setTextColor(COLOR_ERROR);
				viewHolder.controlButton.setBackgroundResource(R.drawable.download_retry);
				viewHolder.promptText.setText(R.string.prompt_retry);
			} else if (state == LocalPlaybackTask.TASK_STATUS_COMPLETED) {
				viewHolder.infoText.setText(R.string.info_download_completed);
				viewHolder.infoText.setTextColor(COLOR_NORMAL);
				
				viewHolder.completeInfoText.setVisibility(View.VISIBLE);
				viewHolder.completeInfoText.setTextColor(COLOR_NORMAL);
				int sum = task.getFileSize() / (1024 * 1024);
				viewHolder.completeInfoText.setText(sum + "M " + stringForTime(task.getCompletedTime()));
				viewHolder.controlButton.setBackgroundResource(R.drawable.download_play);
				viewHolder.promptText.setText(R.string.prompt_play);
			}
			
			// The task object rides on the button, so onClick can act on it without knowing the
			// row position.
			viewHolder.controlButton.setTag(task);
			viewHolder.controlButton.setOnClickListener(this);
		}
		
		return convertView;
	}

	/**
	 * 注册观察者
	 */
	public void registerObserver(LocalPlaybackService.LocalPlaybackBinder binder) {
		if (binder != null) {
			mBinder = binder;
			mBinder.registerObserver(mDownloadObserver);
		}
	}

	/**
	 * 取消注册
	 */
	public void unregisterObserver(LocalPlaybackService.LocalPlaybackBinder binder) {
		if (binder != null) {
			mBinder = null;
			binder.unregisterObserver(mDownloadObserver);
		}
	}
	
	private void postNotifyDataSetChanged() {
		// The refresh is deferred to mHandler's thread instead of running in the caller's thread.
		mHandler.post(notifyDataSetChangedRunnable);
	}
	
	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof LocalPlaybackTask) {
			LocalPlaybackTask task = (LocalPlaybackTask) tag;
			String videoCode = task.getVideoCode();
			
			int state = task.getStatus();
			if (state == LocalPlaybackTask.TASK_STATUS_DOWNLOADING
					|| state == LocalPlaybackTask.TASK_STATUS_ACTIVATED) {
				// With no binder registered, the click is ignored.
				if (mBinder != null) {
					mBinder.pauseTask(videoCode);
					notifyDataSetChanged();
				}
			} else if (state == LocalPlaybackTask.TASK_STATUS_PAUSE 
					|| state == LocalPlaybackTask.TASK_STATUS_ERROR) {
				if (mBinder != null) {
					mBinder.startTask(videoCode);
					notifyDataSetChanged();
				}
			} else if (state == LocalPlaybackTask.TASK_STATUS_COMPLETED) {
				Toast.makeText(mContext, mContext.getText(R.string.prompt_play) + ": " + titleForTask(task),
						Toast.LENGTH_SHORT).show();

				String title = titleForTask(task);
				
				SwitchToView.SwitchToPlayer(
						(Activity)getContext(), 
						title, 
						"file://" + task.getFilePath(),
						(int)task.getDuration()
						);	
			}
		}
	}

	private Runnable notifyDataSetChangedRunnable = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	/**
	 * 下载的异步回调接口
	 */
	private LocalPlaybackService.OnDownloadObserver mDownloadObserver = new LocalPlaybackService.OnDownloadObserver() {
		@Override
		public void onStart(LocalPlaybackTask task) {
			Log.i(TAG, "[onStart]" + task.toString());
			postNotifyDataSetChanged();
		}

		@Override
		public void onLowExternalStorage(LocalPlaybackTask task) {
		}


		@Override
		public void onFinish(LocalPlaybackTask task) {
			Log.i(TAG, "[onFinish]" + task.toString());
			postNotifyDataSetChanged();
		}

		@Override
		public void onError(LocalPlaybackTask task) {
		}

		@Override
		public void onDownload(final LocalPlaybackTask task) {
			Log.i(TAG, task.getProgramName() + ": " 
					+ task.getDownloadedPercent() + ": "
					+ task.getFileSize());
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The field is read once on the handler thread. If no row is tracked, because
					// none was bound as downloading or its view was recycled, the progress update
					// is dropped until the next full refresh.
					ViewHolder viewHolder = mCurrentTaskHolder;
					if(viewHolder != null ){
						viewHolder.progressBar.setVisibility(View.VISIBLE);
						viewHolder.progressBar.setProgressColor(COLOR_NORMAL);
						
						int progress = (int) (viewHolder.progressBar.getMax() * task.getDownloadedPercent());
						viewHolder.progressBar.setProgress(progress);
						int sum = task.getFileSize() / (1024 * 1024);
						int current = (int)(sum * task.getDownloadedPercent());
						viewHolder.infoText.setText(current + "M/" + sum + "M");
					}
				}
			});
		}

		@Override
		public void onConnected(LocalPlaybackTask task) {
			postNotifyDataSetChanged();
		}

		@Override
		public void onCompleted(LocalPlaybackTask task) {
		}

	};
	
	/**
	 * Formats the time as year/month/day and 24-hour hour:minute in the device's default time
	 * zone.
	 */
	private String stringForTime(long timeMillis) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
		Date d = new Date(timeMillis);
		return formatter.format(d);
	}
	
	/**
	 * Returns the program name, plus for episodes a space and the episode index between two string
	 * resources; a null task gives null.
	 */
	private String titleForTask(LocalPlaybackTask task) {
		if (task == null) {
			return null;
		}
		
		String title = task.getProgramName();
		if (task.isEpisode()) {
			title += (" " + mContext.getString(R.string.detailPageEps1) + task.getEpisodeIndex() + mContext.getString(R.string.detailPageEps2));
		}
		return title;
	}
	
	/**
	 * ARGB colours: the pause colour is the normal grey with alpha 0xc0, so it is partly
	 * transparent, and the error colour is opaque.
	 */
	private static final int COLOR_PAUSE = 0xc0717880;
	private static final int COLOR_NORMAL = 0xff717880;
	private static final int COLOR_ERROR = 0xffa6060c;
	
	/**
	 * Stored as each row's tag so that recycled rows skip the findViewById lookups.
	 */
	private final class ViewHolder {
		AsyncImageView programImage;
		public TextView programNameText;
		public DownloadManageProgressBar progressBar;
		public TextView infoText;
		public TextView completeInfoText;	// information for completed task
		public TextView promptText;
		public ImageView controlButton;
	}
}
