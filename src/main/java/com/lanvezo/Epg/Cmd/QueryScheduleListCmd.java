/*
 * Fetches one channel's schedule for a start-to-end range and delivers it through
 * didLoadScheduleList2. The result is a single-entry map from the channel code to that list.
 * Unlike QueryLiveChannelListCmd, the schedules are not split into per-day buckets.
 */
package com.lanvezo.Epg.Cmd;

import com.eltelin.BCTI_Schedule;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class QueryScheduleListCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private String				m_strStartTime;
    private String				m_strEndTime;
    private String 				m_channelCode;
    
    // /////////////////////////////////////////////////////////////////////
    // constructor
    /**
     * Constructor
     * @param channelCode
     * @param startTime
     * @param endTime
     * @param observer
     */
    public QueryScheduleListCmd (String channelCode, String startTime, String endTime, CmdObserver observer)
    {
        this.m_strStartTime = startTime;
        this.m_strEndTime	= endTime;
        this.m_channelCode	= channelCode;
		SetObserver(observer);
    }

    // /////////////////////////////////////////////////////////////////////
    // operations
    @Override
    public void Execute() throws IOException
    {
    	HashMap<String, List<BCTI_Schedule>> map = new HashMap<String, List<BCTI_Schedule>>();
    	
    	List<BCTI_Schedule> scheduleList = EpgServer.GetEpgServer()
    				.QueryScheduleList(m_channelCode, m_strStartTime, m_strEndTime);
    	// The list is stored as returned, including null. Observers must handle a null value under
    	// the channel code.
    	map.put(m_channelCode, scheduleList);
    	
    	didLoadScheduleList2(map);
    }

}
