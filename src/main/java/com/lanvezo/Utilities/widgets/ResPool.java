package com.lanvezo.Utilities.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.eltelin.BCTI_Category;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Epg.IEpgServer;
import com.lanvezo.Utilities.GlobalVar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared resources of the pages: the category tree read from the EPG server, and the images each
 * page (owner) loaded, kept until that page clears its buffer.
 */
public class ResPool
{
	private static final String TAG = "ResPool";

	// top-level categories, loaded from the root category on first use
	private static List<BCTI_Category> m_aryCategoryList = null;

	// sub-categories per category code; a missing entry means "not loaded yet"
	public static Map<String, ArrayList<BCTI_Category>> m_mapSubCategoryList = Collections
			.synchronizedMap(new HashMap<String, ArrayList<BCTI_Category>>());

	// images per owner page, each keyed by its URL
	private static Map<String, Map<String, BitmapDrawable>> m_mapOwnerBuffer = new HashMap<String, Map<String, BitmapDrawable>>();

	/**
	 * The top-level category list. The first call queries the root category from the EPG server
	 * (blocking); a failed query returns an empty list and is retried on the next call.
	 */
	public static synchronized List<BCTI_Category> getCategoryList()
	{
		if (m_aryCategoryList == null)
		{
			List<BCTI_Category> aryCategorys = new ArrayList<BCTI_Category>();
			IEpgServer server = EpgServer.GetEpgServer();
			if (server != null && server.QueryCategoryList(EpgServer.C_USERGROUP_ROOTCATEGORY, aryCategorys))
			{
				m_aryCategoryList = aryCategorys;
			}
			else
			{
				Log.e(TAG, "failed to load the root category list");
				return aryCategorys;
			}
		}
		return m_aryCategoryList;
	}

	/**
	 * The sub-categories of a category. On a miss they are queried from the EPG server (blocking)
	 * and kept in m_mapSubCategoryList. Returns null when the query fails.
	 */
	public static ArrayList<BCTI_Category> getSubCategoryList(String categoryCode)
	{
		ArrayList<BCTI_Category> arySubCategorys = m_mapSubCategoryList.get(categoryCode);
		if (arySubCategorys == null)
		{
			IEpgServer server = EpgServer.GetEpgServer();
			ArrayList<BCTI_Category> aryTmp = new ArrayList<BCTI_Category>();
			if (server != null && server.QueryCategoryList(categoryCode, aryTmp))
			{
				m_mapSubCategoryList.put(categoryCode, aryTmp);
				arySubCategorys = aryTmp;
			}
			else
			{
				Log.e(TAG, "failed to load the sub categories of " + categoryCode);
			}
		}
		return arySubCategorys;
	}

	/**
	 * Downloads and decodes the image at strUrl (blocking) and keeps it in the buffer of strOwner,
	 * so a second request of the same owner for the same URL is served from there. Returns null on
	 * failure.
	 */
	public static BitmapDrawable GetBitmapDrawableWithURL(String strUrl, String strOwner)
	{
		synchronized (m_mapOwnerBuffer)
		{
			Map<String, BitmapDrawable> buffer = m_mapOwnerBuffer.get(strOwner);
			if (buffer != null && buffer.containsKey(strUrl))
			{
				return buffer.get(strUrl);
			}
		}

		BitmapDrawable drawable = null;
		try
		{
			Bitmap bitmap = BitmapWithBytes(readUrl(strUrl));
			if (bitmap != null)
			{
				drawable = new BitmapDrawable(GlobalVar.g_Context.getResources(), bitmap);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "failed to load image " + strUrl);
			e.printStackTrace();
		}

		if (drawable != null)
		{
			synchronized (m_mapOwnerBuffer)
			{
				Map<String, BitmapDrawable> buffer = m_mapOwnerBuffer.get(strOwner);
				if (buffer == null)
				{
					buffer = new HashMap<String, BitmapDrawable>();
					m_mapOwnerBuffer.put(strOwner, buffer);
				}
				buffer.put(strUrl, drawable);
			}
		}
		return drawable;
	}

	/**
	 * Decodes image data. When GlobalVar.g_bScaleImage is set, the image is down-sampled by
	 * GlobalVar.g_nScaleImage.
	 */
	public static Bitmap BitmapWithBytes(byte[] data)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (GlobalVar.g_bScaleImage)
		{
			opts.inSampleSize = GlobalVar.g_nScaleImage;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * Drops the images buffered for strOwner.
	 */
	public static void ClearOwnerBuffer(String strOwner)
	{
		synchronized (m_mapOwnerBuffer)
		{
			Map<String, BitmapDrawable> buffer = m_mapOwnerBuffer.remove(strOwner);
			if (buffer != null)
			{
				buffer.clear();
			}
		}
	}

	private static byte[] readUrl(String strUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
		try
		{
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + strUrl);
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}
			is.close();
			return out.toByteArray();
		}
		finally
		{
			connection.disconnect();
		}
	}
}
