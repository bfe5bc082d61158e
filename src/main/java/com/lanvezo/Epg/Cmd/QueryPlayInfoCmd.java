/*
 * Finds the play URL for one episode of an item in four steps: it loads the item detail, goes to
 * its program's video clip list, picks the clip at the episode index, and asks the EPG server for
 * that clip's URL. Each missing step ends with didLoadPlayurl(null): no item, no program, an empty
 * clip list, an out-of-range index, or a null clip. On every path that does not throw, the
 * observer gets exactly one callback.
 */
package com.lanvezo.Epg.Cmd;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.BCTI_VideoClip;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;

import java.io.IOException;
import java.util.ArrayList;

public class QueryPlayInfoCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private String      m_strItemCode      = null;
    /**
     * The default of -1 is rejected by the range check in Execute, just like any negative index.
     */
    private int         m_nEpisodenIndex   = -1;

    // /////////////////////////////////////////////////////////////////////
    // constructor
    /**
     * Constructor
     * @param strItemCode
     * @param nEpisodenIndex
     * @param observer
     */
    public QueryPlayInfoCmd (String strItemCode, int nEpisodenIndex, CmdObserver observer)
    {
        this.m_strItemCode      = strItemCode;
        this.m_nEpisodenIndex   = nEpisodenIndex;        
        SetObserver(observer);
    }

    // /////////////////////////////////////////////////////////////////////
    // operations
    @Override
    public void Execute() throws IOException
    {
        BCTI_Item bctiItem = EpgServer.GetEpgServer()
                    .QueryItemDetail(m_strItemCode);
        
        if ( bctiItem == null )
        {
            didLoadPlayurl(null);
            return;
        }

        BCTI_Program bctiPgm = bctiItem.getProgram();
        if ( bctiPgm == null )
        {
            didLoadPlayurl(null);
            return;
        }

        // The cast requires getVideoClipList to return an ArrayList. Any other List type throws
        // ClassCastException here.
        ArrayList<BCTI_VideoClip> aryVideoClip = 
                (ArrayList<BCTI_VideoClip>)bctiPgm.getVideoClipList();

        if (aryVideoClip == null || aryVideoClip.size() <= 0)
        {
            didLoadPlayurl(null);
            return;
        }

        // The index is zero-based. With 3 clips, 0 to 2 are accepted and 3 reports null.
        if ( m_nEpisodenIndex < 0 || m_nEpisodenIndex >= aryVideoClip.size() )
        {
            didLoadPlayurl(null);
            return;
        }

        BCTI_VideoClip bctiVc = aryVideoClip.get(m_nEpisodenIndex);
        if ( bctiVc == null ) 
        {
            didLoadPlayurl(null);
            return;
        }

        // The URL is looked up from the item code together with the chosen clip's video code.
        String strPlayurl = EpgServer.GetEpgServer().QueryPlayUrl(1,
                m_strItemCode, bctiVc.getVideoCode(), 1, false);

        didLoadPlayurl(strPlayurl);

    }   

}
