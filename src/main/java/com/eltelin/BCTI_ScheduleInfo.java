/*
 * Holds a start and end date as raw strings. Nothing here parses them or checks that the end
 * follows the start.
 */
package com.eltelin;

import java.io.Serializable;

/**
 * @summary 直播信息时间
 * @remark 直播信息时间
 */
public final class BCTI_ScheduleInfo implements Serializable {
    private String startDate;
    private String endDate;
    public String getEndDate() {
        return endDate;
    }
    public String getStartDate() {
        return startDate;
    }
    public void setEndDate(String s) {
        endDate = s;
    }
    public void setStartDate(String s) {
        startDate = s;
    }
    private static final long serialVersionUID = -1442312126916791334L;
}
