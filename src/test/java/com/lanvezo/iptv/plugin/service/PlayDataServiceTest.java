/*
 * These tests call PlayDataService through the AIDL binder it returns from onBind, just as the
 * player does, with the content server answering its requests. The playback history is written
 * asynchronously, so the tests poll LocalStoreUtils until the expected rows show up. The BI upload
 * is checked by unzipping the last body the server received. The DRM test follows the HLS chain
 * from the play URL through the master playlist, the variant and its key line to one segment, and
 * decrypts that segment with the key the binder returns. Before each test a fresh history helper
 * and service are built so no state carries over.
 */
package com.lanvezo.iptv.plugin.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvezo.AppTest;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.history.LocalStoreUtils;
import com.lanvezo.common.beans.BasePlayable;
import com.lanvezo.common.beans.Playable;
import com.lanvezo.iptv.plugin.aidl.IPlayDataObserver;
import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.player.ShadowImplicitServiceIntent;
import com.lanvezo.stubs.ContentServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * PlayDataService through its binder, as the player calls it: history, access-log upload and the
 * DRM key, against the content stand-in.
 */
@Config(shadows = ShadowImplicitServiceIntent.class)
public class PlayDataServiceTest extends AppTest {
	/**
	 * asInterface on a binder from the same process returns the Stub itself, so the calls run
	 * directly, with no parcelling.
	 */
	private IPlayDataService binder;

	@Before
	public void createService() throws Exception {
		// the history helper is built once, in its static initialiser, from the first test's context
		Constructor<LocalStoreUtils> c = LocalStoreUtils.class.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		LocalStoreUtils.instance = c.newInstance(GlobalVar.g_Context);
		// create() runs the service's onCreate before onBind is asked for a binder.
		PlayDataService service = Robolectric.buildService(PlayDataService.class).create().get();
		binder = IPlayDataService.Stub.asInterface(service.onBind(new Intent()));
	}

	/** What the service reports to the player. */
	private static class Observer extends IPlayDataObserver.Stub {
		/**
		 * The latch is released by the first play URL; later callbacks overwrite url but cannot
		 * count it down again.
		 */
		final CountDownLatch playurl = new CountDownLatch(1);
		/**
		 * The field is written on the callback thread and read by the test thread.
		 */
		volatile String url;

		public void didGetItemDetail(boolean ok, String code, String name) {
		}

		public void didGetPlayurl(String url) {
			this.url = url;
			playurl.countDown();
		}

		public void didAuth(int rslt, String clipCode, String itemCode) {
		}
	}

	/**
	 * Registers the observer before asking for the detail so the play URL callback cannot be
	 * missed, then fails if none arrives within 20 s.
	 */
	private Observer play(String itemCode) throws Exception {
		Observer o = new Observer();
		binder.registerObserver(o);
		binder.getDetail(itemCode, 0, false, null);
		assertTrue(o.playurl.await(20, TimeUnit.SECONDS));
		return o;
	}

	/**
	 * Polls every 50 ms for up to 20 s and fails with "timed out"; unlike VPlayerTest's version it
	 * does not run the main looper.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void historyKeepsOneRecordPerItem() throws Exception {
		// The later asserts show the arguments in order: number 2, position 60000 ms, duration
		// 2700000 ms.
		binder.OnPlayCancel("SER001", 2, 60000, 2700000, null);
		waitFor(() -> LocalStoreUtils.getPlayables(30).size() == 1);
		binder.OnPlayCancel("MOV001", 0, 5000, 0, null);
		waitFor(() -> LocalStoreUtils.getPlayables(30).size() == 2);
		// Playing SER001 again replaces its record rather than adding one, so the size stays 2 and
		// only the order can be awaited.
		binder.OnPlayCancel("SER001", 3, 1000, 2700000, null);
		waitFor(() -> "SER001".equals(LocalStoreUtils.getPlayables(30).get(0).getItemCode()));

		List<Playable> history = LocalStoreUtils.getPlayables(30);
		assertEquals(2, history.size());
		BasePlayable last = (BasePlayable) history.get(0);
		assertEquals("长河落日", last.getTitle());
		// Only the number, position and duration were passed; the title, clip code and episode
		// come from the service's own lookup of SER001, where number 3 goes with episode 4 and
		// clip E04.
		assertEquals("SER001E04", last.getClipCodes().get(0));
		assertEquals(Integer.valueOf(3), last.getNumber());
		assertEquals(Integer.valueOf(4), last.getEpisode());
		assertEquals(Integer.valueOf(1000), last.getCurrentTime());
		assertEquals(Integer.valueOf(2700000), last.getDuration());
		assertEquals("MOV001", history.get(1).getItemCode());
	}

	/** The news side page asks for the titles of the category it names. */
	@Test
	public void newsTitlesAreThoseOfTheCategoryAskedFor() throws Exception {
		// The content server's data gives exactly two titles for this category with these
		// arguments.
		assertEquals(2, binder.getNewsTitleList("SMG_NEWS_WORLD", 1, 5).size());
	}

