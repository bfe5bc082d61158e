package com.eltelin.server;

import android.os.Bundle;
import android.util.Log;

import com.eltelin.BCTI_FilterPrograms;
import com.eltelin.BCTI_Info;
import com.eltelin.BCTI_InitParam;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Login_Result;
import com.eltelin.BCTI_NativeFunc;
import com.eltelin.BCTI_Open_Result;
import com.eltelin.BCTI_Program;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.BCTI_Trailer;
import com.eltelin.BCTI_VChannelDetail;
import com.eltelin.QueryParam;
import com.eltelin.result.BctiResult_Auth;

import java.util.List;
import java.util.Map;

public class BctiServerInC implements IBctiServer {
	private static final String TAG = "BctiServerInC";
	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	private static IBctiServer instance = null;
	/**
	 * Set by Init and dereferenced by bcti_login, so it is null and login fails with an exception
	 * if Init has not run.
	 */
	protected BCTI_Info info;
	/**
	 * Native bridge obtained once in the constructor. The forwarding methods below all call
	 * through it.
	 */
	BCTI_NativeFunc nativeFunc = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private BctiServerInC() {
		nativeFunc = BCTI_NativeFunc.getInstance();
	}

	/**
	 * 设置日志等级, 小于 0 时按 0 处理
	 * 
	 * @param level
	 */
	private void setLogLevel(int level) {
		if (level < 0) {
			level = 0;
		}
		nativeFunc.EnableLog(level);
	}

	/**
	 * 设置通讯方式
	 * 
	 * @param type
	 */
	private void setCommType(boolean type) {
		// true selects native comm type 0 and false selects 1. enableDebug passes false when
		// debugging is turned on.
		if (type) {
			nativeFunc.SetCommType(0);
		} else {
			nativeFunc.SetCommType(1);
		}
	}

	/**
	 * 获取 BctiServerInC 实例
	 */
	public static IBctiServer getInstance() {
		if (instance == null) {
			instance = new BctiServerInC();
		}
		return instance;
	}

	/**
	 * 初始化中间件, 保存登录所需的用户信息
	 * 
	 * @param serverIP
	 *            中间件地址
	 * @param param
	 *            初始化参数
	 * @param info
	 *            用户及服务器地址信息
	 */
	@Override
	public boolean Init(String serverIP, BCTI_InitParam param, BCTI_Info info) {
		// Stored before native init, so the info is kept even when init fails and false is
		// returned.
		this.info = info;
		if (nativeFunc.bcti_init(param, "http://" + serverIP) == 0) {
			Log.e(TAG, "bcti init success");
		} else {
			Log.e(TAG, "bcti init error");
			return false;
		}
		return true;
	}

