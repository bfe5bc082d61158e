/*
 * Replaces the LocalStoreUtils singleton with a new instance through its private constructor
 * before every test. It records plays with play and reads them back with getPlayables, whose
 * argument caps how many come back. One test checks that replaying an item replaces its earlier
 * entry and moves it to the front. The other checks that dropStorage empties the history and that
 * recording works again afterwards.
 */
package com.lanvezo.Utilities.history;

import static org.junit.Assert.*;

import android.content.Context;

import com.lanvezo.AppTest;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.common.beans.BasePlayable;
import com.lanvezo.common.beans.Playable;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The watch history as PlayDataService.Record writes it and HistoryPage reads and clears it.
 */
public class LocalStoreUtilsTest extends AppTest {

	@Before
	public void freshStore() throws Exception {
		// the helper is built once, in the static initialiser, from the first test's context
		Constructor<LocalStoreUtils> c = LocalStoreUtils.class.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		// Assigning a fresh instance built on the application context gives each test a helper
		// tied to its own context.
		LocalStoreUtils.instance = c.newInstance(GlobalVar.g_Context);
	}

	/**
	 * Builds a single-episode play lasting 180 seconds at the given position. The image path comes
	 * from the item code, so NEWS001 gives /img/poster/NEWS001.png.
	 */
	private static void play(String itemCode, String videoCode, String title, int currentMs) {
		BasePlayable p = new BasePlayable();
		p.setEpisode(0);
		p.setTitle(title);
		p.setEpisodeNum(1);
		p.setCurrentTime(currentMs);
		p.setDuration(180000);
		p.setItemCode(itemCode);
		p.setCode(videoCode);
		p.setNumber(0);
		p.setUrlData("/img/poster/" + itemCode + ".png");
		LocalStoreUtils.addPlayable(p);
	}

	@Test
	public void keepsOnePlayPerItemNewestFirst() {
		play("NEWS001", "NEWS001V1", "A", 1000);
		play("NEWS002", "NEWS002V1", "B", 2000);
		// Replaying NEWS001 at 3000 ms must replace its 1000 ms entry and put it ahead of NEWS002.
		play("NEWS001", "NEWS001V1", "A", 3000);

		List<Playable> history = LocalStoreUtils.getPlayables(30);
		assertEquals(2, history.size());
		BasePlayable first = (BasePlayable) history.get(0);
		assertEquals("NEWS001", first.getItemCode());
		// The video code set on the play comes back as the first clip code, and the URL data comes
		// back as getUrl.
		assertEquals("NEWS001V1", first.getClipCodes().get(0));
		assertEquals(Integer.valueOf(3000), first.getCurrentTime());
		assertEquals(Integer.valueOf(180000), first.getDuration());
		assertEquals("/img/poster/NEWS001.png", first.getUrl());
		assertEquals("NEWS002", history.get(1).getItemCode());
		// A limit of 1 returns only the newest entry.
		assertEquals(1, LocalStoreUtils.getPlayables(1).size());
	}

	@Test
	public void dropStorageForgetsAllPlays() {
		play("NEWS001", "NEWS001V1", "A", 1000);
		play("NEWS002", "NEWS002V1", "B", 2000);

		LocalStoreUtils.dropStorage();

		assertTrue(LocalStoreUtils.getPlayables(30).isEmpty());
		// Recording must still work after a drop.
		play("NEWS002", "NEWS002V1", "B", 2000);
		assertEquals(1, LocalStoreUtils.getPlayables(30).size());
	}
}
