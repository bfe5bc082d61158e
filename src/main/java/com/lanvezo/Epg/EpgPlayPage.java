/*
 * Resolves playback URLs and item details for the player. In async mode GetPlayInfo queues a
 * QueryPlayInfoCmd with this page as observer and returns null. In sync mode it walks from the
 * item detail to its program, then to the video clip at the given episode index, and asks the
 * server for that clip's URL. GetItemDetail runs the detail query on a one-shot java.util.Timer
 * thread and hands the result to the supplied observer on that thread.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.BCTI_VideoClip;
import com.lanvezo.Epg.Cmd.QueryPlayInfoCmd;
import com.lanvezo.Utilities.Debug;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EpgPlayPage extends EpgBase implements IEpgPlayPage {
    /**
     * Receives the item detail on the timer thread; the item is null when the query found nothing.
     */
    public interface IEpgPlayPageObserver
    {
        public void didGetItemDetail(BCTI_Item item);
    }
    
    public EpgPlayPage() {
    }

    @Override
    public String GetPlayInfo(String strItemCode, int nEpisodenIndex, boolean bAsync) {
        String strPlayUrl = null;
        
        // In async mode strPlayUrl stays null, so the caller gets null here.
        if (bAsync) {
            QueryPlayInfoCmd cmd = new QueryPlayInfoCmd(strItemCode, nEpisodenIndex, this);
            cmd.SetObserver(this);
            EpgFactory.GetCmdExecuter().addTask(cmd);
        } else {
            BCTI_Item bctiItem = EpgServer.GetEpgServer().QueryItemDetail(strItemCode);
            if (bctiItem != null) {
                BCTI_Program bctiPgm = bctiItem.getProgram();
                if (bctiPgm != null) {
                    // The cast requires getVideoClipList to return an ArrayList; any other List
                    // type throws ClassCastException.
                    ArrayList<BCTI_VideoClip> aryVideoClip = (ArrayList<BCTI_VideoClip>) bctiPgm.getVideoClipList();
                    // The index must lie in [0, size): with 3 clips, index 2 picks the last clip,
                    // while index 3 or -1 leaves the result null rather than throwing.
                    if (aryVideoClip != null && aryVideoClip.size() > 0 && nEpisodenIndex >= 0 && nEpisodenIndex < aryVideoClip.size()) {
                        BCTI_VideoClip bctiVc = aryVideoClip.get(nEpisodenIndex);
                        if (bctiVc != null) {
                            // The URL is requested with the item code and the chosen clip's video
                            // code.
                            strPlayUrl = EpgServer.GetEpgServer().QueryPlayUrl(1, strItemCode, bctiVc.getVideoCode(), 1, false);
                        }
                    }
                }
            }
        }
        
        return strPlayUrl;
    }

    @Override
    public void GetItemDetail(String strItemCode, IEpgPlayPageObserver observer) {
        Debug.Err("PlayPage", "GetItemDetail: " + strItemCode);
        
        // Each call creates its own Timer, and with it its own background thread.
        Timer timer = new Timer();
        GetItemDetail task = new GetItemDetail(strItemCode, observer);
        // The task keeps a reference to its timer so that run can cancel it after this single
        // execution.
        task.m_timer = timer;
        timer.schedule(task, 0);
    }

    private class GetItemDetail extends TimerTask {
        private String m_strItemCode = null;
        private IEpgPlayPageObserver m_observer = null;
        private Timer m_timer = null;
        public GetItemDetail(String strItemCode, IEpgPlayPageObserver observer) {
            super();
            m_strItemCode = strItemCode;
            m_observer = observer;
        }
        
        @Override
        public void run() {
            if (m_timer != null) {
                // Cancelling from inside run lets the current run finish and ends the timer's
                // thread once it returns.
                m_timer.cancel();
            }
            Debug.Err("PlayPage", "GetItemDetail(run): " + m_strItemCode);
            BCTI_Item bctiItem = EpgServer.GetEpgServer().QueryItemDetail(m_strItemCode);
            if (m_observer != null) {
                Debug.Err("PlayPage", "GetItemDetail(run.observer): " + (bctiItem != null ? bctiItem.getName() : null));
                // This runs on the timer thread, not the UI thread; a UI observer has to switch
                // threads itself.
                m_observer.didGetItemDetail(bctiItem);
            }
        }
    }
}
