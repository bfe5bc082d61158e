/*
 * Wraps external-storage checks and file handling for a cache directory of downloaded clips.
 * Static helpers report whether external storage is mounted, its total size in kilobytes and its
 * free space in bytes, and create, find or delete files and directory trees. An instance takes its
 * directory from GlobalVar when constructed and counts clip files there by name suffix. It also
 * keeps a map from clip index to cached item, which CheckExist and DeleteOneFile(int) look up
 * before touching the disk; Clear empties that map and the directory's files together.
 */
package com.lanvezo.player.download;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.lanvezo.Utilities.GlobalVar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Cache {
	private static String TAG = "Cache";

	/*===============================================================================
	 * 基础函数 begin
	 */
	// 检查默认文件系统是否存在
	static boolean IsExist() {
		// Existence is judged the same way as writability, so both need the state MEDIA_MOUNTED,
		// and a read-only mount reports false.
		return IsWriteable();
	}

	// 检查文件系统是否可写
	static boolean IsWriteable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	// 返回默认文件系统的SIZE
	static long GetTotalSpace() {
		long space = 0; 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
			File pathFile = Environment.getExternalStorageDirectory(); 
			StatFs statfs = new StatFs(pathFile.getPath()); 

			// 获取SDCard上BLOCK总数 
			long nTotalBlocks = statfs.getBlockCount(); 

			// 获取SDCard上每个block的SIZE 
			long nBlocSize = statfs.getBlockSize(); 

			// 计算 SDCard 总容量大小 KB 
			space = nTotalBlocks * nBlocSize / 1024; 
		} 
		return space;
	}

	// 获取默认文件系统剩余空间 b
	static long GetFreeSpace() {
		long space = 0; 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
			File pathFile = Environment.getExternalStorageDirectory(); 
			StatFs statfs = new StatFs(pathFile.getPath()); 

			 //获取SDCard上每个block的SIZE 
			long nBlocSize = statfs.getBlockSize(); 

			 //获取可供程序使用的Block的数量 
			long nAvailaBlock = statfs.getAvailableBlocks();  

			 //计算 SDCard 剩余大小 b 
			space = nAvailaBlock * nBlocSize;  
		} 
		return space;
	}

	/*===============================================================================
	 *  创建路径
	 */
	// 创建目录
	public static boolean CreateDir(String strDirName) {
		File f = new File(strDirName);
		// mkdirs also creates missing parent directories; its result is not checked, so true comes
		// back in every case.
		f.mkdirs();
		return true;
	}

	// 删除目录及其下的所有文件
	public static boolean RemoveDir(String strDirName) {
		File file = new File(strDirName);
		deleteFile(file);
		return true;
	}

	/**
	 * Depth-first: children go before their directory because File.delete cannot remove a
	 * non-empty directory.
	 */
	private static void deleteFile(File file) {
		if (file.exists()) { // 判断文件是否存在
			if (file.isFile()) { // 判断是否是文件
				file.delete(); // 删除文件
			} else if (file.isDirectory()) { // 否则如果它是一个目录
				File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
				for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
					deleteFile(files[i]); // 把每个文件用这个方法进行迭代
				}
			}
			file.delete(); // 删除文件夹
		} else {
			System.out.println("");
		}
	}
	
	// 删除指定文件
	static boolean DeleteFile(String strFilename) {
		return true;
	}

	/*===============================================================================
	 * class CacheItem
	 */
	private class CacheItem {
		public int nIndex = -1;
		public String strUrl = null;
		public String strFilename = null;
	}

	/*===============================================================================
	 * Cache
	 */
	private int m_nCacheSize = 3;
	private String m_strCacheDir = "/sdcard/";

	// <index, CacheItem>
	Map<Integer, CacheItem> m_mapFileInCache = new HashMap<Integer, CacheItem>();

	public Cache() {
		// Replaces the default path with the GlobalVar cache directory plus a trailing slash.
		m_strCacheDir = GlobalVar.GetM3u8CacheDir().toString() + "/";
	}

	public void SetCacheSize(int nCacheSize) {
		// Zero or negative sizes are ignored, keeping the previous value, 3 by default.
		if (nCacheSize > 0) {
			m_nCacheSize = nCacheSize;
		}
	}

	public boolean Clear() {
		// Only files directly inside the directory are removed; see DeleteAllFiles.
		m_mapFileInCache.clear();
		return DeleteAllFiles(m_strCacheDir);
	}

	public String GetPath() {
		return m_strCacheDir;
	}

	public int GetCacheSize() {
		return m_nCacheSize;
	}

	public int GetCurCacheFileCount() {
		int nCount = 0;
        File directory = new File(m_strCacheDir);
        File[] files = directory.listFiles();
        // A missing or unreadable directory gives null and counts as zero files.
        if(files == null) return nCount;
        if(files.length == 0) return nCount;
        for (File file : files) {
        	String strfn = file.getName();
        	strfn.toLowerCase();
        	String suffix = GlobalVar.GetM3u8CacheFileSuffix();
        	// A file counts only when the suffix occurs after the first character of its name, so
        	// a name that starts with the suffix is skipped; strfn is compared as it is, keeping
        	// its case.
        	if (strfn.indexOf(suffix) > 0) {
        		++nCount;
        	}
        }

		return nCount;
	}
	
	// To delete one file
	private static boolean DeleteOneFile(String FileName) {
		boolean bDeleted = false;
		File ToBeDeletedFile = new File(FileName);
		if (ToBeDeletedFile.delete()) {
			Log.i(TAG, "Deleted succ: " + FileName);
			bDeleted = true;
		} else {
			Log.e(TAG, "Delete Failed: " + FileName);
			bDeleted = false;
		}

		return bDeleted;
	}
	
	/**
	 * Only clips recorded in the map are deleted; the entry is removed and true returned even when
	 * the file delete itself fails.
	 */
	public boolean DeleteOneFile(int nClipIndex) {
		boolean bDeleted = false;

		CacheItem item = m_mapFileInCache.get(nClipIndex);
		if (item != null) {
			String strfn = item.strFilename;
			if (strfn != null) {
				DeleteOneFile(strfn);
				m_mapFileInCache.remove(nClipIndex);
				bDeleted = true;
			}
		}

		return bDeleted;
	}

	/**
	 * Deletes direct children only and stops at the first failure, such as a non-empty
	 * subdirectory, leaving later files and returning false; a missing directory returns true.
	 */
	private static boolean DeleteAllFiles(String DirName) {
		boolean bSuccess = true;
		
		File directory = new File(DirName);
		File[] files = directory.listFiles();
		if(files == null) return bSuccess;
		if(files.length == 0) return bSuccess;
		
		for (File file : files) {
			if (!file.delete()) {
				return false;
			}
		}

		return bSuccess;
	}

	/**
	 * True only when the index has an entry with a filename and that path is an existing regular
	 * file, so an entry whose file left the disk gives false.
	 */
	public boolean CheckExist(int nClipIndex) {
		boolean bExist = false;

		CacheItem item = m_mapFileInCache.get(nClipIndex);
		if (item != null) {
			String strfn = item.strFilename;
			if (strfn != null) {
				bExist = FindFile(strfn);
			}
		}

		return bExist;
	}

	public static boolean FindFile(String strfn) {
		File f = new File(strfn);

		// A directory at the path gives false.
		return f.exists() && f.isFile();
	}
}
