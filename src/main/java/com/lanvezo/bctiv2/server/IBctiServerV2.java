package com.lanvezo.bctiv2.server;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface IBctiServerV2 {
    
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
     * @param userId
     * @param password
     */
    String subscriberLogin(String userId, String password);
    
    /**
     * 账号登录
     * @param userId
     * @param password
     * @param resultBundle
     */
    String subscriberLogin(String userId, String password, Bundle resultBundle);
    
    /**
     * 用户注册
     * @return true if success; else return false.
     */
    boolean subscriberRegister(String userAccount, String password, String accountType,
                               String providerCode, String vendorCode,
                               String clientIp, String recommendCode, String partnerCode);
    
    /**
     * 修改密码
     * @param userId
     * @param oldpwd
     * @param newpwd
     * @return
     */
    boolean subscriberResetPassword(String userId,
                                    String oldpwd,
                                    String newpwd);

    /**
     * 订购商品
     * @param subProduct
     * @param item
     * @return
     */
    boolean productSubscribe(String subProduct, String item,
                             String recommendCode);
    
    /**
     * 退订商品
     * @param userAccount
     * @param transactionId
     * @param productCode
     * @return true if success; else return false.
     */
    boolean productUnsubscribe(String userAccount, String transactionId, String productCode);
    
    /**
     * 订购的产品查询
     * @param userAccount
     * @return 订购的产品列表
     */
    List productUserSubscription(String userAccount);
    
    /**
     * 获得合作伙伴的余额
     * @param account
     * @param pwd
     * @param resultBundle
     */
    boolean paymentAccount(String account, String pwd, Bundle resultBundle);
    
    /**
     * 查询内容订购情况
     * @param programCode 节目Code
     * @return 订购的产品列表
     */
    Map queryProductByContent(String userid, String programCode);
    
    /**
     * 组合产品内容授权
     * @param programCode
     * @param clipCode
     * @param itemType 节目类型
     * @param resultBundle
     * @return true if success; else return false.
     */
    boolean authContent(String programCode, String clipCode, String itemType, Bundle resultBundle);

}
