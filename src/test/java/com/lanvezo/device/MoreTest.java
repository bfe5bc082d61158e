/*
 * Exercises the More tab: each row opens its page and back returns to MorePage, two switches
 * become extras on the player's intent, a swipe pattern on About turns debug on and off with
 * toasts, feedback is checked field by field, and a bound Weibo account is used to share from the
 * player. The @Before method resets static state before each test, because static fields outlive a
 * single test in the same JVM. Pages are named from the tab group's current child, and toasts are
 * read through Robolectric's ShadowToast.
 */
package com.lanvezo.device;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityGroup;

import com.lanvezo.DeviceTest;
import com.lanvezo.Utilities.GlobalVar;
import com.weibo.net.Weibo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The More tab: its rows open About, Feedback, Help, Bind Weibo, Downloads and History; its
 * switches set the flags the player is given; About's
 * swipe pattern turns debug mode on and a left fling off; feedback needs all three fields; a
 * bound Weibo account shares what the player plays.
 */
public class MoreTest extends DeviceTest {

	/**
	 * GlobalVar's flags are static and changed through the app's switches and its About swipe, so
	 * a value left by an earlier test in the same JVM would otherwise carry over.
	 */
	@Before
	public void freshInstall() throws Exception {
		// no Weibo account bound, debug mode off
		reset(Weibo.class, "mWeiboInstance");
		GlobalVar.g_bDebug = false;
		GlobalVar.g_bLockRate = false;
	}

	/** The page the tabs show. */
	private String shown() {
		// Casts the top activity to ActivityGroup, so this only works while the tab container, not
		// the player, is in front.
		Activity page = ((ActivityGroup) device.topActivity()).getLocalActivityManager().getCurrentActivity();
		return page.getClass().getSimpleName();
	}

	/**
	 * The text of the latest toast, or null if none has been shown.
	 */
	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void eachRowOpensItsPageAndBackReturns() {
		// Each row holds the label to tap, the expected page class, then any number of texts from
		// index 2 onward that must appear. Entries such as "about_cont: " only require that view
		// to be on screen.
		String[][] rows = {
				{ "关于", "AboutPage", "about_cont_0: 网络电视客户端", "about_cont: ", "about_cont_1: ", "about_cont_2: " },
				{ "意见反馈", "FeedBackPage", "yijian: 意见建议：", "dianhua: ", "youxiang: ", "commit: 提交" },
				{ "使用帮助", "HelpPage", "help_cont: ", "help_cont_1: ", "help_cont_2: ", "help_cont_3: ", "help_cont_4: ", "help_cont_5: " },
				{ "绑定新浪微博", "BindWeiboPage", "title_bind_weibo: 绑定微博" },
				{ "离线缓存", "LocalPlaybackManagePage", "title_text: 离线缓存" },
				{ "播放记录", "HistoryPage", "historytitle: 播放记录" } };
		run("launch", "tap 更多");
		for (String[] row : rows) {
			run("tap " + row[0]);
			assertEquals(row[1], shown());
			String screen = screen();
			for (int i = 2; i < row.length; i++) {
				assertTrue(screen, screen.contains(row[i]));
			}
			run("back");
			// row[1] is the failure message, so a failure names the page whose back did not
			// return.
			assertEquals(row[1], "MorePage", shown());
		}
	}

	@Test
	public void switchesSetTheFlagsThePlayerIsGiven() {
		// Both switches are tapped before the play starts, and the flags are checked on the intent
		// the player was started with.
		run("launch", "tap 更多", "tap 调试模式", "tap 锁定码率", "tap 首页", "tap video_item_button_1", "tap detail_play");
		assertEquals("VPlayer", device.topActivity().getClass().getSimpleName());
		assertTrue(device.topActivity().getIntent().getBooleanExtra("DebugInfo", false));
		assertTrue(device.topActivity().getIntent().getBooleanExtra("lockRate", false));
	}

	@Test
	public void aboutSwipePatternTurnsDebugOnAndALeftFlingOff() {
		// Four alternating swipes turn debug on; one left fling afterwards turns it off.
		run("launch", "tap 更多", "tap 关于", "swipe left,right,left,right scrollView");
		assertEquals("Debug enabled", toast());
		run("swipe left scrollView");
		assertEquals("Debug disabled", toast());
	}

	@Test
	public void feedbackIsRefusedWhileAFieldIsEmptyThenSent() {
		// Committing with every field empty and then filling one field at a time shows the order
		// of the checks: opinion, then phone, then email.
		run("launch", "tap 更多", "tap 意见反馈", "tap commit");
		assertEquals("请输入您的意见或建议", toast());
		run("type yijian1 画面太暗", "tap commit");
		assertEquals("请输入您的联系电话", toast());
		run("type dianhua1 13800000000", "tap commit");
		assertEquals("请输入您的电子邮箱", toast());
		run("type youxiang1 a@b.cn", "tap commit");
		assertEquals("提交成功，感谢您的反馈！", toast());
		run("back");
		assertEquals("MorePage", shown());
	}

	@Test
	public void cancelBindUnbinds() {
		run("launch", "tap 更多", "tap 绑定新浪微博", "tap weibo_web");
		assertTrue(screen(), screen().contains("weibo_user_name: user_"));
		run("tap 取消绑定");
		String screen = screen();
		assertFalse(screen, screen.contains("weibo_user_name"));
		assertFalse(screen, screen.contains("取消绑定"));
	}

	@Test
	public void aBoundAccountSharesWhatThePlayerPlays() {
		run("launch", "tap 更多", "tap 绑定新浪微博", "tap weibo_web");
		assertEquals("绑定成功", toast());
		String screen = screen();
		assertTrue(screen, screen.contains("weibo_user_name: user_"));
		assertTrue(screen, screen.contains("weibo_user_location: loc_"));

		run("tap 首页", "tap video_item_button_1", "tap detail_play", "tap content", "tap player_overlay_appbar_share_weibo");
		assertEquals("ShareWeiboPage", device.topActivity().getClass().getSimpleName());
		screen = screen();
		assertTrue(screen, screen.contains("share_info: 我正在观看《雾都追踪》，一起来看吧！"));
		// The default text is 18 characters, so 140 − 18 = 122 remain.
		assertTrue(screen, screen.contains("share_info_limit: 还可以输入122字"));
		// a text over 140 characters cannot be sent
		run("type share_info " + new String(new char[141]).replace('\0', '长'), "tap title_button_send");
		assertTrue(screen(), screen().contains("share_info_limit: 还可以输入0字"));
		assertEquals("ShareWeiboPage", device.topActivity().getClass().getSimpleName());
		// an empty text is refused by the service, and the page closes
		run("type share_info", "tap title_button_send");
		assertEquals(" status is missing", toast());
		assertEquals("VPlayer", device.topActivity().getClass().getSimpleName());

		// Shows the controls only if they are hidden, so that the share button is on screen for
		// the next tap.
		if (!screen().contains("player_overlay_appbar_progname")) run("tap content");
		// A newly opened share page, sent as it opens, succeeds and returns to the player.
		run("tap player_overlay_appbar_share_weibo", "tap title_button_send");
		assertEquals("分享成功", toast());
		assertEquals("VPlayer", device.topActivity().getClass().getSimpleName());
	}
}
