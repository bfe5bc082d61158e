/*
 * Holds one live channel entry with its codes, name, icons, background images and one
 * BCTI_Schedule. Unlike BCTI_Channel it has no combined icon getter, so callers choose among the
 * four image fields themselves.
 */
package com.eltelin;

import java.io.Serializable;

/**
 * @summary 直播信息
 * @remark 直播信息
 */
public class BCTI_ChannelLive implements Serializable {

    private String code;
    private String channelID;						// 直播频道编码
    private String name;							// 名称
    /**
     * setSchedule stores the caller's object itself, so later changes to that BCTI_Schedule are
     * visible through getSchedule. It may also be null.
     */
    private BCTI_Schedule schedule;
    private String icon1;
    private String icon2;
    private String BKImage1;
    private String BKImage2;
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
    public String getIcon1() {
        return icon1;
    }
    public String getIcon2() {
        return icon2;
    }
    public String getName() {
        return name;
    }
    public BCTI_Schedule getSchedule() {
        return schedule;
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
    public void setIcon1(String s) {
        icon1 = s;
    }
    public void setIcon2(String s) {
        icon2 = s;
    }
    public void setName(String s) {
        name = s;
    }
    public void setSchedule(BCTI_Schedule schedule1) {
        schedule = schedule1;
    }
    /**
     * Keep this fixed, since changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -4108017852435026952L;
}
