/*
 * Adapts the live-TV page to the command executer. Each request method wraps its arguments,
 * together with this page, in a query command and queues it. The did-load callbacks then forward
 * results to the Android Handler given to SetHandler as Message objects. The what code tells the
 * kind of result: 11 for a channel list, 12 for schedule lists and 13 for the live-schedule map.
 * Results that arrive before a handler is set are dropped.
 */
package com.lanvezo.Epg;

import android.os.Handler;
import android.os.Message;

import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Schedule;
import com.lanvezo.Epg.Cmd.QueryChannelListCmd;
import com.lanvezo.Epg.Cmd.QueryLiveChannelListCmd;
import com.lanvezo.Epg.Cmd.QueryLiveScheduleCmd;
import com.lanvezo.Epg.Cmd.QueryScheduleListCmd;

import java.util.HashMap;
import java.util.List;

public class EpgLivePage extends EpgBase implements IEpgLivePage {

    /**
     * Receiver of result messages; it stays null until SetHandler is called, and while it is null
     * every did-load callback does nothing.
     */
    private Handler m_handler;

    @Override
    public void SetHandler(Handler handler) {
        m_handler = handler;
    }

    @Override
    public int GetChannelCount() {
        return 0;
    }

    @Override
    public void GetChannelList(int nPageIndex, int nPageSize, String startTime, String endTime) {
        // Queues the query instead of running it here; this page is handed to the command along
        // with the paging and time arguments.
        QueryLiveChannelListCmd cmd = new QueryLiveChannelListCmd(nPageIndex, nPageSize, startTime, endTime, this);
        EpgFactory.GetCmdExecuter().addTask(cmd);
    }
    
    @Override
    public void GetChannelListOnly(int nPageIndex, int nPageSize) {
        QueryChannelListCmd cmd = new QueryChannelListCmd(nPageIndex, nPageSize, this);
        EpgFactory.GetCmdExecuter().addTask(cmd);
    }

    @Override
    public void GetScheduleList(String channelCode, String startTime, String endTime) {
        QueryScheduleListCmd cmd = new QueryScheduleListCmd(channelCode, startTime, endTime, this);
        EpgFactory.GetCmdExecuter().addTask(cmd);
    }

    @Override
    public void GetLiveScheduleList(List<BCTI_Channel> aryChannels, String startTime, String endTime, String nowTime) {
        QueryLiveScheduleCmd cmd = new QueryLiveScheduleCmd(aryChannels, startTime, endTime, nowTime, this);
        EpgFactory.GetCmdExecuter().addTask(cmd);
    }
    
    @Override
    public void didLoadChannelList(List<BCTI_Channel> arrChannels) {
        if (m_handler != null) {
            Message msg = new Message();
            msg.obj = arrChannels;
            // Code 11 means obj holds a List<BCTI_Channel>, so the receiving handler has to cast
            // obj to that type.
            msg.what = 11;
            m_handler.sendMessage(msg);
        }
    }

    @Override
    public void didLoadScheduleList(HashMap<String, List<List<BCTI_Schedule>>> arrSchedules) {
        if (m_handler != null) {
            Message msg = new Message();
            msg.obj = arrSchedules;
            msg.what = 12;
            m_handler.sendMessage(msg);
        }
    }

    @Override
    public void didLoadScheduleList2(HashMap<String, List<BCTI_Schedule>> arrSchedules) {
        if (m_handler != null) {
            Message msg = new Message();
            msg.obj = arrSchedules;
            // Uses the same code 12 as didLoadScheduleList, but obj here maps to flat lists rather
            // than lists of lists, so a receiver of code 12 must tell the two shapes apart by
            // inspecting obj.
            msg.what = 12;
            m_handler.sendMessage(msg);
        }
    }
    
    @Override
    public void didLoadLiveScheduleList(HashMap<String, BCTI_Schedule> liveScheduList) {
        if (m_handler != null) {
            Message msg = new Message();
            msg.obj = liveScheduList;
            // Code 13: obj maps each String key to a single BCTI_Schedule.
            msg.what = 13;
            m_handler.sendMessage(msg);
        }
        
    }
}
