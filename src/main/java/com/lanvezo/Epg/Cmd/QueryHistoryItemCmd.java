/*
 * Reads up to LOG_COUNTS locally stored playback records and turns each one into a string-keyed
 * map for the history view. The finished list goes to the observer through didLoadHistoryItem.
 * Only the observer from the constructor is kept by this command.
 */
package com.lanvezo.Epg.Cmd;

import android.util.Log;

import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;
import com.lanvezo.Utilities.history.DataHistory;
import com.lanvezo.Utilities.history.LocalStoreUtils;
import com.lanvezo.common.beans.Playable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryHistoryItemCmd extends CmdSubject implements ICommand {
	// member variables
	private static final int LOG_COUNTS = 30;
	public String m_code;
	ArrayList<String> iconUrlList;
	public List<Map<String, Object>> Data;
	public Map<String, Object> m_proListMap;
	public QueryHistoryItemCmd(DataHistory dataHistory,
			CmdObserver observer) {
		SetObserver(observer);
	}

	@Override
	public void Execute() throws IOException {
		Data = new ArrayList<Map<String, Object>>();
		iconUrlList = new ArrayList<String>();

		List<Playable> videos = LocalStoreUtils.getPlayables(LOG_COUNTS);
		for (int i = 0; i < videos.size(); i++) {
			// Each record gets a fresh map. After the loop, m_proListMap and m_code still hold the
			// values of the last record.
			m_proListMap = new HashMap<String, Object>();
			m_code = videos.get(i).getItemCode();
			Playable play_item = videos.get(i);
			m_proListMap.put("code", m_code);
			m_proListMap.put("videoname", play_item.getTitle());
			// Position and duration are cut to whole numbers with intValue() and stored as Long
			// objects under episode_time and time.
			m_proListMap.put("episode_time", new Long(play_item.getCurrentTime().intValue()));
			m_proListMap.put("time", new Long(play_item.getDuration().intValue()));
			m_proListMap.put("index", play_item.getNumber());
			m_proListMap.put("img", play_item.getUrl());
			log("title = " + play_item.getTitle());
			log("m_lDuration = " + play_item.getDuration());
			Data.add(m_proListMap);
		}
		
		// iconUrlList is still the empty list created at the start of Execute. Data holds one map
		// per record, in the order getPlayables returned them.
		didLoadHistoryItem(Data, iconUrlList);
	}
    private void log(String msg) {
        Log.v("history", msg);
    }
}
