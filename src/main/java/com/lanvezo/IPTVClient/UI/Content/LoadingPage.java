/*
 * Startup screen that checks for a new app version and a resource library through an Update
 * object, then opens TabContainer. Update is given m_handler, and the handler's handleMessage
 * switches on the message codes declared below, so every UI change runs on the main thread. Once
 * the library step ends, either as MSG_DOWNLOADLIB_SUC or because the user skipped its failure
 * dialog, a CheckInfo timer task tests the network and EPG server off the main thread. It then
 * either posts MSG_LOAD_FINISH or shows the offline dialog. The back key exits the whole process
 * at any stage.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.Utilities.AppCrashHandler;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.Update.Update;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingPage extends Activity {

	/**
	 * Codes matched in m_handler. Each must stay distinct from the others and from the private
	 * codes 1001, 2000 and FINISH (0x60, which is 96).
	 */
	public int MSG_BCUPGRADE_CHECKING = 0;
	public int MSG_BCUPGRADE_NOTFOUNDNEWVERSION = 1;
	public int MSG_BCUPGRADE_FOUNDNEWVERSION = 2;
	public int MSG_BCUPGRADE_SETPROGRESS = 3;
	public int MSG_BCUPLIB_SETPROGRESS = 4;
	public int MSG_BCUPLIB_ERROR = 5;
	public int MSG_BCUPGRADE_ERROR = 6;
	public int MSG_DOWNLOADLIB_SUC = 7;
	public int MSG_INSTALL_READAY = 8;

	private int MSG_SET_WAITINFO = 1001;
	private int MSG_LOAD_FINISH = 2000;

	private String TAG = "LoadingPage";
	private int FINISH = 0x60;

	private Update m_Update;
	private TextView loading_status;
	private ProgressBar loading_progress = null;
	private ProgressBar pb_upgrade = null;
	private ProgressBar pb_uplib = null;

	/**
	 * Runs CheckInfo. It is replaced on each MSG_DOWNLOADLIB_SUC because a cancelled Timer cannot
	 * schedule again, and it is cancelled in onDestroy.
	 */
	Timer timer;
	boolean pass = true;

	// 收Message的对象
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// MSG_LOAD_FINISH and onDestroy set the view fields to null. A message that arrives
			// after that throws NullPointerException, and the empty catch below absorbs it, so the
			// late message is ignored.
			try {
				if (msg.what == MSG_SET_WAITINFO) {
					if (loading_status != null) {
						// The wait text swaps the determinate library bar for the indeterminate
						// spinner; MSG_BCUPLIB_SETPROGRESS swaps them back.
						pb_uplib.setVisibility(ProgressBar.GONE);
						loading_progress.setVisibility(ProgressBar.VISIBLE);
						loading_status.setText((String) msg.obj);
					}
				} else if (msg.what == MSG_BCUPGRADE_CHECKING) {
					loading_status.setText((String) msg.obj);
				} else if (msg.what == MSG_BCUPGRADE_SETPROGRESS) {
					pb_upgrade.setProgress((Integer) msg.obj);
				} else if (msg.what == MSG_BCUPLIB_SETPROGRESS) {
					pb_uplib.setVisibility(ProgressBar.VISIBLE);
					loading_progress.setVisibility(ProgressBar.GONE);
					pb_uplib.setProgress((Integer) msg.obj);
				} else if (msg.what == MSG_BCUPGRADE_NOTFOUNDNEWVERSION) {
					// With no newer version, go straight on to the library check and hide the
					// upgrade bar.
					m_Update.CheckLib();
					pb_upgrade.setVisibility(ProgressBar.GONE);
				} else if (msg.what == MSG_BCUPGRADE_FOUNDNEWVERSION) {
					ShowUpgradeDialog();
				} else if (msg.what == MSG_BCUPGRADE_ERROR) {
					pb_upgrade.setVisibility(ProgressBar.GONE);
					ShowReUpgradeDialog();
				} else if (msg.what == MSG_BCUPLIB_ERROR) {
					pb_uplib.setVisibility(ProgressBar.GONE);
					ShowUplibDialog();
				} else if (msg.what == MSG_INSTALL_READAY) {
					// msg.obj carries the path of the downloaded package. The system installer is
					// opened on it, then this activity finishes and the process is killed.
					File installFile = new File(msg.obj.toString());
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(installFile),
							"application/vnd.android.package-archive");
					startActivity(intent);
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				} else if (msg.what == MSG_DOWNLOADLIB_SUC) {
					SetWaitInfo(GlobalVar.g_Resources
							.getString(R.string.waitInfo));
					// A cancelled Timer rejects new tasks, so a fresh one is made each time and
					// CheckInfo runs at once with a 0 delay.
					if (timer != null)
						timer.cancel();
					timer = new Timer();
					timer.schedule(new CheckInfo(), 0);
				} else if (msg.what == MSG_LOAD_FINISH) {
					// The view fields are nulled before leaving, so any message still queued for
					// this screen falls into the catch instead of touching finished views.
					pb_upgrade.setVisibility(ProgressBar.GONE);
					loading_progress = null;
					pb_upgrade = null;
					pb_uplib = null;
					loading_status = null;

					Intent intent = new Intent(LoadingPage.this,
							TabContainer.class);
					startActivity(intent);
					finish();
				}

				if (msg.what == FINISH) {
					finish();
				}
			} catch (NullPointerException ne) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_page_layout);

		// GlobalVar must be initialised here, before g_Resources and g_nAppVersion are read below.
		Debug.SetDebugParam();
		GlobalVar.InitGlobalVar(this);
		AppCrashHandler.getInstance().init(getApplicationContext());

		TextView tv = (TextView) findViewById(R.id.version_text);
		Paint p = tv.getPaint();
		p.setStyle(Paint.Style.STROKE); // 设置空心
		p.setStrokeWidth(4.5F); // 设置空心边框宽度
		p.setAntiAlias(true);
		loading_status = (TextView) findViewById(R.id.loading_status);
		pb_upgrade = (ProgressBar) findViewById(R.id.upgrade_progress);
		pb_uplib = (ProgressBar) findViewById(R.id.uplib_progress);
		loading_progress = (ProgressBar) findViewById(R.id.loading_progress);
		pb_upgrade.setVisibility(ProgressBar.GONE);
		pb_uplib.setVisibility(ProgressBar.GONE);
		loading_progress.setVisibility(ProgressBar.VISIBLE);

		loading_status.setText(GlobalVar.g_Resources
				.getString(R.string.checkNewVersion));
		// The handler passed in is how Update reaches handleMessage; Start begins the version
		// check.
		m_Update = new Update(m_handler, GlobalVar.g_nAppVersion, 4);
		m_Update.Start();
	}

	@Override
	protected void onDestroy() {
		loading_progress = null;
		pb_upgrade = null;
		pb_uplib = null;
		// With the handler null, a CheckInfo that fires later returns early. SetWaitInfo's send
		// then throws NullPointerException, which its own catch absorbs.
		m_handler = null;
		if (timer != null)
			timer.cancel();
		EpgFactory.ReleaseLoadingpageEpgInterface();
		super.onDestroy();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// System.exit ends the process, so the super call below is never reached for the back
			// key.
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cancel skips the upgrade and moves on to CheckLib. OK starts the download and shows the
	 * upgrade bar in place of the spinner.
	 */
	private void ShowUpgradeDialog() {
		new AlertDialog.Builder(LoadingPage.this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.upgradeMessage)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								m_Update.CheckLib();
								pb_upgrade.setVisibility(ProgressBar.GONE);
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								m_Update.UpgradeNewVersion();
								pb_upgrade.setVisibility(ProgressBar.VISIBLE);
								loading_progress
										.setVisibility(ProgressBar.GONE);
							}
						}).show();
	}

	/**
	 * Same choices as ShowUpgradeDialog after a failed download, except that OK leaves the spinner
	 * as it is.
	 */
	private void ShowReUpgradeDialog() {
		new AlertDialog.Builder(LoadingPage.this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.downNewVersionFailedMessage)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								m_Update.CheckLib();
								pb_upgrade.setVisibility(ProgressBar.GONE);
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								m_Update.UpgradeNewVersion();
								pb_upgrade.setVisibility(ProgressBar.VISIBLE);
							}
						}).show();
	}

	private void showNetorkNotConnectDialog() {
		new AlertDialog.Builder(LoadingPage.this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.OfflineCacheMessage)
				.setPositiveButton(R.string.offline_cache,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent startOfflineCache = new Intent(
										LoadingPage.this,
										OfflineCachePage.class);
								startActivity(startOfflineCache);
								finish();
							}
						})
				.setNegativeButton(R.string.exit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								android.os.Process.killProcess(android.os.Process
										.myPid());
							}
						}).show();
	}

	// 下载资源库失败提示
	private void ShowUplibDialog() {
		// Cancel sends MSG_DOWNLOADLIB_SUC, so loading goes on as if the library were ready; OK
		// retries CheckLib.
		new AlertDialog.Builder(LoadingPage.this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.downLibFailedMessage)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Message msg = new Message();
								msg.what = MSG_DOWNLOADLIB_SUC;
								m_handler.sendMessage(msg);
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								m_Update.CheckLib();
								pb_upgrade.setVisibility(ProgressBar.GONE);
							}
						}).show();
	}

	// 网络是否正常
	private boolean checkNetwork() {
		// Returns true only when there is a connected active network and EpgServer.GetEpgServer()
		// is non-null. For example, Wi-Fi that is up while no EPG server is set still gives false,
		// which leads to the offline dialog.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (EpgServer.GetEpgServer() != null)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	private void SetWaitInfo(String strInfo) {
		Debug.Warn(TAG, "SetInfo: " + strInfo);
		try {
			Message msg = new Message();
			msg.what = MSG_SET_WAITINFO;
			msg.obj = strInfo;
			m_handler.sendMessage(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the Timer's thread, so its UI work is posted to the handler. The handler is copied
	 * to a local first, because onDestroy may null the field.
	 */
	private class CheckInfo extends TimerTask {
		public void run() {
			final Handler handler = m_handler;
			if (handler == null)
				return;
			handler.post(new Runnable() {
				public void run() {
					if (pb_upgrade != null)
						pb_upgrade.setVisibility(ProgressBar.GONE);
				}
			});
			boolean isConn = checkNetwork();
			if (isConn) {
				Message msg = new Message();
				msg.what = MSG_LOAD_FINISH;
				handler.sendMessage(msg);
			} else {
				handler.post(new Runnable() {
					public void run() {
						showNetorkNotConnectDialog();
					}
				});
			}
		}
	}

	/**
	 * Shows msg.obj as status text, but only while the status view still exists.
	 */
	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (loading_status != null)
				loading_status.setText((String) msg.obj);
		}
	}
}
