/*
 * Downloads a clip's HLS playlist from the local test server into its movie folder through
 * LiveSession's connect, initCheck and download steps, in that order. Completion and error
 * callbacks are counted in fields. A good clip must end as one file of whole 188-byte transport
 * stream packets, each starting with the sync byte, and its tmp folder must be gone. A clip whose
 * segment or key is missing must throw HttpLiveException, with no completion and no completed
 * file.
 */
package com.lanvezo.common.LocalPlayback.httplive;

import static org.junit.Assert.*;

import android.os.Environment;

import com.lanvezo.AppTest;
import com.lanvezo.common.LocalPlayback.tools.ExternalStorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Offline download of a programme's AES-128 HLS stream, driven as LocalPlaybackService drives it.
 */
public class LiveSessionTest extends AppTest {

	/**
	 * JUnit builds a new test instance for each method, so these counters start at zero in every
	 * test; a low-storage report counts as an error too.
	 */
	private int completed;
	private int errors;

	@Before
	public void roomOnStorage() {
		// Robolectric's StatFs reports no space for paths it was not told about
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
	}

	private LiveSession session(String videoCode) {
		LiveSession s = new LiveSession(ExternalStorageHelper.getMoviesStorageDir(
				RuntimeEnvironment.getApplication(), videoCode));
		s.registerListener(new LiveSession.OnDownloadListener() {
			public void onDownload(double percent) {
			}

			public void onCompleted() {
				completed++;
			}

			public void onError() {
				errors++;
			}

			public void onLowExternalStorage() {
				errors++;
			}
		});
		return s;
	}

	private static String url(String clip) {
		return "http://127.0.0.1:18080/hls/" + clip + "/index.m3u8";
	}

	@Test
	public void downloadsAndDecryptsIntoOneTsFile() throws Exception {
		LiveSession s = session("NEWS002V1");
		s.connect(url("NEWS002V1"));
		assertTrue(s.initCheck());
		// The playlist's segment durations add up to 180 seconds.
		assertEquals(180.0, s.getDuration(), 0.001);
		s.download();

		// download returns only when finished, so the counters are final here.
		assertEquals(1, completed);
		assertEquals(0, errors);
		File file = new File(s.getCompletedFilePath());
		assertEquals("Bestv_Http-180-1-1.bestv", file.getName());
		byte[] ts = read(file);
		assertTrue(ts.length > 0);
		// The decrypted stream must be a whole number of 188-byte packets, each starting with
		// 0x47. Output decrypted with the wrong key would fail these checks.
		assertEquals(0, ts.length % 188);
		for (int i = 0; i < ts.length; i += 188) {
			assertEquals("sync byte at " + i, 0x47, ts[i]);
		}
		assertEquals(s.getRealFileSize(), ts.length);
		// Segments are staged in tmp, which must be gone once they are joined into the completed
		// file.
		assertFalse(new File(file.getParentFile(), "tmp").exists());
	}

	@Test
	public void missingSegmentFailsTheDownload() throws Exception {
		assertFails("MOV030V1");
	}

	@Test
	public void missingKeyFailsTheDownload() throws Exception {
		assertFails("NEWS005V1");
	}

	private void assertFails(String clip) throws Exception {
		LiveSession s = session(clip);
		s.connect(url(clip));
		assertTrue(s.initCheck());
		try {
			s.download();
			fail("download of " + clip + " succeeded");
		} catch (HttpLiveException e) {
			// LocalPlaybackService reports this as onError
		}
		assertEquals(0, completed);
		assertFalse(new File(s.getCompletedFilePath()).exists());
	}

	/**
	 * Loops because one read may return fewer bytes than asked for; it stops at end of file or
	 * when the buffer is full.
	 */
	private static byte[] read(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
		} finally {
			in.close();
		}
		return data;
	}
}
