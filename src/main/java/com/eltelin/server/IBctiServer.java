package com.eltelin.server;

import android.os.Bundle;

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

import java.util.List;
import java.util.Map;

/**
 * 定义 bcti 的接口类
 */
public interface IBctiServer {


    /**
     * 当 sessionId 已失效时返回
     */
    int RESULT_CODE_NOT_LOGIN = 100;

    /**
     * 登录认证是否有效
     *
     * @return
     */
    boolean isSessionValid();

    /**
	 * 初始化 参数如下
	 * 
	 * @param serverID
	 *            中间件地址.
	 * 
	 * @param param
	 *            BCTI_InitParam
	 * @param info
	 *            BCTI_Info
	 * @return 是否成功.
	 */
	boolean Init(String serverID, BCTI_InitParam param, BCTI_Info info);

	/**
	 * 该类为登录接口的描述
	 * 
	 * @param result
	 *            类型为BCTI_Login_Result
	 * @return 登录结果.
	 */
	boolean bcti_login( BCTI_Login_Result result);

    /**
     *
     * openService 登陆通信
     *
     * @param result
     * @return
     */
    boolean bcti_open(BCTI_Open_Result result);

    /**
     * 启动或关闭调试
     *
     * @param enable
     */
    void enableDebug(boolean enable);

	/**
	 *系统直播鉴权 参数如下:
	 * @return 是否成功
	 */
	boolean reqLiveAuth();

	/**
	 * 查询播放串 参数如下
	 * 
	 * @param prot
	 *            使用的接口协议.
	 * @param channelCode
	 *            频道编码.
	 * @param videoCode
	 *            视频编码.
	 * @param timeStamp
	 *            时间戳.
	 * @param isLive
	 *            是否直播.
	 * @return 播放串.
	 */
	String queryPlayerUrl(int prot, String channelCode,
			String videoCode, int timeStamp, boolean isLive);

	/**
	 * 查询广播 参数如下
	 * 
	 * @param resultList
	 *            类型为Object 的链表.
	 * @return 是否成功.
	 */
	boolean queryRadio(List resultList);

	/**
	 * 根据父分类编码获取当前分类下的视频
	 * 
	 * @param parentCode   Id 父Id
	 * @param queryParam   分页参数
	 * @param itemList     视频结果集
	 * @param recursive    是否递归
	 * @return 是否成功
	 */
	boolean queryCategoryItemList(String parentCode, QueryParam queryParam, List itemList, boolean recursive);

	/**
	 * 根据分类编码获取分类下的视频
	 *
	 * @param categoryCode 分类编码
	 * @param itemList     视频结果集
	 * @return 是否成功
	 */
	boolean queryCategoryItemList(String categoryCode, List itemList);

	/**
	 * 查询栏目 参数如下
	 * 
	 * @param parentCode
	 *            父code
	 * @param categoryList
	 *            栏目信息列表
	 * @return 是否成功
	 */
	boolean queryCategoryList(String parentCode, List categoryList);

	boolean queryRecommendItemList(String categoryCode, QueryParam queryParam, List itemList, boolean containItem);

	boolean queryRecommendCategoryList(String categoryCode, QueryParam queryParam, List categoryList, boolean containItem);

	/**
	 * 查询电视频道 参数如下
	 * 
	 * @param queryParam
	 *            查询参数
	 * @param channelList
	 *            频道列表
	 * @param personal
	 * @return boolean 是否成功
	 */
	boolean queryChannel(QueryParam queryParam, List channelList, int personal);

	/**
	 * 解密过程 DRM key参数如下:
	 * 
	 * @param rightsDatas
	 *            服务授权信息
	 * @return DRM key.
	 */
	String queryDrmKey(String rightsDatas);

	/**
	 * 查询筛选条件
	 *
	 * @param filterCode
	 * @param filterItems
	 * @return 是否成功
	 */
	boolean queryFilter(String filterCode, List filterItems);

	/**
	 * 按筛选条件查询节目
	 *
	 * @return 是否成功
	 */
	boolean queryFilterPrograms(String filter, int sortIndex, int subIndex, int sortType, int sortOrder, QueryParam queryParam, List itemList);

	/**
	 * 查询分类下节目详细信息。
	 *
	 * @param categoryCode
	 *            分类编码。
	 * @param itemCode
	 *            视频或者直播频道code。
	 * @param result
	 *            视频或者直播频道详细信息。
	 */
	boolean queryCategoryItemDetail(String categoryCode, String itemCode,
			BCTI_Item result);

