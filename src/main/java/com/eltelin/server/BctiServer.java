/*
 * Client for a set of HTTP services: login calls store server addresses and tokens in fields, and
 * later query and request methods read those fields to build request objects. Each method sends
 * its request through a BctiHttpClient and copies the fields of a code-0 result into lists or
 * objects the caller supplies. Init must run before bcti_login or bcti_open, because both use the
 * API client and user info it sets. EPG queries each build a fresh client from the current EPG
 * address, while play URL and DRM key lookups share one play client that is built on first use and
 * dropped by setServerAddress. A subscriber token from reqSubscriberLogin, valid for twelve hours,
 * is signed into the auth, order, bind and live-auth requests, and per-ticket tokens cached by
 * reqConsumeTicket feed virtual channel detail lookups.
 */
package com.eltelin.server;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.eltelin.BCTI_Info;
import com.eltelin.BCTI_InitParam;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Login_Result;
import com.eltelin.BCTI_Open_Result;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.BCTI_Trailer;
import com.eltelin.BCTI_VChannelDetail;
import com.eltelin.QueryParam;
import com.eltelin.request.ScheduleQueryRequest;
import com.eltelin.request.SearchRequest;
import com.eltelin.request.SubCategoryItemListRequest;
import com.eltelin.request.TrailerQueryRequest;
import com.eltelin.request.VChannelQueryRequest;
import com.eltelin.request.VChannelDetailQueryRequest;
import com.eltelin.request.VScheduleQueryRequest;
import com.eltelin.request.RegistSubscriberRequest;
import com.eltelin.request.ResetPasswordRequest;
import com.eltelin.request.SubscriberLoginRequest;
import com.eltelin.request.SendVerifyCodeRequest;
import com.eltelin.request.BctiHttpClient;
import com.eltelin.request.AdapterRequest;
import com.eltelin.request.AuthRequest;
import com.eltelin.request.BaseRequest;
import com.eltelin.request.BindAccountRequest;
import com.eltelin.request.ConsumeTicketRequest;
import com.eltelin.request.LiveAuthRequest;
import com.eltelin.request.LoginSecureRequest;
import com.eltelin.request.OpenSecureRequest;
import com.eltelin.request.OrderRequest;
import com.eltelin.request.OrderConfirmRequest;
import com.eltelin.request.QueryCategoryListRequest;
import com.eltelin.request.QueryChannelListRequest;
import com.eltelin.request.QueryDetailRequest;
import com.eltelin.request.QueryFilterRequest;
import com.eltelin.request.QueryFilterProgramsRequest;
import com.eltelin.request.QueryLiveRequest;
import com.eltelin.request.QueryPlayurlRequest;
import com.eltelin.request.QueryRadioListRequest;
import com.eltelin.request.QueryRecommendCategoryRequest;
import com.eltelin.request.QueryRecommendListRequest;
import com.eltelin.request.QueryReviewRequest;
import com.eltelin.request.QueryScheduleInfoRequest;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_Auth;
import com.eltelin.result.BctiResult_ConsumeTicket;
import com.eltelin.result.BctiResult_Order;
import com.eltelin.result.BctiResult_QueryCategoryList;
import com.eltelin.result.BctiResult_QueryChannelList;
import com.eltelin.result.BctiResult_QueryDetail;
import com.eltelin.result.BctiResult_QueryLive;
import com.eltelin.result.BctiResult_QueryPlayurl;
import com.eltelin.result.BctiResult_QueryRecomCategoryList;
import com.eltelin.result.BctiResult_QueryRecommandList;
import com.eltelin.result.BctiResult_QueryReview;
import com.eltelin.result.BctiResult_QueryScheduleInfo;
import com.eltelin.result.BctiResult_QueryScheduleList;
import com.eltelin.result.BctiResult_QuerySearch;
import com.eltelin.result.BctiResult_QuerySubCategoryItemList;
import com.eltelin.result.BctiResult_QueryTrailer;
import com.eltelin.result.BctiResult_QueryVChannel;
import com.eltelin.result.BctiResult_QueryVChannelDetail;
import com.eltelin.result.BctiResult_QueryVSchedule;
import com.lanvezo.bctiv2.BctiException;
import com.lanvezo.bctiv2.model.NetworkStatusModel;
import com.lanvezo.bctiv2.net.HttpManager2;
import com.lanvezo.bctiv2.util.BctiHelper;
import com.lanvezo.Utilities.GlobalVar;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One shared instance, from getInstance, holds all session state in mutable fields. Login, open
 * and the setters write those fields, and every query method reads them when it builds a request,
 * so the order of calls decides which addresses and tokens a request carries.
 */
public class BctiServer implements IBctiServer {
	// 服务端认证者
	protected String serverAuthenticator;
	// 令牌
	protected String userToken;
	// 用户组
	protected String userGroup;
	// 用户级别
	protected String userLevel;

	// 保留字段
	protected String validPointsText;
	// 积分点数
	protected String validPoints;
	// 行为满期时间
	protected String actExpiredDate;
	// 保留字段
	protected String reserved;

	// AAA服务器ip地址一
	protected String aaaSrvAddress;
	// AAA服务器ip地址二
	protected String aaaSrvAddress2Text;
	// EPG服务器ip地址一
	protected String epgServerAddress;
	// EPG服务器ip地址二
	protected String epgServerAddress2;
	// 播放服务器ip地址一
	protected String playServerAddress;
	// 播放服务器ip地址二
	protected String playServerAddress2;
	// 图片服务器ip地址一
	protected String imageServerAddress;
	// 保留字段
	protected String imgServerAddressReserved;
	// DRM服务器ip地址一
	protected String drmServerAddress;
	// DRM服务器ip地址二
	protected String drmServerAddress2;
	// 保留字段
	protected String aaaServerAddress;

	// 保留字段
	protected String reservedR;
	// 保留字段
	protected String reservedX;
	// 保留字段
	protected String reservedZ;
	// 保留字段
	protected String reservedExtra;
	// 加密令牌，用于对关键信息加密
	protected String encryToken;

	// API服务传输客户端
	protected BctiHttpClient apiTransport;
	// 播放服务传输客户端，用于请求播放服务
	protected BctiHttpClient playTransport;
	// 业务账号认证令牌
	protected String subscriberToken;

	// 产品列表
	protected ArrayList productList;
	// 用户ID
	protected String userId;
	// 终端标识
	protected String terminalId;
	// 客户端配置信息
	protected String clientProfile;
	// 终端类型
	protected int terminalKind;
	// 协议版本号
	protected String protocolVersion;
	// 登录扩展字段
	protected String loginExtra;
	// 用户信息
	protected BCTI_Info userInfo;
	// 单例
	private static IBctiServer instance;

	// 产品前缀
	protected String productPrefix;

	// 保留字段
	protected int reservedI;
	// 终端设备码
	protected String deviceCode;
	// ResultCode of the last Play request (-1 without an answer); PlayDataService hands it to didAuth
	public static volatile int lastPlayResultCode;

	// 日志标签
	private static final String TAG = "BctiServer";
	
	// 业务账号登录会话有效期为12个小时，单位为毫秒
	private static final int SESSION_TIMEOUT_MS = 43200000;
	// 会话过期时间
	protected long sessionExpireTime = 0;
	// 订购时间
	protected long subscribeTime = 0;
	// 请求时间
	protected long requestTime = 0;
	/**
	 * Raw map from a ticket card number to the subscriber token returned when that ticket was
	 * redeemed. reqConsumeTicket writes it through cacheSubscriberToken, and queryVChannelDetail
	 * reads it through getCachedToken, casting each value back to String.
	 */
	private Map paramMap;
	// 订购类型
	protected String orderType;

	/**
	 * Signed into the verification-code request by reqVerifyCode.
	 */
	protected String smsAppId;
	protected String defaultPassword = "123456";
	/**
	 * Copied into each HTTP client when that client is set up. Only bcti_login and bcti_open push
	 * it into the shared API client, so a later enableDebug call does not reach that client until
	 * one of them runs again.
	 */
	protected boolean debugEnabled = false;

