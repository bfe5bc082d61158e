package com.lanvezo.device;

import static org.junit.Assert.*;

import com.lanvezo.DeviceTest;

import org.junit.Test;

/**
 * The start: the launcher runs the update and library checks and the EPG login, then the tabs
 * show the home page with the catalog's recommendations.
 */
public class StartTest extends DeviceTest {

	@Test
	public void launcherShowsTheHomePage() {
		run("launch");
		assertEquals("TabContainer", device.topActivity().getClass().getSimpleName());
		String screen = screen();
		assertTrue(screen, screen.contains("poster_keyword: 雾都追踪"));
		assertTrue(screen, screen.contains("main_item_name: 热门电影"));
		assertTrue(screen, screen.contains("video_item_text_1: 长河落日"));
	}
}
