package com.lanvezo.common.asyncImage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.lanvezo.AppTest;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.DelayedImageView;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Posters and icons load from the image server into the two image views the pages use.
 */
public class ImageLoadingTest extends AppTest {

	// a programme poster the catalog hands out: 160 x 220
	private static final String POSTER = "http://127.0.0.1:18080/img/poster/NEWS002.png";

	private Activity activity;

	@Before
	public void setUpActivity() throws Exception {
		reset(AsyncImageView.class, "sImageFetcher");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void asyncImageViewShowsTheDownloadedImage() throws Exception {
		AsyncImageView view = new AsyncImageView(activity);
		view.setImageUrl(POSTER);
		assertLoaded(view);
	}

	@Test
	public void delayedImageViewShowsTheDownloadedImage() throws Exception {
		// the view reads its own disk cache first; start without it so the image comes from the server
		new File(GlobalVar.GetImageCacheDir(), Debug.MD5Encode(new URL(POSTER).getFile())).delete();
		DelayedImageView view = new DelayedImageView(activity);
		view.setImageURI(Uri.parse(POSTER));
		assertLoaded(view);
	}

	private static void assertLoaded(ImageView view) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Bitmap bitmap = null;
		while (bitmap == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Drawable d = view.getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160) {
				bitmap = ((BitmapDrawable) d).getBitmap();
			} else {
				Thread.sleep(20);
			}
		}
		assertNotNull("no image after 10 s", bitmap);
		assertEquals(220, bitmap.getHeight());
	}
}
