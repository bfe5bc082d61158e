/*
 * Produces a Drawable for a URL, first from a cache file in the given directory and otherwise by
 * an HTTP download that writes the bytes into that file as they arrive. The cache file is named by
 * Debug.MD5Encode of the URL's path and query. doTask first decodes the cached bytes with
 * ResPool.BitmapWithBytes; when that yields no bitmap it downloads and decodes with BitmapFactory,
 * and it can mirror the result through ReflectedImageView. A null Drawable means the data could
 * not be fetched or decoded, or an IOException was caught.
 */
package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanvezo.Utilities.Debug;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadImageTask {
	private static final String TAG = "LoadImageTask";
	private File s_cachedir;
	private Context m_context;

	public LoadImageTask(File cachedir, Context context) {
		s_cachedir = cachedir;
		m_context = context;
	}

	protected byte[] retrieveImageData(URL imageUrl) throws IOException {
		String filename = imageUrl.getFile();
		File cachefile = new File(s_cachedir, Debug.MD5Encode(filename));
		// createNewFile also returns false when the file already exists; the download below
		// overwrites it either way.
		if (!cachefile.createNewFile()) {
			Log.i(TAG, "Can't create cache file " + cachefile);
		}

		HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
		InputStream is = connection.getInputStream();
		int fileSize = connection.getContentLength();

		// Without a Content-Length header the length is -1, so nothing is read and doTask returns
		// null.
		if (fileSize < 0)
			return null;

		BufferedInputStream istream;
		OutputStream os = null;

		// Try to cache the image data to SD card
		try {
			os = new FileOutputStream(cachefile);
		} catch (Exception e) {
			Log.i(TAG, "Can't open " + cachefile.toString() + " for writing");
			e.printStackTrace();
		}

		ByteArrayOutputStream imageData = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		istream = new BufferedInputStream(is);
		int bytesRead = 0;
		int offset = 0;
		try {
			// Reads stop at the declared length: for 20000 bytes the reads ask for 8192, 8192 and
			// then 3616.
			while ((bytesRead != -1) && (offset < fileSize)) {
				bytesRead = istream.read(buffer, 0, Math.min(buffer.length, fileSize - offset));
				if (bytesRead == -1)
					break;
				imageData.write(buffer, 0, bytesRead);
				// A failing cache write is only logged; the copy in memory still completes.
				if (os != null) {
					try {
						os.write(buffer, 0, bytesRead); // try to cache the
																// image data to
																// SD card
					} catch (IOException e) {
						Log.d(TAG, "Writing to SDcard failed.");
					}
				}
				offset += bytesRead;
			}
		} finally {
			// Closed also when the read fails part way; a copy cut short is not kept in the cache.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (offset < fileSize) {
				cachefile.delete();
			}
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null)
				connection.disconnect();
		}

		return imageData.toByteArray();
	}

	private byte[] loadFromCache(File cachefile) {
		BufferedInputStream is;
		byte[] bytes = null;
		try {
			// A byte array is indexed by int, so longer files cannot be loaded and count as a
			// cache miss.
			if (cachefile.length() > Integer.MAX_VALUE) {
				Log.e(TAG, "Cache file size exceeds limit: " + cachefile.length());
				return null;
			}
			is = new BufferedInputStream(new FileInputStream(cachefile));
			bytes = new byte[(int) cachefile.length()];
			is.read(bytes);
			is.close();
		} catch (IOException e) {
			Log.i(TAG, "Failed loading from cache: " + cachefile.toString());
			e.printStackTrace();
			bytes = null;
		}
		return bytes;
	}

	public Drawable doTask(URL imageUrl) {
		return doTask(imageUrl, false);
	}

	/**
	 * @param bReflected
	 *            Take the image as mirror.
	 */
	public Drawable doTask(URL imageUrl, boolean bReflected) {
		BitmapDrawable image = null;
		try {
			String filename = imageUrl.getFile();
			File cachefile = new File(s_cachedir, Debug.MD5Encode(filename));
			byte[] bytes = null;
			if (cachefile.canRead()) {
				bytes = loadFromCache(cachefile);
			}
			Bitmap bitmap = null;
			try {
				// Anything BitmapWithBytes throws is ignored; a null bitmap leads to the download
				// below.
				bitmap = ResPool.BitmapWithBytes(bytes);
			} catch (Exception e) {

			}

			if (bitmap == null) {
				bytes = retrieveImageData(imageUrl);
				if (bytes == null)
					return null;
				// decodeByteArray returns null for data it cannot decode, and then null is
				// returned.
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}

			if (bitmap != null) {
				if (bReflected) {
					bitmap = ReflectedImageView.createReflectedImage(bitmap);
				}
				// Wrapping with the context's resources gives the drawable the display density.
				Resources rsc = m_context.getResources();
				image = new BitmapDrawable(rsc, bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
}
