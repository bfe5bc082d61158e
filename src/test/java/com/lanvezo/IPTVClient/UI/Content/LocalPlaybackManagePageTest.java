package com.lanvezo.IPTVClient.UI.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltelin.BCTI_Program;
import com.eltelin.BCTI_VideoClip;
import com.lanvezo.AppTest;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.common.LocalPlayback.LocalPlaybackDatabase;
import com.lanvezo.common.LocalPlayback.LocalPlaybackService;
import com.lanvezo.common.LocalPlayback.LocalPlaybackTask;
import com.lanvezo.common.LocalPlayback.tools.ExternalStorageHelper;
import com.lanvezo.common.asyncImage.AsyncImageView;
import com.lanvezo.player.ShadowImplicitServiceIntent;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline downloads as DetailPage queues them through LocalPlaybackService's binder, run on Wi-Fi
 * against the content stand-in, and handled in LocalPlaybackManagePage and OfflineCachePage.
 */
@Config(shadows = ShadowImplicitServiceIntent.class)
public class LocalPlaybackManagePageTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<LocalPlaybackService> service;
	private LocalPlaybackService.LocalPlaybackBinder binder;

	@Before
	public void startService() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		reset(AsyncImageView.class, "sImageFetcher");
		startServiceAfresh();
		wifi(true);
	}

	/** A new service over LocalPlayback.db, as after a start of the app. */
	private void startServiceAfresh() throws Exception {
		reset(LocalPlaybackDatabase.class, "sDatabase");
		service = Robolectric.buildService(LocalPlaybackService.class).create();
		binder = (LocalPlaybackService.LocalPlaybackBinder) service.get().onBind(null);
		Intent bind = new Intent("com.lanvezo.common.LocalPlayback.LocalPlaybackService");
		bind.addCategory(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, LocalPlaybackService.class), binder);
		waitFor(() -> binder.isReady());
	}

	/** Wi-Fi comes (or goes), and the system says so. */
	private void wifi(boolean connected) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@After
	public void stopService() {
		service.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	/** What DetailPage.AddTask queues for the program's clip at index. */
	private LocalPlaybackTask addTask(String itemCode, int index) {
		BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(itemCode);
		BCTI_VideoClip clip = program.getVideoClipList().get(index);
		LocalPlaybackTask task = new LocalPlaybackTask();
		task.setVideoCode(clip.getVideoCode());
		task.setItemCode(program.getItemCode());
		task.setProgramName(program.getName());
		task.setImageUrl(((EpgServer) EpgServer.GetEpgServer()).getContextInfo().getImagSvrAddr() + program.getIcon());
		if (program.getEpisodenNume() > 1) {
			task.setEpisode(true);
			task.setEpisodeIndex(clip.getEpisodeIndex());
		} else {
			task.setDuration(program.getLength());
		}
		assertTrue(binder.addTask(task));
		assertFalse("added twice", binder.addTask(task));
		return task;
	}

	private LocalPlaybackManagePage openManagePage() throws Exception {
		final LocalPlaybackManagePage page = Robolectric.buildActivity(LocalPlaybackManagePage.class).setup().get();
		waitFor(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);
		return page;
	}

	/** The list row of the task (laid out), or null. */
	private static View row(android.app.Activity page, String videoCode) {
		ListView list = (ListView) page.findViewById(R.id.tasks_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			Object tag = child.findViewById(R.id.download_control_button).getTag();
			if (tag != null && videoCode.equals(((LocalPlaybackTask) tag).getVideoCode())) {
				return child;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return app.getString(id);
	}

	/** Long-taps the row and picks the context-menu entry titled title. */
	private static void contextMenu(View row, String title) {
		row.performLongClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no context-menu entry " + title);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void filmDownloadsPlaysLocallyAndStaysListedAfterRestart() throws Exception {
		final LocalPlaybackTask task = addTask("NEWS002", 0);
		waitFor(() -> task.getStatus() == LocalPlaybackTask.TASK_STATUS_COMPLETED);
		LocalPlaybackManagePage page = openManagePage();

		File file = new File(task.getFilePath());
		assertTrue(file.isFile());
		assertEquals(task.getFileSize(), (int) file.length());
		assertEquals(ExternalStorageHelper.getMoviesStorageDir(app, "NEWS002V1"), file.getParentFile());
		View row = row(page, "NEWS002V1");
		assertNotNull("row of the task", row);
		assertEquals("春运首日客流平稳", text(row, R.id.download_text_name));
		assertEquals(string(R.string.info_download_completed), text(row, R.id.download_text_info));
		assertEquals(string(R.string.prompt_play), text(row, R.id.download_state_text));
		final AsyncImageView image = (AsyncImageView) row.findViewById(R.id.program_img);
		waitFor(() -> {
			Drawable d = image.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
		});

		// a completed task plays as a local file
		row.findViewById(R.id.download_control_button).performClick();
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals("com.lanvezo.player.PlayVideo", play.getAction());
		assertEquals("file://" + file.getPath(), play.getStringExtra("filename"));
		assertEquals(180, play.getIntExtra("duration", 0));

		// the app starts again: the task is still there, completed, and in the offline cache
		service.destroy();
		startServiceAfresh();
		LocalPlaybackTask stored = binder.queryTasks().get("NEWS002V1");
		assertEquals(LocalPlaybackTask.TASK_STATUS_COMPLETED, stored.getStatus());
		assertEquals(file.getPath(), stored.getFilePath());
		assertNotNull(row(openManagePage(), "NEWS002V1"));
		final OfflineCachePage offline = Robolectric.buildActivity(OfflineCachePage.class).setup().get();
		waitFor(() -> offline.findViewById(R.id.progress).getVisibility() == View.GONE);
		row = row(offline, "NEWS002V1");
		assertNotNull(row);
		assertEquals(string(R.string.info_download_completed), text(row, R.id.download_text_info));
	}

	@Test
	public void episodePausesResumesAndDeleteRemovesItsFiles() throws Exception {
		final LocalPlaybackTask task = addTask("SER001", 2);
		final LocalPlaybackManagePage page = openManagePage();
		assertEquals("SER001E03", task.getVideoCode());
		assertEquals(3, task.getEpisodeIndex());
		final File dir = ExternalStorageHelper.getMoviesStorageDir(app, "SER001E03");
		final File tmp = new File(dir, "tmp");
		waitFor(() -> task.getDownloadedPercent() > 0 && row(page, "SER001E03") != null);
		assertEquals(LocalPlaybackTask.TASK_STATUS_DOWNLOADING, task.getStatus());
		View row = row(page, "SER001E03");
		assertEquals("长河落日 第3集", text(row, R.id.download_text_name));
		assertEquals(string(R.string.prompt_pause), text(row, R.id.download_state_text));

		// pause: the download stops
		row.findViewById(R.id.download_control_button).performClick();
		assertEquals(LocalPlaybackTask.TASK_STATUS_PAUSE, task.getStatus());
		waitFor(() -> row(page, "SER001E03") != null
				&& string(R.string.prompt_continue).equals(text(row(page, "SER001E03"), R.id.download_state_text)));
		Thread.sleep(500);
		final int segments = tmp.list().length;
		Thread.sleep(1000);
		assertEquals(segments, tmp.list().length);
		// its progress is saved
		waitFor(() -> LocalPlaybackDatabase.getDatabase(app).queryTaskList().get(0).getDownloadedPercent() == task
				.getDownloadedPercent());

		// resume: it goes on from the segments it has
		row(page, "SER001E03").findViewById(R.id.download_control_button).performClick();
		waitFor(() -> tmp.list().length > segments);
		assertEquals(LocalPlaybackTask.TASK_STATUS_DOWNLOADING, task.getStatus());

		// delete from the context menu: task and files go
		contextMenu(row(page, "SER001E03"), string(R.string.option_delete));
		confirm();
		assertNull(binder.queryTasks().get("SER001E03"));
		assertNull(row(page, "SER001E03"));
		waitFor(() -> !dir.exists());
	}

	@Test
	public void missingSegmentShowsErrorRetryRestartsClearRemovesAll() throws Exception {
		final LocalPlaybackTask task = addTask("MOV030", 0);
		final LocalPlaybackManagePage page = openManagePage();
		waitFor(() -> task.getStatus() == LocalPlaybackTask.TASK_STATUS_ERROR
				&& row(page, "MOV030V1") != null
				&& string(R.string.prompt_retry).equals(text(row(page, "MOV030V1"), R.id.download_state_text)));
		assertEquals(string(R.string.info_download_error), text(row(page, "MOV030V1"), R.id.download_text_info));
		waitFor(() -> (string(R.string.msg_download_error) + "断桥（微电影）").equals(ShadowToast.getTextOfLatestToast()));

		// retry starts it again, and it fails again
		row(page, "MOV030V1").findViewById(R.id.download_control_button).performClick();
		assertNotEquals(LocalPlaybackTask.TASK_STATUS_ERROR, task.getStatus());
		waitFor(() -> task.getStatus() == LocalPlaybackTask.TASK_STATUS_ERROR);

		// the clear button deletes every task with its files
		File dir = ExternalStorageHelper.getMoviesStorageDir(app, "MOV030V1");
		final File movies = dir.getParentFile();
		page.findViewById(R.id.title_clear_btn).performClick();
		idle();
		confirm();
		assertTrue(binder.queryTasks().isEmpty());
		assertNull(row(page, "MOV030V1"));
		waitFor(() -> !movies.exists());
	}

	@Test
	public void runsOneTaskAtATimeOnWifiOnly() throws Exception {
		wifi(false);
		final LocalPlaybackTask first = addTask("SER001", 0);
		final LocalPlaybackTask second = addTask("SER001", 1);
		Thread.sleep(1500);
		assertEquals(LocalPlaybackTask.TASK_STATUS_ACTIVATED, first.getStatus());
		assertEquals(0, first.getDownloadedPercent(), 0);

		wifi(true);
		waitFor(() -> first.getDownloadedPercent() > 0);
		assertEquals(LocalPlaybackTask.TASK_STATUS_DOWNLOADING, first.getStatus());
		assertEquals(LocalPlaybackTask.TASK_STATUS_ACTIVATED, second.getStatus());

		// Wi-Fi goes: the download stops with an error, and the next one does not start
		wifi(false);
		waitFor(() -> first.getStatus() == LocalPlaybackTask.TASK_STATUS_ERROR);
		assertEquals(string(R.string.msg_wifi_disconnect), ShadowToast.getTextOfLatestToast());
		Thread.sleep(1500);
		assertEquals(LocalPlaybackTask.TASK_STATUS_ACTIVATED, second.getStatus());
		assertEquals(0, second.getDownloadedPercent(), 0);
	}

	@Test
	public void lowStorageIsReported() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		final LocalPlaybackTask task = addTask("NEWS001", 0);
		waitFor(() -> string(R.string.msg_low_external_storage).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LocalPlaybackTask.TASK_STATUS_ERROR, task.getStatus());
	}
}
