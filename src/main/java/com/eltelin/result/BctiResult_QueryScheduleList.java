/*
 * Schedule list reply with its own total count and list.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QueryScheduleList extends BctiResult
{
	
	public int nTotalCount;
	public List m_ScheduleList = new ArrayList();	
}
