package com.lanvezo.Utilities.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;

import com.lanvezo.comm.R;

/**
 * UI helpers shared by the pages.
 */
public class UIFunc
{
	/** true while the download service is alive; set by DownloadService, polled before the process is killed */
	public static volatile boolean DownloadServiceAlive = false;

	/** true once the user confirmed quitting the application */
	public static boolean QuitConfirmed = false;

	/**
	 * Asks whether to quit. On OK the pages hosted by lam are destroyed and the activity that hosts
	 * them (the parent of activity) is finished.
	 */
	public static void ShowQuitDialog(final Activity activity, final LocalActivityManager lam)
	{
		new AlertDialog.Builder(activity)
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
								QuitConfirmed = true;
								dialog.dismiss();
								lam.removeAllActivities();
								activity.getParent().finish();
							}
						}).show();
	}
}
