/*
 * Holds process-wide static state for the app: device and package details, CPU features, client
 * type and rate-control flags. It also has helpers that read manifest meta-data and resolve cache
 * directories. InitGlobalVar must run first with a non-null Context, because it fills g_Context,
 * which the directory getters, GetLibDir, shouldDownloadLib and the GetConfig family all read. On
 * its first call it reads the device id, the build fields and /proc/cpuinfo (through
 * GetProcessorInfo, which also sets g_fBogoMIPS), then the package version and the 'device',
 * 'product' and 'epg_debug_level' meta-data; later calls only re-derive the client type.
 */
package com.lanvezo.Utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class GlobalVar
{
	public static final String DEVICE_PHONE = "AndroidPhone";
	public static final String LIB_FILENAME_FORMAT = "lib%s.so";
	public static boolean g_bDebug = false;
	public static boolean g_bLockRate = false;	
	public static boolean g_bAutoChangeRateLive = false;	
	public static boolean g_bvlc = true;
	/**
	 * GetAvgCpuStat reads this: a CpuStatChecker is created only in ChangeRateByCpuUsed mode or
	 * when g_bDebug is true.
	 */
	public static ChangeRateMode g_ChangeRateMode = ChangeRateMode.ChangeRateByCpuMIPS;
	
	public static Context g_Context = null;
	public static Resources g_Resources = null;
	/**
	 * InitGlobalVar replaces this with the telephony device id, or with a fixed string when that
	 * id is null or empty.
	 */
	public static String g_strIMEI = "unknown";	
	public static String g_strManufacturer = "unknown";
	public static String g_strProduct = "phone";
	/**
	 * Overwritten only when the manifest meta-data holds a 'product' string.
	 */
	public static String g_strBestvProduct = "standard";
	public static int g_nEpgDebugLevel = 0;
	
	public static boolean g_bPI_neon = false;
	public static boolean g_bPI_vfp	= false;
	public static boolean g_bPI_vfpv3 = false;
	
	public static int g_nDependVlcLibVersion = 6;
	public static String g_strDependVlcLibVersion = "2.2";
	public static boolean g_bDownloadVlcLib = false;

	
	/**
	 * GetProcessorInfo sets this from the last cpuinfo line containing 'BogoMIPS'; it stays 0 if
	 * no such line is found.
	 */
	public static float g_fBogoMIPS = 0;
	public static ARM_Version g_ArmVersion = ARM_Version.ARMv7;
	
	/**
	 * Private: only CheckClientType assigns it, and GetTerminalKind reads it.
	 */
	private static ClientType g_ClientType = ClientType.ClientType_Phone;
	public static boolean g_bScaleImage = false;
	public static int g_nScaleImage = 2;
	
	public static boolean g_bLicenseChecked = false;
	
	public static enum ChangeRateMode
	{
		ChangeRateByCpuUsed,
		ChangeRateByCpuMIPS
	}
	
	public static enum ARM_Version
	{
		ARMv6,
		ARMv7
	}

	public static enum ClientType
	{
		ClientType_Phone,
		ClientType_Pad_7Inch,
		ClientType_Pad_10Inch,
		ClientType_Pad_Customized,
		ClientType_STB
	}
	
	/**
	 * GetAvgCpuStat creates this on first need and keeps it for the rest of the process.
	 */
	private static CpuStatChecker g_cpuChecker = null;

	public static int g_nAppVersion = 0;
	public static String g_strAppVerName = "0.0";
	/**
	 * InitGlobalVar takes this from the 'device' meta-data and falls back to DEVICE_PHONE when
	 * that key is missing. GetLoginType and GetClientDeviceType compare it with "AndroidPhone".
	 */
	public static String g_strDevice = DEVICE_PHONE;
	
	/**
	 * ClientType_Phone and ClientType_Pad_Customized both reach the default branch and give 4; for
	 * example, ClientType_STB gives 12.
	 */
	public static int GetTerminalKind(){			
		int kind = 4;
		//4:Phone 5:Pad7 6:Pad10 12:android-BOX
		switch (g_ClientType) {
		case ClientType_Pad_7Inch:		kind = 5;		break;
		case ClientType_Pad_10Inch:		kind = 6;		break;
		case ClientType_STB:		    kind = 12;		break;
		default:						kind = 4;		break;
		}
		return kind;
	}
	
	/**
	 * Returns 4 when the 'device' meta-data was "AndroidPhone" or absent, and 1 for any other
	 * value.
	 */
	public static int GetLoginType() {
		if (g_strDevice.equals(DEVICE_PHONE)) return 4;else return 1;
	
	}
	
	/**
	 * Returns false and changes nothing for a null context. Only the first successful call stores
	 * the context and gathers device data; later calls just rerun CheckClientType with the new
	 * context. If the package lookup throws, it returns false after g_Context is already set, so
	 * the next call takes the repeat path.
	 */
	public static boolean InitGlobalVar(Context context)
	{
		boolean rslt = false;
		
		if (g_Context == null) Log.d("GlobalVar", "InitGlobalVar context:"+context);
		
		if (context!=null)
		{
			if (g_Context!=null)
			{
				CheckClientType(context);
				rslt = true;
			}
			else 
			{
				// Set before anything else, so a second call sees a non-null g_Context and skips
				// this branch.
				g_Context = context;			
				g_Resources = g_Context.getResources();
				
			
				PackageInfo packageInfo =null;
				TelephonyManager telSvc = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				g_strIMEI = telSvc.getDeviceId();
				
				//if android emulator can't get imei, here init a const value
				if (g_strIMEI==null || g_strIMEI.length()==0) g_strIMEI = "AABBCCDD8800";
				g_strProduct = Build.PRODUCT;
				g_strManufacturer = Build.MANUFACTURER;
							
				// Runs before the package lookup, so g_ArmVersion and the g_bPI_* flags are set
				// even if that lookup fails.
				CheckHardwareFunc();
				
				try {
					packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA);
					
					// With no meta-data bundle, g_strDevice keeps its current value. A bundle
					// without 'device' yields null, and the next line turns that back into
					// DEVICE_PHONE.
					if (info.metaData != null) g_strDevice = info.metaData.getString("device");
					if (g_strDevice==null) g_strDevice = DEVICE_PHONE;
					
					String tmp = info.metaData == null?null:info.metaData.getString("product");
					if (tmp!=null) g_strBestvProduct = tmp;
										
					// Bundle.getInt returns 0 when the key is absent.
					g_nEpgDebugLevel = info.metaData == null?0:info.metaData.getInt("epg_debug_level");
										
				} catch (NameNotFoundException e) {
					e.printStackTrace();
					return rslt;
				}
				
				// Reached only when the try block succeeded, so packageInfo is non-null here.
				g_nAppVersion = packageInfo.versionCode;
				g_strAppVerName = packageInfo.versionName;	
				CheckClientType(context);
				
				rslt = true;
			}
			
		}
		
		return rslt;
	}
	
	/**
	 * Classifies the CPU by substring search in the cpuinfo text. The v6 branch sets only the vfp
	 * flag. Because 'vfp' also matches inside 'vfpv3', a vfpv3 CPU sets both flags. The flags are
	 * only ever set to true, never cleared.
	 */
	private static void CheckHardwareFunc()
	{
		String si = GetProcessorInfo();
		Debug.Msg("Global", si);
		if (si.indexOf("ARMv7") > 0)
		{
			g_ArmVersion = ARM_Version.ARMv7;
			if (si.indexOf("neon") > 0) g_bPI_neon = true;
			if (si.indexOf("vfpv3")>0) g_bPI_vfpv3 = true;
			if (si.indexOf("vfp")>0) g_bPI_vfp = true;
		}
		else if (si.indexOf("ARMv6") > 0)
		{
			g_ArmVersion = ARM_Version.ARMv6;
			if (si.indexOf("vfp")>0) g_bPI_vfp = true;
		}		
	}
	
	/**
	 * Resets to ClientType_Phone first, so an unknown or missing 'device' value, or a failed
	 * lookup, leaves the type as Phone. "AndroidPad" maps to the 7-inch type; no value here
	 * selects the 10-inch or customized type.
	 */
	private static void CheckClientType(Context context)
	{
		g_ClientType = ClientType.ClientType_Phone;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			
			String device = info.metaData == null?null:info.metaData.getString("device");
			
			if ("AndroidPhone".equals(device))
			{
				g_ClientType = ClientType.ClientType_Phone;
			}
			else if ("AndroidPad".equals(device))
			{
				g_ClientType = ClientType.ClientType_Pad_7Inch;
			}
			else if ("AndroidSTB".equals(device))
			{
				g_ClientType = ClientType.ClientType_STB;
			}
			
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the external path if it exists or can be created. Otherwise it falls back to the app's
	 * internal cache directory, which needs g_Context already set by InitGlobalVar. The other
	 * directory getters below follow the same pattern with their own subfolders.
	 */
	public static File GetImageCacheDir() {
		File fCacheDir = new File("/sdcard/bestvcache/img/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	public static File GetM3u8CacheDir() {
		File fCacheDir = new File("/sdcard/bestvcache/bestvm3u8/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	/**
	 * Returns a constant suffix that does not depend on any state.
	 */
	public static String GetM3u8CacheFileSuffix(){
		return ".bestv";
	}
	/**
	 * This uses a different subfolder from GetM3u8CacheDir, so the two methods never share a
	 * directory.
	 */
	public static File GetDataCacheDir() {
		File fCacheDir = new File("/sdcard/bestvcache/m3u8/");//将缓存放在SD卡
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	
	public static File GetLogCacheDir() {
		File fCacheDir = new File("/sdcard/bestvcache/log/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	public static File GetHistoryCacheDir() {
		File fCacheDir = new File("/sdcard/bestvcache/history/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	public static File GetUpgradeCacheDir() {
		File fCacheDir = new File("/sdcard/bestvcache/Upgrade/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	public static File GetEpgCacheDir() {
		File fCacheDir = new File("/sdcard/bestvcache/Epg/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	
	/**
	 * Unlike the other getters, this makes no external-storage attempt and always returns the
	 * app's internal files directory.
	 */
	public static File GetLibDir() {
		return g_Context.getFilesDir();
	}
	
	public static File GetLibTmpDir() {
		File fCacheDir = new File("/sdcard/bestvcache/Lib/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	
	public static File GetTempDir() {
		File fCacheDir = new File("/sdcard/bestvcache/Tmp/");
		
		if (fCacheDir == null
				|| (!fCacheDir.exists() && !fCacheDir.mkdirs()))
		{
			fCacheDir = GlobalVar.g_Context.getCacheDir();
		}
		return fCacheDir;
	}
	
	/**
	 * Starts from a pad or phone value chosen by g_strDevice; a 'device_group' meta-data string,
	 * when present, overrides both. GetConfig runs twice here, so the package lookup is repeated.
	 */
	public static String GetClientDeviceType()
	{
		String rslt = "OTT_ANDROID_PAD";
		
		if (g_strDevice.equals("AndroidPhone")) rslt = "OTT_ANDROID_PHONE";
		
		if (GetConfig("device_group")!=null) rslt = GetConfig("device_group"); 
		
		return rslt;
	}
		
	/**
	 * Runs "cat /proc/cpuinfo" and returns its whole text, ending each line with CRLF. It returns
	 * null if the process cannot start, and the text read so far if reading fails partway. As a
	 * side effect, a line such as "BogoMIPS : 38.40" has the label, colon and spaces removed,
	 * which gives g_fBogoMIPS = 38.4.
	 */
	public static String GetProcessorInfo()
	{
		String info = null;
		
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("cat /proc/cpuinfo");

			InputStreamReader ir = new InputStreamReader(process.getInputStream()); 
			LineNumberReader input = new LineNumberReader(ir);
			
			String strLine = "";
			info = "";
			
			while ((strLine=input.readLine())!=null)
			{
				info+= strLine;
				info+="\r\n";
				if (strLine.indexOf("BogoMIPS")>=0)
				{
					g_fBogoMIPS = Float.valueOf(strLine.replace("BogoMIPS", "").replace(":", "").replace(" ", ""));
				}
			}					
			
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Destroyed on every path so the child process does not outlive the call.
			if (process != null) process.destroy();
		}
		
		
		
		return info;
	}
	
	/**
	 * Returns 0 unless a checker exists. The checker is created only in ChangeRateByCpuUsed mode
	 * or with debug on, and it is started before its average is first read.
	 */
	private static long GetAvgCpuStat()
	{
		long rslt = 0;
		if (g_cpuChecker==null) {
			if (g_ChangeRateMode==ChangeRateMode.ChangeRateByCpuUsed || g_bDebug==true)	
				g_cpuChecker = new CpuStatChecker();
		}
		
		if (g_cpuChecker !=null)
		{
			if (g_cpuChecker.IsRunning()==false) g_cpuChecker.Start();
			rslt = g_cpuChecker.GetAvgCpuStat();
		}
		
		return rslt;
	}
	
	/**
	 * Reads a string from the application's manifest meta-data. It returns null if g_Context is
	 * unset, the bundle is missing, the key is absent or the package lookup fails. The Int, Float
	 * and Boolean variants below follow the same path but default to 0, 0 and false.
	 */
	public static String GetConfig(String key)
	{
		String rslt = null;
		if (g_Context!=null)
		{
			try{
				ApplicationInfo info = g_Context.getPackageManager().getApplicationInfo(g_Context.getPackageName(), PackageManager.GET_META_DATA);
				
				rslt = info.metaData == null?null:info.metaData.getString(key);
				
			}catch(NameNotFoundException e)
			{
				e.printStackTrace();
			}		
		}
			

		
		
		return rslt;
	}
	
	public static int GetConfigInt(String key)
	{
		int rslt = 0;
		if (g_Context!=null)
		{
			try{
				ApplicationInfo info = g_Context.getPackageManager().getApplicationInfo(g_Context.getPackageName(), PackageManager.GET_META_DATA);								
				rslt = info.metaData == null?0:info.metaData.getInt(key);
			}catch(NameNotFoundException e)
			{
				e.printStackTrace();
			}					
		}
		
		return rslt;
	}
	
	public static float GetConfigFloat(String key)
	{
		float rslt = 0;
		if (g_Context!=null)
		{
			try{
				ApplicationInfo info = g_Context.getPackageManager().getApplicationInfo(g_Context.getPackageName(), PackageManager.GET_META_DATA);								
				rslt = info.metaData == null?0:info.metaData.getFloat(key);
			}catch(NameNotFoundException e)
			{
				e.printStackTrace();
			}					
		}
		
		return rslt;
	}
	
	public static boolean GetConfigBoolean(String key)
	{
		boolean rslt = false;
		if (g_Context!=null)
		{
			try{
				ApplicationInfo info = g_Context.getPackageManager().getApplicationInfo(g_Context.getPackageName(), PackageManager.GET_META_DATA);								
				rslt = info.metaData == null?false:info.metaData.getBoolean(key);
			}catch(NameNotFoundException e)
			{
				e.printStackTrace();
			}					
		}
		
		return rslt;
	}
	
	/**
	 * Defaults to true and returns false only when meta-data exists and 'ignore_lib' is true. It
	 * reads g_Context directly, so InitGlobalVar must have run first.
	 */
	public static boolean shouldDownloadLib() {
		boolean downloadLib = true; // default download lib
		try{
			ApplicationInfo info = g_Context.getPackageManager().getApplicationInfo(g_Context.getPackageName(), PackageManager.GET_META_DATA);								
			downloadLib = info.metaData == null || !info.metaData.getBoolean("ignore_lib");
		}catch(NameNotFoundException e)
		{
			e.printStackTrace();
		}		
		
		return downloadLib;
	}
	
}
