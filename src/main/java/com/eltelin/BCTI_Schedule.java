/*
 * Holds one broadcast entry: a status number, the owning channel code, name, start and end times
 * and a description. status is 0 until setStatus is called. Nothing here updates it from the
 * times, so it reflects only what the caller last set. Times stay raw strings.
 */
package com.eltelin;

import java.io.Serializable;

/**
 * @summary 直播信息
 * @remark 直播信息
 */
public final class BCTI_Schedule implements Serializable {
    private int status;//0,未开始，1开始，-1结束
    private String channelcode;
    private String name;
    private String starttime;
    private String endtime;
    private String desc;
    public String getChannelcode() {
        return channelcode;
    }
    public String getDesc() {
        return desc;
    }
    public String getEndtime() {
        return endtime;
    }
    public String getName() {
        return name;
    }
    public String getStarttime() {
        return starttime;
    }
    public int getStatus() {
        return status;
    }
    public void setChannelcode(String s) {
        channelcode = s;
    }
    public void setDesc(String s) {
        desc = s;
    }
    public void setEndtime(String s) {
        endtime = s;
    }
    public void setName(String s) {
        name = s;
    }
    public void setStarttime(String s) {
        starttime = s;
    }
    public void setStatus(int i) {
        status = i;
    }

    private static final long serialVersionUID = -6122292242366648812L;
}
