/*
 * Loads the channel list with the same cumulative paging as QueryChannelListCmd and reports it
 * first through didLoadChannelList. When at least one channel comes back, it then fetches each
 * channel's schedule for the start-to-end date range and sorts it into per-day lists. That result
 * goes out as a second callback, didLoadScheduleList, with a map from channel code to day buckets.
 * With no EPG server, only didLoadChannelList(null) is sent.
 */
package com.lanvezo.Epg.Cmd;

import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Schedule;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class QueryLiveChannelListCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private int         m_nPageIndex = 0;
    private int         m_nPageSize  = 20;//每页默认个数
    private String		m_strStartTime;
    private String		m_strEndTime;
    
    // /////////////////////////////////////////////////////////////////////
    // constructor
    /**
     * Constructor
     * @param nPageIndex
     * @param nPageSize
     * @param startTime
     * @param endTime
     * @param observer
     */
    public QueryLiveChannelListCmd (int nPageIndex, int nPageSize, String startTime, 
    		String endTime, CmdObserver observer)
    {
        this.m_nPageIndex = nPageIndex;
        this.m_nPageSize  = nPageSize;
        this.m_strStartTime = startTime;
        this.m_strEndTime	= endTime;
		SetObserver(observer);
    }

    // /////////////////////////////////////////////////////////////////////
    // operations
    @Override
    public void Execute() throws IOException
    {
        QueryParam qp = new QueryParam();
        qp.pageIndex = 1;
        // Same cumulative paging: page 1 is sized to cover every page through m_nPageIndex.
        qp.pageSize  = (this.m_nPageIndex + 1) * this.m_nPageSize;        
        // Query channel list
        if (EpgServer.GetEpgServer() == null ) {
        	didLoadChannelList (null);
        } else {
	        List<BCTI_Channel> aryItems = EpgServer.GetEpgServer()
	                    .QueryChannelList(qp);
	
	        didLoadChannelList(aryItems);
	        
	        if ( aryItems != null && aryItems.size() > 0 ) {
	        	// The map is keyed by channel code, so a repeated code replaces the buckets stored
	        	// for the earlier channel.
	        	HashMap<String, List<List<BCTI_Schedule>>> map = new HashMap<String, List<List<BCTI_Schedule>>>();
	        	for (BCTI_Channel channel : aryItems) {
	        		List<BCTI_Schedule> tmpList = EpgServer.GetEpgServer()
	        				.QueryScheduleList(channel.getCode(), m_strStartTime, m_strEndTime);
	        		
	        		List<List<BCTI_Schedule>> scheduleList = new ArrayList<List<BCTI_Schedule>>();
	        		// Times are yyyyMMdd dates and transformTime returns seconds, so the
	        		// difference divided by 86400 and rounded, plus one, counts days inclusively. A
	        		// start two days before the end gives 3 buckets.
	        		long days = Math.round((transformTime(m_strEndTime) - transformTime(m_strStartTime)) / (24 * 60 * 60.0)) + 1;
	        		for (long i = 0; i < days; i++) {
	        			List<BCTI_Schedule> ondayScheduleList = new ArrayList<BCTI_Schedule>();
	        			scheduleList.add(ondayScheduleList);
	        		}
	        		
	        		// A null schedule list skips this loop, so every bucket for that channel stays
	        		// empty.
	        		for (int i = 0; tmpList != null && i < tmpList.size(); i++) {
	        			BCTI_Schedule tmp = tmpList.get(i);
	        			// The first eight characters of each start time are taken as its yyyyMMdd
	        			// date. Start times must therefore begin with that layout.
	        			String startDay = tmp.getStarttime().substring(0,8);
	        			
	        			//节目时应该分到哪日播放的数组中
	        			int day = getDays(m_strEndTime,startDay);
	        			// getDays counts back from the end date, so bucket 0 is the end day and
	        			// higher buckets are earlier days. A program starting one day before the
	        			// end date lands in bucket 1. A program dated before the start date gets
	        			// an index past the last bucket and is dropped.
	        			if (day < scheduleList.size()) {
	        				scheduleList.get(day).add(tmp);
	        			}
	        		}
	        		map.put(channel.getCode(), scheduleList);
	        	}
	        	didLoadScheduleList(map);
	        }
        }
    }
    
    /**
     * Parses a yyyyMMdd date in the default time zone and returns epoch seconds. A string that
     * fails to parse yields 0.
     */
    private long transformTime(String time) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	Date day = null;
    	long l = 0;
		try {
			day = sdf.parse(time);
			l = day.getTime() / 1000;
		} catch (ParseException e) {
		}
    	return l;
    }
    
    /**
     * Whole days from now back to start, rounded to the nearest day. Returns 0 if either string fails
     * to parse.
     */
    private int getDays(String start,String now) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        
		int i = 0;
        try {
			// Dividing by the milliseconds in a day and rounding means a day that is an hour short
			// or long still counts as one whole day.
			long days = Math.round((sdf.parse(start).getTime() - sdf.parse(now).getTime()) / (24 * 60 * 60 * 1000.0));
			i = Integer.parseInt(String.valueOf(days));
		} catch (ParseException e) {
		}
        return i;
    }

}
