/*
 * Holds the playback detail of a film channel: the play URL, a start time kept as a raw string,
 * and the BCTI_VProgram being shown, stored by reference.
 */
package com.eltelin;

/**
 * @summary 频道详细信息
 * @remark 频道播放的影片信息
 */
public class BCTI_VChannelDetail {
    private String            playUrl;           //播放地址
    private String            startTime;        //起始时间
    private BCTI_VProgram    program;        //节目信息
    
    public String getPlayUrl() {
        return playUrl;
    }
    public BCTI_VProgram getProgram() {
        return program;
    }
    public String getStartTime() {
        return startTime;
    }
    public void setPlayUrl(String s) {
        playUrl = s;
    }
    public void setProgram(BCTI_VProgram program1) {
        program = program1;
    }
    public void setStartTime(String s) {
        startTime = s;
    }
        
}
