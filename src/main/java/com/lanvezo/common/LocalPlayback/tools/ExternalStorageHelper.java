package com.lanvezo.common.LocalPlayback.tools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.lanvezo.player.download.Cache;

import java.io.File;

/**
 * Directories and free space on the external storage used by the offline downloads.
 */
public class ExternalStorageHelper {

	private static final String BI_CACHE_DIR = "BI";

	/**
	 * Returns parent/name, creating it when missing.
	 */
	public static File getStorageDir(File parent, String name) {
		File dir = new File(parent, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The download directory of one video: &lt;external files&gt;/Movies/&lt;videoCode&gt;, created
	 * when missing.
	 */
	public static File getMoviesStorageDir(Context context, String videoCode) {
		return getStorageDir(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), videoCode);
	}

	/**
	 * The directory for the access-log files of one video: &lt;external cache&gt;/BI/&lt;videoCode&gt;,
	 * or the BI directory itself when no video code is given. Created when missing.
	 */
	public static File getBICacheStorageDir(Context context, String videoCode) {
		File root = getStorageDir(context.getExternalCacheDir(), BI_CACHE_DIR);
		if (videoCode == null || videoCode.length() == 0) {
			return root;
		}
		return getStorageDir(root, videoCode);
	}

	/**
	 * Deletes a file, or a directory with everything below it.
	 */
	public static boolean deleteDir(File dir) {
		return Cache.RemoveDir(dir.getPath());
	}

	/**
	 * Free bytes on the external storage.
	 */
	public static long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
