/*
 * Holds one content entry under a category: codes, a type, name, two icons, a time range, summary,
 * description, an optional attached BCTI_Program and a hasDetail flag. getIcon returns one
 * displayable image. When the entry's own icons are missing, it falls back to the attached
 * program's small images.
 */
package com.eltelin;

import java.io.Serializable;

/**
 * @summary 栏目下的内容信息
 * @remark 栏目下某期内容的信息
 */
public final class BCTI_Item implements Serializable {

    private String categoryCode;
    private String code;					// 内容项编码
    private int    type;					// 0,点播；1，播放；2，直播；
    private String name;					// 内容项名称
    private String icon1;
    private String icon2;
    private String parentCode;				// 节目编码
    private String startTime;
    private String endTime;
    private String summary; //1 推荐，为空则不推荐，如果可以快速有栏目名称也好
    private String desc;
    /**
     * Stored by reference, so edits to the program after setProgram also change what getIcon and
     * getProgram see.
     */
    private BCTI_Program program;
    private boolean hasDetail;//有没有实际节目内容
    public String getCategoryCode() {
        return categoryCode;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Checks icon1, icon2, then program.getSmallImage1 and getSmallImage2, skipping null or empty
     * values. For example, with both icons empty and a program whose smallImage1 is null and
     * smallImage2 is "s2.jpg", the result is "s2.jpg". With no program, or with all four blank,
     * the result is null.
     */
    public String getIcon() {
        if(this.icon1 != null && !this.icon1.isEmpty()) {
            return this.icon1;
        }
        else if(icon2 != null && !icon2.isEmpty()) {
            return icon2;
        }
        else if(program != null) {
            String icon = program.getSmallImage1();
            if(icon == null || icon.isEmpty()) {
                icon = program.getSmallImage2();
                if(icon == null || icon.isEmpty()) {
                    return null;
                }
                else
                    return icon;
            }
            else
                return icon;
        }
        else
            return null;
    }

    public String getIcon1() {
        return icon1;
    }

    public String getIcon2() {
        return icon2;
    }

    public String getName() {
        return name;
    }

    public String getParentCode() {
        return parentCode;
    }

    public BCTI_Program getProgram() {
        return program;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getSummary() {
        return summary;
    }

    public int getType() {
        return type;
    }

    public void setCategoryCode(String categoryCode1) {
        categoryCode = categoryCode1;
    }

    public void setCode(String s) {
        code = s;
    }

    public void setDesc(String s) {
        desc = s;
    }

    public void setEndTime(String s) {
        endTime = s;
    }

    public void setIcon1(String s) {
        icon1 = s;
    }

    public void setIcon2(String s) {
        icon2 = s;
    }

    public void setName(String s) {
        name = s;
    }

    public void setParentCode(String s) {
        parentCode = s;
    }

    public void setProgram(BCTI_Program program1) {
        program = program1;
    }

    public void setStartTime(String s) {
        startTime = s;
    }

    public void setSummary(String s) {
        summary = s;
    }

    public void setType(int i) {
        type = i;
    }

    /**
     * Keep this fixed, since changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1828606471653702254L;

    /**
     * Stays false until setHasDetail is called.
     */
    public boolean hasDetail() {
        return hasDetail;
    }

    public void setHasDetail(boolean hasDetail) {
        this.hasDetail = hasDetail;
    }
}
