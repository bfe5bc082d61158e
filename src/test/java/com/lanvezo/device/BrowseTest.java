/*
 * Drives the app with scripted device commands and checks the screen text and the shown page while
 * browsing: the home banner and row button, the category tab's list and its paging at the list
 * end, a tab switch that carries a bundle, a list row's detail and play icon, and a series'
 * episode grid. Pages inside the tabs are read through page(), and the player, which is a separate
 * top activity, through top(). Each assertion passes the whole screen text as its message, so a
 * failure shows what was on screen.
 */
package com.lanvezo.device;

import static org.junit.Assert.*;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.lanvezo.DeviceTest;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Content.CategoryListPage;

import org.junit.Test;

/**
 * Browsing the catalog: the home page's banner and rows, the category tab, a category's list page
 * by page, and the detail page with its episodes.
 */
public class BrowseTest extends DeviceTest {

	/**
	 * Only for activities outside the tab group, such as the player, which page() cannot name.
	 */
	private String top() {
		return device.topActivity().getClass().getSimpleName();
	}

	/**
	 * Casts the top activity to ActivityGroup, so it throws ClassCastException once the player is
	 * in front. It returns the class name of the child that the group's local manager has current.
	 */
	private String page() {
		return ((ActivityGroup) device.topActivity()).getLocalActivityManager().getCurrentActivity().getClass().getSimpleName();
	}

	@Test
	public void homeBannerOpensDetailRowOpensListBackAsksToQuit() {
		run("launch", "tap home_gallery_image");
		assertEquals("DetailPage", page());
		String screen = screen();
		assertTrue(screen, screen.contains("detail_text_name: 雾都追踪"));
		assertTrue(screen, screen.contains("导演：陈国栋"));
		assertTrue(screen, screen.contains("主演：李明远；周晓岚"));

		run("back", "end", "tap main_item_button");
		assertEquals("CategoryListPage", page());
		screen = screen();
		assertTrue(screen, screen.contains("title_text: 电视剧"));
		assertTrue(screen, screen.contains("program_list[0] title_text: 长河落日"));

		// The first back leaves the list; the second, on the home page, asks to quit rather than
		// closing, as the dialog's message shows.
		run("back", "back");
		assertEquals("FirstPage", page());
		assertTrue(screen(), screen().contains("message: 确定要退出吗？"));
	}

	@Test
	public void categoryTabListLoadsTheNextPageAtTheEnd() {
		run("launch", "tap 分类", "tap cat_logo");
		assertEquals("CategoryListPage", page());
		String screen = screen();
		assertTrue(screen, screen.contains("title_text: 电影"));
		assertTrue(screen, screen.contains("category_name: 动作战争"));
		assertTrue(screen, screen.contains("program_list[0] title_text: 雾都追踪"));

		// After the two ends the list holds at least twenty rows: index 19 is the twentieth.
		run("end", "end");
		screen = screen();
		assertTrue(screen, screen.contains("program_list[19] title_text: 疯狂出租车"));
	}

	@Test
	public void aNextPageThatFailedLoadsAtTheNextEnd() throws Exception {
		run("launch", "tap 分类", "tap cat_logo");
		// With the server stopped, the next-page request made at this end fails; once the server
		// is back, a later end must request that page again, so row 19 appears as in the previous
		// test.
		server.stop();
		run("end");
		startServer();
		run("end", "end");
		assertTrue(screen(), screen().contains("program_list[19] title_text: 疯狂出租车"));
	}

	/** A tab switch's data reaches the page the tab shows: here the list, for another category. */
	@Test
	public void tabSwitchWithDataListsItsCategoryInTheTabsList() {
		run("launch", "tap 分类", "tap cat_logo", "tap 首页");
		Bundle data = new Bundle();
		// SwitchTab is called directly instead of tapping a tab, and idle then lets the queued
		// work run, so the list page has loaded before it is checked.
		data.putString(CategoryListPage.CATEGORY_CODE, "SMG_PAD_SERIES#");
		data.putString(CategoryListPage.CATEGORY_NAME, "电视剧");
		data.putString("src", "FirstPage");
		((TabContainer) device.topActivity()).SwitchTab(1, data);
		run("idle");
		assertEquals("CategoryListPage", page());
		String screen = screen();
		assertTrue(screen, screen.contains("title_text: 电视剧"));
		assertTrue(screen, screen.contains("category_name: 热播剧集"));
		// Text from the category opened first must be gone, which shows that the list was rebuilt
		// for the new code.
		assertFalse(screen, screen.contains("热门电影"));
	}

	@Test
	public void listRowOpensDetailPlayIconPlaysBackReturnsToCategories() {
		run("launch", "tap 分类", "tap cat_logo", "tap 沙海孤鹰");
		assertEquals("DetailPage", page());
		assertTrue(screen(), screen().contains("detail_text_name: 沙海孤鹰"));

		// The back returns from the detail page to the list, whose row play icon starts the player
		// without going through the detail page.
		run("back", "tap btn_play");
		assertEquals("VPlayer", top());
		assertEquals("MOV001", device.topActivity().getIntent().getStringExtra("itemcode"));

		// One back closes the player and the next leaves the list, which lands on the category
		// logo page inside the tabs.
		run("back", "back");
		assertEquals("CategoryLogoPageV3", page());
	}

	@Test
	public void seriesDetailShowsEpisodesAndPlaysTheTappedOne() {
		run("launch", "end", "tap video_item_button_1");
		assertEquals("DetailPage", page());
		String screen = screen();
		assertTrue(screen, screen.contains("detail_text_name: 长河落日"));
		assertTrue(screen, screen.contains("detail_text: 共12集"));
		assertTrue(screen, screen.contains("episodes[11] detail_eps: 12"));

		// The button labelled 3 gives EpisodenIndex 2: the index is zero-based, so label n is sent
		// as n - 1.
		run("tap 3");
		assertEquals("VPlayer", top());
		assertEquals(2, device.topActivity().getIntent().getIntExtra("EpisodenIndex", -1));
		// Tapping the content shows the overlay, whose title then carries the episode number.
		run("tap content");
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 长河落日[第3集]"));
	}
}
