package com.lanvezo.device;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lanvezo.DeviceTest;
import com.lanvezo.IPTVClient.UI.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline downloads: Download on the detail page queues a film, or in download mode an episode
 * from the grid; the downloads page (the detail page's bar, or More's 离线缓存) shows each task and
 * pauses, resumes, retries, plays and deletes it.
 */
public class DownloadsTest extends DeviceTest {

	private Activity currentPage() {
		return ((ActivityGroup) device.topActivity()).getLocalActivityManager().getCurrentActivity();
	}

	private String page() {
		return currentPage().getClass().getSimpleName();
	}

	/** Searches the keyword and opens the result named name. */
	private void openDetail(String keyword, String name) {
		run("tap 搜索", "type input_search " + keyword, "ime input_search search", "tap " + name);
		assertEquals("DetailPage", page());
	}

	/** The commands, while the user goes on without waiting more than ms for a download to end. */
	private void runWithoutWaiting(long ms, String... commands) {
		long timeout = device.timeoutMs;
		device.timeoutMs = ms;
		try {
			run(commands);
		} finally {
			device.timeoutMs = timeout;
		}
	}

	private void assertShows(String... texts) {
		String screen = screen();
		for (String text : texts) {
			assertTrue(screen, screen.contains(text));
		}
	}

	/** The downloading row's info: megabytes fetched of the estimate. */
	private void assertProgress() {
		String screen = screen();
		assertTrue(screen, screen.matches(".*tasks_list\\[0\\] download_text_info: \\d+M/\\d+M.*"));
	}

	@Test
	public void filmDownloadedFromTheDetailPagePlaysFromTheDownloadsPage() {
		run("launch");
		openDetail("春运", "春运首日客流平稳");
		run("tap 下载", "tap 下载");
		assertShows("download_bar: 已下载完成，点击查看...");

		// the bar opens the downloads page (its list comes once the service is ready)
		run("tap download_bar", "wait 1000");
		assertEquals("LocalPlaybackManagePage", page());
		assertShows("tasks_list[0] download_text_name: 春运首日客流平稳", "tasks_list[0] download_text_info: 下载完成",
				"tasks_list[0] download_state_text: 播放");
		// with the programme's poster
		Drawable poster = ((ImageView) currentPage().findViewById(R.id.program_img)).getDrawable();
		assertTrue(String.valueOf(poster), poster instanceof BitmapDrawable && ((BitmapDrawable) poster).getBitmap().getWidth() == 160);

		run("tap download_control_button", "tap content");
		assertEquals("VPlayer", device.topActivity().getClass().getSimpleName());
		assertShows("player_overlay_appbar_progname: 春运首日客流平稳", "/03:00");
	}

	@Test
	public void seriesEpisodeFromTheGridWaitsForWifi() {
		run("launch", "net mobile");
		openDetail("长河", "长河落日");
		run("tap 下载");
		assertShows("download_bar: 请选择剧集...");
		run("tap 3");
		assertShows("download_bar: 已加入下载队列，点击查看...");

		run("tap download_bar", "wait 1000");
		assertShows("tasks_list[0] download_text_name: 长河落日 第3集", "tasks_list[0] download_text_info: 等待下载...",
				"tasks_list[0] download_state_text: 等待");

		// the download thread takes it up within a second
		run("net wifi", "wait 1200", "idle");
		assertShows("tasks_list[0] download_text_info: 下载完成", "tasks_list[0] download_state_text: 播放");
	}

	@Test
	public void runningDownloadPausesResumesAndIsDeleted() {
		run("launch", "tap home_gallery_image");
		assertShows("detail_text_name: 雾都追踪");
		runWithoutWaiting(500, "tap 下载", "tap 更多", "tap 离线缓存", "wait 1000");
		assertEquals("LocalPlaybackManagePage", page());
		assertShows("tasks_list[0] download_text_name: 雾都追踪", "tasks_list[0] download_state_text: 暂停");
		assertProgress();

		run("tap download_control_button");
		assertShows("tasks_list[0] download_text_info: 点击继续下载", "tasks_list[0] download_state_text: 继续");

		// the download thread takes it up within a second
		runWithoutWaiting(500, "tap download_control_button", "wait 1500");
		assertShows("tasks_list[0] download_state_text: 暂停");
		assertProgress();

		runWithoutWaiting(500, "long 雾都追踪");
		assertShows("删除", "全部删除");
		runWithoutWaiting(500, "tap 删除");
		assertShows("message: 确定要删除吗？");
		run("tap 确定");
		assertFalse(screen(), screen().contains("雾都追踪"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failingDownloadShowsItsErrorRetryFailsAgainClearEmptiesTheList() {
		run("launch");
		openDetail("断桥", "断桥（微电影）");
		run("tap 下载");
		assertEquals("下载出错：断桥（微电影）", ShadowToast.getTextOfLatestToast());

		run("tap 更多", "tap 离线缓存", "wait 1000");
		assertShows("tasks_list[0] download_text_name: 断桥（微电影）", "tasks_list[0] download_text_info: 下载失败，点击重试",
				"tasks_list[0] download_state_text: 重试");

		int toasts = ShadowToast.shownToastCount();
		// the download thread takes it up within a second
		run("tap download_control_button", "wait 1200", "idle");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("下载出错：断桥（微电影）", ShadowToast.getTextOfLatestToast());
		assertShows("tasks_list[0] download_state_text: 重试");

		run("tap 清空");
		assertShows("message: 确定要删除吗？");
		run("tap 确定");
		assertFalse(screen(), screen().contains("断桥"));
	}

	@Test
	public void downloadsStayAfterARestartAndCompletedOnesAreInTheOfflineCache() {
		run("launch");
		openDetail("春运", "春运首日客流平稳");
		run("tap 下载", "tap 首页", "back", "tap 确定");
		assertNull(device.topActivity());

		run("launch", "tap 更多", "tap 离线缓存", "wait 1000");
		assertShows("tasks_list[0] download_text_name: 春运首日客流平稳", "tasks_list[0] download_text_info: 下载完成");

		// without a network the start offers the offline cache
		run("tap 首页", "back", "tap 确定", "net off", "launch", "tap 离线缓存");
		assertEquals("OfflineCachePage", device.topActivity().getClass().getSimpleName());
		assertShows("tasks_list[0] download_text_name: 春运首日客流平稳", "tasks_list[0] download_text_info: 下载完成");
	}
}
