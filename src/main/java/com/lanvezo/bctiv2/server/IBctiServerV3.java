package com.lanvezo.bctiv2.server;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface IBctiServerV3 {

    void setServiceHost(String host);
    
    /**
     * 终端登录
     * @param version
     * @param productionCode
     * @param terminalMode
     * @param terminalSerialNo
     * @param terminalKind
     * @param os
     * @return true if success; else return false.
     */
    boolean terminalLogin(String version,
                          String productionCode,
                          String terminalMode,
                          String terminalSerialNo,
                          String terminalKind,
                          String os);
    
    /**
     * 账号登录
     * @param userAccount
     * @param password
     * @param resultBundle an bundle contains userToken be stored.
     * @return if success return userToken; else return null.
     */
    String subscriberLogin(String userAccount, String password, Bundle resultBundle);
    
    /**
     * 用户注册
     * @param userAccount
     * @param password
     * @param userName
     * @param category
     * @param userType
     * @param area
     * @param mobile
     * @param email
     * @return true if success; else return false.
     */
    boolean subscriberRegister(String userAccount, String password, String userName,
                               String category, String userType,
                               String area, String mobile, String email);
    
    /**
     * 修改密码
     * @param userAccount
     * @param oldPassword
     * @param newPassword
     * @return
     */
    boolean subscriberResetPassword(String userAccount,
                                    String oldPassword,
                                    String newPassword);

    /**
     * 订购商品
     * @param userAccount
     * @param subscribeProduct
     * @param content
     * @param resultBundle an bundle contains plain result store.
     * @return
     */
    boolean productSubscribe(String userAccount, String subscribeProduct,
                             String content, Bundle resultBundle);
    
    /**
     * 退订商品
     * @param userAccount
     * @param transactionId
     * @param content
     * @return true if success; else return false.
     */
    boolean productUnsubscribe(String userAccount, String transactionId, String content);
    
    /**
     * 订购的产品查询
     * @param userAccount
     * @return 订购的产品列表
     */
    List productUserSubscription(String userAccount);
    
    /**
     * 获得合作伙伴的余额
     * @param userAccount
     * @param appId
     * @param resultBundle
     * @return true if success; otherwise return false.
     */
    boolean paymentAccount(String userAccount, String appId, Bundle resultBundle);
    
    /**
     * 查询内容订购情况
     * @param userAccount
     * @param content
     * @param resultBundle
     * @return product info.
     */
    Map queryProductByContent(String userAccount, String content, Bundle resultBundle);
    
    /**
     * 组合产品内容授权
     * @param item
     * @param content
     * @param category
     * @param resultBundle
     * @return true if success; else return false.
     */
    boolean authContent(String item, String content, String category, Bundle resultBundle);
}
