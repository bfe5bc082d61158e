package com.lanvezo.player.download;

import static org.junit.Assert.*;

import android.os.Environment;

import com.lanvezo.AppTest;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.player.download.Interface.IDTA;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The download service's HLS download of a programme: each clip of its playlist into the cache. */
public class DTATest extends AppTest {

	/** The clips of a programme missing its second segment: the others are fetched and the download ends. */
	@Test
	public void fetchesTheClipsThatLoadAndEndsPastOneThatFails() throws Exception {
		// Robolectric's storage is unmounted, and its StatFs reports no space for paths it was not told about
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		File dir = new File(GlobalVar.GetM3u8CacheDir(), "MOV030");
		for (File f : dir.exists() ? dir.listFiles() : new File[0]) {
			f.delete();
		}
		final Set<Integer> fetched = new TreeSet<Integer>();
		final IDTA.IObserverDTA observer = new IDTA.IObserverDTA() {
			public void willInit(String itemCode) {
			}

			public void didInit(String itemCode, List<Long> bandwidthList, int filesize, int ts_counts) {
			}

			public void doingDownload(String itemCode, int progress, int index, long bitRate) {
			}

			public void willDownload(String itemCode, int index, long bitRate) {
			}

			public void didDownload(String itemCode, int index) {
				fetched.add(index);
			}

			public void onLowSDCard(String itemCode) {
			}

			public void onCompleted(String itemCode) {
			}
		};
		Thread download = new Thread() {
			public void run() {
				new DTA().Init("http://127.0.0.1:18080/hls/MOV030V1/index.m3u8", "MOV030", observer);
			}
		};
		download.start();
		download.join(60000);
		assertFalse("the download never ended", download.isAlive());
		// 180 s in clips of 10 s, the second of which the server doesn't have
		assertEquals(17, fetched.size());
		assertFalse(fetched.contains(1));
		List<String> index = Files.readAllLines(new File(dir, "index.m3u8").toPath());
		assertEquals("#EXTM3U", index.get(0));
	}
}
