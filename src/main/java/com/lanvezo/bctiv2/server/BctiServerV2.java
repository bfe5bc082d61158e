/*
 * Implements a singleton client for a back end reached over HTTP, with every request sent to a
 * path under serviceHost. Each account and product method follows the same steps: it fills
 * BctiParameters, has a BaseBctiModel subclass turn them into a request Bundle, posts it with
 * BctiHelper.request, and lets BctiHelper.parseResult decode the reply into a Bundle or the
 * model's data. terminalLogin replaces serviceHost with the address the reply names and stores the
 * server addresses and terminal token. It also creates the static BctiServer that the catalog,
 * schedule and channel queries forward to. subscriberLogin stores the userToken that later account
 * and product calls send.
 */
package com.lanvezo.bctiv2.server;

import android.os.Bundle;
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
import com.eltelin.result.BctiResult_Auth;
import com.eltelin.server.BctiFactory;
import com.eltelin.server.BctiServer;
import com.eltelin.server.IBctiServer;
import com.lanvezo.bctiv2.BctiException;
import com.lanvezo.bctiv2.BctiParameters;
import com.lanvezo.bctiv2.model.BaseBctiModel;
import com.lanvezo.bctiv2.model.EncryptedTokenModel;
import com.lanvezo.bctiv2.model.EmptyModel;
import com.lanvezo.bctiv2.model.OrdersModel;
import com.lanvezo.bctiv2.model.PlainModel;
import com.lanvezo.bctiv2.model.ProductsModel;
import com.lanvezo.bctiv2.model.SkipProductsModel;
import com.lanvezo.bctiv2.model.SubscriberModel;
import com.lanvezo.bctiv2.model.SubscriberSessionModel;
import com.lanvezo.bctiv2.model.TerminalLoginResponse;
import com.lanvezo.bctiv2.model.TokenModel;
import com.lanvezo.bctiv2.model.UserTokenModel;
import com.lanvezo.bctiv2.util.BctiHelper;
import com.lanvezo.bctiv2.util.EncryptHelper;

import java.util.List;
import java.util.Map;

public class BctiServerV2 implements IBctiServer, IBctiServerV2 {

	private static final String TAG = "BctiServer";

	/**
	 * Created eagerly when the class loads, and returned by getInstance; the private constructor
	 * means no other instance can be made.
	 */
	private static IBctiServerV2 instance = new BctiServerV2();

	/**
	 * Holds the parsed reply of the last successful terminalLogin, and stays null until one
	 * succeeds.
	 */
	private TerminalLoginResponse terminalInfo;
	/**
	 * Base URL put in front of every request path, for example serviceHost +
	 * "/System/Product/Subscribe". setServiceHost sets it, and a successful terminalLogin
	 * overwrites it with the AAA address from its reply.
	 */
	private String serviceHost;
	private String epgServerAddress;
	private String playServerAddress;
	private String imgServerAddress;
	private String upgradeServerAddress;
	/**
	 * Holds the terminal token from terminalLogin's reply, not the productionCode argument of that
	 * method. subscriberLogin passes it into SubscriberSessionModel.
	 */
	private String productionCode;
	/**
	 * Set only when a subscriberLogin succeeds and null before that; most account and product
	 * calls send it as the "userToken" parameter.
	 */
	private String userToken;
	/**
	 * Static, so the one instance it belongs to shares it. It is assigned only inside a successful
	 * terminalLogin, and every delegating query method dereferences it.
	 */
	private static BctiServer server;

	private BctiServerV2() {
	}

	/**
	 * This getter and the two below return null until terminalLogin has stored the addresses from
	 * its reply.
	 */
	public String getImgSrvAddress() {
		return imgServerAddress;
	}

	public String getPlaySrvAddress() {
		return playServerAddress;
	}

	public String getUpgradeSrvAddress() {
		return upgradeServerAddress;
	}

	@Override
	public boolean Init(String server, BCTI_InitParam initParameters, BCTI_Info outInfo) {
		return false;
	}

	@Override
	public boolean adapter(String category, String funcName, Map input, Bundle output) {
		return false;
	}

