/*
 * Opens the search activity with a fresh search interface and checks, through its views, the
 * hot-key grid, the result list and the result count label. Results arrive asynchronously, so each
 * check polls the main looper until the expected count text or adapter size appears, failing after
 * 10 seconds. The tests cover a hot-key tap, paging on scroll, and a second search issued before
 * the first has answered.
 */
package com.lanvezo.IPTVClient.UI.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltelin.BCTI_Item;
import com.lanvezo.AppTest;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.IPTVClient.UI.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Search: the hot keys from the hot-key server the settings name, and results 15 a page, the next
 * page appended when the list is scrolled to its end.
 */
public class SearchPageTest extends AppTest {

	private SearchPage page;
	private ListView results;
	private TextView count;

	@Before
	public void openPage() throws Exception {
		// the search interface keeps the EpgServer it was made with
		reset(EpgFactory.class, "m_epgSearchPage");
		page = Robolectric.buildActivity(SearchPage.class).setup().get();
		// The result list and the count label are looked up once per test and polled by the waits
		// below.
		results = (ListView) page.findViewById(R.id.list_search_result);
		count = (TextView) page.findViewById(R.id.search_res);
	}

	/**
	 * Idles before each check so results delivered from the background reach the views first. fail
	 * names what never arrived.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail(what);
	}

	@Test
	public void hotKeyTapListsItsProgrammes() throws Exception {
		final GridView hotKeys = (GridView) page.findViewById(R.id.grid_search_hot_key);
		// Waits for all eight hot keys; each grid cell is a TextView holding one key.
		waitFor("no hot keys", () -> hotKeys.getAdapter().getCount() == 8);
		assertEquals("雾都", ((TextView) hotKeys.getAdapter().getView(0, null, hotKeys)).getText().toString());

		// performItemClick with a null view and position 0 runs the grid's item click listener as
		// a tap on the first key would.
		hotKeys.performItemClick(null, 0, 0);
		waitFor("no results", () -> count.getText().toString().equals("共找到1个结果"));
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("MOV001", ((BCTI_Item) results.getAdapter().getItem(0)).getCode());
	}

	@Test
	public void loadsFifteenAPageAndAppendsTheNextOnScroll() throws Exception {
		((EditText) page.findViewById(R.id.input_search)).setText("剧");
		page.findViewById(R.id.search_button).performClick();
		waitFor("no first page", () -> count.getText().toString().equals("共找到21个结果"));
		// 15 programmes and the row that asks for the next page
		assertEquals(16, results.getAdapter().getCount());
		// Index 21 lies past the 16 rows, and the adapter answers null for it rather than
		// throwing.
		assertNull(results.getAdapter().getItem(15 + 6));
		BCTI_Item first = (BCTI_Item) results.getAdapter().getItem(0);

		// Selecting the extra row at position 15 scrolls the list to its end and asks for the next
		// page. The 6 remaining results replace that row, giving 15 + 6 = 21 rows.
		results.setSelection(15);
		waitFor("no second page", () -> results.getAdapter().getCount() == 21);
		// assertSame shows the second page was appended to the data already held rather than
		// reloading the first page.
		assertSame(first, results.getAdapter().getItem(0));
		assertNotNull(results.getAdapter().getItem(20));
		assertEquals("共找到21个结果", count.getText().toString());
	}

	/** A search started before the last one came back: only the newer one is listed. */
	@Test
	public void aNewSearchReplacesOneStillPending() throws Exception {
		EditText input = (EditText) page.findViewById(R.id.input_search);
		input.setText("剧");
		page.findViewById(R.id.search_button).performClick();
		// The second search is issued before the first has been delivered. After the newer result
		// shows, half a second more and another idle let any late answer to the first search
		// arrive, and the label and the single row must still match the newer search.
		input.setText("雾都");
		page.findViewById(R.id.search_button).performClick();
		waitFor("no results", () -> count.getText().toString().equals("共找到1个结果"));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("共找到1个结果", count.getText().toString());
		assertEquals(1, results.getAdapter().getCount());
	}
}