	/**
	 * 查询预告信息。
	 *
	 */
	boolean queryTrailer(String code, BCTI_Item result);

    /**
     * 查询直播频道节目单
     *
     * @param queryParam
     * @param scheduleList
     * @return
     */
    boolean querySchedule(java.lang.String channelCode, java.lang.String startDate, java.lang.String endDate, QueryParam queryParam, List scheduleList);

    /**
     * QueryScheduleInfoRequest sends dayCount as DayCount, and BctiServerInC
     * passes it to native querySchedule_v2 together with scheduleList and scheduleInfo, which that
     * call fills. The start and end dates are passed through as strings with no format check in
     * the shown implementations.
     */
    boolean queryScheduleInfo(java.lang.String channelCode, java.lang.String startDate, java.lang.String endDate, QueryParam queryParam, int dayCount, List scheduleList, BCTI_ScheduleInfo scheduleInfo);

    /**
	 * 查询直播点播节目
	 *
	 * @param scheduleList
	 * @return
	 */
	boolean queryLive(String channelType,
			String channelCode, List scheduleList);

	/**
	 * 查询多屏频道
	 *
	 * @param result
	 * @return
	 */
	boolean queryVChannels( List result);

	/**
	 * 查询多屏频道详情
	 *
	 * @param type
	 * @param resultVChannel
	 * @return
	 */
	int queryVChannelDetail(String type, BCTI_VChannelDetail resultVChannel);

	/**
	 * 查询多屏频道节目单
	 * @param result
	 * @param resultTrailer
	 * @return
	 */
	boolean queryVSchedule( String channelCode, String startTime, String endTime, List result, BCTI_Trailer resultTrailer);

	 /**
	 * 查询回视频道
	 *
	 * @param channelCode
	 * @param resultChannelList
	 * @return
	 */
	 boolean queryReview(String channelCode,List resultChannelList);

	/**
	 * 重置密码 参数如下
	 * 
	 * @param phone
	 * @return 是否成功
	 */
	boolean resetPasswd(String phone);

	/**
	 * 根据电子码获取卡信息并绑定
	 */
	boolean subscribeAccount(String dcardsn, String serial, String phone);

	/**
	 * 调用Web认证接口
	 *
	 * @param ret_url
	 * @return
	 */
	String reqWebAuthUrl(String ret_url);

	/**
	 * 传入网络状态
	 * @param request
	 * @return
	 */
	boolean reqBINetworkStatus(String request);

	/**
	 * 获取验证码
	 */
	boolean reqVerifyCode(int process, String phone);

	/**
	 * 增值服务的账号绑定
	 * @return
	 */
	boolean reqBindAccount(int bindType, String verifyCode, String phone, String otherMac);

	/**
	 * 通用数据透传接口
	 *
	 * @param action
	 *            调用的方法
	 * @param requestXML
	 *            拼装请求参数XML串
	 * @param params
	 *            接口请求参数
	 * @param result
	 *            接口结果
	 * @return boolean
	 */
	boolean adapter(String action, String requestXML,
			Map params, Bundle result);

    /**
	 * 兑换点播券
	 *
	 * @param authenticator  加密数据
	 * @param ticketCode 点播券单号
	 * @param ticketPassword 点播券密码
	 * @param token 用户令牌
	 */
	int reqConsumeTicket(String authenticator, String ticketCode, String ticketPassword, String token);

	/**
	 * 用户搜索
	 * @param searchText
	 * @param subtext
	 * @param type
	 * @param year
	 * @param queryParam
	 * @param result
	 * @param recursive
	 * @return
	 */
    public boolean searchPrograms(String searchText, String subtext, String type, String year, QueryParam queryParam, List result, boolean recursive);

	/**
	 * 用户登录
	 * @param userId
	 * @param UserToken
	 * @return
	 */
	int reqSubscriberLogin(String userId, String UserToken);

    /**
     * 用户注销
     */
    boolean reqSubscriberLogout();

    /**
     * 用户鉴权（包月动态产品）
     * @param userGroup 用户组
     * @param userID	用户ID
     * @param programID	节目编号
     */
    BctiResult_Auth reqAuth(String userGroup, String userID, String programID);
    
    /**
     * 包月产品订购
     * 
     * @param productCode  产品代码
     * @param productOrderId   订购ID
     * @return
     */
    int reqOrder(String productCode, String productOrderId);
    
    /**
     * 包月使用确认
     * 
     * @param orderId  订购ID
     * @return
     */
    int reqOrderConfirm(String orderId);
}
