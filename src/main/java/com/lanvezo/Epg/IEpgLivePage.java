/*
 * Contract for the live-TV page. Its request methods return nothing; EpgLivePage delivers their
 * results to the handler set by SetHandler, so SetHandler should be called first.
 */
package com.lanvezo.Epg;

import android.os.Handler;

import com.eltelin.BCTI_Channel;

import java.util.List;

public interface IEpgLivePage {
    public void SetHandler(Handler handler);

    public int GetChannelCount();

    public void GetChannelList(int nPageIndex, int nPageSize, String startDate, String endDate);
    
    
    /**
     * Requests channels only, without the time range that GetChannelList takes.
     */
    public void GetChannelListOnly(int nPageIndex, int nPageSize);

    public void GetScheduleList(String channelcode, String startDate, String endDate);
    
    public void GetLiveScheduleList(List<BCTI_Channel> aryChannels, String startDate, String endDate, String date);
}