	@Override
	public boolean authContent(String contentCode, String userCode, String authCode, Bundle output) {
		boolean result = false;
		// A null output is rejected before any request is sent, because both the success and the
		// error paths write into it.
		if (output == null)
			throw new IllegalStateException();
		BctiParameters params = new BctiParameters();
		params.putString("userToken", userToken);
		params.putString("programCode", contentCode);
		params.putString("clipCode", userCode);
		params.putString("itemType", authCode);
		BaseBctiModel model = new SkipProductsModel();
		Bundle request = model.buildRequest(params, new Bundle());
		// A null reply means no response text came back; result stays false and output is left
		// untouched.
		String jsonText = BctiHelper.request(serviceHost + "/System/Auth/Content", request);
		if (jsonText != null) {
			try {
				// parseResult writes the decoded fields straight into the caller's output. A false
				// return with no exception leaves the method returning false.
				if (BctiHelper.parseResult(jsonText, output, model)) {
					BctiHelper.logResponse(output);
					result = true;
				}
			} catch (BctiException e) {
				e.printStackTrace();
				// On a BctiException the error code and message are copied into output, so the
				// caller can see why the method returned false.
				output.putInt("resultCode", e.getResultCode());
				output.putString("message", e.getMessage());
			}
		}
		return result;
	}

	@Override
	public boolean bcti_login(BCTI_Login_Result loginResult) {
		return false;
	}

	@Override
	public boolean bcti_open(BCTI_Open_Result openResult) {
		return false;
	}

	@Override
	public void enableDebug(boolean enabled) {

	}

	@Override
	public boolean isSessionValid() {
		return false;
	}

