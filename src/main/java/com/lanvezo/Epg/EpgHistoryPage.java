/*
 * Loads the viewing history for the history screen in two background steps and reports each step
 * through a static Handler. getHistoryItemList queues a query command and returns an empty list at
 * once. didLoadHistoryItem then queues the poster command and posts what 11 with the items.
 * didLoadHistoryItemList posts what 5 with the poster paths.
 */
package com.lanvezo.Epg;

import android.os.Handler;
import android.os.Message;

import com.lanvezo.Epg.Cmd.QueryHistoryItemCmd;
import com.lanvezo.Epg.Cmd.QueryHistoryItemPicCmd;
import com.lanvezo.Utilities.history.DataHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EpgHistoryPage extends EpgBase implements IEpgHistoryPage {

	/**
	 * Static, so it is shared by every instance, and SetHandler(null) clears it for all of them.
	 */
	static Handler m_handler;

	public void SetHandler(Handler handler) {
		m_handler = handler;
	}

	IEpgServer m_epg = null;
	static EpgHistoryPage m_instance = null;
	public List<Map<String, Object>> Data;
	public static DataHistory dataHistory = DataHistory.GetHistory();

	public EpgHistoryPage() {
		m_epg = EpgServer.GetEpgServer();
	}

	
	  public static void addHistoryData(String code,int index, long time){
		try {
			// An IOException is printed and is not passed on to the caller.
			dataHistory.addData(code,index,time);	
			
		}  
		catch (IOException e) {
			e.printStackTrace();
		}
	  }
	  
	  
	private static final int GET_HISTORY_ITEM_LIST = 11;
	  
	public List<Map<String, Object>> getHistoryItemList()
			throws IOException {

		Data = new ArrayList<Map<String, Object>>();		
		QueryHistoryItemCmd cmd = new QueryHistoryItemCmd(dataHistory,this);
		EpgFactory.GetCmdExecuter().addTask(cmd);
		return Data;
	}

	/**
	 * The Data parameter hides the field of the same name, so the message carries the parameter
	 * list and the list returned by getHistoryItemList is not filled here.
	 */
	public void didLoadHistoryItem(List<Map<String, Object>> Data, ArrayList<String> iconUrlList)
			{
        if (Data == null) {
            return;
        }

        QueryHistoryItemPicCmd cmd1 = new QueryHistoryItemPicCmd(iconUrlList,this);
        EpgFactory.GetCmdExecuter().addTask(cmd1);
		Message msg = new Message();
		msg.obj = Data;
        msg.what = GET_HISTORY_ITEM_LIST;
        m_handler.sendMessage(msg);

	}
	

	public void didLoadHistoryItemList(ArrayList<String> postersPath){
		
        if (postersPath == null) {
            return;
        }
        
        Message msg = new Message();
        msg.obj = postersPath;
        msg.what = 5;
        m_handler.sendMessage(msg);       

}
}
