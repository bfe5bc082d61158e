/*
 * Holds one filter definition: a code, a name and four lists of filter options for genre, region,
 * year and order. None of the lists has a setter. Each getter creates its ArrayList on the first
 * call and returns that same list afterwards, so callers fill the lists by adding to what the
 * getter returns.
 */
package com.eltelin;

import java.util.ArrayList;
import java.util.List;

/**
 * @summary 栏目信息
 * @remark 栏目信息
 */
public class BCTI_Filter {
    private String code; //筛选code
    private String name; //筛选name
    private List genreFilteritemList; // int 类型的List<Filteritem>对象
    private List regionFilteritemList;    // String 类型的 List<Filteritem>对象
    private List yearFilteritemList;       // String 类型的 List<Filteritem>对象
    private List orderFilteritemList;  // String 类型的 List<Filteritem>对象
    public String getCode() {
        return this.code;
    }

    /**
     * Never returns null. The four lists are separate objects, so adding to one does not affect
     * the others.
     */
    public List getGenreFilteritemList() {
        if (this.genreFilteritemList == null) {
            this.genreFilteritemList = new ArrayList();
        }
        return this.genreFilteritemList;
    }

    public String getName() {
        return this.name;
    }

    public List getOrderFilteritemList() {
        if (this.orderFilteritemList == null) {
            this.orderFilteritemList = new ArrayList();
        }
        return this.orderFilteritemList;
    }

    public List getRegionFilteritemList() {
        if (this.regionFilteritemList == null) {
            this.regionFilteritemList = new ArrayList();
        }
        return this.regionFilteritemList;
    }

    public List getYearFilteritemList() {
        if (this.yearFilteritemList == null) {
            this.yearFilteritemList = new ArrayList();
        }
        return this.yearFilteritemList;
    }

    public void setCode(String s) {
        this.code = s;
    }

    public void setName(String s) {
        this.name = s;
    }

}
