/*
 * Client for HTTP services under one service host: terminal and subscriber login, registration,
 * password change, product subscription, balance lookup and content authorization. It also passes
 * catalogue, channel and schedule queries to a BctiServer delegate. Each request method fills
 * BctiParameters, lets a per-endpoint model turn them into a Bundle, sends it with
 * BctiHelper.request to serviceHost plus a fixed path, and has BctiHelper.parseResult fill a
 * result bundle. A null response or a false parse counts as failure. State carries between calls,
 * so order matters: setServiceHost, then terminalLogin, then subscriberLogin, whose userToken
 * later product and payment requests send.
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
import com.lanvezo.bctiv2.model.SkipProductsModel;
import com.lanvezo.bctiv2.model.BaseBctiModel;
import com.lanvezo.bctiv2.model.TokenModel;
import com.lanvezo.bctiv2.model.ProductsModel;
import com.lanvezo.bctiv2.model.PlainModel;
import com.lanvezo.bctiv2.model.EmptyModel;
import com.lanvezo.bctiv2.model.OrdersModel;
import com.lanvezo.bctiv2.model.SubscriberSessionModel;
import com.lanvezo.bctiv2.model.SubscriberModel;
import com.lanvezo.bctiv2.model.UserTokenModel;
import com.lanvezo.bctiv2.model.EncryptedTokenModel;
import com.lanvezo.bctiv2.model.TerminalLoginResponse;
import com.lanvezo.bctiv2.util.BctiHelper;
import com.lanvezo.bctiv2.util.EncryptHelper;

import java.util.List;
import java.util.Map;

public class BctiServerV3 implements IBctiServer, IBctiServerV3 {

    /**
     * Log tag, used only by paymentAccount when it logs the parsed balance.
     */
    final private static String TAG = "BctiServer";

    /**
     * Eagerly built single instance. With the private constructor, getInstance is the only way to
     * reach it, and it hands it out typed as IBctiServerV3.
     */
    private static IBctiServerV3 instance = new BctiServerV3();

    /**
     * Static delegate that serves the catalogue, channel, schedule, review and network-status
     * calls. It stays null until terminalLogin succeeds, so every method that forwards to it needs
     * a prior successful terminalLogin.
     */
    private static BctiServer bctiServer = null;

    /**
     * Session token, set by a successful subscriberLogin and sent with the auth, payment, product
     * and password requests. It is null before the first login.
     */
    private String userToken;
    /**
     * Terminal token from a successful terminalLogin, handed to SubscriberSessionModel by
     * subscriberLogin.
     */
    private String terminalKey;
    /**
     * Values taken from the terminal login response. All stay null until terminalLogin succeeds.
     */
    private TerminalLoginResponse terminalResult;
    /**
     * Base URL that every request path is appended to. It is first set by setServiceHost and then
     * replaced by the address returned from terminalLogin.
     */
    private String serviceHost;
    private String imgSrvAddress;
    private String playSrvAddress;
    private String epgServerAddress;

    
    private BctiServerV3() {

    }
    
    public static IBctiServerV3 getInstance() {
        return instance;
    }
    
    @Override
    public boolean Init(String playerCfgFileName, BCTI_InitParam initParam, BCTI_Info bctiInfo) {
        // not implemented
        return false;
    }

    @Override
    public boolean adapter(String method, String spn, Map args, Bundle resultBundle) {
        // not implemented
        return false;
    }

    @Override
    public boolean authContent(String programId, String furtherProgramId, String resolution, Bundle resultBundle) {
        // Checked before any request, so a missing bundle fails at once rather than after the
        // network call. Both the parse step and the error path below write into this bundle.
        if (resultBundle == null) {
            throw new IllegalStateException();
        }
        boolean success = false;
    
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userToken", userToken);
        parameters.putString("programCode", programId);
        parameters.putString("clipCode", furtherProgramId);
        parameters.putString("itemType", resolution);
        // The model decides both how the parameters are packed into the request bundle and how
        // parseResult reads the reply; each endpoint in this class uses its own model.
        BaseBctiModel bctiModel = new SkipProductsModel();
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String result = BctiHelper.request(serviceHost + "/System/Auth/Content", params);
        // A false parse without an exception also leaves success false, and in that case no
        // resultCode is added here.
        try {
            if (result != null
                    && BctiHelper.parseResult(result, resultBundle, bctiModel)) {
                BctiHelper.logResponse(resultBundle);
                success = true;
            }
        } catch (BctiException e) {
            // On a service error the result code and message are copied into resultBundle, so
            // callers can read why false was returned.
            e.printStackTrace();
            resultBundle.putInt("resultCode", e.getResultCode());
            resultBundle.putString("message", e.getMessage());
        }
        return success;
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
    public void enableDebug(boolean debugable) {
        
    }
    
    /**
     * Image and play server addresses are filled by terminalLogin and are null before it succeeds.
     */
    public String getImgSrvAddress() {
        return imgSrvAddress;
    }

    public String getPlaySrvAddress() {
        return playSrvAddress;
    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public boolean paymentAccount(String userId, String apiKey, Bundle resultBundle) {
        boolean success = false;
        // The key field is derived from apiKey by TokenModel.buildToken, and apiKey itself is also
        // sent as appid.
        String token = TokenModel.buildToken(apiKey);
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userToken", userToken);
        parameters.putString("userAccount", userId);
        parameters.putString("key", token);
        parameters.putString("appid", apiKey);
        BaseBctiModel bctiModel = new TokenModel();
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost + "/System/Payment/Account", params);
        try {
            if (response != null
                    && BctiHelper.parseResult(response, resultBundle, bctiModel)) {
                BctiHelper.logResponse(resultBundle);
                // The service returns the balance as a string. It is removed and put back as a
                // double under the same key, so "12.50" becomes 12.5. If parsing fails, the key
                // stays removed and the method returns false.
                String account = resultBundle.getString("account");
                resultBundle.remove("account");
                try {
                    double dAccount = Double.valueOf(account);
                    resultBundle.putDouble("account", dAccount);
                    Log.i(TAG, "[ account = " + dAccount + "]");
                    success = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (BctiException e) {
            // Unlike authContent, a service error here is only printed; resultBundle gets no
            // resultCode or message.
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public boolean productSubscribe(String userAccount, String subProduct, String item, Bundle resultBundle) {
        boolean success = false;
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userToken", userToken);
        parameters.putString("userAccount", userAccount);
        // A null item selects a monthly subscription, sent as monthly {code}; otherwise a
        // pay-per-view one, sent as ppvs {ppv {code, clipCode}}. For example, subProduct "P1" with
        // item "C9" gives ppvs.ppv.code = P1 and ppvs.ppv.clipCode = C9.
        if (item == null) {
            // monthly subscribe
            BctiParameters monthly = new BctiParameters();
            monthly.putString("code", subProduct);
            parameters.put("monthly", monthly);
        }
        else {
            // ppv subscribe
            BctiParameters ppvs = new BctiParameters();
            BctiParameters ppv = new BctiParameters();
            ppv.putString("code", subProduct);
            ppv.putString("clipCode", item);
            ppvs.put("ppv", ppv);
            parameters.put("ppvs", ppvs);
        }
        BaseBctiModel bctiModel = new PlainModel();
        Bundle parameterBundle = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost + "/System/Product/Subscribe",
                parameterBundle);
        try {
            if (response != null
                    && BctiHelper.parseResult(response, resultBundle, bctiModel)) {
                BctiHelper.logResponse(resultBundle);
                success = true;
            }
        } catch (BctiException e) {
            // Subscription errors are reported back through resultBundle with their code and
            // message, the same keys authContent uses.
            resultBundle.putInt("resultCode", e.getResultCode());
            resultBundle.putString("message", e.getMessage());
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public boolean productUnsubscribe(String userAccount, String transactionId, String productCode) {
        boolean success = false;
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userToken", userToken);
        parameters.putString("userAccount", userAccount);
        parameters.putString("trxId", transactionId);
        parameters.putString("productCode", productCode);
        BaseBctiModel bctiModel = new EmptyModel();
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost + "/System/Product/UnSubscribe", params);
        // The parsed reply goes into a local bundle that is dropped after logging, so callers get
        // only the boolean.
        Bundle resultBundle = null;
        if (response != null) {
            resultBundle = new Bundle();
            try {
                if (BctiHelper.parseResult(response, resultBundle, bctiModel)) {
                    BctiHelper.logResponse(resultBundle);
                    success = true;
                }
            } catch (BctiException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public List productUserSubscription(String userAccount) {
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userToken", userToken);
        parameters.putString("userAccount", userAccount);
        // OrdersModel holds the parsed orders, and getData is cast to List and returned only when
        // parsing succeeds. A null response, a false parse or a BctiException all give null.
        BaseBctiModel bctiModel = new OrdersModel();
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost
                + "/System/Product/UserSubscription", params);
        Bundle resultBundle;
        if (response == null) {
            return null;
        }
        else {
            resultBundle = new Bundle();
            try {
                if (BctiHelper.parseResult(response, resultBundle, bctiModel)) {
                    BctiHelper.logResponse(resultBundle);
                    return (List) bctiModel.getData();
                }
            } catch (BctiException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This and the other methods that call bctiServer pass their arguments through unchanged and
     * return its result. They fill the caller's lists or item objects and rely on the delegate
     * built in terminalLogin.
     */
    @Override
    public boolean queryCategoryItemDetail(String categoryCode,
                                           String itemCode,
                                           BCTI_Item bctiItem) {
        return bctiServer.queryCategoryItemDetail(categoryCode, itemCode, bctiItem);
    }

    @Override
    public boolean queryCategoryItemList(String categoryCode,
                                         QueryParam queryParam,
                                         List itemList,
                                         boolean loadAll) {
        return bctiServer.queryCategoryItemList(categoryCode, queryParam, itemList, loadAll);
    }

    @Override
    public boolean queryCategoryItemList(String categoryCode, List itemList) {
        return bctiServer.queryCategoryItemList(categoryCode, itemList);
    }

    @Override
    public boolean queryCategoryList(String xml, List categoryList) {
        // TODO not implemented
        return false;
    }

    @Override
    public boolean queryChannel(QueryParam queryParam, List contentList, int contentSource) {
        return bctiServer.queryChannel(queryParam, contentList, contentSource);
    }

    @Override
    public String queryDrmKey(String protocol) {
        // TODO not implemented
        return null;
    }

    @Override
    public boolean queryFilter(String xml, List categoryList) {
        // TODO not implemented
        return false;
    }

    @Override
    public boolean queryFilterPrograms(String filterId, int matchType, int page, int baseLen,
                                       int orderType, QueryParam queryParam, List bctiItemList) {
        // TODO not implemented
        return false;
    }

    @Override
    public boolean queryLive(String channelCode, String date, List programList) {
        return bctiServer.queryLive(channelCode, date, programList);
    }

    @Override
    public String queryPlayerUrl(int reserved1, String userName, String pid, int reserved2, boolean reserved3) {
        // TODO not implemented
        return null;
    }

    /**
     * Returns the ProductsModel data cast to Map on success. A null response, a false parse or an
     * error gives null; in the error case the code and message are also written into resultBundle.
     */
    @Override
    public Map queryProductByContent(String userAccount, String programCode, Bundle resultBundle) {
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userToken", userToken);
        parameters.putString("userAccount", userAccount);
        parameters.putString("clipCode", programCode);
        BaseBctiModel bctiModel = new ProductsModel();
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost
                + "/System/Product/QueryProductByContent", params);
        if (response == null) {
            return null;
        }
        else {
            try {
                if (BctiHelper.parseResult(response, resultBundle, bctiModel)) {
                    BctiHelper.logResponse(resultBundle);
                    return (Map) bctiModel.getData();
                }
            } catch (BctiException e) {
                e.printStackTrace();
                resultBundle.putInt("resultCode", e.getResultCode());
                resultBundle.putString("message", e.getMessage());
            }
            return null;
        }
    }

    @Override
    public boolean queryRadio(List radioList) {
        // TODO not implemented
        return false;
    }

    @Override
    public boolean queryRecommendCategoryList(String categoryCode,
                                              QueryParam queryParam,
                                              List categoryList,
                                              boolean loadAll) {
        return bctiServer.queryRecommendCategoryList(categoryCode, queryParam, categoryList, loadAll);
    }

    @Override
    public boolean queryRecommendItemList(String categoryCode, QueryParam queryParam, List itemList, boolean flag) {
        return bctiServer.queryRecommendItemList(categoryCode, queryParam, itemList, flag);
    }

    @Override
    public boolean queryReview(String contentId, List reviewList) {
        return bctiServer.queryReview(contentId, reviewList);
    }

    @Override
    public boolean querySchedule(String channelCode, String startDate, String endDate, QueryParam queryParam, List scheduleList) {
        return bctiServer.querySchedule(channelCode, startDate, endDate, queryParam, scheduleList);
    }

    @Override
    public boolean queryScheduleInfo(String channelCode, String startDate, String endDate, QueryParam queryParam, int dayCount, List scheduleList, BCTI_ScheduleInfo scheduleInfo) {
        return bctiServer.queryScheduleInfo(channelCode, startDate, endDate, queryParam, dayCount, scheduleList, scheduleInfo);
    }

    @Override
    public boolean queryTrailer(String programId, BCTI_Item item) {
        return bctiServer.queryTrailer(programId, item);
    }

    @Override
    public int queryVChannelDetail(String channelCode, BCTI_VChannelDetail channelDetail) {
        return bctiServer.queryVChannelDetail(channelCode, channelDetail);
    }

    @Override
    public boolean queryVChannels(List vchannelList) {
        return bctiServer.queryVChannels(vchannelList);
    }

    @Override
    public boolean queryVSchedule(String channelCode, String startTime, String endTime, List vScheduleList, BCTI_Trailer trailer) {
        return bctiServer.queryVSchedule(channelCode, startTime, endTime, vScheduleList, trailer);
    }

    @Override
    public BctiResult_Auth reqAuth(String username, String password, String xml) {
        // TODO not implemented
        return null;
    }

    @Override
    public boolean reqBINetworkStatus(String postParams) {
        return bctiServer.reqBINetworkStatus(postParams);
    }

    @Override
    public boolean reqBindAccount(int resultCode, String username, String networkType, String chargeType) {
        // TODO not implemented
        return false;
    }

    @Override
    public int reqConsumeTicket(String username, String ticketId, String outOrderId, String recommender) {
        // TODO not implemented
        return 0;
    }

    @Override
    public boolean reqLiveAuth() {
        // TODO not implemented
        return false;
    }

    @Override
    public int reqOrder(String username, String productId) {
        // TODO not implemented
        return 0;
    }

    @Override
    public int reqOrderConfirm(String orderId) {
        // TODO not implemented
        return 0;
    }

    @Override
    public int reqSubscriberLogin(String userName, String reserved) {
        // TODO not implemented
        return 0;
    }

    @Override
    public boolean reqSubscriberLogout() {
        // TODO not implemented
        return false;
    }

    @Override
    public boolean reqVerifyCode(int resultVerifyCode, String mobileNo) {
        // TODO not implemented
        return false;
    }

    @Override
    public String reqWebAuthUrl(String companyName) {
        // TODO not implemented
        return null;
    }

    @Override
    public boolean resetPasswd(String phoneNo) {
        // TODO not implemented
        return false;
    }

    @Override
    public boolean searchPrograms(String reserved1,
                                  String reserved2,
                                  String reserved3,
                                  String reserved4,
                                  QueryParam reserved5,
                                  List reserved6,
                                  boolean reserved7) {
        // TODO not implemented
        return false;
    }

    /**
     * This is only the starting host: a successful terminalLogin overwrites serviceHost with the
     * address from its response, so calls after login go to that address.
     */
    @Override
    public void setServiceHost(String host) {
        this.serviceHost = host;
    }

    @Override
    public boolean subscribeAccount(String userName, String networkType, String reserved) {
        // TODO not implemented
        return false;
    }

    @Override
    public String subscriberLogin(String userId,
                                  String password,
                                  Bundle resultBundle) {
        // The password is sent as an MD5 hash. The user id, hash, terminal key and local IP are
        // passed into SubscriberSessionModel itself, which is why buildRequest gets null
        // parameters; terminalLogin must run first or terminalKey is null.
        Bundle param = new Bundle();
        String result = null;
        String clientIp = BctiHelper.getLocalIpAddress();
        String md5pwd = EncryptHelper.encryptMD5(password);
        BaseBctiModel bctiModel = new SubscriberSessionModel(userId, md5pwd, terminalKey, clientIp);
        param = bctiModel.buildRequest(null, param);
        System.out.println(serviceHost + " ***************");
        String loginResult = BctiHelper.request(serviceHost + "/System/Subscriber/Login",
                param);
        if (loginResult != null) {
            try {
                if (BctiHelper.parseResult(loginResult, resultBundle, bctiModel)) {
                    // Stores the new token for later requests and returns it. On failure the
                    // userToken field keeps its previous value and the method returns null.
                    this.userToken = resultBundle.getString("userToken");
                    BctiHelper.logResponse(resultBundle);
                    result = userToken;
                }
            } catch (BctiException e) {
                resultBundle.putInt("resultCode", e.getResultCode());
                resultBundle.putString("message", e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean subscriberRegister(String userAccount,
                                      String password,
                                      String userName,
                                      String category,
                                      String userType,
                                      String area,
                                      String mobile,
                                      String email) {
        
        boolean success = false;
        
        // Registration sends no userToken, so it can run before subscriberLogin. The password goes
        // out as its MD5 hash under passwordMd5.
        String pwd = EncryptHelper.encryptMD5(password);
        
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userAccount", userAccount);
        parameters.putString("userName", userName);
        parameters.putString("passwordMd5", pwd);
        
        parameters.putString("category", category);
        parameters.putString("userType", userType);
        parameters.putString("area", area);
        parameters.putString("mobile", mobile);
        parameters.putString("email", email);
        
        BaseBctiModel bctiModel = new SubscriberModel();
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost
                + "/System/Subscriber/Register", params);
        // The parsed reply stays in this local bundle; only success or failure is reported.
        Bundle bundle = null;
        if (response != null) {
            bundle = new Bundle();
            try {
                if (BctiHelper.parseResult(response, bundle, bctiModel)) {
                    success = true;
                    BctiHelper.logResponse(bundle);
                }
            } catch (BctiException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public boolean subscriberResetPassword(String userName, String oldpwd, String newpwd) {
        boolean success = false;
        String oldPwdMd5 = EncryptHelper.encryptMD5(oldpwd);
        String newPwdMd5 = EncryptHelper.encryptMD5(newpwd);
        BctiParameters parameters = new BctiParameters();
        parameters.putString("userAccount", userName);
        parameters.putString("passwordMd5", oldPwdMd5);
        parameters.putString("newPassword", newPwdMd5);
        // The session token is given to UserTokenModel rather than put in the parameters. Both
        // passwords are sent as MD5 hashes, the new one under newPassword.
        BaseBctiModel bctiModel = new UserTokenModel(userToken);
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost
                + "/System/Subscriber/ResetPassword", params);
        Bundle bundle = null;
        if (response != null) {
            bundle = new Bundle();
            try {
                if (BctiHelper.parseResult(response, bundle, bctiModel)) {
                    success = true;
                    BctiHelper.logResponse(bundle);
                }
            } catch (BctiException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public boolean terminalLogin(String version,
                                 String productionCode,
                                 String terminalMode,
                                 String terminalSerialNo,
                                 String terminalKind,
                                 String os) {

        Bundle bundle = null;
        String clientIp = BctiHelper.getLocalIpAddress();
        // The Authenticator value is derived from the local IP address by
        // EncryptedTokenModel.buildEncryptedToken.
        String validate = EncryptedTokenModel.buildEncryptedToken(clientIp);
        
        BctiParameters parameters = new BctiParameters();
        parameters.putString("Version", version);
        parameters.putString("ProductionCode", productionCode);
        parameters.putString("TerminalMode", terminalMode);
        parameters.putString("TerminalSerialNo", terminalSerialNo);
        parameters.putString("TerminalKind", terminalKind);
        parameters.putString("Os", os);
        parameters.putString("Authenticator", validate);
        
        BaseBctiModel bctiModel = new EncryptedTokenModel();
        Bundle params = bctiModel.buildRequest(parameters, new Bundle());
        String response = BctiHelper.request(serviceHost
                + "/System/Terminal/Login", params);
        // A null response returns false before any field is touched. A false parse or a
        // BctiException also leaves the earlier terminal state and delegate as they were.
        if (response == null) {
            return false;
        }
        else {
            bundle = new Bundle();
            try {
                if (BctiHelper.parseResult(response, bundle, bctiModel)) {
                    // The response fields are stored first. serviceHost is replaced with the AAA
                    // address, so every later request, including subscriberLogin, goes there.
                    terminalResult = new TerminalLoginResponse(bundle);
                    terminalKey = terminalResult.getTerminalToken();
                    serviceHost = terminalResult.getAaaSrvAddress();
                    epgServerAddress = terminalResult.getEpgSrvAddress();
                    playSrvAddress = terminalResult.getPlaySrvAddress();
                    imgSrvAddress = terminalResult.getImgSrvAddress();
                    BctiHelper.logResponse(bundle);
                    
                    // The delegate is created from the same version string, pointed at the EPG
                    // address just stored, and given fixed user info with debug on. Because the
                    // field is static, a repeated successful login replaces the delegate for every
                    // caller.
                    bctiServer = (BctiServer)BctiFactory.createBctiServer(version);
                    bctiServer.setEpgServerAddress(this.epgServerAddress);
                    bctiServer.setUserInfo(null, "XL", null);
                    bctiServer.enableDebug(true);
                    
                    return true;
                }
            } catch (BctiException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
