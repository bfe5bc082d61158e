/*
 * Screen inside TabContainer that lists the local playback tasks held by LocalPlaybackService and
 * lets the user delete one or all of them. onCreate binds the service, and mConnection stores the
 * binder when it arrives. Because the binder arrives asynchronously, onResume either refreshes at
 * once or starts WatchBinderReadyTask, which polls until the binder is ready and then calls
 * updateTasks. updateTasks registers the adapter as an observer of the binder, and onPause
 * unregisters it.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.Adapter.LocalPlaybackTasksAdapter;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.common.LocalPlayback.LocalPlaybackService;
import com.lanvezo.common.LocalPlayback.LocalPlaybackTask;

import java.util.Map;

public class LocalPlaybackManagePage extends Activity implements
		View.OnClickListener {

	private static final String TAG = "LocalPlaybackPage";
	/**
	 * Passed to showDeleteTaskDialog in place of a video code to mean "delete every task".
	 */
	private static final String COMMAND_DELETE_ALL_TASKS = "delete_all_tasks";
	private Button mBackButton;
	private TextView mTitleText;
	private Button mClearButton;
	private ListView mTasksList;
	private ProgressBar mProgress;

	private LocalPlaybackService.LocalPlaybackBinder mBinder;
	private LocalPlaybackTasksAdapter mAdapter;
	/**
	 * The pending polling task. It is read and set while synchronized on this activity, so
	 * onResume starts at most one, and it is cleared when it completes.
	 */
	private WatchBinderReadyTask mWatchBinderReadyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_playback_manage_page);

		prepareView();

		// Bind Service
		Intent intent = new Intent();
		intent.addCategory(getPackageName());
		intent.setAction("com.lanvezo.common.LocalPlayback.LocalPlaybackService");
		// Binding and the unbind in onDestroy both use the application context, so that the two
		// calls match.
		getApplicationContext()
				.bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the binder is not there yet, start polling for it; if it is, reload the list and
		// re-register the adapter right away.
		if (mBinder == null) {
			synchronized (this) {
				if (mWatchBinderReadyTask == null) {
					mWatchBinderReadyTask = new WatchBinderReadyTask();
					mWatchBinderReadyTask.execute();
				}
			}
		} else {
			updateTasks();
		}
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// UnregisterObserver
		mAdapter.unregisterObserver(mBinder);
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling ends the polling loop and makes onPostExecute skip its work after the
		// activity is gone.
		if (mWatchBinderReadyTask != null) {
			mWatchBinderReadyTask.cancel(true);
		}
		getApplicationContext().unbindService(mConnection);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			((TabContainer) getParent()).DestroySubActivity();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// Item ids 0 (delete one) and 1 (delete all) come from the context menu built in
		// prepareView.
		if (item.getItemId() == 0) {
			int position = ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).position;
			LocalPlaybackTask task = mAdapter.getItem(position);
			if (task == null) {
				handled = false;
			} else {
				String videoCode = task.getVideoCode();
				showDeleteTaskDialog(videoCode);
				handled = true;
			}
		} else {
			// Delete all reuses the clear button path, which shows a toast instead of a dialog
			// when the list is empty.
			if (item.getItemId() == 1)
				onClick(mClearButton);
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private void prepareView() {
		mBackButton = (Button) findViewById(R.id.title_return_btn);
		mTitleText = (TextView) findViewById(R.id.title_text);
		mClearButton = (Button) findViewById(R.id.title_clear_btn);
		mTasksList = (ListView) findViewById(R.id.tasks_list);
		mProgress = (ProgressBar) findViewById(R.id.progress);

		// Back
		mBackButton.setOnClickListener(this);

		// Clear
		mClearButton.setOnClickListener(this);
		mAdapter = new LocalPlaybackTasksAdapter(this);
		mTasksList.setAdapter(mAdapter);
		mTasksList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.movies_options);
				menu.add(0, 0, 0, R.string.option_delete);
				menu.add(0, 1, 0, R.string.option_delete_all);
			}
		});
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (LocalPlaybackService.LocalPlaybackBinder) service;
		}
	};

	private boolean updateTasks() {
		boolean updated;
		// Returns false without touching the adapter if the service is unbound or not ready yet.
		if ((mBinder == null) || (!mBinder.isReady())) {
			updated = false;
		} else {
			Map<String, LocalPlaybackTask> map = mBinder.queryTasks();
			mAdapter.registerObserver(mBinder);
			mAdapter.setData(map);
			updated = true;
		}
		return updated;
	}

	private void showDeleteTaskDialog(final String videoCode) {
		new AlertDialog.Builder(this).setTitle(R.string.prompt)
				.setMessage(R.string.deleteall)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ((mBinder != null) && (mBinder.isReady())) {
							// A video code equal to the sentinel means delete all. The list is
							// refreshed after either delete.
							if (COMMAND_DELETE_ALL_TASKS.equals(videoCode)) {
								mBinder.deleteAllTasks();
							} else {
								mBinder.deleteTask(videoCode);
							}
							updateTasks();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_return_btn:
			((TabContainer) getParent()).DestroySubActivity();
			break;
		case R.id.title_clear_btn:
			if (mAdapter.getCount() > 0) {
				showDeleteTaskDialog(COMMAND_DELETE_ALL_TASKS);
			} else {
				Toast.makeText(this, R.string.msg_have_not_task,
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	private class WatchBinderReadyTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Checks every 500 ms and stops when cancelled or when the binder exists and reports
			// ready.
			while ((!isCancelled())
					&& ((mBinder == null) || (!mBinder.isReady()))) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				mProgress.setVisibility(View.GONE);
				updateTasks();
				synchronized (LocalPlaybackManagePage.this) {
					// The field is cleared only if it still points to this task, so a newer task
					// started by onResume is not lost.
					if (mWatchBinderReadyTask == this) {
						mWatchBinderReadyTask = null;
					}
				}
			}
		}
	}
}
