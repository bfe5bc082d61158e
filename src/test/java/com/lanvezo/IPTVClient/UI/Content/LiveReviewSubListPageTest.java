/*
 * Opens the schedule sub-page for the first channel in the EPG server's channel list and polls the
 * main looper until the page hides its loading view. It then walks every row of the selected day's
 * list and classes each row against the current clock by its start and end times. For each row it
 * clicks the play button and checks the button's visibility and the player intent for that class.
 * At the end it requires at least one past row, exactly one live row and at least one future row.
 */
package com.lanvezo.IPTVClient.UI.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListAdapter;

import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Schedule;
import com.eltelin.QueryParam;
import com.lanvezo.AppTest;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Which rows of a channel's schedule play, and how: a past programme plays as catch-up with the
 * review URL the page builds, the programme on now plays live, a future one does not play.
 */
public class LiveReviewSubListPageTest extends AppTest {

	@Test
	public void pastPlaysCatchUpNowPlaysLiveFutureDoesNotPlay() throws Exception {
		QueryParam qp = new QueryParam();
		// Page 1 with a size of 999 asks for the channel list in one query, so get(0) below is the
		// first channel of that answer.
		qp.pageIndex = 1;
		qp.pageSize = 999;
		BCTI_Channel channel = EpgServer.GetEpgServer().QueryChannelList(qp).get(0);
		// the extras LiveReviewPage sends when its row is tapped
		Intent intent = new Intent();
		intent.putExtra("channelCode", channel.getCode());
		intent.putExtra("channelID", channel.getChannelID());
		intent.putExtra("channelName", channel.getName());
		intent.putExtra("liveChannelURL", channel.getUrl1());
		intent.putExtra("reviewchannelURL", channel.getUrl2());
		LiveReviewSubListPage page = Robolectric.buildActivity(LiveReviewSubListPage.class, intent).setup().get();
		View loading = page.findViewById(R.id.loading_livereviewPage);
		// The schedule arrives asynchronously, so the main looper is idled every 20 ms to let its
		// results post back. After 10 seconds the loop gives up, so the assertion below reports a
		// hang instead of blocking.
		for (long end = System.currentTimeMillis() + 10000; loading.getVisibility() == View.VISIBLE
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("schedule not loaded", View.GONE, loading.getVisibility());

		// today's list in the gallery of day lists
		Gallery gallery = (Gallery) page.findViewById(R.id.live_gallery);
		// The gallery's item view is cast to a ListView, and that inner adapter supplies the
		// BCTI_Schedule rows walked below.
		ListAdapter day = ((android.widget.ListView) gallery.getAdapter().getView(gallery.getSelectedItemPosition(),
				null, gallery)).getAdapter();
		// Schedule start and end strings are parsed with this pattern, from year down to second,
		// in the JVM's default time zone.
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
		long now = System.currentTimeMillis();
		int past = 0, live = 0, future = 0;
		for (int i = 0; i < day.getCount(); i++) {
			BCTI_Schedule s = (BCTI_Schedule) day.getItem(i);
			long start = time.parse(s.getStarttime()).getTime();
			long stop = time.parse(s.getEndtime()).getTime();
			View play = day.getView(i, null, null).findViewById(R.id.livereview_sub_play);
			// performClick runs the click listener whatever the view's visibility. So for a future
			// row, the assertNull below checks that the listener itself starts nothing, not just
			// that the button is hidden.
			play.performClick();
			Intent started = shadowOf(page).getNextStartedActivity();
			// A start after now is future; otherwise an end after now is live; otherwise the row
			// is past. A programme ending exactly at now counts as past.
			if (start > now) {
				future++;
				assertEquals(s.getName(), View.GONE, play.getVisibility());
				assertNull(s.getName(), started);
			} else if (stop > now) {
				live++;
				assertEquals(View.VISIBLE, play.getVisibility());
				assertEquals("com.lanvezo.player.PlayVideo", started.getAction());
				assertEquals(channel.getUrl1(), started.getStringExtra("play_url"));
				assertTrue(started.getBooleanExtra("live", false));
			} else {
				past++;
				assertEquals(View.VISIBLE, play.getVisibility());
				// The expected catch-up URL is the review base URL, then the channel ID, fixed
				// source, client and resolution parameters, then start and end in epoch seconds.
				// For example, a start of 90000 ms becomes starttime=90.
				assertEquals(channel.getUrl2() + "?code=" + channel.getChannelID()
						+ "&source=BesTV&client=1&resolution=1&starttime=" + start / 1000 + "&endtime=" + stop / 1000,
						started.getStringExtra("play_url"));
				assertFalse(started.getBooleanExtra("live", true));
				assertEquals(s.getStarttime(), started.getStringExtra("starttime"));
				// Only the first past row is fetched over HTTP, so the test makes a single request
				// for playlist content.
				if (past == 1) {
					// the stand-in serves the recorded programme at that URL
					assertTrue(get(started.getStringExtra("play_url")).startsWith("#EXTM3U"));
				}
			}
		}
		assertTrue(past > 0);
		// Exactly one row must contain the current instant, so a gap in the schedule at this
		// moment fails the test.
		assertEquals(1, live);
		assertTrue(future > 0);
	}

	/**
	 * Fetches the URL and returns its body decoded as UTF-8, failing unless the status is 200. The
	 * read loop ends when read returns -1 at end of stream.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
