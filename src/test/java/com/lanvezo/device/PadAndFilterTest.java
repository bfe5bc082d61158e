package com.lanvezo.device;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvezo.DeviceTest;
import com.lanvezo.vplayer.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The manifest settings that switch parts of the app. device=AndroidPad gives the player the pad
 * overlay, whose buttons open the side-bar pages inside the player (on a pad's screen); product=
 * standard_test makes the category tab six logos whose pages filter their programmes. Native graphics,
 * as the start command runs it: the screen is then in touch mode, and a list keeps its first rows
 * in view when it fills.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PadAndFilterTest extends DeviceTest {
	private static final String PAD = "w1280dp-h800dp-xlarge-land-mdpi";

	/** A series playing on the pad, its controls shown. */
	private void playSeriesOnPad() {
		run("meta device AndroidPad", "launch", "tap 搜索", "type input_search 长河", "ime input_search search",
				"tap 长河落日", "tap detail_play", "wait 3000", "tap content");
	}

	/** The page shown in the player's side bar (or over the tab's content), or null. */
	private Activity shownPage() {
		Activity page = ((ActivityGroup) device.topActivity()).getLocalActivityManager().getCurrentActivity();
		return page == null || !page.getWindow().getDecorView().isShown() ? null : page;
	}

	/** The text colour of episode i of the download page. */
	private int episodeColour(int i) {
		GridView grid = (GridView) shownPage().findViewById(R.id.episodes_grid);
		return ((TextView) grid.getChildAt(i).findViewById(R.id.download_eps)).getCurrentTextColor();
	}

	@Test
	@Config(qualifiers = PAD)
	public void padSideBarsShowTheDetailAndPlayAnEpisode() {
		playSeriesOnPad();
		run("tap 详情");
		assertTrue(screen(), screen().contains("detail_text: 导演：张一川 主演：秦风；林婉儿"));
		run("tap 选集", "tap 第3集", "wait 2000", "tap content");
		assertTrue(screen(), screen().contains("player_overlay_appbar_progname: 长河落日[第3集]"));
	}

	@Test
	@Config(qualifiers = PAD)
	public void padDownloadPageAddsAnEpisodeAndShowsItDone() {
		playSeriesOnPad();
		run("tap 下载", "tap 第2集");
		assertEquals("下载完成：长河落日 [2]", ShadowToast.getTextOfLatestToast());
		// closed and opened again: a finished episode shows white on the downloaded background
		run("tap 下载", "tap 下载");
		assertEquals(0xffffffff, episodeColour(1));
		assertNotEquals(0xffffffff, episodeColour(2));
	}

	@Test
	@Config(qualifiers = PAD)
	public void padNewsPageListsTheCategoryByPagesAndPlaysAnItemAsNews() {
		run("meta device AndroidPad", "launch", "tap 分类", "tap category_grid[2]", "tap btn_play", "wait 3000",
				"tap content", "tap 资讯");
		String screen = screen();
		assertTrue(screen, screen.contains("news_list[0] news_title: 城市早报：地铁新线今日开通"));
		assertTrue(screen, screen.contains("news_list[1] news_title: 春运首日客流平稳"));
		// six items, five a page: the second page holds the sixth
		run("tap 2");
		screen = screen();
		assertTrue(screen, screen.contains("news_list[0] news_title: 夏粮收购工作全面展开"));
		assertFalse(screen, screen.contains("春运首日客流平稳"));
		run("tap 夏粮收购工作全面展开", "wait 2000", "tap content");
		screen = screen();
		assertTrue(screen, screen.contains("player_overlay_appbar_progname: 夏粮收购工作全面展开"));
		assertTrue(screen, screen.contains(": 资讯"));
	}

	@Test
	@Config(qualifiers = PAD)
	public void padMovieHasNoEpisodesAndItsSharePageClosesOnCancelAndOnSend() {
		run("meta device AndroidPad", "launch", "tap 搜索", "type input_search 雾都", "ime input_search search",
				"tap 雾都追踪", "tap detail_play", "wait 3000", "tap content", "tap 选集");
		assertNull(shownPage());
		run("tap 分享");
		assertEquals("SharePage", shownPage().getClass().getSimpleName());
		assertTrue(screen(), screen().contains("share_info: 我正在观看《雾都追踪》，一起来看吧！"));
		run("tap 取消");
		assertNull(shownPage());
		assertFalse(screen(), screen().contains("share_info"));
		run("tap 分享", "tap title_button_send");
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertNull(shownPage());
	}

	@Test
	public void filterBarNarrowsTheProgrammesAndTheEndLoadsTheNextPage() {
		run("meta product standard_test", "launch", "tap 分类", "tap cat_logo_movie", "tap title_button_cat", "tap 内地");
		String screen = screen();
		assertTrue(screen, screen.contains("sub_category_list[0] subcategory_text_name: 风起长安"));
		assertFalse(screen, screen.contains("最后一课"));
		// the first end loads the next page, the second scrolls to its last row
		run("end", "end");
		assertTrue(screen(), screen().contains("subcategory_text_name: 最后一课"));
		run("tap 喜剧", "tap 2012");
		screen = screen();
		assertTrue(screen, screen.contains("sub_category_list[0] subcategory_text_name: 青春不散场"));
		assertTrue(screen, screen.contains("sub_category_list[1] subcategory_text_name: 小镇奇案"));
		assertFalse(screen, screen.contains("sub_category_list[2]"));
	}

	/** A category whose filters could not be had still lets the next one load its list. */
	@Test
	public void theCategoryAfterOneWithoutFiltersListsItsProgrammes() throws Exception {
		run("meta product standard_test", "launch", "tap 分类");
		server.stop();
		run("tap cat_logo_movie");
		startServer();
		run("back", "tap cat_logo_doc");
		assertTrue(screen(), screen().contains("subcategory_text_name: 大河之源"));
	}

	@Test
	public void filteredRowOpensTheDetailPage() {
		run("meta product standard_test", "launch", "tap 分类", "tap cat_logo_doc", "tap 大河之源");
		assertTrue(screen(), screen().contains("detail_text_name: 大河之源"));
		assertEquals("DetailPage", shownPage().getClass().getSimpleName());
	}

	@Test
	public void playIconAndAProgrammeWithoutDetailsPlayAtOnceWithTheCategory() {
		run("meta product standard_test", "launch", "tap 分类", "tap cat_logo_doc", "tap subcategory_play");
		Intent played = device.topActivity().getIntent();
		assertEquals("VPlayer", device.topActivity().getClass().getSimpleName());
		assertEquals("DOC001", played.getStringExtra("itemcode"));
		// back from the player, after the page's pause
		run("back", "tap 云海日出");
		played = device.topActivity().getIntent();
		assertEquals("VPlayer", device.topActivity().getClass().getSimpleName());
		assertEquals("DOC006", played.getStringExtra("itemcode"));
		assertEquals("SMG_PAD_JS#", played.getStringExtra("categoryCode"));
	}
}