	/**
	 * Protected, so outside callers get the instance through getInstance. These defaults hold only
	 * until later calls replace them: Init replaces terminalId, clientProfile and terminalKind,
	 * and a successful bcti_login replaces userToken and encryToken. userId changes on bcti_login,
	 * on a successful bcti_open, and on setUserInfo.
	 */
	protected BctiServer() {
		apiTransport = null;
		playTransport = null;
		userId = "000000";
		userToken = "21eebae0edabcfcefbc6ffc5af45c3720d97a0e50df8ab58";
		terminalId = "111111111111111111111111111111111111111111111";
		clientProfile = "111111111111111111111111111111111111111111111";
		terminalKind = 2;
		protocolVersion = "1.1";
		loginExtra = "";
		encryToken = "BesTV123456";
		productPrefix = "BesTV";
		smsAppId = "BesTV003";
		defaultPassword = "123456";
		reservedI = 3;
		deviceCode = "11111111111111";
		orderType = "1";
		paramMap = new HashMap();
	}

	/**
	 * 去除字符串末尾的斜杠
	 * 
	 * @param address
	 *            待处理的字符串
	 * @return 去除斜杠后的字符串
	 */
	private String stripTrailingSlash(String address) {
		// Removes at most one slash, so "h//" becomes "h/". Every caller checks the address with
		// TextUtils.isEmpty first, so a null address never reaches endsWith here.
		return address.endsWith("/") ? address.substring(0,
				address.length() - 1) : address;
	}

	/**
	 * A second redemption of the same card number overwrites the earlier token, because HashMap
	 * keeps one value per key.
	 */
	private void cacheSubscriberToken(String productCode, String subscriberToken) {
		paramMap.put(productCode, subscriberToken);
	}

	/**
	 * 获取EPG服务器地址（基础地址）。若第一个EPG服务器地址不为空，则返回它；否则，返回第二个EPG
	 * 服务器地址。如均为空，则返回null。
	 * 
	 * @return 第一个EPG服务器地址，若为空则为第二个EPG服务器地址
	 */
	private String getEpgBaseUrl() {
		if (!TextUtils.isEmpty(epgServerAddress)) {
			return stripTrailingSlash(epgServerAddress);
		}

		if (!TextUtils.isEmpty(epgServerAddress2)) {
			return stripTrailingSlash(epgServerAddress2);
		}

		// Callers pass this straight into normalizeHost, which returns null unchanged, and then on
		// to the BctiHttpClient constructor.
		return null;
	}

	/**
	 * 标准化主机地址（去除http://前缀和尾部斜杠）
	 * 
	 * @param domain
	 *            原始主机地址
	 * @return 标准化后的主机地址
	 */
	public static String normalizeHost(String domain) {
		if (domain != null) {
			if (domain.startsWith("http://"))
				domain = domain.substring("http://".length());
			if (domain.endsWith("/"))
				domain = domain.substring(0, domain.length() - 1);
		}
		return domain;
	}

	/**
	 * 获取AAA服务器地址（基础地址）。若第一个AAA服务器地址不为空，则返回它；否则，返回第二个AAA
	 * 服务器地址。如均为空，则返回null。
	 * 
	 * @return AAA服务器基础地址
	 */
	private String getAaaBaseUrl() {
		// Used by Init when no API address is given, and by reqLiveAuth and reqWebAuthUrl. Until
		// bcti_login, bcti_open or setServerAddress fills the AAA fields, both are null and this
		// returns null.
		if (!TextUtils.isEmpty(aaaSrvAddress)) {
			return stripTrailingSlash(aaaSrvAddress);
		}

		if (!TextUtils.isEmpty(aaaSrvAddress2Text)) {
			return stripTrailingSlash(aaaSrvAddress2Text);
		}

		return null;
	}

	/**
	 * 获取指定代码缓存的令牌
	 * 
	 * @param productCode
	 *            代码
	 * @return 缓存的令牌
	 */
	private String getCachedToken(String productCode) {
		// Returns null when no ticket with this key has been redeemed in this session.
		// queryVChannelDetail treats both null and empty as a missing token.
		return (String) paramMap.get(productCode);
	}

	/**
	 * 获取播放服务器地址（基础地址）。若第一个播放服务器地址不为空，则返回它；否则，返回第二个播放
	 * 服务器地址。如均为空，则返回null。
	 * 
	 * @return 播放服务器基础地址
	 */
	private String getPlayBaseUrl() {
		// Same first-non-empty rule as the EPG and AAA lookups, applied to the play server
		// addresses. Its result is read only when the shared play client is being built.
		if (!TextUtils.isEmpty(playServerAddress)) {
			return stripTrailingSlash(playServerAddress);
		}

		if (!TextUtils.isEmpty(playServerAddress2)) {
			return stripTrailingSlash(playServerAddress2);
		}

		return null;
	}

	/**
	 * 获取该类唯一实例
	 */
	public static IBctiServer getInstance() {
		// The instance is built lazily on the first call, and every later call returns that same
		// object. The declared type is IBctiServer, so callers must cast to reach setters such as
		// setServerAddress.
		if (instance == null) {
			instance = new BctiServer();
		}

		return instance;
	}

	@Override
	public boolean Init(String APIServerAddress, BCTI_InitParam BctiInitParam,
			BCTI_Info userInfo) {
		// 初始化HTTP客户端
		Log.d(TAG, "init service");
		// An empty APIServerAddress falls back to the normalized AAA base address. That address is
		// null unless setServerAddress or an earlier bcti_login or bcti_open has filled the AAA
		// fields.
		this.apiTransport = new BctiHttpClient(TextUtils.isEmpty(APIServerAddress) ? normalizeHost(getAaaBaseUrl()) : APIServerAddress);

		// 终端标识，格式：OEM$终端型号$设备号
		this.terminalId = (BctiInitParam.oem_name + "$"
				+ BctiInitParam.terminal_type + "$" + BctiInitParam.device_id)
				.replace(" ", "_");
		// 客户端配置信息，格式：芯片;客户端;播放器;BESTVOS/1002
		this.clientProfile = (BctiInitParam.chipprofile + ";"
				+ BctiInitParam.clientprofile + ";"
				+ BctiInitParam.playerprofile + ";" + "BESTVOS/1002")
				.replace(" ", "_");
		// Forwarded by most EPG, play and ticket requests, and by bcti_open.
		this.terminalKind = BctiInitParam.nTerminalKind_Default;
		// bcti_login reads the user id from this object without a null check, so Init must receive
		// a non-null userInfo before login.
		this.userInfo = userInfo;
		return true;
	}

