/*
 * An ImageView that loads its picture from a URL through one ImageFetcher shared by every instance
 * in the process. The first view constructed builds that fetcher with a cache named by
 * IMAGE_CACHE_DIR, a memory cache set to 0.25 of available memory, and a default loading drawable;
 * later views reuse it. setImageUrl asks the fetcher for an image sized to the view.
 */
package com.lanvezo.common.asyncImage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanvezo.comm.R;

public class AsyncImageView extends ImageView {

	private static final String TAG = "AsyncImageView";

	private static final String IMAGE_CACHE_DIR = "images";

	/**
	 * Static, so it lives as long as the class and is created only once, by the first init call
	 * that finds it null.
	 */
	private static ImageFetcher	sImageFetcher;

	public AsyncImageView(Context context) {
		super(context);
		init();
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		if (sImageFetcher == null) {
			// The view's context must be an Activity, or this cast throws; only its application
			// context is kept by the fetcher.
			Activity activity = (Activity) getContext();
			Context context = activity.getApplicationContext();

			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
			cacheParams.setMemCacheSizePercent(context, 0.25f);

			sImageFetcher = new ImageFetcher(context);
			sImageFetcher.addImageCache(cacheParams);
			sImageFetcher.setLoadingImage(R.drawable.loading_default);
		}
	}
	
	public void setImageUrl(String url) {
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		// Before layout the measured size is 0, so the request is made with no size limit instead
		// of a zero-sized one.
		if (width == 0 || height == 0) {
			width = Integer.MAX_VALUE;
			height = Integer.MAX_VALUE;
		}
		
		Log.i(TAG, "[" + width + ", " + height + "]");
		sImageFetcher.loadImage(url, width, height, this);
	}

}
