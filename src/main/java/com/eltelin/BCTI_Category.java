/*
 * Holds one category node: its own code, parent code, name, two icon URLs, template code, a total
 * item count and a list of items. Reads of the item list go through an unmodifiable view.
 * ensureUMItemList hands out the mutable backing list, and setItemTotalCnt writes the count.
 * Because the class is final, their protected access limits both to code in com.eltelin. The count
 * is stored apart from the list, so it can differ from the list's size.
 */
package com.eltelin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @summary 栏目信息
 */
public final class BCTI_Category implements Serializable {

	private String						code;			// 栏目编码
	private String						parentCode;		// 父栏目编码
	private String						name;			// 栏目名称
	private String						icon1;			// 大图标URL
	private String						icon2;			// 小图标URL
	private int                         itemTotalCnt;   // 对象总数
	private String						templateCode;	// 模板编码
	private List                        umItemList;     //具体对象列表

	private static final long serialVersionUID = -3020257400717024473L;

	public String getCode() {
        return code;
    }

    public String getIcon1() {
        return icon1;
    }

    public String getIcon2() {
        return icon2;
    }

    public int getItemTotalCnt() {
        return itemTotalCnt;
    }

    public String getName() {
        return name;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    /**
     * Wraps the same backing list on each call. Later additions through ensureUMItemList show up
     * in views already handed out, while add or remove on a view throws
     * UnsupportedOperationException.
     */
    public List getUMItemList() {
        return Collections.unmodifiableList(ensureUMItemList());
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setIcon1(String icon1) {
        this.icon1 = icon1;
    }

    public void setIcon2(String icon2) {
        this.icon2 = icon2;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    protected List ensureUMItemList() {
        if (umItemList == null) {
            umItemList = new ArrayList();
        }
        return umItemList;
    }

    protected void setItemTotalCnt(int itemTotalCnt) {
        this.itemTotalCnt = itemTotalCnt;
    }
    
    public static final String CATEGORY_CHILDREN = "SMG_PAD_CHILDREN";
    //儿童乐园 首页筛选
    public static final String CATEGORY_INDEX = "SMG_PAD_INDEX"; 
    //儿童乐园 首页今日推荐
    public static final String CATEGORY_NEWS = "SMG_PAD_NEWS"; 


}
