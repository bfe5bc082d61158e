/*
 * These tests start VPlayer with intents built from extras and run it against a PlayDataService
 * created in-process and handed to the app's implicit bind intent. Setup rebuilds the history
 * helper and registers the service binder before each test. The tests check how the extras pick
 * the player type and title, and how episodes advance until the player exits and saves its
 * history. They also check the mobile-network prompt, the order page offered for a refused
 * programme, and the DRM key callback the player's view uses. Background work is awaited by
 * polling while the main looper runs.
 */
package com.lanvezo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.lanvezo.AppTest;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.history.LocalStoreUtils;
import com.lanvezo.common.beans.BasePlayable;
import com.lanvezo.device.ShadowSdkSandboxActivityAuthority;
import com.lanvezo.iptv.plugin.service.PlayDataService;
import com.lanvezo.player.vlc.IPlayer;
import com.lanvezo.player.vlc.VLCView;
import com.lanvezo.vplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * VPlayer as StartPlayerUtil starts it, bound to PlayDataService and playing from the content
 * stand-in.
 */
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowImplicitServiceIntent.class })
public class VPlayerTest extends AppTest {

	@Before
	public void registerPlayDataService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the history helper is built once, in its static initialiser, from the first test's context
		Constructor<LocalStoreUtils> c = LocalStoreUtils.class.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		LocalStoreUtils.instance = c.newInstance(GlobalVar.g_Context);
		PlayDataService service = Robolectric.buildService(PlayDataService.class).create().get();
		// The action plus a category equal to the package name is the intent the app binds with;
		// Robolectric hands back this service's binder for it.
		Intent bind = new Intent("com.lanvezo.iptv.plugin.service.PlayDataService").addCategory(app.getPackageName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, PlayDataService.class), service.onBind(bind));
		// Clears the dialogs of earlier tests so getLatestAlertDialog only sees this test's.
		ShadowAlertDialog.reset();
	}

	// Tests that skip this get the mobile-network dialog first, as mobileNetworkOkGoesOnToPlay
	// shows.
	private static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	// setup() takes the activity through create, start, postCreate and resume, and makes it
	// visible.
	private static VPlayer start(Bundle extras) {
		Intent intent = new Intent("com.lanvezo.player.PlayVideo");
		intent.putExtras(extras);
		return Robolectric.buildActivity(VPlayer.class, intent).setup().get();
	}

	// Takes alternating key and value; Boolean and Integer values keep their types and every other
	// value is cast to String, so an odd count or another type throws.
	private static Bundle extras(Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof Boolean) b.putBoolean((String) kv[i], (Boolean) v);
			else if (v instanceof Integer) b.putInt((String) kv[i], (Integer) v);
			else b.putString((String) kv[i], (String) v);
		}
		return b;
	}

	private static String title(VPlayer p) {
		return ((TextView) p.findViewById(R.id.player_overlay_appbar_progname)).getText().toString();
	}

	/** Runs the main looper until done, while the open and service threads do their work. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The main looper is paused, so its posted work (player callbacks, service replies)
			// only runs when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void waitPlaying(final VPlayer p) throws Exception {
		waitFor(() -> p.mPlayerAdapter.isPlaying());
	}

	@Test
	public void typeAndTitleComeFromTheExtras() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Bestv_Http-90-1-1.bestv");
		// An empty file is enough here, since only the type and title are checked.
		new FileOutputStream(file).close();

		// live with news gives LIVE and the channel name as the title; a news item with a category
		// and a file gives NEWS.
		VPlayer p = start(extras("itemcode", "LIVE_NEWS", "live", true, "news", true, "channelname", "新闻综合"));
		assertEquals(BasePlayer.TYPE_LIVE, p.mType);
		assertEquals("新闻综合", title(p));
		p = start(extras("itemcode", "NEWS001", "news", true, "categoryCode", "SMG_NEWS",
				"programName", "本地", "filename", file.getPath(), "duration", 90));
		assertEquals(BasePlayer.TYPE_NEWS, p.mType);
		p = start(extras("programName", "本地节目", "filename", "file://" + file.getPath(), "duration", 90));
		assertEquals(BasePlayer.TYPE_LOCAL, p.mType);
		assertEquals("本地节目", title(p));
		p = start(extras("programName", "本地节目", "filename", file.getPath(), "duration", 0, "itemcode", "MOV001"));
		assertEquals(BasePlayer.TYPE_VOD, p.mType);
		// play_url gives URL whether live is true or false, and the title still comes from
		// channelname.
		p = start(extras("play_url", "http://127.0.0.1:18080/live/LIVE_NEWS/index.m3u8", "live", true,
				"channelname", "新闻综合", "channelcode", "LIVE_NEWS"));
		assertEquals(BasePlayer.TYPE_URL, p.mType);
		assertEquals("新闻综合", title(p));
		p = start(extras("play_url", "http://127.0.0.1:18080/review/LIVE_MOVIE/index.m3u8", "live", false,
				"channelname", "电影频道", "starttime", "20240101080000", "endtime", "20240101090000"));
		assertEquals(BasePlayer.TYPE_URL, p.mType);
		assertEquals("电影频道", title(p));
	}

	@Test
	public void episodesAdvanceFromStartAndExitAfterTheLast() throws Exception {
		wifi();
		// The play starts at episode index 10, 600000 ms in, so the position check below shows the
		// start time was used.
		final VPlayer p = start(extras("itemcode", "SER001", "EpisodenIndex", 10, "Time", 600000));
		waitPlaying(p);
		assertEquals(BasePlayer.TYPE_EPISODE, p.mType);
		assertEquals(10, p.getCurEpsIndex());
		assertTrue(p.mPlayerAdapter.getCurrentPosition() >= 600000);

		// Moving the main looper's clock on by the episode's duration plays it to its end, which
		// starts the next episode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(p.mPlayerAdapter.getDuration()));
		waitPlaying(p);
		// Index 11 goes with clip SER001E12; a position below 600000 shows the next episode starts
		// from its beginning, not at the old offset.
		assertEquals(11, p.getCurEpsIndex());
		assertEquals("SER001E12", p.mPlayDataServiceAdapter.getPlayData().getClipCode());
		assertTrue(p.mPlayerAdapter.getCurrentPosition() < 600000);
		assertFalse(p.isFinishing());

		// Playing index 11 to its end finishes the activity, since no further episode follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(p.mPlayerAdapter.getDuration()));
		assertTrue(p.isFinishing());
		assertEquals(200233, shadowOf(p).getResultCode());
		assertEquals("SER001", shadowOf(p).getResultIntent().getStringExtra("itemcode"));
		// exit saved where the play stopped
		waitFor(() -> !LocalStoreUtils.getPlayables(1).isEmpty());
		BasePlayable last = (BasePlayable) LocalStoreUtils.getPlayables(1).get(0);
		assertEquals("SER001E12", last.getClipCodes().get(0));
		assertEquals(Integer.valueOf(11), last.getNumber());
	}

	@Test
	public void mobileNetworkOkGoesOnToPlay() throws Exception {
		// No wifi() here, so the network check stops playback behind the dialog.
		final VPlayer p = start(extras("itemcode", "MOV001"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.IS_3G), shadowOf(dialog).getMessage().toString());
		assertFalse(p.mPlayerAdapter.isPlaying());
		// Only the positive button goes on to fetch and play MOV001.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitPlaying(p);
		assertEquals("MOV001V1", p.mPlayDataServiceAdapter.getPlayData().getClipCode());
	}

	@Test
	public void refusedProgrammeOffersTheOrderPage() throws Exception {
		wifi();
		final VPlayer p = start(extras("itemcode", "MOV029"));
		// The refusal arrives after a round trip to the service, so the dialog is awaited.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.not_ordered), shadowOf(dialog).getMessage().toString());
		assertFalse(p.mPlayerAdapter.isPlaying());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click's startActivityForResult run before it is read back.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult order = shadowOf(p).getNextStartedActivityForResult();
		assertEquals("android.intent.action.orderdialog", order.intent.getAction());
		assertEquals(0x64, order.requestCode);
		assertEquals("MOV029V1", order.intent.getStringExtra("clipcode"));
		assertEquals("MOV029", order.intent.getStringExtra("itemcode"));
	}

	@Test
	public void drmKeyFromTheServicePassesOnlyWhenItIs16Bytes() throws Exception {
		wifi();
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		meta.putBoolean("drm", true);
		final VPlayer p = start(extras("itemcode", "MOV028"));
		// the view plays only when the key it got decrypts the first segment
		waitPlaying(p);

		// The callback the view was given is read by reflection, because the view keeps it
		// private.
		Field f = VLCView.class.getDeclaredField("mQueryDrmKeyCallback");
		f.setAccessible(true);
		IPlayer.QueryDrmKeyCallback callback = (IPlayer.QueryDrmKeyCallback) f.get(p.findViewById(R.id.vlc));
		byte[] key = new byte[16];
		// With the full URI the callback fills the 16-byte buffer and returns true; its bytes
		// equal what the service gives for the same URI without its scheme.
		assertTrue(callback.queryDrmKey("bestvdrm://MOV028V1/20240101", key));
		assertArrayEquals(p.mPlayDataServiceAdapter.getDrmKey("MOV028V1/20240101"), key);
		// the DRM server has no key for a clip in the clear: the service gives no 16-byte key
		byte[] none = new byte[16];
		assertFalse(callback.queryDrmKey("bestvdrm://MOV001V1/20240101", none));
		assertArrayEquals(new byte[16], none);
		// A buffer shorter than 16 bytes is refused, even for a clip that has a key.
		assertFalse(callback.queryDrmKey("bestvdrm://MOV028V1/20240101", new byte[8]));
	}
}
