package com.lanvezo.Epg.Cmd;

import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Schedule;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * For each given channel, finds the programme airing at m_nowTime and reports a map from channel
 * code to that schedule.
 */
public class QueryLiveScheduleCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private String				m_strStartTime;
    private String				m_strEndTime;
    private String				m_nowTime;
    private List<BCTI_Channel> m_channels;
    
    // /////////////////////////////////////////////////////////////////////
    // constructor
    /**
     * Constructor
     * @param channels
     * @param startTime
     * @param endTime
     * @param nowTime
     * @param observer
     */
    public QueryLiveScheduleCmd (List<BCTI_Channel> channels, String startTime, String endTime,
    		String nowTime, CmdObserver observer)
    {
        this.m_strStartTime = startTime;
        this.m_strEndTime	= endTime;
        this.m_channels	= channels;
        this.m_nowTime		= nowTime;
		SetObserver(observer);
    }

    // /////////////////////////////////////////////////////////////////////
    // operations
    @Override
    public void Execute() throws IOException
    {
    	HashMap<String, BCTI_Schedule> map = new HashMap<String, BCTI_Schedule>();
    	if (m_channels == null || m_channels.size() == 0) {
    		// A null or empty channel list still reports, with an empty map.
    		didLoadLiveScheduleList(map);
    	} else {
        	for (int i = 0; i < m_channels.size(); i++) {
        		List<BCTI_Schedule> scheduleList = EpgServer.GetEpgServer()
        				.QueryScheduleList(m_channels.get(i).getCode(), m_strStartTime, m_strEndTime);
        		BCTI_Schedule bc = getLive(scheduleList);
        		// A channel with no programme covering the current time maps to null.
        		map.put(m_channels.get(i).getCode(), bc);
        	}
        	didLoadLiveScheduleList(map);
    	}
    }
    
    //根据当前时间得到直播节目
    private BCTI_Schedule getLive(List<BCTI_Schedule> list) {
    	// Times are compared as numbers, so start, end and now must share the same digit layout.
    	// Both bounds are inclusive and the first match wins. A null list yields null; a
    	// non-numeric time throws.
    	BCTI_Schedule schedule = null;
    	if (list == null) {
    		return schedule;
    	}
    	for (int i = 0; i < list.size(); i++) {
    		String stime = list.get(i).getStarttime();
    		String etime = list.get(i).getEndtime();
    		long s = Long.parseLong(stime);
    		long e = Long.parseLong(etime);
    		long n = Long.parseLong(m_nowTime);
    		if (s <= n && n <= e) {
    			schedule = list.get(i);
    			return schedule;
    		}
    	}
		return schedule;
    }
    
}
