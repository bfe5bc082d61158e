/*
 * Caches EPG items, category item pages, live and radio channel pages and channel schedules as
 * Java-serialized files under one root directory, with one subdirectory per kind of data. Each
 * save method creates its subdirectory if needed, deletes any existing file for the key and writes
 * the object with ObjectOutputStream. Each get method rebuilds the same file name and reads the
 * object back, giving null on a missing file or a read error. Keys are built by joining the
 * arguments into a file name, and isInsideDir rejects names that resolve outside the intended
 * subdirectory.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Filter;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Schedule;
import com.eltelin.BCTI_ScheduleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class EpgCache implements IEpgCache {

	/**
	 * Root of all cache subdirectories; every path appends a subdirectory name that begins with a
	 * slash.
	 */
	private String m_strCacheDir = "";

	/**
	 * Clear runs on construction, so files an earlier instance left in those subdirectories on the
	 * same root are removed before any use.
	 */
	public EpgCache(String strCacheDir) {
		m_strCacheDir = strCacheDir;
		Clear();
	}

	/**
	 * Deletes the direct files of each listed subdirectory through clearDir; the directories
	 * themselves stay.
	 */
	public void Clear() {
		clearDir(m_strCacheDir + "/categorys/");
		clearDir(m_strCacheDir + "/items/");
		clearDir(m_strCacheDir + "/categoryitems/");
		clearDir(m_strCacheDir + "/livechannel/");
		clearDir(m_strCacheDir + "/livechannelschedule/");
		clearDir(m_strCacheDir + "/radiochannel/");
	}

	public BCTI_Item GetItem(String strItemCode) {
		return getItemFromCache(strItemCode);
	}

	public boolean SaveItem(String strItemCode, BCTI_Item item) {
		return saveItemToCache(strItemCode, item);
	}

	public List<BCTI_Item> GetCategoryItems(String strCategoryCode) {
		// Unpaged key: the file name is the bare category code, as written by the two-argument
		// SaveCategoryItems; paged results use longer names, so the two forms never share a file.
		String strFn = m_strCacheDir + "/categoryitems/" + strCategoryCode;
		// A code of "../items/x" resolves into the items directory and returns null without
		// reading; an empty code resolves to categoryitems itself and is rejected too.
		if (!isInsideDir(m_strCacheDir + "/categoryitems/", strFn))
			return null;
		List<BCTI_Item> aryItems = null;

		File f = new File(strFn);
		boolean bExist = f.exists();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			if (bExist) {
				fis = new FileInputStream(strFn);
				ois = new ObjectInputStream(fis);
				try {
					// The cast is unchecked, so a file holding a non-List object fails with
					// ClassCastException, which isn't caught; only ClassNotFoundException and
					// IOException leave the result null.
					aryItems = (List<BCTI_Item>) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				ois.close();
				fis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return aryItems;
	}
	
	public List<BCTI_Item> GetCategoryItems(String strCategoryCode,int nPageIndex,int nPageSize,boolean withDetail) {
		// Example: code SMG_MOVIE_BIG, page 1, size 20, withDetail true gives
		// categoryitems/SMG_MOVIE_BIG_1_20_true, the same name the paged SaveCategoryItems builds
		// for those arguments.
		String strFn = m_strCacheDir + "/categoryitems/" + strCategoryCode+"_"+nPageIndex+"_"+nPageSize+"_"+withDetail;
		if (!isInsideDir(m_strCacheDir + "/categoryitems/", strFn))
			return null;
		List<BCTI_Item> aryItems = null;

		File f = new File(strFn);
		boolean bExist = f.exists();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			if (bExist) {
				fis = new FileInputStream(strFn);
				ois = new ObjectInputStream(fis);
				try {
					aryItems = (List<BCTI_Item>) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				ois.close();
				fis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return aryItems;
	}
	
	public List<BCTI_Channel> GetLiveChannels(int nPageIndex,int nPageSize){
		// The key joins index and size with no separator: page 1, size 20 gives livechannel/120.
		// It is built only from integers, and no isInsideDir check is made.
		String strFn = m_strCacheDir + "/livechannel/" + nPageIndex+""+nPageSize;
		List<BCTI_Channel> aryItems = null;

		File f = new File(strFn);
		boolean bExist = f.exists();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			if (bExist) {
				fis = new FileInputStream(strFn);
				ois = new ObjectInputStream(fis);
				try {
					aryItems = (List<BCTI_Channel>) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				ois.close();
				fis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return aryItems;
	}
	
	public List<BCTI_Channel> GetRadioChannels(int nPageIndex,int nPageSize){
		// Same key scheme as GetLiveChannels but under radiochannel/, matching SaveRadioChannels.
		String strFn = m_strCacheDir + "/radiochannel/" + nPageIndex+""+nPageSize;
		List<BCTI_Channel> aryItems = null;

		File f = new File(strFn);
		boolean bExist = f.exists();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			if (bExist) {
				fis = new FileInputStream(strFn);
				ois = new ObjectInputStream(fis);
				try {
					aryItems = (List<BCTI_Channel>) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				ois.close();
				fis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return aryItems;
	}

	public List<BCTI_Schedule> GetChannelSchedule(String strChannelCode,
			String strStartTime, String strEndTime) {
		// substring starts at the first slash and keeps it: code "a/b" with start "S" and end "E"
		// gives livechannelschedule//bSE, which File resolves to livechannelschedule/bSE. A code
		// without a slash makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		String strFn = m_strCacheDir + "/livechannelschedule/" + strChannelCode.substring(strChannelCode.indexOf("/"))
				+ strStartTime + strEndTime;
		if (!isInsideDir(m_strCacheDir + "/livechannelschedule/", strFn))
			return null;
		List<BCTI_Schedule> aryItems = null;

		File f = new File(strFn);
		boolean bExist = f.exists();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			if (bExist) {
				fis = new FileInputStream(strFn);
				ois = new ObjectInputStream(fis);
				try {
					aryItems = (List<BCTI_Schedule>) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				ois.close();
				fis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return aryItems;
	}
	
	
	// Only the schedule info is cached here; the returned list stays null.
	public List<BCTI_Schedule> GetChannelSchedule_v2(String strChannelCode,
			String strStartTime, String strEndTime,BCTI_ScheduleInfo info) {
		// Here the slash is dropped: "a/b" gives bSE for start S and end E. A code without a slash
		// yields the whole code, because -1 plus one is 0.
		String strFn = m_strCacheDir + "/livechannelschedule_v2/" + strChannelCode.substring(strChannelCode.indexOf("/") + 1)
				+ strStartTime + strEndTime;
		if (!isInsideDir(m_strCacheDir + "/livechannelschedule_v2/", strFn))
			return null;
		List<BCTI_Schedule> aryItems = null;

		File f = new File(strFn);
		boolean bExist = f.exists();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			if (bExist) {
				fis = new FileInputStream(strFn);
				ois = new ObjectInputStream(fis);
				try {
					// The cached dates are copied into the caller's object. On a miss or a read
					// error, the caller's info is left unchanged.
					BCTI_ScheduleInfo tmp = (BCTI_ScheduleInfo)ois.readObject();
					info.setStartDate(tmp.getStartDate());
					info.setEndDate(tmp.getEndDate());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				ois.close();
				fis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return aryItems;
	}

	/**
	 * The old file is deleted and a fresh one written, so a cached page is replaced whole. true is
	 * returned only after the write, flush and both closes succeed.
	 */
	public boolean SaveCategoryItems(String strCategoryCode,int nPageIndex,int nPageSize,boolean withDetail,
			List<BCTI_Item> aryItem) {
		boolean bResult = false;

		String strDir = m_strCacheDir + "/categoryitems/";
		if (!checkAndCreateDir(strDir))
			return false;
		
		String strFn = strDir + strCategoryCode+"_"+nPageIndex+"_"+nPageSize+"_"+withDetail;
		if (!isInsideDir(strDir, strFn))
			return false;
		File f = new File(strFn);
		if (f.exists()) {
			// The delete result is ignored; FileOutputStream truncates an existing file anyway.
			f.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFn);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(aryItem);
			oos.flush();
			oos.close();
			fos.close();

			bResult = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}

	/**
	 * Unpaged variant that writes the bare category code name read back by the one-argument
	 * GetCategoryItems.
	 */
	public boolean SaveCategoryItems(String strCategoryCode,
			List<BCTI_Item> aryItem) {		
		boolean bResult = false;

		String strDir = m_strCacheDir + "/categoryitems/";
		if (!checkAndCreateDir(strDir))
			return false;
		
		String strFn = strDir + strCategoryCode;
		if (!isInsideDir(strDir, strFn))
			return false;
		File f = new File(strFn);
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFn);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(aryItem);
			oos.flush();
			oos.close();
			fos.close();

			bResult = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	public boolean SaveLiveChannels(int nPageIndex,int nPageSize,
			List<BCTI_Channel> aryItem) {		
		boolean bResult = false;

		String strDir = m_strCacheDir + "/livechannel/";
		// The directory is created on the first save; like GetLiveChannels, the integer key gets
		// no isInsideDir check.
		if (!checkAndCreateDir(strDir))
			return false;
		
		String strFn = strDir + nPageIndex+""+nPageSize;
		File f = new File(strFn);
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFn);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(aryItem);
			oos.flush();
			oos.close();
			fos.close();

			bResult = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	public boolean SaveRadioChannels(int nPageIndex,int nPageSize,
			List<BCTI_Channel> aryItem) {		
		boolean bResult = false;

		String strDir = m_strCacheDir + "/radiochannel/";
		if (!checkAndCreateDir(strDir))
			return false;
		
		String strFn = strDir + nPageIndex+""+nPageSize;
		File f = new File(strFn);
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFn);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(aryItem);
			oos.flush();
			oos.close();
			fos.close();

			bResult = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}

	public boolean SaveChannelSchedule(String strChannelCode,
			 String strStartTime,
			 String strEndTime,
			List<BCTI_Schedule> aryItem) {
		boolean bResult = false;

		String strDir = m_strCacheDir + "/livechannelschedule/";
		if (!checkAndCreateDir(strDir))
			return false;
		
		// Builds the same slash-keeping name as GetChannelSchedule, so the code must contain a
		// slash here too.
		String strFn = strDir + strChannelCode.substring(strChannelCode.indexOf("/")) + strStartTime + strEndTime;
		if (!isInsideDir(strDir, strFn))
			return false;
		File f = new File(strFn);
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFn);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(aryItem);
			oos.flush();
			oos.close();
			fos.close();

			bResult = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	public boolean SaveChannelSchedule_v2(String strChannelCode,
			 String strStartTime,
			 String strEndTime,
			List<BCTI_Schedule> aryItem,
			BCTI_ScheduleInfo info) {
		boolean bResult = false;

		String strDir = m_strCacheDir + "/livechannelschedule_v2/";
		if (!checkAndCreateDir(strDir))
			return false;
		
		// Builds the slash-dropping name that GetChannelSchedule_v2 rebuilds. The object stored is
		// a BCTI_ScheduleInfo, which matches that reader's cast.
		String strFn = strDir + strChannelCode.substring(strChannelCode.indexOf("/") + 1) + strStartTime + strEndTime;
		if (!isInsideDir(strDir, strFn))
			return false;
		File f = new File(strFn);
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFn);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(info);
			oos.flush();
			oos.close();
			fos.close();

			bResult = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}

	/**
	 * Deletes the directory's direct entries and stops at the first one that fails, leaving the
	 * later ones. A missing directory makes listFiles return null, and the method returns at once.
	 * A subdirectory with contents can't be removed by File.delete.
	 */
	private void clearDir(String strDir) {
		File directory = new File(strDir);
		File[] files = directory.listFiles();
		if (files == null || files.length == 0)
			return;

		boolean bDoing = true;

		for (File file : files) {
			bDoing = file.delete();
			if (!bDoing)
				return;
		}
	}

	/**
	 * Backs GetItem: reads items/<code> as a single BCTI_Item. It returns null when the name
	 * escapes items/, the file is absent or reading fails.
	 */
	private BCTI_Item getItemFromCache(String strItemCode) {
		String strFn = m_strCacheDir + "/items/" + strItemCode;
		if (!isInsideDir(m_strCacheDir + "/items/", strFn))
			return null;
		BCTI_Item item = null;

		File f = new File(strFn);
		boolean bExist = f.exists();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			if (bExist) {
				fis = new FileInputStream(strFn);
				ois = new ObjectInputStream(fis);
				try {
					item = (BCTI_Item) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				ois.close();
				fis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Backs SaveItem with the same delete-then-write steps as the list savers, keyed by item code
	 * under items/.
	 */
	private boolean saveItemToCache(String strItemCode, BCTI_Item item) {
		boolean bResult = false;

		String strDir = m_strCacheDir + "/items/";
		if (!checkAndCreateDir(strDir))
			return false;
		
		String strFn = strDir + strItemCode;
		if (!isInsideDir(strDir, strFn))
			return false;
		File f = new File(strFn);
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFn);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(item);
			oos.flush();
			oos.close();
			fos.close();

			bResult = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
	 * requires a true child: for base /c/items, a name that resolves to /c/itemsX or to /c/items
	 * itself fails. An IOException during canonicalization counts as outside.
	 */
	private boolean isInsideDir(String strDir, String strFn)
	{
		try {
			String strBase = new File(strDir).getCanonicalPath();
			String strPath = new File(strFn).getCanonicalPath();
			return strPath.startsWith(strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * True when the directory already exists or mkdirs creates it with any missing parents;
	 * otherwise every saver returns false without writing.
	 */
	private boolean checkAndCreateDir(String strDir)
	{
		File fCacheDir = new File(strDir);
    	if ( fCacheDir==null || !(fCacheDir.exists() || fCacheDir.mkdirs()) )
    		return false;   
    	
    	return true;
	}

	@Override
	public boolean SaveRecommendItems(String strRecommendCategoryCode,
			List<BCTI_Item> aryItems) {
		return false;
	}

	@Override
	public boolean SaveRecommendCategorys(String strRecommendCategoryCode,
			List<BCTI_Category> aryCategorys) {
		return false;
	}

	@Override
	public List<BCTI_Item> GetRecommendItems(String strRecommendCategoryCode) {
		return null;
	}

	@Override
	public List<BCTI_Category> GetRecommendCategorys(
			String strRecommendCategoryCode) {
		return null;
	}

	@Override
	public boolean SaveFilters(String strCategory,
			List<BCTI_Filter> filters) {
		return false;
	}

	@Override
	public List<BCTI_Filter> GetFilters(String strCategory) {
		return null;
	}

	@Override
	public boolean SaveFilterPrograms(String strCategoryCode,
			int genre,
			int region,
			int year,
			int order,
			int nPageIndex,int nPageSize,
			List<BCTI_Item> aryItem) {
		return false;
	}

	@Override
	public List<BCTI_Item> GetFilterPrograms(String strCategoryCode,
			int genre,
			int region,
			int year,
			int order,
			int nPageIndex,int nPageSize) {
		return null;
	}

	@Override
	public BCTI_Item getTrailer(String itemCode) {
		return null;
	}

	@Override
	public boolean saveTrialer(String itemCode, BCTI_Item item) {
		return false;
	}

	@Override
	public List<BCTI_Category> getCategoryList(String categoryCode) {
		return null;
	}

	@Override
	public boolean saveCategoryList(String categoryCode,
			List<BCTI_Category> categoryList) {
		return false;
	}

}
