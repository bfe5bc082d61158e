/*
 * Holds one replay unit: a code, a name, and start and end times kept as unparsed strings with no
 * ordering check. The fixed serialVersionUID keeps serialized instances readable only while it
 * stays unchanged.
 */
package com.eltelin;

import java.io.Serializable;

/**
 * @summary 回看单元信息
 * @remark
 */
public class BCTI_Review implements Serializable {

    private String code;						// 直播频道编码
    private String name;							// 回看单元名称
    private String startTime;
    private String endTime;
    public String getCode() {
        return code;
    }
    public String getEndTime() {
        return endTime;
    }
    public String getName() {
        return name;
    }
    public String getStartTime() {
        return startTime;
    }
    public void setCode(String s) {
        code = s;
    }
    public void setEndTime(String s) {
        endTime = s;
    }
    public void setName(String s) {
        name = s;
    }
    public void setStartTime(String s) {
        startTime = s;
    }

    private static final long serialVersionUID = -4854850539249959062L;

}