	@Override
	public boolean paymentAccount(String account, String paymentId, Bundle output) {
		boolean result = false;
		// A key derived from paymentId is sent as "key", and the same paymentId is also sent
		// unchanged as "appid".
		String token = TokenModel.buildToken(paymentId);
		BctiParameters parameters = new BctiParameters();
		parameters.putString("userToken", userToken);
		parameters.putString("userAccount", account);
		parameters.putString("key", token);
		parameters.putString("appid", paymentId);
		BaseBctiModel model = new TokenModel();
		Bundle request = model.buildRequest(parameters, new Bundle());
		String jsonText = BctiHelper.request(serviceHost + "/System/Payment/Account", request);
		if (jsonText != null) {
			try {
				if (BctiHelper.parseResult(jsonText, output, model)) {
					// capture payment result
					BctiHelper.logResponse(output);
					// The balance arrives as text under "account" and is replaced by a double
					// under the same key, so "12.50" becomes 12.5.
					String alatan = output.getString("account");
					// The string entry is removed before the double is stored. If the text cannot
					// be parsed, "account" is left absent from output and the method returns
					// false.
					output.remove("account");
					try {
						double accountBalance = Double.valueOf(alatan);
						output.putDouble("account", accountBalance);
						Log.i(TAG, "[ account = " + accountBalance + "]");
						result = true;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean productSubscribe(String account, String productionCode, String clipCode) {
		boolean result = false;
		BctiParameters parameters = new BctiParameters();
		parameters.putString("userToken", userToken);
		parameters.putString("userAccount", account);
		BctiParameters subParameters = null;
		// A null clipCode selects a monthly subscription, nesting {"monthly": {"code":
		// productionCode}}. Otherwise it nests {"ppvs": {"ppv": {"code": productionCode,
		// "clipCode": clipCode}}}. The productionCode argument here shadows the field of the same
		// name.
		if (clipCode == null) {
			subParameters = new BctiParameters();
			subParameters.putString("code", productionCode);
			parameters.put("monthly", subParameters);
		} else {
			subParameters = new BctiParameters();
			BctiParameters myParams = new BctiParameters();
			myParams.putString("code", productionCode);
			myParams.putString("clipCode", clipCode);
			subParameters.put("ppv", myParams);
			parameters.put("ppvs", subParameters);
		}
		/* parameters */
		BaseBctiModel model = new PlainModel();
		Bundle request = model.buildRequest(parameters, new Bundle());
		/* url */
		String url = serviceHost + "/System/Product/Subscribe";
		String jsonText = BctiHelper.request(url, request);
		if (jsonText != null) {
			// The decoded reply goes into a local Bundle that is discarded; callers learn only
			// whether parsing succeeded.
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(jsonText, response, model)) {
					BctiHelper.logResponse(response);
					result = true;
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean productUnsubscribe(String account, String trxId, String productCode) {
		boolean result = false;
		BctiParameters parameters = new BctiParameters();
		parameters.putString("userToken", userToken);
		parameters.putString("userAccount", account);
		parameters.putString("trxId", trxId);
		parameters.putString("productCode", productCode);
		/* parameters */
		BaseBctiModel model = new EmptyModel();
		Bundle request = model.buildRequest(parameters, new Bundle());
		/* url */
		String url = serviceHost + "/System/Product/UnSubscribe";
		String jsonText = BctiHelper.request(url, request);
		if (jsonText != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(jsonText, response, model)) {
					BctiHelper.logResponse(response);
					result = true;
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public List productUserSubscription(String account) {
		// Stays null when there is no reply, when parsing returns false or when a BctiException is
		// caught, so callers must treat null as failure.
		List orders = null;
		BctiParameters parameters = new BctiParameters();
		parameters.putString("userToken", userToken);
		parameters.putString("userAccount", account);
		BaseBctiModel model = new OrdersModel();
		Bundle request = model.buildRequest(parameters, new Bundle());
		String url = serviceHost + "/System/Product/UserSubscription";
		String jsonText = BctiHelper.request(url, request);
		if (jsonText != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(jsonText, response, model)) {
					BctiHelper.logResponse(response);
					// The order list is read from the model after a successful parse, not from the
					// response Bundle.
					orders = (List) model.getData();
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return orders;
	}

	@Override
	public boolean queryCategoryItemDetail(String CategoryCode, String ItemCode, BCTI_Item Item) {
		// This and the other methods that forward to server rely on a prior successful
		// terminalLogin, the only place that assigns it.
		return server.queryCategoryItemDetail(CategoryCode, ItemCode, Item);
	}

	@Override
	public boolean queryCategoryItemList(String CategoryCode, QueryParam Param, List OutList,
			boolean ContainItem) {
		return server.queryCategoryItemList(CategoryCode, Param, OutList, ContainItem);
	}

	@Override
	public boolean queryCategoryItemList(String CategoryCode, List OutList) {
		return server.queryCategoryItemList(CategoryCode, OutList);
	}

	@Override
	public boolean queryCategoryList(String CateCode, List OutList) {
		return false;
	}

	@Override
	public boolean queryChannel(QueryParam Param, List OutList, int Flag) {
		return server.queryChannel(Param, OutList, Flag);
	}

	@Override
	public String queryDrmKey(String License_url) {
		return null;
	}
	
	@Override
	public String queryPlayerUrl(int ServiceType, String KeyValue, String fileformat,
			int Freq, boolean Audio) {
		return null;
	}

	@Override
	public boolean queryFilter(String url, List OutList) {
		return false;
	}

	@Override
	public boolean queryFilterPrograms(String ItemCode, int FilterType, int Begin, int count,
			int orderBy, QueryParam Param, List OutList) {
		return false;
	}

	@Override
	public boolean queryLive(String ChannelCode, String DataTime, List OutList) {
		return server.queryLive(ChannelCode, DataTime, OutList);
	}

	@Override
	public Map queryProductByContent(String account, String clipCode) {
		// Follows the same steps as productUserSubscription, but reads the result from a
		// ProductsModel as a Map, and returns null on any failure.
		Map map = null;
		BctiParameters parameters = new BctiParameters();
		parameters.putString("userToken", userToken);
		parameters.putString("userAccount", account);
		parameters.putString("clipCode", clipCode);
		BaseBctiModel model = new ProductsModel();
		Bundle request = model.buildRequest(parameters, new Bundle());
		String url = serviceHost + "/System/Product/QueryProductByContent";
		String jsonText = BctiHelper.request(url, request);
		if (jsonText != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(jsonText, response, model)) {
					BctiHelper.logResponse(response);
					map = (Map) model.getData();
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	@Override
	public boolean queryRadio(List OutList) {
		return false;
	}

	@Override
	public boolean queryRecommendCategoryList(String CateCode, QueryParam Param, List OutList,
			boolean ContainItem) {
		return server.queryRecommendCategoryList(CateCode, Param, OutList, ContainItem);
	}

	@Override
	public boolean queryRecommendItemList(String CateCode, QueryParam Param, List OutList,
			boolean ContainItem) {
		return server.queryRecommendItemList(CateCode, Param, OutList, ContainItem);
	}

	@Override
	public boolean queryReview(String ChannelCode, List OutList) {
		return server.queryReview(ChannelCode, OutList);
	}

	@Override
	public boolean querySchedule(String ChannelCode, String StartDate, String EndDate,
			QueryParam Param, List OutList) {
		return server.querySchedule(ChannelCode, StartDate, EndDate, Param, OutList);
	}

	@Override
	public boolean queryScheduleInfo(String ChannelCode, String StartDate, String EndDate,
			QueryParam param, int DayCount, List scheduleList, BCTI_ScheduleInfo outScheduleInfo) {
		return server.queryScheduleInfo(ChannelCode, StartDate, EndDate, param, DayCount, scheduleList,
				outScheduleInfo);
	}

	@Override
	public boolean queryTrailer(String ContentCode, BCTI_Item Item) {
		return server.queryTrailer(ContentCode, Item);
	}

	@Override
	public int queryVChannelDetail(String ChannelCode, BCTI_VChannelDetail VChannelDetail) {
		return server.queryVChannelDetail(ChannelCode, VChannelDetail);
	}

	@Override
	public boolean queryVChannels(List OutList) {
		return server.queryVChannels(OutList);
	}

	@Override
	public boolean queryVSchedule(String ChannelCode, String StartTime, String EndTime, List OutScheduleList,
			BCTI_Trailer outTrailer) {
		return server.queryVSchedule(ChannelCode, StartTime, EndTime, OutScheduleList, outTrailer);
	}

	@Override
	public BctiResult_Auth reqAuth(String AuthServerUrl, String ContentCode, String ItemCode) {
		return null;
	}

	@Override
	public boolean reqBINetworkStatus(String PostParams) {
		return server.reqBINetworkStatus(PostParams);
	}

	@Override
	public boolean reqBindAccount(int type, String AccountIdentifier, String VerifyCode,
			String PasswordMD5) {
		return false;
	}

	@Override
	public int reqConsumeTicket(String req_url, String AccountIdentifier, String PasswordMD5,
			String ConsumeCode) {
		return 0;
	}

	@Override
	public boolean reqLiveAuth() {
		return false;
	}

	@Override
	public int reqOrder(String reqId, String UserToken) {
		return 0;
	}

	@Override
	public int reqOrderConfirm(String pay_url) {
		return 0;
	}

	@Override
	public int reqSubscriberLogin(String SysAccount, String Pwd) {
		return 0;
	}

	@Override
	public boolean reqSubscriberLogout() {
		return false;
	}

	@Override
	public boolean reqVerifyCode(int type, String PhoneNumber) {
		return false;
	}

	@Override
	public String reqWebAuthUrl(String SysAccount) {
		return null;
	}

	@Override
	public boolean resetPasswd(String account) {
		return false;
	}

	@Override
	public boolean searchPrograms(String Param1, String Param2, String Param3, String Param4,
			QueryParam Param, List OutList, boolean isZip) {
		return false;
	}

	/**
	 * A value set here is used only until a successful terminalLogin replaces it with the address
	 * from its reply.
	 */
	@Override
	public void setServiceHost(String serviceHost) {
		this.serviceHost = serviceHost;
	}

	@Override
	public boolean subscribeAccount(String url, String AccountIdentifier, String PasswordMD5) {
		return false;
	}

	/**
	 * Sends the MD5 of sysAccount as the password, the local IP address as the id and the stored
	 * terminal token as the production code. On success it overwrites userToken and returns it. On
	 * failure it returns null and keeps any earlier token.
	 */
	@Override
	public String subscriberLogin(String account, String sysAccount) {
		String result = null;
		String id = BctiHelper.getLocalIpAddress();
		String password = EncryptHelper.encryptMD5(sysAccount);
		BaseBctiModel model = new SubscriberSessionModel(account, password, productionCode, id);
		// The parameters are null because SubscriberSessionModel already carries every value it
		// needs from its constructor.
		Bundle request = model.buildRequest(null, new Bundle());
		String url = serviceHost + "/System/Subscriber/Login";
		String resultXML = BctiHelper.request(url, request);
		if (resultXML != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(resultXML, response, model)) {
					// If the reply has no "userToken" key, getString yields null. The stored token
					// is then cleared, and null is returned even though parsing succeeded.
					userToken = response.getString("userToken");
					BctiHelper.logResponse(response);
					result = userToken;
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public String subscriberLogin(String userAccount, String password, Bundle output) {
		String result = null;
		String id = BctiHelper.getLocalIpAddress();
		String passwordMD5 = EncryptHelper.encryptMD5(password);
		BaseBctiModel model = new SubscriberSessionModel(userAccount, passwordMD5, productionCode, id);
		Bundle request = model.buildRequest(null, new Bundle());
		String url = serviceHost + "/System/Subscriber/Login";
		String resultXML = BctiHelper.request(url, request);
		if (resultXML != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(resultXML, response, model)) {
					userToken = response.getString("userToken");
					BctiHelper.logResponse(response);
					result = userToken;
				}
			} catch (BctiException e) {
				e.printStackTrace();
				output.putInt("resultCode", e.getResultCode());
			}
		}
		return result;
	}

	@Override
	public boolean subscriberRegister(String userAccount, String Pwd, String Nick, String certType,
			String certNo, String section, String Phone, String Email) {
		boolean result = false;
		// The wire names differ from the argument names: certType is sent as "category", certNo as
		// "userType" and Nick as "userName". Pwd is sent only as its MD5 hash.
		String password = EncryptHelper.encryptMD5(Pwd);
		BctiParameters parameters = new BctiParameters();
		parameters.putString("userAccount", userAccount);
		parameters.putString("userName", Nick);
		parameters.putString("passwordMd5", password);
		parameters.putString("category", certType);
		parameters.putString("userType", certNo);
		parameters.putString("area", section);
		parameters.putString("mobile", Phone);
		parameters.putString("email", Email);
		BaseBctiModel model = new SubscriberModel();
		Bundle request = model.buildRequest(parameters, new Bundle());
		String url = serviceHost + "/System/Subscriber/Register";
		String jsonText = BctiHelper.request(url, request);
		if (jsonText != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(jsonText, response, model)) {
					BctiHelper.logResponse(response);
					result = true;
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean subscriberResetPassword(String account, String oldPwd, String newPwd) {
		boolean result = false;
		String oldPassword = EncryptHelper.encryptMD5(oldPwd);
		String newPassword = EncryptHelper.encryptMD5(newPwd);
		BctiParameters parameters = new BctiParameters();
		parameters.putString("userAccount", account);
		parameters.putString("passwordMd5", oldPassword);
		parameters.putString("newPassword", newPassword);
		// The stored userToken goes into UserTokenModel's constructor rather than into the
		// parameters. Both the old and the new password are sent as MD5 hashes.
		BaseBctiModel model = new UserTokenModel(userToken);
		Bundle request = model.buildRequest(parameters, new Bundle());
		String url = serviceHost + "/System/Subscriber/ResetPassword";
		String jsonText = BctiHelper.request(url, request);
		if (jsonText != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(jsonText, response, model)) {
					BctiHelper.logResponse(response);
					result = true;
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean terminalLogin(String version, String productionCode, String terminalMode,
			String terminalSerialNo, String terminalKind, String terminalOS) {
		boolean result = false;
		// The Authenticator value is an encrypted token built from the local IP address. It is
		// sent along with the terminal description fields.
		String token = EncryptedTokenModel.buildEncryptedToken(BctiHelper.getLocalIpAddress());
		BctiParameters parameters = new BctiParameters();
		parameters.putString("Version", version);
		parameters.putString("ProductionCode", productionCode);
		parameters.putString("TerminalMode", terminalMode);
		parameters.putString("TerminalSerialNo", terminalSerialNo);
		parameters.putString("TerminalKind", terminalKind);
		parameters.putString("Os", terminalOS);
		parameters.putString("Authenticator", token);
		BaseBctiModel model = new EncryptedTokenModel();
		Bundle request = model.buildRequest(parameters, new Bundle());
		String url = serviceHost + "/System/Terminal/Login";
		String jsonText = BctiHelper.request(url, request);
		if (jsonText != null) {
			Bundle response = new Bundle();
			try {
				if (BctiHelper.parseResult(jsonText, response, model)) {
					// The fields are filled from the reply before server is configured, because
					// the calls below pass these same addresses on to it. After this point every
					// request goes to the new serviceHost.
					terminalInfo = new TerminalLoginResponse(response);
					this.productionCode = terminalInfo.getTerminalToken();
					this.serviceHost = terminalInfo.getAaaSrvAddress();
					this.epgServerAddress = terminalInfo.getEpgSrvAddress();
					this.playServerAddress = terminalInfo.getPlaySrvAddress();
					this.imgServerAddress = terminalInfo.getImgSrvAddress();
					this.upgradeServerAddress = terminalInfo.getUpgradeSrvAddress();
					BctiHelper.logResponse(response);
					// A BctiServer for the given version is created on each successful login,
					// replacing any earlier one. It then receives the EPG, play, DRM and AAA
					// addresses and the terminal group, with no user or account info, and has
					// debug enabled.
					server = (BctiServer) BctiFactory.createBctiServer(version);
					server.setEpgServerAddress(this.epgServerAddress);
					server.setServerAddress(this.playServerAddress, terminalInfo.getDrmSrvAddress(), this.serviceHost);
					String terminalGroup = terminalInfo.getTerminalGroup();
					server.setUserInfo(null, terminalGroup, null);
					server.enableDebug(true);
					result = true;
				}
			} catch (BctiException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the eagerly created instance. Callers still need terminalLogin, and usually
	 * subscriberLogin, to succeed before most other calls can work.
	 */
	public static IBctiServerV2 getInstance() {
		return instance;
	}

}
