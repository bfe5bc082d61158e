package com.lanvezo.common.asyncImage;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.lanvezo.Utilities.MD5;

import java.io.File;

/**
 * Memory cache of decoded bitmaps (LRU, sized in kilobytes) and disk cache of the downloaded image
 * files, one file per URL named by the MD5 of the URL.
 */
public class ImageCache {

	// default memory cache size, in kilobytes
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;

	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskCacheDir;

	public ImageCache(ImageCacheParams cacheParams) {
		mDiskCacheDir = cacheParams.diskCacheDir;
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// in kilobytes, at least one so that every entry counts
				int size = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				return size == 0 ? 1 : size;
			}
		};
	}

	public void addBitmapToMemCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(data, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	/**
	 * The disk cache file of data (which may not exist yet). The cache directory is created when
	 * missing.
	 */
	public File getDiskCacheFile(String data) {
		if (!mDiskCacheDir.exists()) {
			mDiskCacheDir.mkdirs();
		}
		return new File(mDiskCacheDir, hashKeyForDisk(data));
	}

	/**
	 * MD5 of the key as hex, usable as a file name.
	 */
	public static String hashKeyForDisk(String key) {
		return MD5.getMD5(key.getBytes());
	}

	/**
	 * Parameters of an ImageCache: the disk cache directory (the app's cache directory plus a
	 * unique name) and the memory cache size.
	 */
	public static class ImageCacheParams {
		public File diskCacheDir;
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * Sizes the memory cache as a share of the memory class of the app.
		 *
		 * @param percent share of the memory class, e.g. 0.25f
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			memCacheSize = Math.round(percent * memClass * 1024);
		}
	}
}
