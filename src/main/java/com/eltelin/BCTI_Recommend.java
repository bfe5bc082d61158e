/*
 * Has the same layout and behavior as BCTI_Recommand, including identical values for the three
 * code constants. The code is set once in the constructor and has no setter, the count starts at
 * 0, and the item list is created on the first getItems call. Because the class is final, both
 * protected members are reachable only from com.eltelin.
 */
package com.eltelin;

import java.util.ArrayList;
import java.util.List;

/**
 * @summary 栏目信息
 * @remark 栏目信息
 */
public final class BCTI_Recommend {

    private int itemTotalCnt;       // 对象总数
    private String	recommandCode;  // 栏目编码
    private List items; //List<ListObjectInfo>具体对象列表

    public BCTI_Recommend(String code) {
        itemTotalCnt = 0;
        recommandCode = code;
    }

    protected List getItems() {
        if(items == null) {
            items = new ArrayList();
        }
        return items;
    }

    protected void setItemTotalCnt(int i) {
        itemTotalCnt = i;
    }

    public int getItemTotalCnt() {
        return itemTotalCnt;
    }

    public String getRecommandCode() {
        return recommandCode;
    }

    public static final String RECOMMAND_CHILDREN = "SMG_PAD_CHILDREN";
    //儿童乐园 首页筛选
    public static final String RECOMMAND_INDEX = "SMG_PAD_INDEX";
    //儿童乐园 首页今日推荐
    public static final String RECOMMAND_NEWS = "SMG_PAD_NEWS";


}
