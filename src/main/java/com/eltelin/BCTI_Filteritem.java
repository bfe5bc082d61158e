/*
 * Holds one filter option as three plain strings, code, name and type, with no checks. The type
 * marker and its wildcard convention are left to the code that reads it.
 */
package com.eltelin;

/**
 * @summary 栏目信息
 * @remark 栏目信息
 */
public class BCTI_Filteritem {
    //筛选项名字（海外、2012等）
    private String code;
    private String name;
    private String type; //"1":int类型，填0则代表所有。"2":String类型，填all则代表所有
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setCode(String s) {
        code = s;
    }

    public void setName(String s) {
        name = s;
    }

    public void setType(String s) {
        type = s;
    }

}
