package com.eltelin.test;

import static org.junit.Assert.*;

import com.lanvezo.AppTest;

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
	}
}
