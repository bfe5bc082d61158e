/*
 * Drives the feedback activity under Robolectric. Each test gets a freshly set-up page, fills its
 * three text fields by id and taps commit. It then reads what the page reported through the latest
 * toast and through the activity the page started.
 */
package com.lanvezo.IPTVClient.UI.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanvezo.AppTest;
import com.lanvezo.IPTVClient.UI.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback: a filled-in form goes out as mail to the bug_report_email meta-data and the page says
 * so (the checks of empty fields run through the device, in device/MoreTest).
 */
public class FeedBackPageTest extends AppTest {
	private FeedBackPage page;

	@Before
	public void open() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the helpers look them up by id.
		page = Robolectric.buildActivity(FeedBackPage.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private String commit() {
		page.findViewById(R.id.commit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aFilledFormIsMailedAndConfirmed() {
		type(R.id.yijian1, "画面太暗");
		type(R.id.dianhua1, "13800000000");
		type(R.id.youxiang1, "a@b.cn");
		assertEquals(page.getString(R.string.success), commit());
		// getNextStartedActivity returns the first intent the page started that the test has not
		// read yet, so this is the mail the commit launched.
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:bugreport@localhost", mail.getDataString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains("画面太暗"));
		assertTrue(body.contains("13800000000"));
		assertTrue(body.contains("a@b.cn"));
	}
}
