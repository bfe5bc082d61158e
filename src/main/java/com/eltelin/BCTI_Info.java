/*
 * Holds user and server details: user ID, nickname, account description, primary and backup AAA
 * and play server addresses, imagSvrAddr, a token, group and level. Its field names line up with
 * the public fields of BCTI_Open_Result (user ID, nickname, description, both AAA addresses). They
 * also line up with BCTI_Login_Result (token, image and both play addresses, group, level),
 * although BCTI_Login_Result also carries an encrypted token that has no field here. Every field
 * is a plain String set and read without checks, and the class is not Serializable.
 */
package com.eltelin;

/**
 * @summary 播放器信息
 * @remark 播放器路径信息
 */
public final class BCTI_Info {
    
    private String userID;            // 用户ID
    private String nickName;          // 用户昵称
    private String accountDesc;       // 用户描述
    private String AAASvrAddr;        // AAA服务器地址
    private String AAASvrAddr2;       // AAA备服务器地址
    private String playSvrAddr;       // 调度服务器地址
    private String playSvrAddr2;      // 调度备服务器地址
    private String imagSvrAddr;       // 鉴权服务器地址
    private String userToken;         // 用户令牌
    private String userGroup;         // 用户级别
    private String userLevel;         // 用户级别
    
    public String getAAASvrAddr() {
        return AAASvrAddr;
    }
    public String getAAASvrAddr2() {
        return AAASvrAddr2;
    }
    public String getAccountDesc() {
        return accountDesc;
    }
    public String getImagSvrAddr() {
        return imagSvrAddr;
    }
    public String getNickName() {
        return nickName;
    }
    public String getPlaySvrAddr() {
        return playSvrAddr;
    }
    public String getPlaySvrAddr2() {
        return playSvrAddr2;
    }
    public String getUserGroup() {
        return userGroup;
    }
    public String getUserID() {
        return userID;
    }
    public String getUserLevel() {
        return userLevel;
    }
    /**
     * Returned as stored; nothing here refreshes or expires it.
     */
    public String getUserToken() {
        return userToken;
    }
    public void setAAASvrAddr(String s) {
        AAASvrAddr = s;
    }
    public void setAAASvrAddr2(String s) {
        AAASvrAddr2 = s;
    }
    public void setAccountDesc(String s) {
        accountDesc = s;
    }
    public void setImagSvrAddr(String s) {
        imagSvrAddr = s;
    }
    public void setNickName(String s) {
        nickName = s;
    }
    public void setPlaySvrAddr(String s) {
        playSvrAddr = s;
    }
    public void setPlaySvrAddr2(String s) {
        playSvrAddr2 = s;
    }
    public void setUserGroup(String s) {
        userGroup = s;
    }
    public void setUserID(String s) {
        userID = s;
    }
    public void setUserLevel(String s) {
        userLevel = s;
    }
    public void setUserToken(String s) {
        userToken = s;
    }
}