	/**
	 * Both attempts write into the same loginResult. The method returns false only when the second
	 * address also fails, after both errors are logged.
	 */
	@Override
	public boolean bcti_login(BCTI_Login_Result loginResult) {
		// 先用主地址登录, 失败后改用备用地址
		if (!nativeFunc.bcti_login(info.getUserID(), info.getAAASvrAddr(),
				loginResult)) {
			Log.e(TAG, "bcti login error:1");
			if (!nativeFunc.bcti_login(info.getUserID(), info.getAAASvrAddr2(),
					loginResult)) {
				Log.e(TAG, "bcti login error:2");
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean bcti_open(BCTI_Open_Result openResult) {
		return nativeFunc.bcti_open(openResult);
	}

	@Override
	public void enableDebug(boolean enable) {
		// Debug on: comm type false (native 1) and log level 3. Debug off: comm type true (native
		// 0) and log level 0.
		if (enable) {
			setCommType(false);
			setLogLevel(3);
		} else {
			setCommType(true);
			setLogLevel(0);
		}
	}

	@Override
	public boolean isSessionValid() {
		return false;
	}

	@Override
	public boolean queryCategoryItemDetail(String categoryCode,
			String itemCode, BCTI_Item result) {
		return nativeFunc.queryCategoryItemDetail(categoryCode, itemCode,
				result);
	}

	@Override
	public boolean queryCategoryItemList(java.lang.String categoryCode,
			final QueryParam queryParam, List itemList, final boolean recursive) {
		return nativeFunc.queryCategoryItemList(categoryCode, queryParam,
				itemList, recursive);
	}

	@Override
	public boolean queryCategoryItemList(String categoryCode, List itemList) {
		return nativeFunc.queryCategoryItemList(categoryCode, itemList);
	}

	@Override
	public boolean queryCategoryList(String parentCode, List categoryList) {
		return nativeFunc.queryCategoryList(parentCode, categoryList);
	}

	@Override
	public boolean queryChannel(QueryParam queryParam, List channelList,
			int pVchannelCount) {
		// The int is passed by value, so the native call cannot hand a count back through it.
		return nativeFunc.queryChannel(queryParam, channelList, pVchannelCount);
	}

	@Override
	public java.lang.String queryDrmKey(java.lang.String drmId) {
		return null;
	}

	@Override
	public boolean queryFilter(String filterCode, List filterItems) {
		return nativeFunc.queryFilter(filterCode, filterItems);
	}

	@Override
	public boolean queryFilterPrograms(String filter, int sortIndex,
			int subIndex, int sortType, int sortOrder, QueryParam queryParam,
			List itemList) {
		// A fresh holder receives the native results, which are copied into itemList only when the
		// native call succeeds.
		BCTI_FilterPrograms programs = new BCTI_FilterPrograms();
		if (nativeFunc.queryFilterPrograms(filter, sortIndex, subIndex,
				sortType, sortOrder, queryParam, programs)) {
			java.util.Iterator<BCTI_Program> iter = programs.getPrograms()
					.iterator();
			while (iter.hasNext()) {
				BCTI_Program program = iter.next();
				// Each program becomes an item with the filter as parent code and type 1. Items
				// are appended, so entries already in itemList are kept.
				BCTI_Item item = new BCTI_Item();
				item.setCode(program.getCode());
				item.setName(program.getName());
				item.setParentCode(filter);
				item.setType(1);
				item.setDesc(program.getDesc());
				item.setProgram(program);
				itemList.add(item);
			}
		} else {
			// On native failure itemList is left untouched.
			return false;
		}
		return true;
	}

	@Override
	public boolean queryLive(java.lang.String requesCode,
			java.lang.String params, List itemList) {
		return false;
	}

	@Override
	public java.lang.String queryPlayerUrl(int prot, java.lang.String channelCode,
			java.lang.String videoCode, int timestamp, boolean isLive) {
		return nativeFunc.queryPlayerUrl(prot, channelCode, videoCode,
				timestamp);
	}

	@Override
	public boolean queryRadio(List resultList) {
		return false;
	}

	public boolean queryRecommendCategoryList(java.lang.String pageCode,
			final QueryParam queryParam, List resultList, final boolean artificial) {
		return nativeFunc.queryRecommendCategoryList(pageCode, queryParam,
				resultList, artificial);
	}

	public boolean queryRecommendItemList(java.lang.String categoryCode,
			final QueryParam queryParam, List resultList, final boolean artificial) {
		return nativeFunc.queryRecommendItemList(categoryCode, queryParam,
				resultList, artificial);
	}

	@Override
	public boolean queryReview(java.lang.String requesCode, List channelList) {
		return false;
	}

	@Override
	public boolean querySchedule(java.lang.String channelID,
			java.lang.String date_start, java.lang.String date_stop,
			QueryParam queryParam, List scheduleList) {
		return nativeFunc.querySchedule(channelID, date_start, date_stop,
				queryParam, scheduleList);
	}

	@Override
	public boolean queryScheduleInfo(String channelID, String date_start,
			String date_stop, QueryParam queryParam, int dayCount,
			List scheduleList, BCTI_ScheduleInfo info) {
		// Goes to the native querySchedule_v2, which takes dayCount and the info object along with
		// the list.
		return nativeFunc.querySchedule_v2(channelID, date_start, date_stop,
				queryParam, dayCount, scheduleList, info);
	}

	@Override
	public boolean reqLiveAuth() {
		return false;
	}

	@Override
	public boolean queryTrailer(String instCode, BCTI_Item result) {
		return false;
	}

	@Override
	public boolean adapter(String action, String requestXML, Map params,
			Bundle result) {
		return false;
	}

	@Override
	public String reqWebAuthUrl(String ret_url) {
		return null;
	}

	@Override
	public int queryVChannelDetail(String type, BCTI_VChannelDetail resultVChannel){
		return 0;
	}

	@Override
	public boolean queryVChannels(List resultPortals){
		return false;
	}

	@Override
	public boolean queryVSchedule(String channelCode, String startTime, String endTime, List resultSchedule, BCTI_Trailer resultTrailer){
		return false;
	}

	@Override
	public boolean resetPasswd(String account){
		return false;
	}

	@Override
	public boolean subscribeAccount(String serial, String type, String account){
		return false;
	}
	
	@Override
	public boolean reqBINetworkStatus(String deviceCode){
		return false;
	}
	
	@Override
	public boolean reqVerifyCode(int process, String account){
		return false;
	}
	
	@Override
	public boolean reqBindAccount(int bindFlag, String deviceCode, String account,
			String verifyCode){
		return false;
	}


	@Override
	public int reqConsumeTicket(String subscriberToken, String ticketSeq, String ticketId, String authenticator){
		return 0;
	}

	@Override
	public boolean reqSubscriberLogout(){
		return false;
	}

	@Override
	public BctiResult_Auth reqAuth(String affProID, String affSvrAddr, String authCode){
		return null;
	}
	
	/**
	 * 包月订购
	 */
	@Override
	public int reqOrder(String productCode, String productPrice){
		return 0;
	}
	
	/**
	 * 包月使用确认
	 */
	@Override
	public int reqOrderConfirm(String orderId){
		return 0;
	}

	@Override
	public boolean searchPrograms(String searchText, String subtext, String type, String year, QueryParam queryParam, List searchResultList, boolean recursive) {
		return nativeFunc.searchPrograms(searchText, subtext, type, year, queryParam, searchResultList, recursive);
	}

	@Override
	public int reqSubscriberLogin(String deviceCode, String mediaCode) {
		return -1;
	}

}
