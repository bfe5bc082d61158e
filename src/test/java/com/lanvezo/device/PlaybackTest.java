/*
 * Starts plays from each entry point and checks the player's overlay title and duration, its
 * position and volume, the history records it leaves, the zipped log uploaded on close, the move
 * to the next episode, file play for downloads, DRM keys and a refused order. Time moves through
 * wait commands or through Robolectric's system clock followed by idle. The position is parsed
 * from the overlay's time text, so the controls must be shown, usually with "tap content", before
 * position() is called.
 */
package com.lanvezo.device;

import static org.junit.Assert.*;

import android.app.ActivityGroup;
import android.content.Context;
import android.media.AudioManager;

import com.lanvezo.DeviceTest;
import com.lanvezo.stubs.ContentServer;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The player: plays started from a detail page, an episode, a list's play icon, a search result,
 * the live pages and the downloads; its controls; the history it saves and the history page;
 * DRM keys; a programme the server refuses.
 */
public class PlaybackTest extends DeviceTest {

	/**
	 * Returns capture group 1 of the first match in the screen text, and fails with the screen as
	 * its message when there is no match.
	 */
	private String shown(String regex) {
		Matcher m = Pattern.compile(regex).matcher(screen());
		assertTrue(screen(), m.find());
		return m.group(1);
	}

	/** The player's position in seconds, from its time text (the controls must show). */
	private int position() {
		// The minutes may run past 59: "86:40/" splits into 86 and 40, giving 86 × 60 + 40 = 5200
		// seconds.
		String[] t = shown("player_overlay_appbar_curtime: (\\d+:\\d\\d)/").split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	private String top() {
		String name = device.topActivity().getClass().getSimpleName();
		// The player is reported by its own name even where it is an ActivityGroup, and any other
		// group gets its current child appended after a slash.
		if (device.topActivity() instanceof ActivityGroup && !name.equals("VPlayer")) {
			name += "/" + ((ActivityGroup) device.topActivity()).getLocalActivityManager().getCurrentActivity().getClass().getSimpleName();
		}
		return name;
	}

	/** The programme plays on by itself for the minutes given. */
	private void watch(int minutes) {
		// Moves the shadow clock instead of real time, then idle runs whatever has become due.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
		run("idle");
	}

	@Test
	public void detailPlaysWithItsControlsAndCloseSavesHistoryThatResumes() throws Exception {
		run("launch", "tap video_item_button_1", "tap detail_play", "tap content");
		assertEquals("VPlayer", top());
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 雾都追踪"));
		assertTrue(screen(), screen().contains("/108:00"));

		run("tap play_overlay_control_playandpause");
		int paused = position();
		// While paused, two seconds must leave the position unchanged; after resuming, the same
		// wait must move it forward.
		run("wait 2000");
		assertEquals(paused, position());
		run("tap play_overlay_control_playandpause", "wait 2000");
		assertTrue(screen(), position() > paused);

		run("swipe right player_overlay_control_seekbar_stream");
		int seeked = position();
		// A right swipe on the seek bar lands between minutes 86 and 88 of the 108-minute
		// programme.
		assertTrue(screen(), seeked >= 86 * 60 && seeked < 88 * 60);

		// the volume thumb, at the start of its arc, dragged half way up
		run("drag video_control_seekbar 0.1,0.97 0.5,0.5");
		assertTrue(screen(), screen().contains("video_control_bar_progress: 46%"));
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Six idle seconds hide the controls, so the time text is gone.
		run("wait 6000");
		assertFalse(screen(), screen().contains("player_overlay_appbar_curtime"));

		// The upload is captured before closing so that the next assertion can tell a new upload
		// from the old one.
		byte[] before = ContentServer.lastBiUpload();
		run("tap content", "tap player_overlay_appbar_close");
		assertEquals("TabContainer/DetailPage", top());
		byte[] log = ContentServer.lastBiUpload();
		assertFalse(Arrays.equals(before, log));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(log));
		String entry = zip.getNextEntry().getName();
		// The zip's first entry name must start with fourteen digits and carry the item code
		// MOV001.
		assertTrue(entry, entry.matches("\\d{14}_.+_MOV001V1_1\\.0\\.txt"));

		run("tap 更多", "tap 播放记录");
		assertTrue(screen(), screen().contains("historyList[0] subcategory_text_name: 雾都追踪"));
		// The history row shows the seek position in minutes: 5200 seconds gives "86:".
		assertTrue(screen(), screen().contains("historyList[0] subcategory_actor: " + (seeked / 60) + ":"));

		run("tap historyList[0]", "tap content");
		assertEquals("VPlayer", top());
		// Playing from history resumes at or past the saved position.
		assertTrue(screen(), position() >= seeked);
	}

