/*
 * Adapts the BCTI middleware calls to the Java request layer. A singleton, created on first use,
 * passes each call to the IBctiServer from BctiServer.getInstance(), and the results are written
 * into the caller's output objects. bcti_init stores its init parameters and hands the server a
 * shared user-info object. bcti_login sets the user ID on that same object and, when given an AAA
 * address, re-initialises the server with the stored parameters before logging in, so bcti_init
 * must run first. Only init, login and open log their outcome, and only when the log level is
 * above zero.
 */
package com.eltelin;

import android.text.TextUtils;
import android.util.Log;

import com.eltelin.server.BctiServer;
import com.eltelin.server.IBctiServer;

import java.util.ArrayList;
import java.util.List;

/**
 * BCTI 中间件接口 (BctiServerInC 使用)。
 * 中间件的本地库不在本工程中, 这里把每个调用交给 Java 请求层 (BctiServer 单例) 完成,
 * 输出参数同样在原对象中填写。
 */
public class BCTI_NativeFunc {
	private static final String TAG = "BCTI_NativeFunc";

	/**
	 * Created on the first getInstance() call and reused afterwards; nothing resets it, so the
	 * init parameters, user info and log level stay for the life of the process.
	 */
	private static BCTI_NativeFunc instance = null;

	private IBctiServer server;
	// bcti_init 保存, 登录时按 AAA 地址重新初始化时再用
	private BCTI_InitParam initParam;
	// 登录所用的用户信息, BctiServer 从中读取用户ID
	private BCTI_Info info;
	// 日志等级, 0 为关闭
	private int logLevel = 0;

	private BCTI_NativeFunc() {
		server = BctiServer.getInstance();
		// One BCTI_Info is made here and passed to every server.Init call, so the user ID set in
		// bcti_login reaches the server through this same object.
		info = new BCTI_Info();
	}

	public static BCTI_NativeFunc getInstance() {
		if (instance == null) {
			instance = new BCTI_NativeFunc();
		}
		return instance;
	}

	/**
	 * 设置日志等级 (0..3)
	 */
	public void EnableLog(int level) {
		logLevel = level;
	}

	/**
	 * 设置通讯方式, 0 为普通, 1 为调试 (打印请求地址和应答)
	 */
	public void SetCommType(int type) {
		// Only 1 turns debug on; 0 and every other value turn it off.
		server.enableDebug(type == 1);
	}

	/**
	 * 初始化, 返回 0 表示成功
	 */
	public int bcti_init(BCTI_InitParam param, String url) {
		initParam = param;
		// The log line below shows the raw url, while the server receives the normalized host.
		boolean ok = server.Init(BctiServer.normalizeHost(url), param, info);
		if (logLevel > 0) {
			Log.d(TAG, "bcti_init " + url + " result:" + ok);
		}
		// Turns the boolean into a C-style code: true gives 0, false gives -1.
		return ok ? 0 : -1;
	}

	/**
	 * 用指定的用户ID在指定的 AAA 地址登录
	 */
	public boolean bcti_login(String userId, String aaaAddr, BCTI_Login_Result result) {
		// Set before the optional re-Init and before login, so both of them see the new user ID.
		info.setUserID(userId);
		// A null or empty address keeps the host given to bcti_init.
		if (!TextUtils.isEmpty(aaaAddr)) {
			server.Init(BctiServer.normalizeHost(aaaAddr), initParam, info);
		}
		boolean ok = server.bcti_login(result);
		if (logLevel > 0) {
			Log.d(TAG, "bcti_login " + aaaAddr + " result:" + ok);
		}
		return ok;
	}

	public boolean bcti_open(BCTI_Open_Result result) {
		boolean ok = server.bcti_open(result);
		if (logLevel > 0) {
			Log.d(TAG, "bcti_open result:" + ok);
		}
		return ok;
	}

	public boolean queryCategoryItemDetail(String categoryCode, String itemCode, BCTI_Item result) {
		return server.queryCategoryItemDetail(categoryCode, itemCode, result);
	}

	public boolean queryCategoryItemList(String categoryCode, QueryParam queryParam, List itemList,
			boolean recursive) {
		return server.queryCategoryItemList(categoryCode, queryParam, itemList, recursive);
	}

	public boolean queryCategoryItemList(String categoryCode, List itemList) {
		return server.queryCategoryItemList(categoryCode, itemList);
	}

	public boolean queryCategoryList(String parentCode, List categoryList) {
		return server.queryCategoryList(parentCode, categoryList);
	}

	public boolean queryChannel(QueryParam queryParam, List channelList, int version) {
		return server.queryChannel(queryParam, channelList, version);
	}

	public boolean queryFilter(String filterCode, List filterItems) {
		return server.queryFilter(filterCode, filterItems);
	}

	/**
	 * 按筛选条件查询节目, 节目及总数填入 programs
	 */
	public boolean queryFilterPrograms(String filter, int sortIndex, int subIndex, int sortType,
			int sortOrder, QueryParam queryParam, BCTI_FilterPrograms programs) {
		// The server fills this raw list; each element must be a BCTI_Item, or the cast in the
		// loop throws ClassCastException.
		List items = new ArrayList();
		if (!server.queryFilterPrograms(filter, sortIndex, subIndex, sortType, sortOrder,
				queryParam, items)) {
			return false;
		}
		// 请求层把每个节目包成一个 BCTI_Item, 这里取回节目本身
		for (Object object : items) {
			// Programs are appended, so entries already in programs are kept; a failed query
			// returns before this point and leaves programs untouched.
			programs.getPrograms().add(((BCTI_Item) object).getProgram());
		}
		// The total is read from queryParam.totalCnt as it stands after the query, not taken from
		// the size of items.
		programs.setTotalCount(queryParam.totalCnt);
		return true;
	}

	public String queryPlayerUrl(int prot, String channelCode, String videoCode, int timestamp) {
		return server.queryPlayerUrl(prot, channelCode, videoCode, timestamp, false);
	}

	public boolean queryRecommendCategoryList(String pageCode, QueryParam queryParam,
			List resultList, boolean artificial) {
		return server.queryRecommendCategoryList(pageCode, queryParam, resultList, artificial);
	}

	public boolean queryRecommendItemList(String categoryCode, QueryParam queryParam,
			List resultList, boolean artificial) {
		return server.queryRecommendItemList(categoryCode, queryParam, resultList, artificial);
	}

	public boolean querySchedule(String channelID, String dateStart, String dateStop,
			QueryParam queryParam, List scheduleList) {
		return server.querySchedule(channelID, dateStart, dateStop, queryParam, scheduleList);
	}

	public boolean querySchedule_v2(String channelID, String dateStart, String dateStop,
			QueryParam queryParam, int dayCount, List scheduleList, BCTI_ScheduleInfo scheduleInfo) {
		// The _v2 entry maps to queryScheduleInfo, which also takes dayCount and fills
		// scheduleInfo.
		return server.queryScheduleInfo(channelID, dateStart, dateStop, queryParam, dayCount,
				scheduleList, scheduleInfo);
	}

	public boolean searchPrograms(String searchText, String subtext, String type, String year,
			QueryParam queryParam, List searchResultList, boolean recursive) {
		return server.searchPrograms(searchText, subtext, type, year, queryParam,
				searchResultList, recursive);
	}
}
