/*
 * Schedule reply holding one BCTI_Trailer and a schedule list, empty by default.
 */
package com.eltelin.result;

import com.eltelin.BCTI_Trailer;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QueryVSchedule extends BctiResult{
	public BCTI_Trailer trailer;
	public List scheduleList = new ArrayList();
}
