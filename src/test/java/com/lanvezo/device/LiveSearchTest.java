/*
 * Checks the live tab's channel list and its gallery of days, the live and catch-up play URLs, and
 * the search tab's results and hot keys. Day labels and the catch-up time range are computed from
 * the JVM's current date and default zone, so the expected values follow the day the test runs.
 * Values read from one screen, such as the programme on now, are captured with regex groups and
 * compared on the next screen instead of being written into the test.
 */
package com.lanvezo.device;

import static org.junit.Assert.*;

import android.content.Intent;

import com.lanvezo.DeviceTest;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The live tab (the channels with the programme on now, a channel's days, live and catch-up play)
 * and the search tab (hot keys, a typed search that matches and one that does not).
 */
public class LiveSearchTest extends DeviceTest {
	/**
	 * The day tab label: a two-digit month and a two-digit day, each followed by its character.
	 */
	private static final DateTimeFormatter TAB = DateTimeFormatter.ofPattern("MM月dd日");

	/**
	 * Returns capture group 1 of the first match in the screen text, so the regex must have one
	 * group. A miss fails the test with the screen as its message.
	 */
	private String shown(String regex) {
		Matcher m = Pattern.compile(regex).matcher(screen());
		assertTrue(screen(), m.find());
		return m.group(1);
	}

	/**
	 * Fails unless the player is in front, then returns the intent that started it, whose extras
	 * carry the play parameters.
	 */
	private Intent player() {
		assertEquals("VPlayer", device.topActivity().getClass().getSimpleName());
		return device.topActivity().getIntent();
	}

	@Test
	public void channelRowOpensItsDaysOnToday() {
		run("launch", "tap tab_radio_03");
		// The class [^,\]]+ stops the title at the comma or bracket that follows it in the screen
		// dump.
		String now = shown("live_channel_list\\[0\\] live_channel_title: ([^,\\]]+)");
		String time = shown("live_channel_list\\[0\\] channel_program_time: (\\d\\d:\\d\\d-\\d\\d:\\d\\d)");

		run("tap live_channel_title");
		String screen = screen();
		assertTrue(screen, screen.contains("sub_title_channel: 新闻综合频道"));
		assertTrue(screen, screen.contains("live_channel_title: " + now + ", channel_program_time: " + time));
		// seven days back, today, two ahead; today's list on show
		LocalDate today = LocalDate.now();
		// The tabs run from #0, seven days back, to #9, two days ahead, which is ten tabs. Today
		// is #7 and marked [x], and gallery page 7's first programme starts at midnight.
		assertTrue(screen, screen.contains("#0: [ ] " + today.minusDays(7).format(TAB)));
		assertTrue(screen, screen.contains("#7: [x] " + today.format(TAB)));
		assertTrue(screen, screen.contains("#9: [ ] " + today.plusDays(2).format(TAB)));
		assertTrue(screen, screen.contains("live_gallery[7] -[0] livereview_starttime: 00:00"));
	}

	@Test
	public void channelPlaysLiveAndYesterdayAsCatchUp() {
		run("launch", "tap tab_radio_03", "tap live_channel_title", "tap live_play");
		Intent live = player();
		assertEquals("http://127.0.0.1:18080/live/LIVE_NEWS/index.m3u8", live.getStringExtra("play_url"));
		assertTrue(live.getBooleanExtra("live", false));

		// Swiping right moves the gallery one day back, to tab #6.
		run("back", "swipe right live_gallery");
		LocalDate yesterday = LocalDate.now().minusDays(1);
		assertTrue(screen(), screen().contains("#6: [x] " + yesterday.format(TAB)));
		// the first programme of the day, which ends when the second starts
		String end = shown("live_gallery\\[6\\] -\\[1\\] livereview_starttime: (\\d\\d:\\d\\d)");
		ZoneId zone = ZoneId.systemDefault();
		// Both values are epoch seconds in the default zone. If the second programme starts at
		// 06:30, stop is start + 6.5 × 3600 = start + 23400, unless the clocks change that day.
		long start = yesterday.atStartOfDay(zone).toEpochSecond();
		long stop = yesterday.atTime(LocalTime.parse(end)).atZone(zone).toEpochSecond();
		run("tap livereview_sub_play");
		Intent catchUp = player();
		// The catch-up URL carries the same two values as its starttime and endtime parameters.
		assertEquals("http://127.0.0.1:18080/review/LIVE_NEWS/index.m3u8?code=1001&source=BesTV&client=1&resolution=1&starttime="
				+ start + "&endtime=" + stop, catchUp.getStringExtra("play_url"));
		// The default is true, so a missing extra also fails.
		assertFalse(catchUp.getBooleanExtra("live", true));
	}

	@Test
	public void typedKeywordListsMatchesThatPlayAndOpenDetails() {
		run("launch", "tap tab_radio_04", "type input_search 雾都", "ime input_search search");
		String screen = screen();
		assertTrue(screen, screen.contains("search_res: 共找到1个结果"));
		assertTrue(screen, screen.contains("list_search_result[0] subcategory_text_name: 雾都追踪"));

		run("tap subcategory_play");
		assertEquals("MOV001", player().getStringExtra("itemcode"));

		// Back from the player returns to the results, where tapping the name opens the detail
		// page inside the tabs.
		run("back", "tap 雾都追踪");
		assertEquals("TabContainer/DetailPage", topName());
		assertTrue(screen(), screen().contains("detail_text_name: 雾都追踪"));
	}

	@Test
	public void keywordWithoutMatchSaysSoAndBackShowsHotKeys() {
		run("launch", "tap tab_radio_04");
		assertTrue(screen(), screen().contains("grid_search_hot_key[0] search_hot_key: 雾都"));

		run("type input_search 不存在的节目", "ime input_search search");
		String screen = screen();
		assertTrue(screen, screen.contains("search_res: 共找到0个结果"));
		// No result row is drawn at all, not even an empty one.
		assertFalse(screen, screen.contains("list_search_result["));

		// Back clears the results and brings the hot keys back on the same SearchPage.
		run("back");
		screen = screen();
		assertEquals("TabContainer/SearchPage", topName());
		assertFalse(screen, screen.contains("search_res"));
		assertTrue(screen, screen.contains("grid_search_hot_key[7] search_hot_key: 微电影"));
	}

	/**
	 * Casts the top activity to ActivityGroup unconditionally, so it can only be called while the
	 * tab container is on top.
	 */
	private String topName() {
		android.app.Activity top = device.topActivity();
		return top.getClass().getSimpleName() + "/"
				+ ((android.app.ActivityGroup) top).getLocalActivityManager().getCurrentActivity().getClass().getSimpleName();
	}
}
