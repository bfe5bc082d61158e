/*
 * Schedule-info reply; QueryScheduleInfoRequest fills info from the Schedules element.
 */
package com.eltelin.result;

import com.eltelin.BCTI_ScheduleInfo;

public class BctiResult_QueryScheduleInfo extends BctiResult{
	public BCTI_ScheduleInfo info;
}
