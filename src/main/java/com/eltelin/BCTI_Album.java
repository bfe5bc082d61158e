/*
 * Holds one special-topic record, with string fields set and read through plain accessors plus a
 * list of related subject entries. The list has no setter. getSubjectList creates it on the first
 * call and returns that same live ArrayList afterwards, so callers fill it by adding to the
 * returned list. Start and end times are kept as raw strings and are never parsed or compared
 * here.
 */
package com.eltelin;

import java.util.ArrayList;
import java.util.List;

/**
 * @summary 专题
 * @remark 栏目下某期内容的信息
 */
public final class BCTI_Album {

    private String				code;					// 专题ID
    private String				main_page;				// html专题页面路径
    private String				name;					// 专题名称
    private String				showname;				// 专题描述
    private String				icon;					// 专题图片URL
    private String				start_time;
    private String				end_time;
    private List 				subjectList; 			// 专题对应的栏目推荐列表

    public String getCode() {
        return code;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getIcon() {
        return icon;
    }

    public String getMain_page() {
        return main_page;
    }

    public String getName() {
        return name;
    }

    public String getShowname() {
        return showname;
    }

    public String getStart_time() {
        return start_time;
    }

    /**
     * Creates the list lazily, so this never returns null. The elements are untyped, so the caller
     * decides what goes in.
     */
    public List getSubjectList() {
        if(subjectList == null){
            subjectList = new ArrayList();
        }
        return subjectList;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMain_page(String main_page) {
        this.main_page = main_page;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowname(String showname) {
        this.showname = showname;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }
}
