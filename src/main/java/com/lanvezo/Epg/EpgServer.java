/*
 * Provides one shared EPG data service that logs a terminal in to a remote service and then
 * answers category, item, channel, schedule, filter, search and play-URL queries, checking a local
 * cache before calling the server object and saving results that come back successfully.
 * GetEpgServer builds the single instance, picks the login path from the configured service
 * version, and drops the instance when login fails, so a later call tries again. The login steps
 * all write into m_bctiInfo, which is then passed to the server object's Init. Paged item queries
 * turn the caller's page into fixed ten-item server pages, load or fetch each one, and trim the
 * joined list to the range that was asked for.
 */
package com.lanvezo.Epg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.eltelin.BCTI_Album;
import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Filter;
import com.eltelin.BCTI_Info;
import com.eltelin.BCTI_InitParam;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Login_Result;
import com.eltelin.BCTI_Open_Result;
import com.eltelin.BCTI_Schedule;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.QueryParam;
import com.eltelin.server.BctiFactory;
import com.eltelin.server.IBctiServer;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.bctiv2.BctiFactoryV2;
import com.lanvezo.bctiv2.server.BctiServerV2;
import com.lanvezo.bctiv2.server.IBctiServerV2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgServer implements IEpgServer
{
	private static final String TAG = "EpgServer";
	/**
	 * Shared instance, written only inside the synchronized GetEpgServer; it is reset to null when
	 * login fails.
	 */
	private static volatile EpgServer g_epg = null;
	
	/**
	 * Created in the constructor from the service version; every query goes through it after a
	 * cache miss.
	 */
	IBctiServer m_Bcti	= null;
	/**
	 * Built as an EpgCache2 rooted at the EPG cache directory; CleanupEpgCache empties it.
	 */
	EpgCache	m_Cache		= null;

	/**
	 * Session data filled in step by step by initV2, shouldUpdateOpenData, updateOpenData and
	 * login, and handed to m_Bcti.Init; getContextInfo returns this same object.
	 */
	private BCTI_Info m_bctiInfo;
	/**
	 * Memo of play URLs for the life of the instance, keyed by QueryPlayUrl; CleanupEpgCache does
	 * not clear it.
	 */
	private Map<String, String> m_mapPlayUrl = new HashMap<String, String>();
	/**
	 * Total item counts keyed either by category code or by the filter key built in
	 * QueryFilterPrograms, so the two kinds of key share one map. Only the first total fetched for
	 * a key is stored, and entries stay for the life of the instance.
	 */
	private Map<String, Integer> m_mapCategoryItemsTotalCount = new HashMap<String, Integer>();
	public final static String C_USERGROUP_ROOTCATEGORY = "";

	/**
	 * Creates the server object and cache but does not log in; GetEpgServer runs the login right
	 * after construction.
	 */
	private EpgServer()
	{
		float fServiceVersion = GlobalVar.GetConfigFloat("service_version");
		m_Bcti = BctiFactory.createBctiServer(String.valueOf(fServiceVersion));

		m_bctiInfo = new BCTI_Info();
		m_Cache = new EpgCache2(GlobalVar.GetEpgCacheDir().getPath());
	}

	/**
	 * On the first call, or after a failed attempt, builds the instance and logs in; otherwise
	 * returns the existing one. The float config becomes a string, so 1.0 gives "1.0" and takes
	 * the core path, while 2.0 gives "2.0" and takes the OTT path. Returns null when login fails.
	 */
	public synchronized static IEpgServer GetEpgServer()
	{

		if (g_epg == null)
		{
			Debug.Err(TAG, "new EpgServer");
			// Assigned before login because both connect helpers reach the instance through g_epg.
			g_epg = new EpgServer();
			float fServiceVersion = GlobalVar.GetConfigFloat("service_version");
			boolean bExecSuccess = false;
			String strServiceVersion = String.valueOf(fServiceVersion);
			if (strServiceVersion.equals("1.0"))
			{
				bExecSuccess = connectCoreAAAService(strServiceVersion);
			}
			else
			{
				bExecSuccess = connectOttAAAService();
			}
			if (!bExecSuccess)
			{
				// Discarding the instance makes callers get null and lets the next call build a
				// fresh one and retry.
				g_epg = null;
			}			
		}

		return g_epg;
	}

	/**
	 * 连接OTT AAA服务
	 * @return TRUE:连接成功;FALSE:连接失败
	 */
	private static boolean connectOttAAAService()
	{
		// GetLoginType fills the nTerminalKind_Play slot, which initParam stores as the terminal
		// kind used for play URL queries.
		return g_epg.init(GlobalVar.GetClientDeviceType(), GlobalVar.g_strManufacturer,
					GlobalVar.g_strProduct, GlobalVar.g_strIMEI,
					GlobalVar.GetTerminalKind(),
					GlobalVar.GetLoginType(),
					GlobalVar.g_nAppVersion,
					GlobalVar.g_Context);
	}

	/**
	 * 连接核心服务
	 * @param strServiceVersion 服务版本
	 * @return TRUE:连接成功;FALSE:连接失败
	 */
	private static boolean connectCoreAAAService(String strServiceVersion)
	{
		boolean bInitOK = false;
		String strProductionCode = GlobalVar.GetConfig("product_code");
		String strCoreAAAServiceAddress = GlobalVar.GetConfig("service_host");
		int nTerminalKind = GlobalVar.GetTerminalKind();
		// Only this terminal login decides the result; on success it has already copied the image
		// and play server addresses into m_bctiInfo.
		bInitOK = g_epg.initV2(
				strCoreAAAServiceAddress, strServiceVersion, strProductionCode, 
				GlobalVar.g_strDevice,
				GlobalVar.g_strIMEI, 
				String.valueOf(nTerminalKind),
				String.valueOf(Build.VERSION.SDK_INT), 
				GlobalVar.GetEpgCacheDir().getPath());
		// Runs whether or not initV2 succeeded, so Init receives m_bctiInfo with any addresses
		// found; its outcome does not change the returned value.
		g_epg.initEpgServiceInfo(GlobalVar.GetClientDeviceType(), GlobalVar.g_strManufacturer,
				GlobalVar.g_strProduct, GlobalVar.g_strIMEI, 
				nTerminalKind,
				GlobalVar.GetLoginType(),
				GlobalVar.g_nAppVersion,
				GlobalVar.g_Context);
		
		return bInitOK;
	}
	
	/**
	 * Uses a separate V2 server object created just for this login; the casts require
	 * BctiFactoryV2 to return a BctiServerV2, or a ClassCastException is thrown.
	 */
	private boolean initV2( String strServiceHostAddress, String strServiceVersion, String strProductionCode,
						String strTerminalMode, String strTerminalSerialNO, String strTerminalKind, String strOSVersion,
						String strEpgCacheDir)
	{
		IBctiServerV2 bctiServer = BctiFactoryV2.createBctiServer();
		bctiServer.setServiceHost(strServiceHostAddress);
		boolean bIsSuccess = bctiServer.terminalLogin(strServiceVersion, strProductionCode, strTerminalMode, 
				strTerminalSerialNO, strTerminalKind, strOSVersion);
		if (bIsSuccess)
		{
			m_bctiInfo.setImagSvrAddr(((BctiServerV2)bctiServer).getImgSrvAddress());
			m_bctiInfo.setPlaySvrAddr(((BctiServerV2)bctiServer).getPlaySrvAddress());
		}				
		return bIsSuccess;
	}
	
	private void initEpgServiceInfo(String strOemName, String strManufacturer,
			String strProduct, String strImei, 
			int nTerminalKind_Default,
			int nTerminalKind_Play, int nAppVersionCode, Context context)
	{
		BCTI_InitParam bctiInitParam = initParam(strOemName, strManufacturer,
				strProduct, strImei, nTerminalKind_Default, nTerminalKind_Play);
		// An empty host string is passed here, unlike init, which passes the configured
		// service_host.
		m_Bcti.Init("", 
				bctiInitParam, 
				m_bctiInfo);
	}
	
	/**
	 * The OTT login sequence: Init with the configured host, refresh the stored open data if it is
	 * missing or stale, then log in. If login fails, the open data is refreshed once and login
	 * retried once. Returns true only after a successful login.
	 */
	private boolean init(String strOemName, String strManufacturer,
			String strProduct, String strImei, 
			int nTerminalKind_Default,
			int nTerminalKind_Play, int nAppVersionCode, Context context)
	{
		boolean bSuccess = false;
		BCTI_InitParam bctiInitParam = initParam(strOemName, strManufacturer,
				strProduct, strImei, nTerminalKind_Default, nTerminalKind_Play);
		// Init BCTI
		String serverHost = GlobalVar.GetConfig("service_host");
		
		Log.e(TAG, "oemName:" + bctiInitParam.oem_name);
		
		// Bit value 2 of the debug level turns on server debugging: level 3 gives 3 & 2 = 2 and
		// enables it, level 1 gives 0 and does not.
		if( (GlobalVar.g_nEpgDebugLevel & 2) > 0 )
			m_Bcti.enableDebug(true);

		if (!m_Bcti.Init(serverHost, bctiInitParam, m_bctiInfo))
		{
			Log.e(TAG, "bcti init error");
		}
		else
		{
			Log.e(TAG, "bcti init success");
			// login

			if( shouldUpdateOpenData(context, nAppVersionCode, m_bctiInfo) )
			{
				Log.d( TAG, "update Open data!" );
				if ( !updateOpenData(context, nAppVersionCode, m_bctiInfo) )
				{
					// BCTI Open failed
					Log.e(TAG, "BCTI Open failed!");
					return bSuccess;
				}
			}

			// login session
			if (!login(m_bctiInfo))
			{
				Log.e(TAG, "login failed! Try to update Open data");
				if ( !updateOpenData(context, nAppVersionCode, m_bctiInfo) )
				{
					// BCTI Open failed
					Log.e(TAG, "BCTI Open failed!");
					return bSuccess;
				}
				if (!login(m_bctiInfo))
				{
					Log.e(TAG, "login failed again, give up!");
					return bSuccess;
				}
			}
			bSuccess = true;
		}
		return bSuccess;
	}

	/**
	 * terminal_type joins manufacturer, product, OS release, SDK level and device with
	 * underscores; the other profile and directory values are fixed for every call.
	 */
	private BCTI_InitParam initParam(String strOemName, String strManufacturer,
			String strProduct, String strImei, 
			int nTerminalKind_Default,
			int nTerminalKind_Play)
	{
		BCTI_InitParam bctiInitParam = new BCTI_InitParam();
		bctiInitParam.ipversion = 4;
		bctiInitParam.oem_name = strOemName;
		bctiInitParam.terminal_type = strManufacturer + "_" + strProduct + "_"
				+ Build.VERSION.RELEASE + "_" + Build.VERSION.SDK + "_"
				+ Build.DEVICE;
		bctiInitParam.device_id = strImei;
		bctiInitParam.chipprofile = "C2/7208";
		bctiInitParam.clientprofile = "Client/1.0";
		bctiInitParam.playerprofile = "1.0.0.2";
		bctiInitParam.workdirectory = ".";
		bctiInitParam.perpetualdirectory = ".";
		bctiInitParam.tmpdirectory = ".";
		bctiInitParam.nTerminalKind_Default = nTerminalKind_Default;
		bctiInitParam.nTerminalKind_QueryPlayUrl = nTerminalKind_Play;
		return bctiInitParam;
	}

	/**
	 * On success copies the token, level, group and server addresses from the login result into
	 * bctiInfo; on failure bctiInfo is left unchanged.
	 */
	private boolean login(BCTI_Info bctiInfo)
	{
		boolean bSuccess = false;
		BCTI_Login_Result loginResult = new BCTI_Login_Result();
		if (!m_Bcti.bcti_login(loginResult))
			return bSuccess;
		bctiInfo.setUserToken(loginResult.m_strUserToken);
		bctiInfo.setUserLevel(loginResult.m_strUserLevel);
		bctiInfo.setUserGroup(loginResult.m_strUserGroup);
		bctiInfo.setImagSvrAddr(loginResult.m_strImagSvrAddr);
		bctiInfo.setPlaySvrAddr(loginResult.m_strPlaySvrAddr);
		bctiInfo.setAAASvrAddr2(loginResult.m_strPlaySvrAddr2);
		bSuccess = true;
		return bSuccess;
	}

	/**
	 * Reads the "bcti" preferences. A refresh is needed when no version is stored (-1), the stored
	 * version differs from the app's (stored 12, app 13), or the user ID or either AAA address is
	 * missing. Nickname and account description may be null without forcing a refresh.
	 */
	private boolean shouldUpdateOpenData(Context context, int nAppVersionCode,
			BCTI_Info bctiInfo)
	{
		boolean bShouldUpdate = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"bcti", Context.MODE_PRIVATE);
		int versionCode = sharedPreferences
				.getInt("versionCode", -1);
		String userID = sharedPreferences
				.getString(
						"m_strUserID", null);
		String nickName = sharedPreferences.getString(
				"m_strNickName", null);
		String accountDesc = sharedPreferences.getString(
				"m_strAccountDesc", null);
		String aaaSvrAddr = sharedPreferences.getString(
				"m_strAAASvrAddr", null);
		String aaaSvrAddr2 = sharedPreferences.getString(
				"m_strAAASvrAddr2", null);
		Log.v(TAG, "versionCode:" + versionCode + " m_strUserID:" + userID
				+ " m_strAAASvrAddr:" + aaaSvrAddr + " m_strAAASvrAddr2:" + aaaSvrAddr2);
		if (versionCode == -1 || versionCode != nAppVersionCode || userID == null
				|| aaaSvrAddr == null || aaaSvrAddr2 == null)
		{
			bShouldUpdate = true;
		}
		else
		{
			bctiInfo.setUserID(userID);
			bctiInfo.setNickName(nickName);
			bctiInfo.setAccountDesc(accountDesc);
			bctiInfo.setAAASvrAddr(aaaSvrAddr);
			bctiInfo.setAAASvrAddr2(aaaSvrAddr2);
		}
		return bShouldUpdate;
	}

	/**
	 * Runs bcti_open and keeps its result both in the "bcti" preferences, tagged with the app
	 * version, and in bctiInfo, which is what shouldUpdateOpenData checks on the next start.
	 */
	private boolean updateOpenData(Context context, int nAppVersionCode,
			BCTI_Info bctiInfo)
	{
		boolean bSuccess = false;
		BCTI_Open_Result openResult = new BCTI_Open_Result();
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"bcti", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Clearing before the open means a failed open leaves nothing stored, so the next start
		// also refreshes.
		editor.clear();
		editor.commit();

		// open session
		if (!m_Bcti.bcti_open(openResult))
		{
			Log.e(TAG, "bcti open error");
		}
		else
		{
			// only used for output debug info
			if (openResult != null)
			{
				Log.v(TAG, "m_strUserID:" + openResult.m_strUserID);
				Log.v(TAG, "m_strAAASvrAddr:" + openResult.m_strAAASvrAddr);
				Log.v(TAG, "m_strAAASvrAddr2:" + openResult.m_strAAASvrAddr2);
				Log.v(TAG, "m_strNickName:" + openResult.m_strNickName);
				Log.v(TAG, "m_strAccountDesc:" + openResult.m_strAccountDesc);
			}
			editor.putInt("versionCode", nAppVersionCode);
			editor.putString("m_strUserID", openResult.m_strUserID);
			editor.putString("m_strNickName", openResult.m_strNickName);
			editor.putString("m_strAccountDesc", openResult.m_strAccountDesc);
			editor.putString("m_strAAASvrAddr", openResult.m_strAAASvrAddr);
			editor.putString("m_strAAASvrAddr2", openResult.m_strAAASvrAddr2);
			editor.commit();

			bctiInfo.setUserID(openResult.m_strUserID);
			bctiInfo.setNickName(openResult.m_strNickName);
			bctiInfo.setAccountDesc(openResult.m_strAccountDesc);
			bctiInfo.setAAASvrAddr(openResult.m_strAAASvrAddr);
			bctiInfo.setAAASvrAddr2(openResult.m_strAAASvrAddr2);

			bSuccess = true;
		}
		return bSuccess;
	}

	/**
	 * Returns the live session object rather than a copy, so later logins change what callers
	 * hold.
	 */
	public BCTI_Info getContextInfo()
	{
		return m_bctiInfo;
	}

	/**
	 * A cache hit appends to the caller's list. On a miss the server fills that same list and the
	 * whole list is saved, so anything it held before is cached too. Server failure or an
	 * exception returns false.
	 */
	@Override
	public boolean QueryCategoryList(String CategoryCode, List<BCTI_Category> pAryCategorys)
	{
		List<BCTI_Category> aryCategory = m_Cache.getCategoryList(CategoryCode);

		if (aryCategory != null)
		{
			pAryCategorys.addAll(aryCategory);
		}
		else
		{
			try
			{
				if (m_Bcti.queryCategoryList(CategoryCode, pAryCategorys))
				{
					m_Cache.saveCategoryList(CategoryCode, pAryCategorys);
				}
				else
				{
					return false;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Unpaged variant. Server failure returns an empty list, while an exception thrown by the
	 * cache read returns null.
	 */
	@Override
	public List<BCTI_Item> QueryCategoryItemList(String strCategoryCode)
	{
		List<BCTI_Item> aryItems = null;
		try
		{
			aryItems = m_Cache.GetCategoryItems(strCategoryCode);
			if (aryItems == null)
			{
				aryItems = new ArrayList<BCTI_Item>();
				if (m_Bcti.queryCategoryItemList(strCategoryCode, aryItems))
				{
					m_Cache.SaveCategoryItems(strCategoryCode, aryItems);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return aryItems;
	}

	/**
	 * Applies the remembered total for this code before paging so the end of the range can be
	 * clamped even when every page is already cached; returns null on an exception.
	 */
	@Override
	public List<BCTI_Item> QueryCategoryItemList(String strCategoryCode,
			QueryParam queryParam, boolean bHasDetail)
	{
		List<BCTI_Item> aryItems = null;
		try
		{
			if(m_mapCategoryItemsTotalCount.containsKey(strCategoryCode))
				queryParam.totalCnt = m_mapCategoryItemsTotalCount.get(strCategoryCode);
			aryItems = queryCategoryItemsFromCache(strCategoryCode,queryParam,bHasDetail);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return aryItems;
	}
	/**
	 * Example: pageIndex 2, pageSize 15 gives items 15..29, server pages 2..3 (items 10..29).
	 * cleanup skips 15 % 10 = 5 entries and keeps 15 of them. If the total is 22, end is clamped
	 * to 21 and only items 15..21 remain. If a page fails, the loop stops and the pages before it
	 * are kept.
	 */
	private List<BCTI_Item> queryCategoryItemsFromCache(String strCategoryCode,
			QueryParam queryParam, boolean bHasDetail)
	{
		List<BCTI_Item> retAryItems = new ArrayList<BCTI_Item>(queryParam.pageSize);
		
		// Must match the divisor in getBctiPageIndex and the modulo in cleanup, which both assume
		// ten-item server pages.
		final int nSize = 10;
		int start = getCacheStartIndex(queryParam);
		int end = getCacheEndIndex(queryParam);
		QueryParam newQueryParam = new QueryParam();
		newQueryParam.pageSize = nSize;
		newQueryParam.totalCnt = queryParam.totalCnt;
		
		int min = getBctiPageIndex(start);
		if(m_mapCategoryItemsTotalCount.containsKey(strCategoryCode))
			newQueryParam.totalCnt = m_mapCategoryItemsTotalCount.get(strCategoryCode);
		int max = getBctiPageIndex(end);
		Log.d(TAG, "param:" + queryParam.pageIndex+","+queryParam.pageSize+","+newQueryParam.totalCnt);
		Log.d(TAG, "start:"+start+" end:"+end+" min:"+min+" max:"+max);
		for(int i=min; i<=max; i++)
		{
			newQueryParam.pageIndex = i;
			List<BCTI_Item> aryItems = m_Cache.GetCategoryItems(strCategoryCode, newQueryParam.pageIndex, 
					newQueryParam.pageSize, bHasDetail);
			if(aryItems == null)
			{
				aryItems = new ArrayList<BCTI_Item>(nSize);
				if (m_Bcti.queryCategoryItemList(strCategoryCode, newQueryParam, aryItems, bHasDetail))
				{
					if(!m_mapCategoryItemsTotalCount.containsKey(strCategoryCode))
						m_mapCategoryItemsTotalCount.put(strCategoryCode, newQueryParam.totalCnt);
					// Unlike the filter variant, the caller's total is updated on every page
					// fetched from the server.
					queryParam.totalCnt = newQueryParam.totalCnt;
					m_Cache.SaveCategoryItems(strCategoryCode, newQueryParam.pageIndex, newQueryParam.pageSize,
							bHasDetail, aryItems);
					// Items that carry a program are also saved one by one, so QueryItemDetail
					// finds them with detail already set.
					if(bHasDetail)
					{
						for(BCTI_Item cmsItem : aryItems)
						{
							if(cmsItem != null && cmsItem.getProgram() != null)
							{
								cmsItem.setHasDetail(true);	
								m_Cache.SaveItem(cmsItem.getCode(), cmsItem);
							}
						}
					}
				}
				else
				{
					// stop at the page that failed to load so later pages keep their offsets
					break;
				}
			}
			retAryItems.addAll(aryItems);
			Log.d(TAG, "result size:"+retAryItems.size());
		}
		
		Log.d(TAG, "start:"+start+" end:"+end+" min:"+min+" max:"+max);
		// A total of 0 makes end -1, and cleanup then returns an empty list.
		if(end > newQueryParam.totalCnt -1)
		{
			end = newQueryParam.totalCnt -1;
			Log.d(TAG, "end:"+end);
		}
		retAryItems = cleanup(retAryItems, start, end); 
		Log.d(TAG, "queryCategoryItemsFromCache="+strCategoryCode+" result size="+retAryItems.size()+" totalSize="+queryParam.totalCnt);
		return retAryItems;
	}
	/**
	 * Pages are 1-based: pageIndex 1, pageSize 20 gives start 0 and end 19.
	 */
	private int getCacheStartIndex(QueryParam queryParam)
	{
		return (queryParam.pageIndex-1) * queryParam.pageSize;
	}
	private int getCacheEndIndex(QueryParam queryParam)
	{
		return queryParam.pageSize * queryParam.pageIndex -1;	
	}
	/**
	 * Maps an item index to its 1-based ten-item server page: 0..9 gives 1, 10..19 gives 2.
	 */
	private int getBctiPageIndex(int nIndex)
	{
		return nIndex / 10 + 1;
	}
	/**
	 * Expects the list to begin with the first item of server page getBctiPageIndex(start), so the
	 * wanted items sit at offsets start % 10 through that plus end - start. It stops early when
	 * fewer items were loaded, and returns an empty list when end is before start.
	 */
	private List<BCTI_Item> cleanup(List<BCTI_Item> retAryItems, int start, int end)
	{
		int nSize = retAryItems.size();
		int pre_offset = start % 10;
		int Rear_offset = pre_offset + end - start;
		Log.d(TAG, "pre_offset:"+pre_offset+" Rear_offset:"+Rear_offset);
		List<BCTI_Item> newAryItems = new ArrayList<BCTI_Item>(end-start+1);
		for(int i=pre_offset; i<=Rear_offset; i++)
		{
			// stop at the end of the loaded items
			if (nSize <= i )
			{
				break;
			}
			newAryItems.add(retAryItems.get(i));
		}
		return newAryItems;
	}
	

	/**
	 * Uses the cached item unless it lacks detail. The server fills it in with an empty category
	 * code, and the item is saved even without a program, in which case it stays marked as lacking
	 * detail. A failed call returns an item without detail rather than null.
	 */
	@Override
	public BCTI_Item QueryItemDetail(String strItemCode)
	{
		Debug.Msg(TAG, "QueryItemDetail: " + strItemCode);

		BCTI_Item itemDetail = null;

		try
		{
			itemDetail = m_Cache.GetItem(strItemCode);

			if (itemDetail == null)
			{
				Debug.Msg(TAG, "Cache miss ");
				itemDetail = new BCTI_Item();
			}
			if (!itemDetail.hasDetail())
			{
				if (!m_Bcti.queryCategoryItemDetail("", strItemCode,
						itemDetail))
				{
					Debug.Msg(TAG, "queryCategoryItemDetail fail ");
				}
				else
				{
					Debug.Msg(TAG, "queryCategoryItemDetail success ");
					// item有详情, update detail
					if (itemDetail.getProgram() != null)
						itemDetail.setHasDetail(true);
					m_Cache.SaveItem(strItemCode, itemDetail);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return itemDetail;
	}
	
	/**
	 * The cache is looked up by code alone, so queryParam and bHasDetail only shape the server
	 * request on a miss. Server failure returns null.
	 */
	@Override
	public List<BCTI_Item> QueryRecommendItemList(
			String strRecommendItemCode, QueryParam queryParam,
			boolean bHasDetail)
	{
		List<BCTI_Item> aryItems = m_Cache.GetRecommendItems(strRecommendItemCode);
		if( aryItems != null )
		{
			return aryItems;
		}
		
		aryItems = new ArrayList<BCTI_Item>();
		if (!m_Bcti.queryRecommendItemList(strRecommendItemCode, queryParam,
				aryItems,bHasDetail))
		{
			return null;
		}
		m_Cache.SaveRecommendItems(strRecommendItemCode, aryItems);
		return aryItems;
	}

	/**
	 * As with recommended items, the cache key is the code alone and server failure returns null.
	 */
	@Override
	public List<BCTI_Category> QueryRecommendCategoryList(
			String strRecommendCategoryCode, QueryParam queryParam,
			boolean bHasDetail)
	{
		List<BCTI_Category> aryCategorys = m_Cache.GetRecommendCategorys(strRecommendCategoryCode);
		if( aryCategorys != null )
		{
			return aryCategorys;
		}
		
		aryCategorys = new ArrayList<BCTI_Category>();
		if (!m_Bcti.queryRecommendCategoryList(strRecommendCategoryCode,
				queryParam, aryCategorys,bHasDetail))
		{
			return null;
		}
		m_Cache.SaveRecommendCategorys(strRecommendCategoryCode, aryCategorys);
		return aryCategorys;
	}
	
	/**
	 * Always asks the server without reading the cache; with detail on, items that carry a program
	 * are saved one by one for later QueryItemDetail calls.
	 */
	@Override
	public boolean SearchPrograms(String programTitle,
			String searchKeywordMethod, String searchType,
			String searchCategoryCode, QueryParam queryParam,
			List<BCTI_Item> aryItems,boolean bHasDetail)
	{
		if (!m_Bcti.searchPrograms(programTitle, searchKeywordMethod,
				searchType, searchCategoryCode, queryParam, aryItems, bHasDetail))
			return false;
		if(bHasDetail)
		{
			for(BCTI_Item cmsItem : aryItems)
			{
				if(cmsItem != null && cmsItem.getProgram() != null)
				{
					cmsItem.setHasDetail(true);
					m_Cache.SaveItem(cmsItem.getCode(), cmsItem);
				}	
			}
		}	
		return true;
	}

	@Override
	public boolean QueryAlbum(String strAlbumCode,
			List<BCTI_Album> pAryAlbums)
	{
		return false;
	}

	/**
	 * The key leaves out fNeedAuth, so a URL fetched with one auth setting is reused for the
	 * other. A null bookmark becomes "null" in the key. A null result is stored but looks like a
	 * miss, so it is fetched again next time.
	 */
	@Override
	public String QueryPlayUrl(int nType, String strCode,
			String strBookmark, int nObjType, boolean fNeedAuth)
	{
		String strKey = "playurl_" + nType + "_" + strCode + "_" + strBookmark + "_" + nObjType;
		
		String strPlayerUrl = m_mapPlayUrl.get(strKey);
		
		if( strPlayerUrl == null )
		{
			strPlayerUrl = m_Bcti.queryPlayerUrl(nType, strCode, strBookmark, nObjType, fNeedAuth);
			m_mapPlayUrl.put(strKey, strPlayerUrl);
		}
		return strPlayerUrl;
	}

	/**
	 * Passed straight to the server on every call, with no caching.
	 */
	@Override
	public String QueryDrmKey(String strDrmToken)
	{
		return m_Bcti.queryDrmKey(strDrmToken);
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be IPv6;
	 * returns null when none is found or on SocketException.
	 */
	public String getLocalIpAddress()
	{
		String ipaddress = null;

		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch (SocketException e)
		{
			Log.e("WifiPreference IpAddress", e.toString());
		}

		return ipaddress;
	}

	/**
	 * Cached by page index and size only, so nIconVersion affects just the server request; server
	 * failure returns null.
	 */
	@Override
	public List<BCTI_Channel> QueryChannelList(QueryParam queryParam, int nIconVersion)
	{
		// Try cache first
		List<BCTI_Channel> aryChannels = m_Cache.GetLiveChannels(queryParam.pageIndex, queryParam.pageSize);
		if (aryChannels != null)
		{
			Log.e(TAG, "QueryChannelList1");
			return aryChannels;
		}

		aryChannels = new ArrayList<BCTI_Channel>();
		if (!m_Bcti.queryChannel(queryParam, aryChannels, nIconVersion))
		{
			return null;
		}
		else
		{
			Log.e(TAG, "QueryChannelList2");
			m_Cache.SaveLiveChannels(queryParam.pageIndex, queryParam.pageSize, aryChannels);
			return aryChannels;
		}
	}

	@Override
	public List<BCTI_Channel> QueryChannelList(QueryParam queryParam)
	{
		// -1 is passed as the icon version.
		return QueryChannelList(queryParam, -1);
	}

	/**
	 * Fetches the whole range in one request (page 1, size 999) and caches it under the channel
	 * and both dates.
	 */
	@Override
	public List<BCTI_Schedule> QueryScheduleList(String strChannelCode,
			String strStartDate, String strEndDate)
	{
		List<BCTI_Schedule> arySchedule = m_Cache.GetChannelSchedule(strChannelCode, strStartDate, strEndDate);
		if(arySchedule != null)
		{
			Log.e(TAG, "QueryScheduleList1");
			return arySchedule;
		}
		
		QueryParam queryParam = new QueryParam();
		arySchedule = new ArrayList<BCTI_Schedule>();
		queryParam.totalCnt = 0;
		queryParam.pageIndex = 1;
		queryParam.pageSize = 999;
		if (!m_Bcti.querySchedule(strChannelCode, strStartDate, strEndDate,
				queryParam, arySchedule))
		{
			return null;
		}
		else
		{
			Log.e(TAG, "QueryScheduleList2");
			m_Cache.SaveChannelSchedule(strChannelCode, strStartDate, strEndDate, arySchedule);
			return arySchedule;
		}
	}
	@Override
	public List<BCTI_Schedule> QueryScheduleList_v2(String strChannelCode,
            String strStartDate, String strEndDate, int nCacheDay, BCTI_ScheduleInfo schedulesInfo)
	{
		// schedulesInfo goes to both the cache read and save, while nCacheDay is given only to the
		// server request.
		List<BCTI_Schedule> arySchedule = m_Cache.GetChannelSchedule_v2(strChannelCode, strStartDate, strEndDate, schedulesInfo);
		if(arySchedule != null)
		{
			Log.e(TAG, "QueryScheduleList1");
			return arySchedule;
		}
		QueryParam queryParam = new QueryParam();
		arySchedule = new ArrayList<BCTI_Schedule>();
		queryParam.totalCnt = 0;
		queryParam.pageIndex = 1;
		queryParam.pageSize = 999;

		if (!m_Bcti.queryScheduleInfo(strChannelCode, strStartDate, strEndDate, queryParam, nCacheDay, arySchedule, schedulesInfo))
		{
			return null;
		}
		else
		{
			Log.e(TAG, "QueryScheduleList2");
			m_Cache.SaveChannelSchedule_v2(strChannelCode, strStartDate, strEndDate, arySchedule, schedulesInfo);
			return arySchedule;
		}
	}

	@Override
	public List<BCTI_Filter> QueryFilter(String strCP)
	{
		// Filters are cached per strCP; server failure returns null.
		List<BCTI_Filter> aryFilters = m_Cache.GetFilters(strCP);
		if( aryFilters != null )
		{
			Log.d(TAG, "LoadFilterList from cache");
			return aryFilters;
		}
		
		aryFilters = new ArrayList<BCTI_Filter>();
		if (!m_Bcti.queryFilter(strCP, aryFilters))
		{
			return null;
		}
		m_Cache.SaveFilters(strCP, aryFilters);
		Log.d(TAG, "LoadFilterList from BCTI");
		return aryFilters;
	}

	@Override
	public List<BCTI_Item> QueryFilterPrograms(String strCP, int nContentType,
			int nArea, int nYear, int nOrderType, QueryParam queryParam)
	{
		List<BCTI_Item> aryItems = null;
		// Parts joined with separators. The key shares m_mapCategoryItemsTotalCount with
		// category codes, so it must match the key built in queryFilterProgramsFromCache.
		String key = strCP + "_" + nContentType + "_" + nArea + "_" + nYear + "_" + nOrderType;
		
		try
		{
			// Seeds the caller's total from the shared map so the range can be clamped without a
			// server call.
			if(m_mapCategoryItemsTotalCount.containsKey(key))
				queryParam.totalCnt = m_mapCategoryItemsTotalCount.get(key);
			aryItems = queryFilterProgramsFromCache(strCP,
					nContentType, nArea, nYear, nOrderType, queryParam);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return aryItems;
	}
	
	/**
	 * Same page mapping and trimming as queryCategoryItemsFromCache, using the filter key for
	 * totals. The caller's total is updated only when the key is first stored.
	 */
	private List<BCTI_Item> queryFilterProgramsFromCache(String strCP, int nContentType,int nArea, int nYear, int nOrderType,
			QueryParam queryParam)
	{
		List<BCTI_Item> retAryItems = new ArrayList<BCTI_Item>(queryParam.pageSize);
		final int nSize = 10;
		
		String key = strCP + "_" + nContentType + "_" + nArea + "_" + nYear + "_" + nOrderType;
		int start = getCacheStartIndex(queryParam);
		int end = getCacheEndIndex(queryParam);
		
		QueryParam newQueryParam = new QueryParam();
		newQueryParam.pageSize = nSize;
		newQueryParam.totalCnt = queryParam.totalCnt;
		
		int min = getBctiPageIndex(start);
		int max = getBctiPageIndex(end);
		if(m_mapCategoryItemsTotalCount.containsKey(key))
			newQueryParam.totalCnt = m_mapCategoryItemsTotalCount.get(key);
		Log.d(TAG, "param:" + queryParam.pageIndex+","+queryParam.pageSize+","+newQueryParam.totalCnt);
		Log.d(TAG, "start:"+start+" end:"+end+" min:"+min+" max:"+max);
		for(int i=min; i<=max; i++)
		{
			newQueryParam.pageIndex = i;
			List<BCTI_Item> aryItems = m_Cache.GetFilterPrograms(strCP, nContentType, nArea, nYear, 
					nOrderType, newQueryParam.pageIndex, newQueryParam.pageSize);
			if(aryItems == null)
			{
				aryItems = new ArrayList<BCTI_Item>(nSize);
				if (m_Bcti.queryFilterPrograms(strCP, nContentType, nArea, nYear, 
						nOrderType, newQueryParam, aryItems))
				{
					if(!m_mapCategoryItemsTotalCount.containsKey(key))
					{
						queryParam.totalCnt = newQueryParam.totalCnt;
						m_mapCategoryItemsTotalCount.put(key, newQueryParam.totalCnt);
					}
					m_Cache.SaveFilterPrograms(strCP, nContentType, nArea, nYear, 
							nOrderType,newQueryParam.pageIndex, newQueryParam.pageSize, aryItems);
				}
				else
				{
					// stop at the page that failed to load so later pages keep their offsets
					break;
				}
			}
			retAryItems.addAll(aryItems);
			Log.d(TAG, "result size:"+retAryItems.size());
		}
		Log.d(TAG, "start:"+start+" end:"+end+" min:"+min+" max:"+max);
		if(end > newQueryParam.totalCnt -1)
		{
			end = newQueryParam.totalCnt -1;
			Log.d(TAG, "end:"+end);
		}
		retAryItems = cleanup(retAryItems, start, end); 
		Log.e(TAG, "result size:"+retAryItems.size());
		return retAryItems;
	}
	@Override
	public List<BCTI_Channel> QueryRadioList(QueryParam queryParam)
	{
		// Try cache first
		List<BCTI_Channel> aryChannels = m_Cache.GetRadioChannels(queryParam.pageIndex, queryParam.pageSize);
		if (aryChannels != null)
		{
			Log.e(TAG, "QueryChannelList1");
			return aryChannels;
		}
		
		aryChannels = new ArrayList<BCTI_Channel>();
		if (!m_Bcti.queryRadio(aryChannels))
		{
			return null;
		}
		else
		{
			Log.e(TAG, "QueryChannelList2");
			m_Cache.SaveRadioChannels(queryParam.pageIndex, queryParam.pageSize, aryChannels);
			return aryChannels;
		}
	}

	/**
	 * Like QueryItemDetail, but also saves the result as an item under the code the server
	 * returned, which is not necessarily strItemCode.
	 */
	@Override
	public BCTI_Item QueryTrailer(String strItemCode)
	{
		BCTI_Item itemDetail = null;

		try
		{
			itemDetail = m_Cache.getTrailer(strItemCode);
			if (itemDetail == null)
			{
				itemDetail = new BCTI_Item();
			}
			if (itemDetail.hasDetail() == false)
			{
				if (m_Bcti.queryTrailer(strItemCode, itemDetail))
				{
					// item有详情, update detail
					if (itemDetail.getProgram() != null)
						itemDetail.setHasDetail(true);
					m_Cache.saveTrialer(strItemCode, itemDetail);
					m_Cache.SaveItem(itemDetail.getCode(), itemDetail);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return itemDetail;
	}
	
	public String getUpgradeSrvAddress()
	{
		// The cast requires BctiFactoryV2 to return a BctiServerV2.
		IBctiServerV2 bctiServer = BctiFactoryV2.createBctiServer();
		return ((BctiServerV2)bctiServer).getUpgradeSrvAddress();
	}

	/**
	 * Empties only m_Cache; the play URL memo and the totals map keep their entries.
	 */
	public void CleanupEpgCache()
	{
		m_Cache.Clear();
	}
}
