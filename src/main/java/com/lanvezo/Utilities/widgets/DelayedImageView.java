/*
 * Shows a loading drawable until an image is set, and turns setImageURI into a two-step lookup. It
 * first tries a file in the image cache directory named by Debug.MD5Encode of the URL's path part,
 * decoding and showing it directly. Otherwise the URL is handed to ImageCache2. Subclasses can
 * reshape cache-decoded bitmaps by overriding transformBitmap.
 */
package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.comm.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class DelayedImageView extends ImageView
{
	public static String TAG = "DelayedImageView";
	public DelayedImageView(Context context) {
		super(context);
		init();
	}
	
	public DelayedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	
	
	public DelayedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}	

	// show the default loading image until a real one is set
	private void init(){
		
		if( getDrawable() == null ){
			setImageResource( R.drawable.loading_default );	
			requestLayout();
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {

		loadImage(uri);
	}
	
	public synchronized void loadImage(Uri uri)
	{
		// ImageCache2 is called with a null URL before any lookup, including when uri is null.
		ImageCache2.getImage(DelayedImageView.this, null);

		if( uri != null )
		{
			//check if exists in cache
			File cachefile = null;
			BufferedInputStream bis = null;
			try {
				// The key uses URL.getFile (path plus query), so the host is not part of the file
				// name; an unparsable string leaves cachefile null, and the second parse below
				// fails too, so nothing loads.
				URL url = new URL(uri.toString());
				String filename = url.getFile();
				cachefile = new File(GlobalVar.GetImageCacheDir(), Debug.MD5Encode(filename));
			} catch (MalformedURLException e) {

				e.printStackTrace();
			}
			byte[] data = null;
			if(cachefile != null && cachefile.canRead())
			{
				try {
					// A file longer than Integer.MAX_VALUE bytes cannot fit one array, so it is
					// logged and treated as a miss.
					if(cachefile.length() > Integer.MAX_VALUE)
					{
						Log.e(TAG, "Cache file size exceeds limit: " + cachefile.length());
					}
					else
					{
						bis = new BufferedInputStream(new FileInputStream(cachefile));
						data = new byte[(int) cachefile.length()];
						bis.read(data);
					}
				} catch (IOException e) {
					Log.i(TAG, "Failed loading from cache: " + cachefile.toString());
					e.printStackTrace();
				} finally {
					if(bis != null)
					{
						try {
							bis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if(data != null)
				{
					Bitmap bitmap = null;
					// Decode errors are swallowed so an unreadable cache file falls through to the
					// ImageCache2 request.
					try{
						bitmap = ResPool.BitmapWithBytes(data);
					}catch(Exception e){
					}
					if(bitmap != null)
					{
						bitmap = transformBitmap(bitmap);
						Resources rsc = GlobalVar.g_Context.getResources();
						Drawable d = new BitmapDrawable(rsc, bitmap);
						if(d != null)
						{
							setImageDrawable(d);
							// The background is cleared once the real image shows, and returning
							// skips the ImageCache2 request.
							setBackgroundDrawable(null);
							return;
						}
					}
				}
			}
			// not in cache, hand the URL over to ImageCache2
			try {
				URL url = new URL(uri.toString());
				ImageCache2.getImage(DelayedImageView.this, url);
			} catch (MalformedURLException e) {

				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Subclass hook; the default returns the bitmap unchanged, and here it runs only on images
	 * read from the cache file.
	 */
	protected Bitmap transformBitmap(Bitmap srcBitmap)
	{
		return srcBitmap;
	}
}
