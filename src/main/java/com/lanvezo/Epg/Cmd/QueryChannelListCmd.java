/*
 * Fetches the channel list from the EPG server and passes it to the observer set in the
 * constructor through didLoadChannelList. Execute does not request one page on its own. It asks
 * for page 1 with a size large enough to cover every page up to the requested one, so the observer
 * receives the whole list so far in a single result.
 */
package com.lanvezo.Epg.Cmd;

import com.eltelin.BCTI_Channel;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;

import java.io.IOException;
import java.util.List;

public class QueryChannelListCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private int         m_nPageIndex = 0;
    private int         m_nPageSize  = 20;//每页默认个数
    // /////////////////////////////////////////////////////////////////////
    // constructor
    /**
     * Constructor
     * @param nPageIndex
     * @param nPageSize
     * @param observer
     */
    public QueryChannelListCmd (int nPageIndex,int nPageSize, CmdObserver observer)
    {
        this.m_nPageIndex = nPageIndex;
        this.m_nPageSize  = nPageSize;
		SetObserver(observer);
    }

    // /////////////////////////////////////////////////////////////////////
    // operations
    @Override
    public void Execute() throws IOException
    {
        QueryParam qp = new QueryParam();
        qp.pageIndex = 1;
        // The page size grows with the index. For example, index 2 with size 20 requests 60 items
        // from page 1, which covers pages 0 to 2 at once.
        qp.pageSize  = (this.m_nPageIndex + 1) * this.m_nPageSize;        
        // Query channel list
        List<BCTI_Channel> aryItems = EpgServer.GetEpgServer()
                    .QueryChannelList(qp);

        didLoadChannelList(aryItems);
    }
}