	/**
	 * 登录并获取令牌，用于后续操作
	 * 
	 * @param loginResult
	 *            登录结果对象，包含用户信息、令牌等
	 * @return 登录是否成功
	 */
	@Override
	public boolean bcti_login(BCTI_Login_Result loginResult) {
		// Builds an authenticator from the user id, terminal id and local IP, then sends the login
		// on the API client set by Init. On result code 0 it stores every returned address and
		// token in fields, and it fills loginResult with a subset of them.
		boolean ret = false;
		userId = userInfo.getUserID();

		// encrypt login params
		String ipAddress = getLocalIpAddress();
		// getLocalIpAddress may return null when no non-loopback address is found, and that null
		// is passed into the authenticator as is.
		String encryptAuthenticator = LoginSecureRequest.buildAuthenticator(userId, terminalId, ipAddress);
		Log.d(TAG, "encryptAuthenticator generated");

		// login operation
		requestTime = new Date().getTime();
		LoginSecureRequest reqLogin = new LoginSecureRequest(userId, protocolVersion, clientProfile, encryptAuthenticator, loginExtra);

		// debug message
		Log.d(TAG, "==== reqLogin ====");
		// Besides bcti_open, this is the only place the debug flag reaches the shared API client.
		apiTransport.setDebugEnabled(debugEnabled);
		apiTransport.sendRequest(reqLogin);

		BctiResult result = reqLogin.getResult();

		// On failure every field and loginResult stay as they were, and the method returns false.
		if (result != null && result.m_ResultCode == 0) {
			// bind response data to member variables
			serverAuthenticator = (String) result.m_Response.get("ServerAuthenticator");
			userToken = (String) result.m_Response.get("UserToken");
			userGroup = (String) result.m_Response.get("UserGroup");
			userLevel = (String) result.m_Response.get("UserLevel");
			validPoints = (String) result.m_Response.get("ValidPoints");
			actExpiredDate = (String) result.m_Response.get("ActExpiredDate");
			// Each key missing from the response sets its field to null. This also replaces any
			// address that setEpgServerAddress or setServerAddress set before, so setters must be
			// called after login to take effect.
			aaaSrvAddress = (String) result.m_Response.get("AAASrvAddress");
			aaaSrvAddress2Text = (String) result.m_Response.get("AAASrvAddress2");
			epgServerAddress = (String) result.m_Response.get("EpgSrvAddress");
			epgServerAddress2 = (String) result.m_Response.get("EpgSrvAddress2");
			playServerAddress = (String) result.m_Response.get("PlaySrvAddress");
			playServerAddress2 = (String) result.m_Response.get("PlaySrvAddress2");
			imageServerAddress = (String) result.m_Response.get("IMGSrvAddress");
			drmServerAddress = (String) result.m_Response.get("DRMSrvAddress");
			drmServerAddress2 = (String) result.m_Response.get("DRMSrvAddress2");
			// Becomes the signing key for reqAuth, reqOrder, reqSubscriberLogin, reqVerifyCode and
			// subscribeAccount, and replaces the constructor default.
			encryToken = (String) result.m_Response.get("EncryToken");

			// populate Login_Result object
			loginResult.m_strUserToken = userToken;
			loginResult.m_strUserLevel = userLevel;
			loginResult.m_strUserGroup = userGroup;
			loginResult.m_strImagSvrAddr = imageServerAddress;
			loginResult.m_strPlaySvrAddr = playServerAddress;
			loginResult.m_strPlaySvrAddr2 = playServerAddress2;
			ret = true; // login success
		}

		return ret;
	}
	
	@Override
	public boolean adapter(String server, String account, Map paramsMap, Bundle bundle){
		// Sends one request to the given server on a throwaway client, using the current user
		// token. On result code 0 it copies every response entry into the bundle as a string,
		// replacing any keys the bundle already holds.
		boolean success = false;
		BctiHttpClient httpClient = new BctiHttpClient(server);
		httpClient.setDebugEnabled(debugEnabled);
		AdapterRequest request = new AdapterRequest(userToken, account, paramsMap);
		httpClient.sendRequest(request);
		BctiResult result = request.getResult();
		if (result != null && result.m_ResultCode == 0) {
			Set<String> keySet = result.m_Response.keySet();
			for(String key : keySet){
				// The cast throws ClassCastException if any response value is not a String, which
				// leaves the bundle partly filled.
				bundle.putString(key, (String)result.m_Response.get(key));
			}
			success = true;
		}
		
		return success;
	}

	@Override
	public boolean bcti_open(BCTI_Open_Result openResult) {
		// The terminal id serves both as the key string and as the terminal id, and the signature
		// covers it together with the current userId and local IP. The API client set by Init
		// carries the request.
		String ipAddress = getLocalIpAddress();
		String keystr = terminalId;
		String signature = OpenSecureRequest.buildSign(keystr, userId, terminalId, ipAddress);
		Log.d(TAG, "encryOpen generated");
		OpenSecureRequest reqOpen = new OpenSecureRequest(2, keystr, terminalId, clientProfile, signature, terminalKind);
		Log.d(TAG, "==== reqOpen ====");
		apiTransport.setDebugEnabled(debugEnabled);
		apiTransport.sendRequest(reqOpen);
		boolean bReturn = false;
		BctiResult result = reqOpen.getResult();
		// On success userId is replaced by the server's value, so the later login, query and order
		// requests carry the id that open returned.
		if (result != null && result.m_ResultCode == 0) {
			userId = (String) result.m_Response.get("UserID");
			userGroup = (String) result.m_Response.get("UserGroup");
			userLevel = (String) result.m_Response.get("UserLevel");
			nickName = (String) result.m_Response.get("NickName");
			aaaSrvAddress = (String) result.m_Response.get("AAASrvAddress");
			aaaSrvAddress2Text = (String) result.m_Response.get("AAASrvAddress2");
			openResult.m_strUserID = userId;
			openResult.m_strNickName = nickName;
			openResult.m_strAccountDesc = (String) result.m_Response.get("AccountDesc");
			openResult.m_strAAASvrAddr = aaaSrvAddress;
			openResult.m_strAAASvrAddr2 = aaaSrvAddress2Text;
			bReturn = true;
		}
		return bReturn;
	}

	/**
	 * 启用或禁用调试模式
	 * 
	 * @param enable
	 *            true启用调试，false禁用调试
	 */
	@Override
	public void enableDebug(boolean enable) {
		// Clients built or configured after this call pick up the new flag. A play client that
		// already exists keeps the old one until setServerAddress makes it rebuild.
		debugEnabled = enable;
	}

	/**
	 * 检查当前业务账号令牌是否有效（未过期）
	 * 
	 * @return true表示令牌有效，false表示无效或已过期
	 */
	@Override
	public boolean isSessionValid() {
		// Both parts must hold. reqSubscriberLogout nulls the token, so this returns false after
		// logout even before the expiry time. After a login at time T, this returns true until T
		// plus 43,200,000 ms.
		return (!TextUtils.isEmpty(subscriberToken))
				&& (sessionExpireTime > System.currentTimeMillis());
	}

	/**
	 * 查询项目详细信息
	 * 
	 * @param categoryCode
	 *            分类编号（未使用）
	 * @param resourceCode
	 *            资源编号
	 * @param item
	 *            输出参数，用于存储查询到的项目详细信息
	 * @return 查询是否成功
	 */
	@Override
	public boolean queryCategoryItemDetail(String categoryCode,
			String resourceCode, BCTI_Item item) {
		// A fresh EPG client is built per call. The request passes an empty string as its first
		// argument, so categoryCode is never sent.
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);

		QueryDetailRequest request = new QueryDetailRequest("", resourceCode, userGroup, terminalKind);
		BctiResult_QueryDetail result = null;
		boolean success = false;

		result = (BctiResult_QueryDetail) request.getResult();
		httpClient.sendRequest(request);
		// Only these ten fields are copied into the caller's item, and any other fields of the
		// item keep their earlier values.
		if (result != null && result.m_ResultCode == 0 && result.mItem != null) {
			BCTI_Item queriedItem = result.mItem;
			item.setType(queriedItem.getType());
			item.setCode(queriedItem.getCode());
			item.setParentCode(queriedItem.getParentCode());
			item.setName(queriedItem.getName());
			item.setStartTime(queriedItem.getStartTime());
			item.setEndTime(queriedItem.getEndTime());
			item.setDesc(queriedItem.getDesc());
			item.setIcon1(queriedItem.getIcon1());
			item.setIcon2(queriedItem.getIcon2());
			item.setProgram(queriedItem.getProgram());
			success = true;
		}

