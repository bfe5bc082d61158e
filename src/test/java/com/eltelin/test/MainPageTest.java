package com.eltelin.test;

import static org.junit.Assert.*;

import com.lanvezo.AppTest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The EPG test page runs its queries in onCreate and logs what the content stand-in answers.
 */
public class MainPageTest extends AppTest {

	@Test
	public void logsQueryResults() {
		Robolectric.buildActivity(MainPage.class).setup();
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TEST EPG")) {
			log.append(item.msg).append('\n');
		}
		String text = log.toString();
		assertTrue(text, text.contains("QueryRecommendItemList name:风起长安\tvideoCode:MOV007V1"));
		assertTrue(text, text.contains("QueryRecommendCategoryList code:SMG_MOVIE_ACTION\tname:动作大片"));
		assertTrue(text, text.contains("QueryChannelList code:LIVE_NEWS\tname:新闻综合频道"));
		assertTrue(text, text.contains("QueryRadioList name:音乐广播"));
		assertTrue(text, text.contains("QueryCategoryList code:SMG_MOVIE_BIG\nQueryCategoryList code:SMG_MOVIE_CLASSIC\n"));
		assertTrue(text, text.contains("QueryCategoryItemList code:OTT38907067\tname:冰岛\nQueryTrailer name:冰岛\n"
				+ "QueryItemDetail name:冰岛\tdesc:失意的摄影师独自来到冰岛，在极光下遇见了同样迷路的她。\n"));
		assertTrue(text, text.contains("QueryPlayUrl name:冰岛  url:http://127.0.0.1:18080/hls/6159549/index.m3u8"));
		// 20130116 starts LIVE_NEWS's show pattern at its 8th show; the info dates are the catalog's
		// review (7 days back) to future (2 days ahead) window, as the requested day lies outside it
		assertTrue(text, text.contains("QueryChannelList code:LIVE_NEWS\tname:新闻综合频道\n"
				+ "QueryScheduleList name:天气预报\nQueryScheduleList name:深夜新闻\nQueryScheduleList name:早间新闻\n"));
		LocalDate today = LocalDate.now();
		assertTrue(text, text.contains("QueryScheduleListV2 scheduleInfo startDate:" + today.minusDays(7).format(DateTimeFormatter.BASIC_ISO_DATE)
				+ "\t   endDate:" + today.plusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE)));
	}
}
