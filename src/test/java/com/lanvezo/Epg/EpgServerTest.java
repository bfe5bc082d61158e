/*
 * Each test gets EpgServer afresh, because AppTest clears its static before every test. Each test
 * checks the parsed results against the fixed data of the test content server on port 18080. The
 * counts and codes asserted are that data's contents, so editing the server's files means editing
 * these numbers.
 */
package com.lanvezo.Epg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Schedule;
import com.eltelin.QueryParam;
import com.lanvezo.AppTest;
import com.lanvezo.Utilities.GlobalVar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The EPG jobs through EpgServer as the app uses it, against the content stand-in.
 */
public class EpgServerTest extends AppTest {

	/**
	 * pageIndex counts from 1 in these tests, so page(2, 10) asks for items 11 to 20.
	 */
	private static QueryParam page(int index, int size) {
		QueryParam p = new QueryParam();
		p.pageIndex = index;
		p.pageSize = size;
		return p;
	}

	@Test
	public void logsInAndListsCategories() {
		IEpgServer epg = EpgServer.GetEpgServer();
		assertNotNull(epg);
		List<BCTI_Category> categories = new ArrayList<BCTI_Category>();
		assertTrue(epg.QueryCategoryList(EpgServer.C_USERGROUP_ROOTCATEGORY, categories));
		assertEquals(6, categories.size());
		assertEquals("SMG_PAD_MOVIE#", categories.get(0).getCode());
	}

	/** Any other service_version takes the OTT path: Init, Open and Login against /Service. */
	@Test
	public void logsInOnOpenLoginPath() throws Exception {
		// Edits the application's metaData in place. This has to happen before GetEpgServer, which
		// builds the server for this test.
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		meta.putFloat("service_version", 0.2f);
		meta.putString("service_host", "127.0.0.1:18080");
		IEpgServer epg = EpgServer.GetEpgServer();
		assertNotNull(epg);
		assertEquals("普通账户", ((EpgServer) epg).getContextInfo().getAccountDesc());
		List<BCTI_Category> categories = new ArrayList<BCTI_Category>();
		assertTrue(epg.QueryCategoryList("SMG_PAD_MOVIE#", categories));
		assertEquals("SMG_MOVIE_HOT", categories.get(0).getCode());
	}

	@Test
	public void pagesThroughCategoryItems() {
		IEpgServer epg = EpgServer.GetEpgServer();
		QueryParam first = page(1, 10);
		List<BCTI_Item> page1 = epg.QueryCategoryItemList("SMG_MOVIE_HOT", first, true);
		List<BCTI_Item> page2 = epg.QueryCategoryItemList("SMG_MOVIE_HOT", page(2, 10), true);
		// totalCnt is written back into the QueryParam passed in, so it is read from first and not
		// from a return value.
		assertEquals(30, first.totalCnt);
		assertEquals(10, page1.size());
		assertEquals("MOV001", page1.get(0).getCode());
		assertEquals(10, page2.size());
		// The second page starts at the 11th item, MOV011, after page 1's MOV001 to MOV010.
		assertEquals("MOV011", page2.get(0).getCode());
	}

	/** A page that fails to load ends the list there, so later pages keep their places. */
	@Test
	public void aPageThatFailsEndsTheListBeforeIt() {
		IEpgServer epg = EpgServer.GetEpgServer();
		epg.QueryCategoryItemList("SMG_MOVIE_HOT", page(1, 10), true);
		epg.QueryCategoryItemList("SMG_MOVIE_HOT", page(3, 10), true);
		// With the server stopped, the 30-item request can only use pages already loaded. Page 1
		// is there and page 2 was never fetched, so the list stops after 10 items even though page
		// 3 was loaded.
		server.stop();
		List<BCTI_Item> items = epg.QueryCategoryItemList("SMG_MOVIE_HOT", page(1, 30), true);
		assertEquals(10, items.size());
		assertEquals("MOV010", items.get(9).getCode());
	}

	@Test
	public void queriesItemDetailWithEpisodes() {
		BCTI_Item series = EpgServer.GetEpgServer().QueryItemDetail("SER001");
		assertEquals("长河落日", series.getName());
		assertEquals(12, series.getProgram().getVideoClipList().size());
		assertEquals("SER001E01", series.getProgram().getVideoClipList().get(0).getVideoCode());
	}

	@Test
	public void queriesRecommendations() {
		IEpgServer epg = EpgServer.GetEpgServer();
		// The codes are read through GlobalVar.GetConfig, which AppTest initialises before each
		// test.
		List<BCTI_Item> items = epg.QueryRecommendItemList(GlobalVar.GetConfig("reco_items"), page(1, 10), true);
		assertEquals(7, items.size());
		assertEquals("雾都追踪", items.get(0).getName());
		List<BCTI_Category> categories = epg.QueryRecommendCategoryList(GlobalVar.GetConfig("reco_cat"), page(1, 10), true);
		assertEquals(4, categories.size());
		assertEquals("SMG_MOVIE_HOT", categories.get(0).getCode());
	}

	@Test
	public void searchesPrograms() {
		IEpgServer epg = EpgServer.GetEpgServer();
		List<BCTI_Item> found = new ArrayList<BCTI_Item>();
		assertTrue(epg.SearchPrograms("雾都", EpgSearchPage.SEARCHMETHOD, EpgSearchPage.SEARCHTYPE, "", page(1, 15), found, true));
		assertEquals(1, found.size());
		assertEquals("MOV001", found.get(0).getCode());
		List<BCTI_Item> none = new ArrayList<BCTI_Item>();
		assertTrue(epg.SearchPrograms("不存在的节目", EpgSearchPage.SEARCHMETHOD, EpgSearchPage.SEARCHTYPE, "", page(1, 15), none, true));
		assertTrue(none.isEmpty());
	}

	@Test
	public void listsChannelsAndSchedules() {
		IEpgServer epg = EpgServer.GetEpgServer();
		List<BCTI_Channel> channels = epg.QueryChannelList(page(1, 20));
		assertEquals("LIVE_NEWS", channels.get(0).getCode());
		// Today's date in yyyyMMdd form is both bounds, so only today's schedule is asked for and
		// its first show must start today.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		List<BCTI_Schedule> schedules = epg.QueryScheduleList("LIVE_NEWS", today, today);
		assertFalse(schedules.isEmpty());
		assertTrue(schedules.get(0).getStarttime().startsWith(today));
	}

	@Test
	public void queriesPlayUrl() {
		IEpgServer epg = EpgServer.GetEpgServer();
		assertEquals("http://127.0.0.1:18080/hls/MOV001V1/index.m3u8", epg.QueryPlayUrl(1, "MOV001", "MOV001V1", 1, false));
		// MOV029 has no play address on the server, so the query returns null rather than a URL.
		assertNull(epg.QueryPlayUrl(1, "MOV029", "MOV029V1", 1, false));
	}
}
