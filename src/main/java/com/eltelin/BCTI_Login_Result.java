package com.eltelin;

/**
 * @summary 鉴权登录入参信息
 * @remark 鉴权登录入参信息
 */
public final class BCTI_Login_Result {
    /**
     * Public fields with no accessors; each stays null until assigned.
     */
    public String m_strUserToken;
    public String m_strImagSvrAddr;
    public String m_strPlaySvrAddr;
    public String m_strPlaySvrAddr2;
    public String m_strUserGroup;
    public String m_strUserLevel;
    public String m_strEncryToken;
}
