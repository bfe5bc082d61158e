/*
 * Each test drives a Device through the app's start and checks what it showed and reported. With a
 * newer release offered, accepting the upgrade hands an APK VIEW intent outside the app. Without
 * one, the player library lands in the files directory with its MD5 beside it, and a second launch
 * leaves the library alone. A library whose checksum does not match shows the retry dialog. With
 * the network off, a completed download seeded into the local playback database is listed in the
 * offline cache. The device's report stream is captured so the tests can read what left the app.
 */
package com.lanvezo.device;

import static org.junit.Assert.*;

import android.app.Application;

import com.lanvezo.DeviceTest;
import com.lanvezo.Utilities.Update.VLCDownloader;
import com.lanvezo.common.LocalPlayback.LocalPlaybackDatabase;
import com.lanvezo.common.LocalPlayback.LocalPlaybackTask;
import com.lanvezo.common.LocalPlayback.tools.ExternalStorageHelper;
import com.lanvezo.stubs.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * LoadingPage's start-up paths: the update check against the stand-in's releases, the player
 * library check, the EPG login, and the offline cache when there is no network.
 */
public class StartUpTest extends DeviceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** What the device reported (it also goes to the console). */
	private final ByteArrayOutputStream reported = new ByteArrayOutputStream();

	/**
	 * The base setup runs first, then its device is replaced by one whose output goes both to the
	 * console and to reported; autoflush makes each println reach both at once.
	 */
	@Override
	@Before
	public void startDevice() throws Exception {
		super.startDevice();
		device = new Device(new PrintStream(new OutputStream() {
			// Single bytes go through the array form so both sinks get every byte exactly once.
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				System.out.write(b, off, len);
				reported.write(b, off, len);
			}
		}, true));
	}

	/** The update server offers a newer app, and libraries whose checksum does not match them. */
	private void offerStartUpReleases() throws Exception {
		// The running server is stopped first because the new one binds the same port 18080, this
		// time with the releases file as well.
		server.stop();
		server = ContentServer.start(18080, new File("stubs/server"),
				new File("src/test/resources/com/lanvezo/device/startup-releases.xml"));
	}

	/** The device's player library, or its MD5 file, where the app keeps them. */
	private File lib(String format) {
		// Both format constants take the library name for their one placeholder, so the library
		// and its MD5 file sit side by side in the files directory.
		return new File(app.getFilesDir(), String.format(format, VLCDownloader.retrieveLibName()));
	}

	@Test
	public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		offerStartUpReleases();
		run("launch");
		assertTrue(screen(), screen().contains("message: 发现新版本，是否现在升级？"));
		run("tap 确定");
		// This local shadows the field; the bytes are decoded as UTF-8 to match the Chinese texts
		// the device prints.
		String reported = this.reported.toString("UTF-8");
		assertTrue(reported, reported.contains("outside: Intent { act=android.intent.action.VIEW dat=file:///... "
				+ "typ=application/vnd.android.package-archive"));
		// After the hand-off no activity of the app is left on the stack, so topActivity returns
		// null.
		assertNull(device.topActivity());
	}

	@Test
	public void noNewVersionChecksTheLibraryThenShowsTheTabs() throws Exception {
		run("launch");
		File lib = lib(VLCDownloader.LIB_FILENAME_FORMAT);
		// BigInteger with signum 1 keeps the digest positive, and %032x pads it to 32 lowercase
		// hex digits; a digest starting with byte 0x0a would otherwise lose its leading zero.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(lib.toPath()))));
		// The MD5 file must hold exactly that hex text, with nothing around it.
		assertEquals(md5, new String(Files.readAllBytes(lib(VLCDownloader.MD5_FILENAME_FORMAT).toPath()), "UTF-8"));
		assertEquals("TabContainer", device.topActivity().getClass().getSimpleName());
	}

	@Test
	public void nextStartDownloadsNoLibrary() {
		run("launch");
		File lib = lib(VLCDownloader.LIB_FILENAME_FORMAT);
		// A known modification time marks the file; setLastModified returns false if the file
		// system refuses, which fails the test here.
		assertTrue(lib.setLastModified(1000000000000L));
		// Back, a tap on 确定, then a new launch; an unchanged time afterwards shows the second
		// start did not write the library again.
		run("back", "tap 确定", "launch");
		assertEquals(1000000000000L, lib.lastModified());
		assertEquals("TabContainer", device.topActivity().getClass().getSimpleName());
	}

	@Test
	public void libraryNotMatchingItsChecksumShowsTheErrorDialog() throws Exception {
		offerStartUpReleases();
		// Cancel on the upgrade dialog goes on to the library check
		run("launch", "tap 取消");
		assertTrue(screen(), screen().contains("message: 组件下载失败，是否重试？"));
		// A mismatched library never gets its MD5 file written.
		assertFalse(lib(VLCDownloader.MD5_FILENAME_FORMAT).exists());
	}

	@Test
	public void withoutNetworkTheOfflineCacheListsCompletedDownloads() throws Exception {
		// a download completed before: its file and its row in LocalPlayback.db
		reset(LocalPlaybackDatabase.class, "sDatabase");
		// The file sits where the app keeps the movies of that video code, and its path is what
		// the task row stores.
		File file = new File(ExternalStorageHelper.getMoviesStorageDir(app, "NEWS002V1"), "Bestv_Http-180-1-1.bestv");
		Files.write(file.toPath(), new byte[4096]);
		LocalPlaybackTask task = new LocalPlaybackTask();
		task.setVideoCode("NEWS002V1");
		task.setItemCode("NEWS002");
		task.setProgramName("春运首日客流平稳");
		task.setDuration(180);
		task.setFilePath(file.getPath());
		// The 4096-byte file fits the int size the task takes.
		task.setFileSize((int) file.length());
		task.setStatus(LocalPlaybackTask.TASK_STATUS_COMPLETED);
		task.setCompletedTime(System.currentTimeMillis());
		assertTrue(LocalPlaybackDatabase.getDatabase(app).addTask(task));

		// The network goes off before launch, so the very first start-up request already finds no
		// connection.
		run("net off", "launch");
		assertTrue(screen(), screen().contains("message: 无法连接到服务器，是否进入离线缓存观看已下载的节目？"));
		run("tap 离线缓存");
		assertEquals("OfflineCachePage", device.topActivity().getClass().getSimpleName());
		assertTrue(screen(), screen().contains("tasks_list[0] download_text_name: 春运首日客流平稳"));
		assertTrue(screen(), screen().contains("tasks_list[0] download_text_info: 下载完成"));
	}
}