	@Test
	public void listIconAndSearchResultPlayAndHistoryListsThemNewestFirst() {
		run("launch", "tap main_item_button", "tap btn_play", "tap content");
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 雾都追踪"));
		run("back");
		assertEquals("TabContainer/CategoryListPage", top());

		run("tap 搜索", "type input_search 星际", "ime input_search search", "tap subcategory_play", "tap content");
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 星际归途"));
		assertTrue(screen(), screen().contains("/125:00"));
		run("back");

		run("tap 更多", "tap 播放记录");
		String screen = screen();
		assertTrue(screen, screen.contains("historyList[0] subcategory_text_name: 星际归途"));
		// History lists the newest play first.
		assertTrue(screen, screen.contains("historyList[1] subcategory_text_name: 雾都追踪"));

		run("tap subcategory_view");
		assertEquals("TabContainer/DetailPage", top());
		assertTrue(screen(), screen().contains("detail_text_name: 星际归途"));

		// 返回 goes back to the history page, whose 清空 asks for confirmation before clearing.
		run("tap 返回", "tap 清空");
		assertTrue(screen(), screen().contains("message: 确定要清空全部播放记录吗？"));
		run("tap 确定");
		assertFalse(screen(), screen().contains("historyList["));
	}

	@Test
	public void episodeGoesOnToTheNextAndTheLastEndsThePlay() {
		run("launch", "tap 搜索", "type input_search 长河落日", "ime input_search search", "tap subcategory_text_name", "tap 11",
				"tap content");
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 长河落日[第11集]"));

		// 45 minutes of play ends episode 11, and episode 12 starts from under a minute.
		watch(45);
		run("tap content");
		assertEquals("VPlayer", top());
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 长河落日[第12集]"));
		assertTrue(screen(), position() < 60);

		watch(45);
		// When the last episode ends, the player closes back to the detail page.
		assertEquals("TabContainer/DetailPage", top());
	}

	@Test
	public void liveAndCatchUpShowTheChannelName() {
		run("launch", "tap 直播", "tap live_play", "tap content");
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 新闻综合频道"));

		run("back", "tap live_channel_title", "swipe right live_gallery", "tap livereview_sub_play", "tap content");
		assertEquals("VPlayer", top());
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 新闻综合频道"));
	}

	@Test
	public void downloadedProgrammePlaysFromItsFile() {
		run("launch", "tap 搜索", "type input_search 地铁", "ime input_search search", "tap subcategory_text_name", "tap 下载",
				"tap download_bar", "wait 2000", "tap download_control_button", "tap content");
		assertEquals("VPlayer", top());
		String file = device.topActivity().getIntent().getStringExtra("filename");
		assertTrue(file, file.startsWith("file://"));
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 城市早报：地铁新线今日开通"));
		assertTrue(screen(), screen().contains("/04:00"));
	}

	@Test
	public void drmProgrammePlaysOnlyWithItsKey() {
		// With drm set, the first programme's key opens its segments and it plays its three
		// minutes.
		run("meta drm true", "launch", "tap 搜索", "type input_search 回声", "ime input_search search", "tap subcategory_play",
				"tap content");
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 回声（微电影）"));
		assertTrue(screen(), screen().contains("/03:00"));

		// the DRM server's key for this one does not open its segments
		run("back", "type input_search 夜航", "ime input_search search", "tap subcategory_play", "tap content");
		assertEquals("VPlayer", top());
		// Without a working key the loading text stays and no time text appears.
		assertTrue(screen(), screen().contains("player_loading_info: 即将播放：夜航"));
		assertFalse(screen(), screen().contains("player_overlay_appbar_curtime"));
	}

	@Test
	public void refusedProgrammeOffersTheOrderPageAndCloses() {
		run("launch", "tap 搜索", "type input_search 暗房", "ime input_search search", "tap subcategory_play");
		assertTrue(screen(), screen().contains("message: 您还没有订购该节目，是否现在订购？"));
		assertFalse(screen(), screen().contains("player_overlay_appbar_curtime"));

		// the billing app comes back unpaid; the player closes half a second later
		run("tap Ok");
		assertEquals("Order failed", ShadowToast.getTextOfLatestToast());
		run("wait 1000");
		assertEquals("TabContainer/SearchPage", top());
	}
}
