/*
 * Runs LocalPlaybackService under Robolectric and drives it through its binder the way a detail
 * page queues downloads. The tests check task status, progress, segment files on disk, Wi-Fi
 * handling and the low-storage report. Before each test, storage is given free space, the database
 * singleton is passed to reset, and the service is created and bound. Wi-Fi is switched on only
 * once the binder reports ready. Every wait polls a condition while idling the main looper so
 * posted work runs, and the service is destroyed after each test.
 */
package com.lanvezo.IPTVClient.UI.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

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

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline downloads as DetailPage queues them through LocalPlaybackService's binder, run against
 * the content stand-in: the service's rules that the device tests (com.lanvezo.device.DownloadsTest)
 * cannot see from the screen, the files, Wi-Fi loss and low storage.
 */
public class LocalPlaybackManagePageTest extends AppTest {
	/**
	 * The application context shared by the service, the connectivity shadow and the string
	 * lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<LocalPlaybackService> service;
	private LocalPlaybackService.LocalPlaybackBinder binder;

	@Before
	public void startService() throws Exception {
		// Registers ample blocks for external storage so the service's free-space check passes;
		// lowStorageIsReported overrides this with a tiny size.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		// The static sDatabase field of LocalPlaybackDatabase is handed to AppTest's reset so the
		// database singleton does not carry over from one test to the next.
		reset(LocalPlaybackDatabase.class, "sDatabase");
		service = Robolectric.buildService(LocalPlaybackService.class).create();
		// Calling onBind directly hands back the service's binder without any client connection;
		// the cast fails if the service returns a different binder type.
		binder = (LocalPlaybackService.LocalPlaybackBinder) service.get().onBind(null);
		// Tasks are added only after isReady is true, and Wi-Fi is broadcast after that as well.
		waitFor(() -> binder.isReady());
		wifi(true);
	}

	/** Wi-Fi comes (or goes), and the system says so. */
	private void wifi(boolean connected) {
		// Builds a Wi-Fi NetworkInfo whose detailed and simple states agree, and sets it as both
		// the Wi-Fi entry and the active network. It then broadcasts CONNECTIVITY_ACTION so
		// receivers registered in the app re-read the state; the idle runs them before returning.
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

	/**
	 * Polls every 50 ms for up to 60 seconds, idling the looper each time, and the assertion fails
	 * the test on timeout. After success it idles once more so work posted at the end has run.
	 */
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
		// The image URL joins the image server address from the EPG context info with the
		// programme's icon path.
		task.setImageUrl(((EpgServer) EpgServer.GetEpgServer()).getContextInfo().getImagSvrAddr() + program.getIcon());
		// A programme with more than one episode is queued as an episode with its clip's index; a
		// single-episode programme stores the programme length as the duration instead.
		if (program.getEpisodenNume() > 1) {
			task.setEpisode(true);
			task.setEpisodeIndex(clip.getEpisodeIndex());
		} else {
			task.setDuration(program.getLength());
		}
		assertTrue(binder.addTask(task));
		// The same task object added a second time must be refused, so every call here also checks
		// duplicate rejection.
		assertFalse("added twice", binder.addTask(task));
		return task;
	}

	private String string(int id) {
		return app.getString(id);
	}

	@Test
	public void pauseKeepsWhatWasFetchedResumeGoesOnDeleteRemovesTheFiles() throws Exception {
		// Index 2 of SER001's clips is the clip the binder and the storage folder know as
		// SER001E03 below.
		final LocalPlaybackTask task = addTask("SER001", 2);
		final File dir = ExternalStorageHelper.getMoviesStorageDir(app, "SER001E03");
		final File tmp = new File(dir, "tmp");
		waitFor(() -> task.getDownloadedPercent() > 0);

		// pause: the download stops
		assertTrue(binder.pauseTask("SER001E03"));
		// The first sleep lets a segment already in flight finish before counting; the count must
		// then stay unchanged for a further second.
		Thread.sleep(500);
		final int segments = tmp.list().length;
		Thread.sleep(1000);
		assertEquals(segments, tmp.list().length);
		// its progress is saved
		waitFor(() -> LocalPlaybackDatabase.getDatabase(app).queryTaskList().get(0).getDownloadedPercent() == task
				.getDownloadedPercent());

		// resume: it goes on from the segments it has
		assertTrue(binder.startTask("SER001E03"));
		waitFor(() -> tmp.list().length > segments);
		assertEquals(LocalPlaybackTask.TASK_STATUS_DOWNLOADING, task.getStatus());

		// delete: task and files go
		assertTrue(binder.deleteTask("SER001E03"));
		assertNull(binder.queryTasks().get("SER001E03"));
		// The folder is removed asynchronously after deleteTask returns, hence the wait instead of
		// an immediate check.
		waitFor(() -> !dir.exists());
	}

	@Test
	public void clearRemovesEveryTaskWithItsFiles() throws Exception {
		final LocalPlaybackTask task = addTask("MOV030", 0);
		// MOV030's first clip ends in error; the same clip fails on a missing segment in
		// LiveSessionTest. Clearing must still remove a task that failed.
		waitFor(() -> task.getStatus() == LocalPlaybackTask.TASK_STATUS_ERROR);
		// The parent of a clip's movie folder is the root that holds the downloads, and
		// deleteAllTasks must remove it entirely.
		final File movies = ExternalStorageHelper.getMoviesStorageDir(app, "MOV030V1").getParentFile();
		assertTrue(binder.deleteAllTasks());
		assertTrue(binder.queryTasks().isEmpty());
		waitFor(() -> !movies.exists());
	}

	@Test
	public void runsOneTaskAtATimeOnWifiOnly() throws Exception {
		// With Wi-Fi off before queuing, both tasks stay activated and fetch nothing during the
		// 1.5-second sleep.
		wifi(false);
		final LocalPlaybackTask first = addTask("SER001", 0);
		final LocalPlaybackTask second = addTask("SER001", 1);
		Thread.sleep(1500);
		assertEquals(LocalPlaybackTask.TASK_STATUS_ACTIVATED, first.getStatus());
		assertEquals(0, first.getDownloadedPercent(), 0);

		wifi(true);
		waitFor(() -> first.getDownloadedPercent() > 0);
		assertEquals(LocalPlaybackTask.TASK_STATUS_DOWNLOADING, first.getStatus());
		// Only one task runs at a time: the second stays activated while the first downloads.
		assertEquals(LocalPlaybackTask.TASK_STATUS_ACTIVATED, second.getStatus());

		// Wi-Fi goes: the download stops with an error, and the next one does not start
		wifi(false);
		waitFor(() -> first.getStatus() == LocalPlaybackTask.TASK_STATUS_ERROR);
		assertEquals(string(R.string.msg_wifi_disconnect), ShadowToast.getTextOfLatestToast());
		// After the error, the second task must still be waiting with no progress, so losing Wi-Fi
		// stops the queue rather than moving on to the next task.
		Thread.sleep(1500);
		assertEquals(LocalPlaybackTask.TASK_STATUS_ACTIVATED, second.getStatus());
		assertEquals(0, second.getDownloadedPercent(), 0);
	}

	@Test
	public void lowStorageIsReported() throws Exception {
		// Only 10 available blocks out of 100 leaves too little room. The service must report low
		// storage in a toast and mark the task as an error.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		final LocalPlaybackTask task = addTask("NEWS001", 0);
		waitFor(() -> string(R.string.msg_low_external_storage).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LocalPlaybackTask.TASK_STATUS_ERROR, task.getStatus());
	}
}
