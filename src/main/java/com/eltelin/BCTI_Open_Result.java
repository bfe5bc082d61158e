package com.eltelin;

/**
 * @summary 播放器路径信息
 * @remark
 */
public final class BCTI_Open_Result {
    /**
     * Public fields with no accessors; each stays null until assigned.
     */
    public String m_strUserID;         // 用户ID
    public String m_strNickName;       // 用户昵称
    public String m_strAccountDesc;    // 用户描述
    public String m_strAAASvrAddr;     // AAA服务器地址
    public String m_strAAASvrAddr2;    // AAA备服务器地址
}
