/*
 * Replaces BctiServer's login, open and debug behaviour with requests sent through the inherited
 * apiTransport, keeping state in inherited fields. bcti_login signs with userId, terminalId and
 * the local IP, then sends a LoginRequest. On reply code 0 it stores tokens and server addresses
 * and copies part of them into the caller's BCTI_Login_Result. bcti_open signs with the current
 * userId and terminalId, sends an OpenRequest, and on code 0 stores user and AAA details in the
 * same fields. enableDebug only sets the flag that both methods pass to the transport before
 * sending.
 */
package com.eltelin.server;

import android.util.Log;

import com.eltelin.BCTI_Login_Result;
import com.eltelin.BCTI_Open_Result;
import com.eltelin.request.LoginRequest;
import com.eltelin.request.OpenRequest;
import com.eltelin.result.BctiResult;

import java.util.Date;

/**
 * 覆盖 BctiServer 的登录、开通和调试接口
 */
public class BctiServerV2 extends BctiServer{
	private static final String TAG = "BctiServerV2";
	/**
	 * Holds this class's own singleton, created on the first getInstance call.
	 */
	private static IBctiServer instance = null;
	
	protected BctiServerV2(){
		
	}
	/**
	 * 获取 BctiServerV2 实例
	 * 
	 */
	public static IBctiServer getInstance() {
		if (instance == null) {
			instance = new BctiServerV2();
		}
		return instance;
	}

	/**
	 * 登录请求 bcti_login()
	 * 
	 * @param result
	 *            类型:BCTI_Login_Result 此类为Login请求后返回值的类返回请求解析结果。
	 * @return 是否请求登录Login成功 boolean
	 */
	@Override
	public boolean bcti_login( BCTI_Login_Result result)
	{
		// 返回值为boolean
		boolean res = false;
        // userId is refreshed from userInfo on every login, before signing, and stays changed even
        // if the request fails.
        userId = userInfo.getUserID();

        //获取本机IP
        String ip = getLocalIpAddress();

        //加密数据签名
        String encrypt = LoginRequest.buildAuthenticator(
                userId, terminalId, ip);
        Log.d(TAG, "encryptAuthenticator built");

        // Send time in milliseconds since the epoch, recorded before the request goes out.
        requestTime = new Date().getTime();
        // 请求登录
        LoginRequest request = new LoginRequest(userId, protocolVersion, clientProfile, encrypt, loginExtra);
        Log.d(TAG, "==== reqLogin ====");

        // The flag is pushed to the transport before each send, so an enableDebug change applies
        // to the next request.
        apiTransport.setDebugEnabled(debugEnabled);
        apiTransport.sendRequest(request);
        BctiResult bctiResult = request.getResult();
        // Success needs a non-null result with code 0; otherwise no reply fields are stored and
        // false is returned.
        if (bctiResult != null && bctiResult.m_ResultCode == 0) {
            // Map.get yields null for a missing key, and that null overwrites the stored field.
            serverAuthenticator = (String) bctiResult.m_Response.get("ServerAuthenticator");
            userToken = (String) bctiResult.m_Response.get("UserToken");
            userGroup = (String) bctiResult.m_Response.get("UserGroup");
            userLevel = (String) bctiResult.m_Response.get("UserLevel");
            validPointsText = (String) bctiResult.m_Response.get("ValidPoints");
            actExpiredDate = (String) bctiResult.m_Response.get("ActExpiredDate");
            aaaSrvAddress = (String) bctiResult.m_Response.get("AAASrvAddress");
            aaaSrvAddress2Text = (String) bctiResult.m_Response.get("AAASrvAddress2");
            epgServerAddress = (String) bctiResult.m_Response.get("EpgSrvAddress");
            epgServerAddress2 = (String) bctiResult.m_Response.get("EpgSrvAddress2");
            playServerAddress = (String) bctiResult.m_Response.get("PlaySrvAddress");
            playServerAddress2 = (String) bctiResult.m_Response.get("PlaySrvAddress2");
            imageServerAddress = (String) bctiResult.m_Response.get("IMGSrvAddress");
            drmServerAddress = (String) bctiResult.m_Response.get("DRMSrvAddress");
            drmServerAddress2 = (String) bctiResult.m_Response.get("DRMSrvAddress2");
            encryToken = (String) bctiResult.m_Response.get("EncryToken");
            // Only the token, level, group, image address and two play addresses reach the
            // caller's result; the rest stay in this object.
            result.m_strUserToken = this.userToken;
            result.m_strUserLevel = this.userLevel;
            result.m_strUserGroup = this.userGroup;
            result.m_strImagSvrAddr = this.imageServerAddress;
            result.m_strPlaySvrAddr = this.playServerAddress;
            result.m_strPlaySvrAddr2 = this.playServerAddress2;
            res = true;
        }
		
		return res;
	}


    /**
     * openService 登陆通信
     */
    @Override
    public boolean bcti_open( BCTI_Open_Result result)
    {
        boolean res = false;

        String ip = getLocalIpAddress();

        // Signs with terminalId twice, the userId held at this moment (set by an earlier
        // bcti_login or open), and the local IP.
        String encrypt = OpenRequest.buildSign(
        		terminalId, 
                userId, terminalId,ip);
        Log.d(TAG, "encryOpen built");

        OpenRequest request = new OpenRequest(2, terminalId, terminalId, clientProfile, encrypt, terminalKind);
        Log.d(TAG, "==== reqOpen ====");

        apiTransport.setDebugEnabled(debugEnabled);
        apiTransport.sendRequest(request);
        BctiResult bctiResult = request.getResult();

        if (bctiResult != null && bctiResult.m_ResultCode == 0) {
            // A successful open replaces userId, group, level and both AAA addresses. AccountDesc
            // goes only into the caller's result.
            userId = (String) bctiResult.m_Response.get("UserID");
            userGroup = (String) bctiResult.m_Response.get("UserGroup");
            userLevel = (String) bctiResult.m_Response.get("UserLevel");
            nickName = (String) bctiResult.m_Response.get("NickName");
            aaaSrvAddress = (String) bctiResult.m_Response.get("AAASrvAddress");
            aaaSrvAddress2Text = (String) bctiResult.m_Response.get("AAASrvAddress2");
    		result.m_strUserID = this.userId;
    		result.m_strNickName = this.nickName;
    		result.m_strAccountDesc = (String) bctiResult.m_Response.get("AccountDesc");
    		result.m_strAAASvrAddr = this.aaaSrvAddress;
    		result.m_strAAASvrAddr2 = this.aaaSrvAddress2Text;
            res = true;
        }

        return res;
    }

    /**
     * 启动或关闭调试日志功能
     *
     * @param enable
     */
    @Override
    public void enableDebug(boolean enable) {
    	// bcti_login and bcti_open pass this flag to apiTransport before sending.
    	debugEnabled = enable;
    }
}