	@Test
	public void uploadsAccessLogZippedToBiServer() throws Exception {
		// nanoTime makes the text unique, so an upload from an earlier play cannot match.
		final String text = "access log " + System.nanoTime();
		binder.uploadAccessLog(text, "MOV001V1", 1700000000000L);
		// other plays upload too: wait for the zip that holds this log
		final String[] entry = new String[1];
		waitFor(() -> {
			// Null until the server has received a BI upload; other plays upload too, so a body is
			// matched by its content.
			byte[] body = ContentServer.lastBiUpload();
			if (body == null) return false;
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
			ZipEntry e = zip.getNextEntry();
			// The first entry's name is kept so the final assert can report it.
			entry[0] = e.getName();
			// Only a zip with one single entry holding exactly this text counts as a match.
			return text.equals(new String(readAll(zip), "UTF-8")) && zip.getNextEntry() == null;
		});
		// The entry name is 14 digits, an underscore, any text, the clip code, then 1.0 and .txt.
		assertTrue(entry[0], entry[0].matches("\\d{14}_.+_MOV001V1_1\\.0\\.txt"));
	}

	@Test
	public void drmKeyFromServiceDecryptsTheSegment() throws Exception {
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		// The app's meta-data drm flag is set before the play, so the service asks for an
		// encrypted stream.
		meta.putBoolean("drm", true);
		Observer o = play("MOV028");
		assertNotNull(o.url);

		String master = new String(readAll(new URL(o.url).openStream()), "UTF-8");
		// The first line of the master playlist that starts with http and has no # or spaces is
		// taken as the variant URL.
		Matcher v = Pattern.compile("(?m)^(http[^#\\s]+)$").matcher(master);
		assertTrue(v.find());
		String variant = new String(readAll(new URL(v.group(1)).openStream()), "UTF-8");
		// The key line's URI (after its scheme) is the key id for getDrmKey, and its IV is 32 hex
		// digits.
		Matcher k = Pattern.compile("URI=\"bestvdrm://([^\"]+)\",IV=0x([0-9a-fA-F]{32})").matcher(variant);
		assertTrue(variant, k.find());
		Matcher s = Pattern.compile("(?m)^(http[^#\\s]+\\.ts[^\\s]*)$").matcher(variant);
		assertTrue(s.find());

		byte[] key = binder.getDrmKey(k.group(1));
		assertEquals(16, key.length);
		byte[] iv = new byte[16];
		// The IV is read two hex digits to a byte; for example "0a" gives 10.
		for (int i = 0; i < 16; i++) {
			iv[i] = (byte) Integer.parseInt(k.group(2).substring(2 * i, 2 * i + 2), 16);
		}
		// HLS AES-128 encrypts segments with AES-CBC and PKCS7 padding, which Java names PKCS5 for
		// a 16-byte block.
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] ts = aes.doFinal(readAll(new URL(s.group(1)).openStream()));
		// A decrypted MPEG-TS is made of whole 188-byte packets, each starting with the sync byte
		// 0x47; a wrong key fails the padding or these checks.
		assertEquals(0, ts.length % 188);
		assertEquals(0x47, ts[0]);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read returns -1 at the end of the stream; it returns 0 only for an empty buffer, which
		// cannot happen with 8192 bytes.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
