/*
 * Holds one film channel: ID, name, small and big icons, a reply code for text messages and the
 * BCTI_VProgram it plays.
 */
package com.eltelin;

/**
 * @summary 电影频道信息 
 * @remark
 */
public class BCTI_VChannel {
    
    private String            channelID;       //电影频道ID
    private String            name;			   //电影频道名称   
    private String            smallIcon;	   //电影频道小图标
    private String            bigIcon;		   //电影频道大图标
    /**
     * Kept as a string, so leading zeros or letters survive unchanged.
     */
    private String            SMSCode;		   //短信回复代码
    /**
     * setProgram keeps the caller's object rather than a copy, so changes to that program show
     * through getProgram. A null is stored as given.
     */
    private BCTI_VProgram    program;		   //频道播放的影片信息
    
    public String getBigIcon() {
        return bigIcon;
    }
    public String getChannelID() {
        return channelID;
    }
    public String getName() {
        return name;
    }
    public BCTI_VProgram getProgram() {
        return program;
    }
    public String getSMSCode() {
        return SMSCode;
    }
    public String getSmallIcon() {
        return smallIcon;
    }
    public void setBigIcon(String s) {
        bigIcon = s;
    }
    public void setChannelID(String s) {
        channelID = s;
    }
    public void setName(String s) {
        name = s;
    }
    public void setProgram(BCTI_VProgram program1) {
        program = program1;
    }
    public void setSMSCode(String s) {
        SMSCode = s;
    }
    public void setSmallIcon(String s) {
        smallIcon = s;
    }

    
}