		return success;
	}

	/**
	 * 查询分类的项目列表
	 * 
	 * @param categoryCode
	 *            分类编号
	 * @param queryParam
	 *            查询参数，输入分页参数pageIndex、pageSize，输出总记录数totalCnt
	 * @param items
	 *            输出参数，查询得到的项目列表
	 * @return 查询是否操作成功
	 */
	@Override
	public boolean queryCategoryItemList(String categoryCode,
			QueryParam queryParam, List items, boolean withDetail) {
		// Sends the page index and size from queryParam. On success it sets totalCnt and appends
		// the page to items without clearing the list, so reusing the list across pages collects
		// every page.
		boolean result = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		SubCategoryItemListRequest request = new SubCategoryItemListRequest(
				categoryCode, queryParam.pageIndex, queryParam.pageSize,
				withDetail, userGroup);
		httpClient.sendRequest(request);
		BctiResult_QuerySubCategoryItemList queryResult = (BctiResult_QuerySubCategoryItemList) request.getResult();
		// A failed call leaves totalCnt and items untouched.
		if (queryResult != null && queryResult.m_ResultCode == 0 && queryResult.m_subCategoryItemList != null) {
			queryParam.totalCnt = queryResult.nTotalCount;
			items.addAll(queryResult.m_subCategoryItemList);
			result = true;
		}
		return result;
	}

	/**
	 * 查询分类的项目列表（未实现，始终返回false）
	 * 
	 * @param categoryCode
	 *            分类编号
	 * @param items
	 *            输出参数
	 * @return false
	 */
	@Override
	public boolean queryCategoryItemList(String categoryCode, List items) {
		return false;
	}

	/**
	 * 查询分类列表
	 * 
	 * @param categoryCode
	 *            分类编号
	 * @param categories
	 *            输出参数，查询得到的分类列表数组
	 * @return 查询是否操作成功
	 */
	@Override
	public boolean queryCategoryList(String categoryCode, List categories) {
		// Starts as true and is set to false on any failure. The page is fixed at index 1 with
		// size 999, so one call returns at most one page of 999 categories.
		boolean result = true;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		QueryCategoryListRequest request = new QueryCategoryListRequest(categoryCode, 1, 999, userGroup, userId, clientProfile, userToken, terminalKind);
		BctiResult_QueryCategoryList queryResult = null;

		httpClient.sendRequest(request);
		queryResult = (BctiResult_QueryCategoryList) request.getResult();
		if (queryResult != null && queryResult.m_ResultCode == 0 && queryResult.m_CategoryList != null) {
			categories.addAll(queryResult.m_CategoryList);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 查询电视频道信息列表
	 * 
	 * @param queryParam
	 *            查询参数，输入分页参数pageIndex、pageSize，输出总记录数totalCnt
	 * @param channels
	 *            输出参数，查询得到的电视频道信息列表
	 * @param queryMode
	 *            查询模式
	 * @return 查询是否操作成功
	 */
	@Override
	public boolean queryChannel(QueryParam queryParam, List channels,
			int queryMode) {
		// Page index and size come from queryParam, and queryMode is forwarded as given. totalCnt
		// and the appended channels are set only on success.
		boolean bRet = false;
		String strEpgSvrAddr = getEpgBaseUrl();
		BctiHttpClient reqHttpClient = new BctiHttpClient(normalizeHost(strEpgSvrAddr));
		reqHttpClient.setDebugEnabled(debugEnabled);
		QueryChannelListRequest reqQueryChannelList = new QueryChannelListRequest(queryParam.pageIndex, queryParam.pageSize, queryMode, userGroup, terminalKind);
		reqHttpClient.sendRequest(reqQueryChannelList);

		BctiResult_QueryChannelList channelListResult = (BctiResult_QueryChannelList) reqQueryChannelList.getResult();
		if (channelListResult != null
				&& channelListResult.m_ResultCode == 0
				&& channelListResult.m_ChannelList != null) {
			queryParam.totalCnt = channelListResult.nTotalCount;
			channels.addAll(channelListResult.m_ChannelList);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 获取DRM密钥
	 * 
	 * @param params
	 *            请求参数，格式为 编码/日期
	 * @return DRM服务返回的内容
	 */
	@Override
	public String queryDrmKey(String params) {
		// Splits on "/", so "C1/5" gives content id "C1" and date "5". A plain "C1" leaves
		// timespan null and drops the Date parameter, and an empty string gives content id "". The
		// values are concatenated into the URL without encoding.
		String[] paramItem = params.split("\\/");
		String contentId = paramItem.length > 0 ? paramItem[0] : null;
		String timespan = paramItem.length > 1 ? paramItem[1] : null;
		String commandUrl = drmServerAddress + "?Code=" + contentId + "&UserToken=" + userToken;
		if (timespan != null)
			commandUrl += "&Date=" + timespan;
		// Logs the DRM address and content id only, so the user token stays out of the log.
		Log.d("BctiServer", drmServerAddress + "?Code=" + contentId);

		// 执行时再创建 - 获取到播放IP
		if (playTransport == null) {
			// playTransport is built once, from the play server address in effect at the first
			// queryDrmKey or queryPlayerUrl call. Only setServerAddress makes the next call
			// rebuild it.
			String playBaseUrl = getPlayBaseUrl();
			this.playTransport = new BctiHttpClient(normalizeHost(playBaseUrl));
			playTransport.setDebugEnabled(debugEnabled);
		}

		// The full DRM URL goes to sendGet on the shared play client, and whatever that returns is
		// passed back to the caller unchanged.
		return playTransport.sendGet(commandUrl);
	}

	@Override
	public boolean queryFilter(String filterCode, List filters) {
		// QueryFilterRequest runs itself against the normalized EPG host instead of going through
		// a BctiHttpClient. A null list is the only failure signal, and a non-null list, even an
		// empty one, counts as success.
		boolean result = false;
		String epgBaseUrl = getEpgBaseUrl();
		QueryFilterRequest request = new QueryFilterRequest(filterCode, normalizeHost(epgBaseUrl), userGroup);
		request.setDebug(debugEnabled);
		List filterList = request.execute();
		if (filterList == null) {
			result = false;
		} else {
			result = true;
			filters.addAll(filterList);
		}
		return result;
	}

	@Override
	public boolean queryFilterPrograms(String type, int genre, int region,
			int year, int order, QueryParam queryParam, List items) {
		// Genre, region, year and order are forwarded as given, along with the page values from
		// queryParam and the current userGroup.
		boolean result = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		QueryFilterProgramsRequest request = new QueryFilterProgramsRequest(
				type, genre, region, year, order, queryParam.pageIndex,
				queryParam.pageSize, userGroup);
		httpClient.sendRequest(request);
		BctiResult_QuerySubCategoryItemList queryResult = (BctiResult_QuerySubCategoryItemList) request.getResult();
		// Unlike the other list queries, success here depends only on result code 0. The item list
		// itself is not checked before totalCnt is set and the items are appended.
		if (queryResult != null && queryResult.m_ResultCode == 0) {
			queryParam.totalCnt = queryResult.nTotalCount;
			items.addAll(queryResult.m_subCategoryItemList);
			result = true;
		}
		return result;
	}

	/**
	 * 获取直播频道的节目信息
	 * 
	 * @param strChannelCode
	 *            频道标识
	 * @param strRequestTime
	 *            获取节目信息时间
	 * @param vctPrograms
	 *            输出参数，查询得到的节目列表
	 * @return 函数操作是否成功
	 */
	@Override
	public boolean queryLive(String strChannelCode, String strRequestTime,
			List vctPrograms) {
		// Starts as true and turns false only when there is no result or the code is nonzero. The
		// requested time string is forwarded as given.
		boolean bRet = true;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		QueryLiveRequest request = new QueryLiveRequest(strChannelCode, strRequestTime);
		httpClient.sendRequest(request);
		BctiResult_QueryLive liveResult = (BctiResult_QueryLive) request.getResult();
		if (liveResult == null || liveResult.m_ResultCode != 0) {
			bRet = false;
		} else {
			vctPrograms.addAll(liveResult.m_ChannelList);
		}
		return bRet;
	}

	/**
	 * 获取视频的播放URL地址
	 * 
	 * @param requestType
	 *            URL播放类型
	 * @param strCode
	 *            内容或频道标识
	 * @param beginTime
	 *            播放开始时间
	 * @param iQuality
	 *            视频质量（未使用）
	 * @param bHdvSupport
	 *            是否支持HDV
	 * @return 播放URL，失败时返回null
	 */
	@Override
	public String queryPlayerUrl(int requestType, String strCode,
			String beginTime, int iQuality, boolean bHdvSupport) {
		// Uses the play server, not EPG, despite the variable name. The play client is shared with
		// queryDrmKey and is built only when none exists yet. iQuality is never sent.
		String strRetPlayUrl = null;
		String strEpgSvrAddr = getPlayBaseUrl();
		// 执行时再创建 - 获取到播放IP
		if (playTransport == null) {
			this.playTransport = new BctiHttpClient(normalizeHost(strEpgSvrAddr));
			playTransport.setDebugEnabled(debugEnabled);
		}

		QueryPlayurlRequest reqQueryPlayUrl = new QueryPlayurlRequest("",
				requestType, strCode, beginTime, "1", "",
				"", getLocalIpAddress(),
				userGroup, userId, clientProfile, userToken,
				terminalKind, bHdvSupport);
		playTransport.sendRequest(reqQueryPlayUrl);

		BctiResult_QueryPlayurl strQueryPlayUrl = (BctiResult_QueryPlayurl) reqQueryPlayUrl.getResult();
		// Written on every call, including failures, so it always reflects only the most recent
		// play request. Its volatile declaration makes the write visible to other threads.
		lastPlayResultCode = strQueryPlayUrl != null ? strQueryPlayUrl.m_ResultCode : -1;
		// Returns null both when there is no result and when the code is nonzero. The exact code
		// is left in lastPlayResultCode.
		if (strQueryPlayUrl != null && strQueryPlayUrl.m_ResultCode == 0) {
			strRetPlayUrl = strQueryPlayUrl.playurl;
		}

		return strRetPlayUrl;
	}

	/**
	 * 查询广播频道信息列表
	 * 
	 * @param radios
	 *            输出参数，查询得到的广播频道信息列表
	 * @return 查询是否操作成功
	 */
	@Override
	public boolean queryRadio(List radios) {
		// The request carries no parameters. Channels are appended only when the result has code 0
		// and a non-null list.
		boolean bRet = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		QueryRadioListRequest request = new QueryRadioListRequest();
		httpClient.sendRequest(request);
		BctiResult_QueryChannelList listResult = (BctiResult_QueryChannelList) request.getResult();
		if(listResult != null 
				&& listResult.m_ResultCode == 0
				&& listResult.m_ChannelList != null) {
			radios.addAll(listResult.m_ChannelList);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 查询推荐分类列表
	 * 
	 * @param categoryCode
	 *            推荐位所在分类码
	 * @param queryParam
	 *            查询参数，输入分页参数pageIndex、pageSize，输出总记录数totalCnt
	 * @param categoryList
	 *            输出参数，查询得到的推荐分类列表
	 * @param withDetail
	 *            附加查询标志
	 * @return 查询是否成功
	 */
	@Override
	public boolean queryRecommendCategoryList(String categoryCode,
			QueryParam queryParam, List categoryList, boolean withDetail) {
		// Page values come from queryParam and withDetail is forwarded as given, next to the
		// current user id, group, profile and token. totalCnt is set only on success.
		boolean result = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		QueryRecommendCategoryRequest request = new QueryRecommendCategoryRequest(
				categoryCode, withDetail,queryParam.pageIndex, queryParam.pageSize, "2",
				userGroup, userId, clientProfile, userToken, terminalKind);
		httpClient.sendRequest(request);
		BctiResult_QueryRecomCategoryList queryResult = (BctiResult_QueryRecomCategoryList) request.getResult();
		if(queryResult != null && queryResult.m_ResultCode == 0
				&& queryResult.m_categoryList != null){
			queryParam.totalCnt = queryResult.nTotalCount;
			categoryList.addAll(queryResult.m_categoryList);
			result = true;
		}
		return result;
	}

	/**
	 * 查询推荐位对应的项目列表
	 * 
	 * @param categoryCode
	 *            推荐位所在分类码
	 * @param queryParam
	 *            查询参数，输入分页参数pageIndex、pageSize，输出总记录数totalCnt
	 * @param itemList
	 *            输出参数，查询得到的推荐项目列表
	 * @param withDetail
	 *            附加查询标志
	 * @return 查询是否成功
	 */
	@Override
	public boolean queryRecommendItemList(String categoryCode,
			QueryParam queryParam, List itemList, boolean withDetail) {
		// Same flow as queryRecommendCategoryList, but it returns recommended items instead of
		// categories.
		boolean result = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		QueryRecommendListRequest request = new QueryRecommendListRequest(
				categoryCode, withDetail, queryParam.pageIndex, queryParam.pageSize,
				userGroup, userId, clientProfile, userToken, terminalKind);
		httpClient.sendRequest(request);
		BctiResult_QueryRecommandList queryResult = (BctiResult_QueryRecommandList) request.getResult();
		if(queryResult != null && queryResult.m_ResultCode == 0
				&& queryResult.m_RecommandList != null){
			queryParam.totalCnt = queryResult.nTotalCount;
			itemList.addAll(queryResult.m_RecommandList);
			result = true;
		}
		return result;
	}

	/**
	 * 查询频道回看信息
	 * 
	 * @param channelCode
	 *            频道标识
	 * @param reviews
	 *            输出参数，查询得到的列表
	 * @return 查询是否成功
	 */
	@Override
	public boolean queryReview(String channelCode, List reviews) {
		// Only the channel code is sent. On code 0 the returned list is appended without a null
		// check.
		boolean bRet = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		QueryReviewRequest request = new QueryReviewRequest(channelCode);
		httpClient.sendRequest(request);
		BctiResult_QueryReview reviewResult = (BctiResult_QueryReview) request.getResult();
		if (reviewResult == null || reviewResult.m_ResultCode != 0) {
			bRet = false;
		} else {
			reviews.addAll(reviewResult.m_ChannelList);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 查询节目单预告
	 * 
	 * @param channelCode
	 *            频道标识
	 * @param beginDate
	 *            节目预告单的开始时间
	 * @param endDate
	 *            节目预告单的截止时间
	 * @param queryParam
	 *            查询参数（未使用）
	 * @param schedules
	 *            查询到的节目单列表
	 * @return true表示查询成功，false表示查询失败
	 */
	@Override
	public boolean querySchedule(String channelCode, String beginDate,
			String endDate, QueryParam queryParam, List schedules) {
		// queryParam is not sent and its totalCnt is never written. Only the channel, the date
		// range and userGroup go into the request.
		boolean result = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		ScheduleQueryRequest request = new ScheduleQueryRequest(channelCode,
				beginDate, endDate, userGroup);
		httpClient.sendRequest(request);
		BctiResult_QueryScheduleList queryResult = (BctiResult_QueryScheduleList) request.getResult();
		if(queryResult != null && 
				queryResult.m_ResultCode == 0
				&& queryResult.m_ScheduleList != null){
			result = true;
			schedules.addAll(queryResult.m_ScheduleList);
		}
		return result;
	}

	/**
	 * 查询频道节目预告单的最早最晚时间
	 * 
	 * @param strChannelCode
	 *            频道标识
	 * @param strBeginTime
	 *            开始时间
	 * @param strEndTime
	 *            截止时间
	 * @param pageParam
	 *            查询分页参数（未使用）
	 * @param dayCount
	 *            天数
	 * @param liPrograms
	 *            节目列表（未使用）
	 * @param pInfo
	 *            节目最早时间和最晚时间
	 * @return 函数操作是否成功
	 */
	@Override
	public boolean queryScheduleInfo(String strChannelCode, String strBeginTime,
			String strEndTime, QueryParam pageParam, int dayCount,
			List liPrograms, BCTI_ScheduleInfo pInfo) {
		// Even when the server answers with code 0, a null pInfo makes the method return false.
		// Only the start and end dates are copied, and pageParam and liPrograms are left
		// untouched.
		boolean retValue = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);

		QueryScheduleInfoRequest request = new QueryScheduleInfoRequest(
				strChannelCode, strBeginTime, strEndTime, dayCount, userGroup);
		httpClient.sendRequest(request);
		BctiResult_QueryScheduleInfo queryResult = (BctiResult_QueryScheduleInfo) request.getResult();
		if (queryResult != null
				&& queryResult.m_ResultCode == 0) {
			BCTI_ScheduleInfo scheduleInfo = queryResult.info;
			if (pInfo == null) {
				retValue = false;
			} else {
				pInfo.setStartDate(scheduleInfo.getStartDate());
				pInfo.setEndDate(scheduleInfo.getEndDate());
				retValue = true;
			}
		}

		return retValue;
	}

	/**
	 * 查询预告片详细
	 * 
	 * @param code
	 *            预告片ID
	 * @param item
	 *            预告片详细信息
	 * @return 查询预告片详细是否成功
	 */
	@Override
	public boolean queryTrailer(String code, BCTI_Item item) {
		// The trailer code is sent with the current user id, group, profile, token and terminal
		// kind.
		boolean bRet = false;
		String epgBaseUrl = getEpgBaseUrl();
		BctiHttpClient httpClient = new BctiHttpClient(normalizeHost(epgBaseUrl));
		httpClient.setDebugEnabled(debugEnabled);
		TrailerQueryRequest request = new TrailerQueryRequest(userId, userGroup,
				clientProfile, userToken, code, terminalKind);
		BctiResult_QueryTrailer trailerResult = (BctiResult_QueryTrailer) request.getResult();
		httpClient.sendRequest(request);
		if (trailerResult == null
				|| trailerResult.m_ResultCode != 0
				|| trailerResult.mItem == null) {
			bRet = false;
		} else {
			// These ten fields are copied into the caller's item, the same set that
			// queryCategoryItemDetail copies.
			BCTI_Item queriedItem = trailerResult.mItem;
			item.setType(queriedItem.getType());
			item.setCode(queriedItem.getCode());
			item.setParentCode(queriedItem.getParentCode());
			item.setName(queriedItem.getName());
			item.setStartTime(queriedItem.getStartTime());
			item.setEndTime(queriedItem.getEndTime());
			item.setDesc(queriedItem.getDesc());
			item.setIcon1(queriedItem.getIcon1());
			item.setIcon2(queriedItem.getIcon2());
			item.setProgram(queriedItem.getProgram());
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 查询虚拟频道播放地址
	 * 
	 * @param strChannelCode
	 *            频道标识
	 * @param pVchannelResult
	 *            虚拟频道播放地址
	 * @return 结果码，0表示成功，未缓存令牌或无结果时返回-1
	 */
	@Override
	public int queryVChannelDetail(String strChannelCode,
			BCTI_VChannelDetail pVchannelResult) {
		// The token is looked up under the channel code, but reqConsumeTicket stores tokens under
		// the ticket card number. The lookup therefore succeeds only when this channel code equals
		// a card number redeemed in this session. Without a token the method returns -1 and sends
		// nothing.
		int iRet = -1;
		String strEpgSvrAddr = getEpgBaseUrl();
		BctiHttpClient reqHttpClient = new BctiHttpClient(normalizeHost(strEpgSvrAddr));
		reqHttpClient.setDebugEnabled(debugEnabled);

		String appId = getCachedToken(strChannelCode);

		if (TextUtils.isEmpty(appId))
			return iRet;

		VChannelDetailQueryRequest reqQueryVChannelDetail = new VChannelDetailQueryRequest(userId, userGroup,
				clientProfile, userToken, null, terminalKind, appId);
		reqHttpClient.sendRequest(reqQueryVChannelDetail);

		BctiResult_QueryVChannelDetail strQueryVChannelDetail = (BctiResult_QueryVChannelDetail) reqQueryVChannelDetail.getResult();
		// The server's code is returned only when a channel object came back. For example, code 5
		// with no channel still returns -1, and the caller's object is filled only when the code
		// is 0.
		if (strQueryVChannelDetail != null) {
			if (strQueryVChannelDetail.channel != null) {
				iRet = strQueryVChannelDetail.m_ResultCode;
				if (iRet == 0) {
					pVchannelResult.setPlayUrl(strQueryVChannelDetail.channel.getPlayUrl());
					pVchannelResult.setStartTime(strQueryVChannelDetail.channel.getStartTime());
					pVchannelResult.setProgram(strQueryVChannelDetail.channel.getProgram());
				}
			}
		}

		return iRet;
	}

	/**
	 * 查询虚拟频道列表
	 * 
	 * @param vctChannelCode
	 *            输出参数，频道列表
	 * @return true表示查询成功，false表示查询失败
	 */
	@Override
	public boolean queryVChannels(List vctChannelCode) {
		// The request carries user id, group, profile and terminal kind. The empty branch means
		// any missing result, nonzero code or null list leaves bRet false and the list untouched.
		boolean bRet = false;
		String strEpgSvrAddr = getEpgBaseUrl();
		BctiHttpClient reqHttpClient = new BctiHttpClient(normalizeHost(strEpgSvrAddr));
		reqHttpClient.setDebugEnabled(debugEnabled);

		VChannelQueryRequest reqQueryVChannel = new VChannelQueryRequest(userId, userGroup,
				clientProfile, terminalKind);
		reqHttpClient.sendRequest(reqQueryVChannel);

		BctiResult_QueryVChannel vchannelResult = (BctiResult_QueryVChannel) reqQueryVChannel.getResult();
		if (vchannelResult == null 
				|| vchannelResult.m_ResultCode != 0
				|| vchannelResult.channelList == null) {
		} else {
			bRet = true;
			vctChannelCode.addAll(vchannelResult.channelList);
		}

		return bRet;
	}

	/**
	 * 获取指定虚拟频道的节目表
	 * 
	 * @param channelCode
	 *            虚拟频道标识
	 * @param searchTime
	 *            搜索时间
	 * @param queryTime
	 *            查询时间
	 * @param scheduleList
	 *            节目表
	 * @param trailer
	 *            预告片信息（如果有）
	 * @return true表示查询成功，false表示查询失败
	 */
	@Override
	public boolean queryVSchedule(String channelCode, String searchTime,
			String queryTime, List scheduleList, BCTI_Trailer trailer) {
		// Schedules are appended on success. The caller's trailer is filled only when the result
		// includes one, so a non-null trailer argument is needed whenever the server may return
		// one.
		boolean bRet = false;
		String strEpgSvrAddr = getEpgBaseUrl();
		BctiHttpClient reqHttpClient = new BctiHttpClient(normalizeHost(strEpgSvrAddr));
		reqHttpClient.setDebugEnabled(debugEnabled);
		VScheduleQueryRequest reqQueryVSchedule = new VScheduleQueryRequest(userId, userGroup,
				clientProfile, terminalKind, channelCode, searchTime, queryTime);
		reqHttpClient.sendRequest(reqQueryVSchedule);

		BctiResult_QueryVSchedule vscheduleResult = (BctiResult_QueryVSchedule) reqQueryVSchedule.getResult();
		if (vscheduleResult != null
				&& vscheduleResult.m_ResultCode == 0
				&& vscheduleResult.scheduleList != null) {
			scheduleList.addAll(vscheduleResult.scheduleList);
			BCTI_Trailer resultTrailer = vscheduleResult.trailer;
			if (resultTrailer != null) {
				trailer.setName(resultTrailer.getName());
				trailer.setCode(resultTrailer.getCode());
				trailer.setSmallImage(resultTrailer.getSmallImage());
				trailer.setBigImage(resultTrailer.getBigImage());
				trailer.setPlayUrl(resultTrailer.getPlayUrl());
			}
			bRet = true;
		}

		return bRet;
	}

	/**
	 * 鉴权请求
	 * 
	 * @return 鉴权结果；失败且业务账号会话无效时结果码置为100
	 */
	@Override
	public BctiResult_Auth reqAuth(String serviceId, String contentCode,
			String beginTime) {
		// The signature is built with encryToken over the same values the request carries,
		// including the subscriber token. That token is null before reqSubscriberLogin and after
		// logout.
		String encryAuth = AuthRequest.buildSignature(encryToken,  1, serviceId, contentCode, "", "", "", beginTime, "", clientProfile, subscriberToken);
		AuthRequest reqAuth = new AuthRequest(userId, userToken, 1, serviceId, contentCode, "", "", "", beginTime, "", clientProfile, subscriberToken, encryAuth);
		Log.d(TAG, "==== reqAuth ====");
		apiTransport.sendRequest(reqAuth);
		BctiResult_Auth authResult = (BctiResult_Auth) reqAuth.getResult();
		
		// A failure while the subscriber session is invalid becomes code 100. A failure while the
		// session is still valid keeps its own code and still enters the else branch, so code 3
		// with a valid session stays 3 and productList is replaced anyway.
		if (authResult.m_ResultCode != 0 && !this.isSessionValid()) {
			authResult.m_ResultCode = 100;
		} else {
			String strBusinessAcount = (String) authResult.m_Response.get("BusinessAcount");
			if (!TextUtils.isEmpty(strBusinessAcount)) {
				// Only the exact string "true" sets the flag. A missing or empty value leaves
				// m_bBusinessAcount at whatever the result object already held.
				authResult.m_bBusinessAcount = strBusinessAcount.equals("true");
			}
			productList = (ArrayList)authResult.m_ProductList;
		}
		return authResult;
	}
	
	@Override
	public boolean reqBINetworkStatus(String opertions){
		// Posts the caller's string as the body to the address configured as "bi_server", with
		// fixed version and return-type headers and the current terminal kind. A BctiException
		// from the send or from parsing is printed, and the method returns false.
		boolean bRet = false;
		NetworkStatusModel reqBody = new NetworkStatusModel();
		
		String postParams = opertions;
		Bundle head = new Bundle();
		head.putString("Version", "1.0");
		head.putString("TerminalKind", "" + this.terminalKind);
		head.putString("ReturnType", "1");
		
		String response = null;
		try {
			response = HttpManager2.request(GlobalVar.GetConfig("bi_server"), "POST", head, postParams);
		} catch (BctiException e) {
			e.printStackTrace();
		}
		
		if (response != null) {
			Log.i(BctiServer.TAG, response);
			Bundle result = new Bundle();
			try {
				boolean ok = BctiHelper.parseResult(response, result, reqBody);
				if (ok) {
					BctiHelper.logResponse(result);
					// ResultCode is compared as the string "0". Both a parse failure and a missing
					// code leave bRet false.
					if ("0".equals(result.getString("ResultCode"))) {
						bRet = true;
					}
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		
		return bRet;
	}

	/**
	 * 绑定账号
	 * 
	 * @return 绑定账号是否成功
	 */
	@Override
	public boolean reqBindAccount(int param, String strServiceId,
			String strServiceCode, String strSubscriberId) {
		// Goes through the API client with the current user token and subscriber token. The true
		// result depends only on code 0.
		boolean bRet = false;

		BindAccountRequest reqBindAccount = new BindAccountRequest(userId, userToken, param, strServiceId, subscriberToken, strServiceCode, strSubscriberId);
		Log.d(TAG, "==== reqBindAccount ====");
		apiTransport.sendRequest(reqBindAccount);
		BctiResult strBindAccount = reqBindAccount.getResult();
		if (strBindAccount != null && strBindAccount.m_ResultCode == 0) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 兑换点卡
	 * 
	 * @param tiketcard
	 *            点卡序列号，同时作为缓存令牌的键
	 * @param ticketpassword
	 *            点卡密码
	 * @param requestType
	 *            请求类型
	 * @param bindId
	 *            绑定id
	 * @return 结果码，无结果时返回-1
	 */
	@Override
	public int reqConsumeTicket(String tiketcard, String ticketpassword, String requestType, String bindId) {
		// Ticket redemption goes to the EPG server, not the API client. The card number and
		// password are forwarded as given, and the raw result code is returned, or -1 when there
		// is no result.
		int iRet = -1;
		String strEpgSvrAddr = getEpgBaseUrl();
		BctiHttpClient reqHttpClient = new BctiHttpClient(normalizeHost(strEpgSvrAddr));
		reqHttpClient.setDebugEnabled(debugEnabled);

		ConsumeTicketRequest reqConsumeTicket = new ConsumeTicketRequest(userId, userGroup, clientProfile, userToken, terminalKind, tiketcard, ticketpassword, requestType,
				bindId);

		reqHttpClient.sendRequest(reqConsumeTicket);
		BctiResult_ConsumeTicket strConsumeTicket = (BctiResult_ConsumeTicket) reqConsumeTicket.getResult();

		if (strConsumeTicket == null) {
			return iRet;
		}

		iRet = strConsumeTicket.m_ResultCode;

		// 兑换成功后缓存subscriberToken
		if (strConsumeTicket.m_ResultCode == 0 &&
				!TextUtils.isEmpty(strConsumeTicket.subscriberToken))
		{
			// The card number becomes the cache key. queryVChannelDetail later finds this token
			// only when it is called with the same string as its channel code.
			cacheSubscriberToken(tiketcard, strConsumeTicket.subscriberToken);
		}

		return iRet;
	}

	@Override
	public boolean reqLiveAuth() {
		// Uses a fresh client on the AAA address, not the shared API client, and sends the current
		// user token and subscriber token.
		boolean bRet = false;
		String strAAASvrAddr = getAaaBaseUrl();
		BctiHttpClient reqHttpClient = new BctiHttpClient(normalizeHost(strAAASvrAddr));
		reqHttpClient.setDebugEnabled(debugEnabled);

		LiveAuthRequest reqLiveAuth = new LiveAuthRequest(userId, userToken, subscriberToken);

		reqHttpClient.sendRequest(reqLiveAuth);
		BctiResult strLiveAuth = reqLiveAuth.getResult();
		if (strLiveAuth != null
				&& strLiveAuth.m_ResultCode == 0) {
			bRet = true;
		}

		return bRet;
	}

	/**
	 * 获取本地ip地址，返回找到的第一个非回环地址
	 * 
	 * @return 本地ip地址，未找到时返回null
	 */
	protected String getLocalIpAddress() {
		// Walks the interfaces in the order the system reports them and returns the first
		// non-loopback address, which may be IPv4 or IPv6. It returns null when none is found or
		// when a SocketException is caught and logged.
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface
					.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface nif = enumeration.nextElement();
				Enumeration<InetAddress> InetAddresses = nif.getInetAddresses();
				while (InetAddresses.hasMoreElements()) {
					InetAddress ip = InetAddresses.nextElement();
					if (!ip.isLoopbackAddress()) {
						return ip.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Filled from a successful bcti_open and handed back in its result.
	 */
	protected String nickName;

	/**
	 * 订购请求
	 * 
	 * @return 成功时返回业务账号码，失败时返回结果码，无结果时返回-1
	 */
	@Override
	public int reqOrder(String serviceId, String serviceCode) {
		// Signs the order with encryToken and the current subscriber token. On code 0 it returns
		// the business account code from the result instead of 0, so code 0 with account code 7
		// returns 7, and code 12 returns 12.
		int result = -1;
		
		String encryOrder = OrderRequest.buildSignature(encryToken, subscriberToken, serviceId, "", serviceCode, orderType);
		OrderRequest orderReq = new OrderRequest(userId, userToken, subscriberToken, serviceId, "", serviceCode, orderType, encryOrder);
		Log.d(TAG, "==== reqOrder ====");
		apiTransport.sendRequest(orderReq);
		BctiResult_Order orderRet = (BctiResult_Order) orderReq.getResult();
		if(orderRet == null) {
			return result;
		}

		result = orderRet.m_ResultCode;
		if (result == 0) {
			
			Log.d(TAG, "m_BusinessAccountCode:" + orderRet.m_BusinessAccountCode);
			result = orderRet.m_BusinessAccountCode;
			
		}
		
		return result;
	}
	
	/**
	 * 订购确认
	 */
	@Override
	public int reqOrderConfirm(String index) {
		// Returns the raw result code, and the result is dereferenced without a null check.
		OrderConfirmRequest confirmReq = new OrderConfirmRequest(userId, userToken, subscriberToken, index);
		Log.d(TAG, "==== reqOrderConfirm ====");
		apiTransport.sendRequest(confirmReq);
		BctiResult confirmRet = confirmReq.getResult();
		
		return confirmRet.m_ResultCode;
	}
	
	/**
	 * 业务用户登录
	 * 
	 * @param productId
	 *            产品代码
	 * @param authUrl
	 *            认证地址
	 * @return 登录结果码，无结果时返回-1
	 */
	@Override
	public int reqSubscriberLogin(String productId, String authUrl) {
		// The signature uses subscribeTime and requestTime, which were last set by
		// subscribeAccount or bcti_login. Both are still 0 if neither method has run.
		String signedParams = SubscriberLoginRequest.buildSignedParams(
				encryToken, subscribeTime, requestTime, productId, authUrl);

		SubscriberLoginRequest request = new SubscriberLoginRequest(userId,
				userToken, signedParams);

		Log.d(TAG, "==== reqSubLogin ====");
		apiTransport.sendRequest(request);
		BctiResult response = request.getResult();

		int result;
		if (response != null
				&& response.m_ResultCode == 0) {
			// On success the new token replaces the old one, and the expiry moves to now plus
			// 43,200,000 ms. On failure the previous token and expiry stay in place.
			subscriberToken = (String) response.m_Response
					.get("SubscriberToken");

			// 重置过期时间
			this.sessionExpireTime = System.currentTimeMillis()
					+ SESSION_TIMEOUT_MS;

			result = response.m_ResultCode;
		} else {
			if (response == null) {
				result = -1;
			} else {
				result = response.m_ResultCode;
			}
		}

		return result;
	}
	
	@Override
	public boolean reqSubscriberLogout(){
		// Only the local token is cleared, and no request is sent. sessionExpireTime and the
		// ticket tokens cached in paramMap stay as they were.
		subscriberToken = null;
		return true;
	}

	@Override
	public boolean reqVerifyCode(int param, String subscriberId) {
		// Signed with smsAppId and the same stored times that reqSubscriberLogin uses. True means
		// the server returned code 0.
		String signedParams = SendVerifyCodeRequest.buildSignedParams(encryToken, subscribeTime, requestTime, smsAppId, param, subscriberId);
		SendVerifyCodeRequest request = new SendVerifyCodeRequest(userId, userToken, signedParams);
		Log.d(TAG, "==== reqVerifyCode ====");
		apiTransport.sendRequest(request);
		
		boolean bRet = false;
		BctiResult strSendVerifyCode = request.getResult();
		if (strSendVerifyCode != null && strSendVerifyCode.m_ResultCode == 0) {
			bRet = true;
		}
		
		return bRet;
	}

	@Override
	public String reqWebAuthUrl(String clipCode) {
		// Sends nothing and only builds a URL: the AAA base, the fixed path, then user id, token,
		// clip code and subscriber token as a query string from BaseRequest.toQueryString.
		String strAAASvrAddr = getAaaBaseUrl();
		String result = strAAASvrAddr + "/Service/epg/Auth";

		Bundle b = new Bundle();
		b.putString("UserId", userId);
		b.putString("UserToken", userToken);
		b.putString("ClipCode", clipCode);
		b.putString("SubscriberToken", subscriberToken);

		return result + "?" + BaseRequest.toQueryString(b);
	}

	/**
	 * 重置密码
	 * 
	 * @param strCommand
	 *            请求参数
	 * @return 始终返回false
	 */
	@Override
	public boolean resetPasswd(String strCommand) {
		boolean bRet = false;
		ResetPasswordRequest resetPwd = new ResetPasswordRequest(userId, userToken, strCommand);
		apiTransport.sendRequest(resetPwd);
		BctiResult resetPwdResult = resetPwd.getResult();
		if (resetPwdResult != null
				&& resetPwdResult.m_ResultCode != 0) {

		}
		return bRet;
	}

	/**
	 * 全文检索
	 * 
	 * @param strSearchStr
	 *            搜索串
	 * @param catagoryCode
	 *            分类编号
	 * @param listPersonType
	 *            检索人员的类型
	 * @param listItemType
	 *            检索类型
	 * @param pageParam
	 *            查询参数，输入分页参数pageIndex、pageSize，输出总记录数totalCnt
	 * @param searchResultItemList
	 *            输出参数，查询得到的检索结果
	 * @return 检索是否成功
	 */
	@Override
	public boolean searchPrograms(String strSearchStr, String catagoryCode,
			String listPersonType, String listItemType, QueryParam pageParam,
			List searchResultItemList, boolean sonTower) {
		// Page values come from pageParam, and sonTower is forwarded as given. On success totalCnt
		// is set and the results are appended.
		boolean bRet = false;
		String strEpgSvrAddr = getEpgBaseUrl();
		BctiHttpClient reqHttpClient = new BctiHttpClient(normalizeHost(strEpgSvrAddr));
		reqHttpClient.setDebugEnabled(debugEnabled);

		SearchRequest reqSearch = new SearchRequest(strSearchStr, catagoryCode,listPersonType,listItemType,
				pageParam.pageIndex, pageParam.pageSize,sonTower,userGroup, terminalKind);
		reqHttpClient.sendRequest(reqSearch);
		BctiResult_QuerySearch querySearch = (BctiResult_QuerySearch) reqSearch.getResult();
		if(querySearch != null && querySearch.m_ResultCode == 0 && querySearch.m_searchResultItemList != null){
			pageParam.totalCnt = querySearch.nTotalCount;
			searchResultItemList.addAll(querySearch.m_searchResultItemList);
			bRet = true;
		}
		return bRet;
	}

	@Override
	public boolean subscribeAccount(String strServerAddress, String strUserName, String strPassword) {
		// Both times are refreshed here and signed into this request. reqSubscriberLogin and
		// reqVerifyCode reuse them until the next call. Two separate Date objects are created, so
		// the two values can differ by a millisecond.
		subscribeTime = new Date().getTime();
		requestTime = new Date().getTime();
		String signedParams = RegistSubscriberRequest.buildSignedParams(encryToken, subscribeTime, requestTime, strServerAddress, strUserName, strPassword);
		RegistSubscriberRequest request = new RegistSubscriberRequest(userId, userToken, "", signedParams);
		apiTransport.sendRequest(request);
		
		boolean bRet = false;
		BctiResult strRegistSubscriber = request.getResult();
		if (strRegistSubscriber != null && strRegistSubscriber.m_ResultCode == 0) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 设置EPG Server地址
	 * 
	 * @param strAddress
	 *            EPG Server地址
	 */
	public void setEpgServerAddress(String strAddress) {
		// Takes effect on the next EPG query, because each query builds its own client. The next
		// successful bcti_login overwrites this value.
		this.epgServerAddress = strAddress;
	}

	/**
	 * 设置播放、DRM和AAA服务器地址, 播放传输客户端在下次使用时按新地址重建
	 */
	public void setServerAddress(String strPlayAddress, String strDrmAddress, String strAAAAddress) {
		// Nulling playTransport makes the next queryPlayerUrl or queryDrmKey build a new play
		// client from these addresses. The DRM address is read fresh on every call.
		this.playServerAddress = strPlayAddress;
		this.drmServerAddress = strDrmAddress;
		this.aaaSrvAddress = strAAAAddress;
		this.playTransport = null;
	}
	
	/**
	 * 设置用户信息
	 * @param strUserId 可空，为空则保持原样
	 * @param strUserGroup 可空，为空则保持原样
	 * @param strUserToken 可空，为空则保持原样
	 */
	public void setUserInfo(String strUserId, String strUserGroup, String strUserToken) {
		// Only null means "keep the current value". An empty string replaces the stored value like
		// any other string.
		if(strUserId != null) {
			userId = strUserId;
		}
		
		if(strUserGroup != null) {
			this.userGroup = strUserGroup;
		}
		
		if(strUserToken != null) {
			this.userToken = strUserToken;
		}
	}

}
