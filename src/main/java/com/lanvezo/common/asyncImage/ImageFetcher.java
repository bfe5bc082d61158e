package com.lanvezo.common.asyncImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews. A bitmap comes from the memory cache, else (on a
 * background thread) from the disk cache, else it is downloaded into the disk cache first. Bitmaps
 * are down-sampled to the requested size. The loading image is shown meanwhile, and a view that
 * was given another URL in the meantime keeps its newer image.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private static final int THREAD_COUNT = 3;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private Context mContext;
	private ImageCache mImageCache;
	private int mLoadingImageResId;

	private ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// the URL each view was last asked to show
	private Map<ImageView, String> mPendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageFetcher(Context context) {
		mContext = context;
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	/**
	 * Shows the image at url in imageView, down-sampled to about reqWidth x reqHeight. Must be
	 * called on the main thread.
	 */
	public void loadImage(final String url, final int reqWidth, final int reqHeight, final ImageView imageView) {
		if (url == null) {
			return;
		}

		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			mPendingViews.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}

		if (url.equals(mPendingViews.get(imageView))) {
			// already loading
			return;
		}
		mPendingViews.put(imageView, url);
		imageView.setImageResource(mLoadingImageResId);

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!url.equals(mPendingViews.get(imageView))) {
					return;
				}
				final Bitmap result = processBitmap(url, reqWidth, reqHeight);
				if (result != null) {
					mImageCache.addBitmapToMemCache(url, result);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mPendingViews.get(imageView))) {
							mPendingViews.remove(imageView);
							if (result != null) {
								imageView.setImageBitmap(result);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Decodes the disk cache file of url, downloading it first when missing. Returns null on
	 * failure.
	 */
	private Bitmap processBitmap(String url, int reqWidth, int reqHeight) {
		File file = mImageCache.getDiskCacheFile(url);
		if (!file.exists() && !downloadToFile(url, file)) {
			return null;
		}
		Bitmap bitmap = decodeSampledBitmapFromFile(file.getPath(), reqWidth, reqHeight);
		if (bitmap == null) {
			// not an image, or a broken file: fetch it again next time
			file.delete();
		}
		return bitmap;
	}

	private boolean downloadToFile(String urlString, File file) {
		// one temporary file per thread, as two threads may fetch the same URL
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, urlString + " returned " + conn.getResponseCode());
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.w(TAG, "download " + urlString + " failed: " + e);
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * The largest power of 2 that keeps both sides at least as large as requested.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
