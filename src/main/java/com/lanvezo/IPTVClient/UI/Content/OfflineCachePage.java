/*
 * Lists completed local playback tasks and lets the user delete one through a long-press context
 * menu or all of them through the clear button. Loading runs in WatchCompletedTasksTask, which
 * queries LocalPlaybackDatabase off the UI thread and hands the list to the adapter. A deletion
 * removes database records on the UI thread, starts a DeleteTaskThread to remove files from
 * external storage, and then reloads the list. The field holding the current load is read and
 * written under the activity's monitor, so at most one load runs at a time. Back asks for
 * confirmation before finishing.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.Adapter.LocalPlaybackTasksAdapter;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.common.LocalPlayback.LocalPlaybackDatabase;
import com.lanvezo.common.LocalPlayback.LocalPlaybackTask;
import com.lanvezo.common.LocalPlayback.tools.ExternalStorageHelper;

import java.io.File;
import java.util.List;

public class OfflineCachePage extends Activity implements View.OnClickListener {
	private static final String TAG = "OfflineCachePage";
	/**
	 * Sentinel passed in place of a video code, telling both the dialog and the delete thread to
	 * remove every task.
	 */
	private static final String COMMAND_DELETE_ALL_TASKS = "delete_all_tasks";
	private ListView mTasksList;
	private Button mClearButton;
	private ProgressBar mProgress;
	private LocalPlaybackTasksAdapter mAdapter;
	private LocalPlaybackDatabase mDatabase;
	/**
	 * Non-null while a load is in flight; the task resets it when it completes.
	 */
	private WatchCompletedTasksTask mWatchCompletedTasksTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_cache_page);
		prepareView();
		// The database must be set before updateTasks, because the background query reads
		// mDatabase.
		mDatabase = LocalPlaybackDatabase
				.getDatabase(getApplicationContext());
		updateTasks();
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// Id 0 is the delete option, the only item the context menu listener adds.
		if (item.getItemId() == 0) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// position is the long-pressed row; if the adapter has no task there, false is
			// returned and the selection stays unhandled.
			int position = info.position;
			LocalPlaybackTask task = mAdapter.getItem(position);
			if (task == null) {
				result = false;
			} else {
				String videoCode = task.getVideoCode();
				showDeleteTaskDialog(videoCode);
				result = true;
			}
		} else {
			// Id 1 is routed to the clear-button handler and is then still passed to super.
			if (item.getItemId() == 1) {
				OfflineCachePage.this.onClick(mClearButton);
			}
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	private void prepareView() {
		mClearButton = (Button) findViewById(R.id.title_clear_btn);
		mTasksList = (ListView) findViewById(R.id.tasks_list);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		// The clear button starts hidden.
		mClearButton.setVisibility(View.GONE);
		mClearButton.setOnClickListener(this);
		mAdapter = new LocalPlaybackTasksAdapter(this);
		mTasksList.setAdapter(mAdapter);
		// The menu is rebuilt on every long press, with a title and the single delete item of id
		// 0.
		mTasksList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.movies_options);
				menu.add(0, 0, 0, R.string.option_delete);
			}
		});
	}

	private void updateTasks() {
		// Uses the same monitor as onPostExecute, so the check-and-start here and the reset there
		// cannot interleave; if a load is already running, the call returns without starting
		// another.
		synchronized (OfflineCachePage.this) {
			if (mWatchCompletedTasksTask == null) {
				mWatchCompletedTasksTask = new WatchCompletedTasksTask();
				mWatchCompletedTasksTask.execute();
			}
		}
	}

	private void showDeleteTaskDialog(final String videoCode) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.deleteall)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Database records go first, on the UI thread, and the files
								// follow on a DeleteTaskThread, so the list can refresh before the
								// files are gone.
								if (COMMAND_DELETE_ALL_TASKS.equals(videoCode)) {
									mDatabase.deleteAllTasks();
									DeleteTaskThread t = new DeleteTaskThread(
											COMMAND_DELETE_ALL_TASKS);
									t.start();
								} else {
									mDatabase.deleteTask(videoCode);
									DeleteTaskThread t = new DeleteTaskThread(
											videoCode);
									t.start();
								}
								// The reload lets the adapter drop the deleted tasks.
								updateTasks();
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	private void showExitDialog() {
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
								// Only OK finishes; the cancel listener does nothing, leaving the
								// page open.
								finish();
							}
						}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return_btn:
			// Only works when hosted by a TabContainer, which tears down this sub activity.
			TabContainer parent = (TabContainer) OfflineCachePage.this
					.getParent();
			parent.DestroySubActivity();
			break;
		case R.id.title_clear_btn:
			// With an empty list a toast is shown instead of the confirmation.
			if (mAdapter.getCount() > 0) {
				showDeleteTaskDialog(COMMAND_DELETE_ALL_TASKS);
			} else {
				Toast.makeText(this, R.string.msg_have_not_task,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private class WatchCompletedTasksTask extends
			AsyncTask<Void, Void, Void> {
		List<LocalPlaybackTask> mTasks;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; the list is kept in a field because the task returns Void
			// and onPostExecute reads it back on the UI thread.
			mTasks = mDatabase.queryCompletedTaskList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				mProgress.setVisibility(View.GONE);
				mAdapter.setData(mTasks);
				synchronized (OfflineCachePage.this) {
					// Reset only if the field still refers to this task, so a newer task already
					// stored there is not lost.
					if (mWatchCompletedTasksTask == this) {
						mWatchCompletedTasksTask = null;
					}
				}
			}
		}
	}

	private class DeleteTaskThread extends Thread {
		private String videoCode;

		public DeleteTaskThread(String videoCode) {
			this.videoCode = videoCode;
		}

		@Override
		public void run() {
			if (COMMAND_DELETE_ALL_TASKS.equals(videoCode)) {
				// getExternalFilesDir can return null when external storage is unavailable, hence
				// the check. In the delete-all case the whole app-specific Movies directory is
				// removed.
				File externalDir = getApplicationContext()
						.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
				if (externalDir != null && externalDir.exists()) {
					ExternalStorageHelper.deleteDir(externalDir);
				}
			} else {
				// For a single task only the directory that the helper maps the video code to is
				// deleted.
				File taskDir = ExternalStorageHelper.getMoviesStorageDir(
						getApplicationContext(), videoCode);
				ExternalStorageHelper.deleteDir(taskDir);
			}
		}
	}
}
