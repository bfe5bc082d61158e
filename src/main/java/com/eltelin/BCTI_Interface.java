package com.eltelin;

import java.util.List;

/**
 * @summary BOS接口类
 * @remark BOS接口函数 * 
 */
public interface BCTI_Interface {
    /**
     * @summary 初始化BOS
     * @param param 初始化参数（初始化参数表）
     * @param licensekey 许可证密钥（AuthorizeKey）
     * @return 是否初始化成功 true:成功；false:失败
     */
    public boolean init(BCTI_InitParam param, String licensekey);

    /**
     * @summary 打开
     * @param 无
     * @return 是否打开成功 true:成功；false:失败
     */
    public boolean open();

    /**
     * @summary 登录鉴权
     * @param 无
     * @return 是否登录鉴权成功 true:成功；false:失败
     */
    public boolean login();

    /**
     * @summary 注销登录
     * @param 无
     * @return 无
     */
    public void logout();

    /**
     * @summary 获取指定父栏目编码的栏目列表
     * @param parentcode （String）栏目父节点编码
     * @return List（BCTI_Category对象列表）
     */
    public List queryCategoryList(String parentcode);

    /**
     * @summary 获取指定栏目编码下可向上翻页的内容项列表
     * @param categorycode （String）栏目编码
     * @return List（BCTI_Category对象列表）
     */
    public List queryCategoryItemList(String categorycode);

    /* 获取指定栏目的点播URL 
     * @param categorycode（String）栏目编码 * @param type（int）类型
     * @return BCTI_Item
     */
    public BCTI_Item queryCategoryItem(String categorycode, int type);
    
    /* 
     * 查询列表单元对应所有关联的节目 * @param categorycode（String）栏目编码 * @param itemcode（String）列表单元的标识
     * @return List（BCTI_Category对象列表）
     */

    public List queryCategoryItemProgramList(String categorycode, String itemcode);
  
}
