/*
 * Holds one channel: codes, a playback type, name, three stream URLs, a description, two icons,
 * two background images and a time-shift duration. Apart from plain accessors, getIcon picks one
 * displayable image by falling back through the four image fields. Instances are Serializable with
 * a fixed serialVersionUID.
 */
package com.eltelin;

import java.io.Serializable;

/**
 * @summary 频道信息
 * @remark 频道信息
 */
public final class BCTI_Channel implements Serializable {

    private String code;
    private String channelID;						// 频道编码
    private int type;				                //节目类型 0单步播放  1暂停播放 2直播
    private String name;							// 频道名称
    private String url;		            			// 媒体流URL
    private String url1;
    private String url2;
    private String desc;
    private String icon1;
    private String icon2;
    private String BKImage1;
    private String BKImage2;
    /**
     * Stored as given, with no unit conversion or range check.
     */
    private int    timeshiftduration; //时移时长

    public String getBKImage1() {
        return BKImage1;
    }
    public String getBKImage2() {
        return BKImage2;
    }
    public String getChannelID() {
        return channelID;
    }
    public String getCode() {
        return code;
    }
    public String getDesc() {
        return desc;
    }
    /**
     * Checks icon1, icon2, BKImage1 and BKImage2 in that order and returns the first that is
     * neither null nor empty. For example, icon1 "" and icon2 null with BKImage1 "bg.png" returns
     * "bg.png". If all four are null or empty it returns null, so callers must handle null.
     */
    public String getIcon() {
        if(this.icon1 != null && !this.icon1.isEmpty()) {
            return this.icon1;
        }
        else if(icon2 != null && !icon2.isEmpty()) {
            return icon2;
        }
        else if(this.BKImage1 != null && !this.BKImage1.isEmpty()) {
            return this.BKImage1;
        }
        else if(this.BKImage2 != null && !this.BKImage2.isEmpty()) {
            return this.BKImage2;
        }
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
    public int getTimeshiftduration() {
        return timeshiftduration;
    }
    public int getType() {
        return type;
    }
    public String getUrl() {
        return url;
    }
    public String getUrl1() {
        return url1;
    }
    public String getUrl2() {
        return url2;
    }
    public void setBKImage1(String s) {
        BKImage1 = s;
    }
    public void setBKImage2(String s) {
        BKImage2 = s;
    }
    public void setChannelID(String s) {
        channelID = s;
    }
    public void setCode(String s) {
        code = s;
    }
    public void setDesc(String s) {
        desc = s;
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
    public void setTimeshiftduration(int i) {
        timeshiftduration = i;
    }
    public void setType(int i) {
        type = i;
    }
    public void setUrl(String s) {
        url = s;
    }
    public void setUrl1(String s) {
        url1 = s;
    }
    public void setUrl2(String s) {
        url2 = s;
    }

    /**
     * Changing this value makes streams written with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -5536336880263029182L;
}
