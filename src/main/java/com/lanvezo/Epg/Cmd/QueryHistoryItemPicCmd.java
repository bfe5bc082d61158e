/*
 * Prefixes each relative icon path with the image server address taken from the EPG server's
 * context info. It then reports the full URLs to the observer in the same order as the input list.
 */
package com.lanvezo.Epg.Cmd;

import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;

import java.util.ArrayList;

public class QueryHistoryItemPicCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
	private ArrayList<String> m_iconUrlList;

    public QueryHistoryItemPicCmd(ArrayList<String> iconUrlList, CmdObserver observer)
    {
		this.m_iconUrlList = iconUrlList;
        SetObserver(observer);
    }

    @Override
    public void Execute()
    {
    		ArrayList<String> urlList = new ArrayList<String>();
    		for (int i = 0; i < m_iconUrlList.size(); i++) {
    			// The server address is looked up again for each entry. The constructor stores the
    			// caller's list itself, so this loop reads whatever that list holds when Execute
    			// runs.
    			String strImgUrl = ((EpgServer) (EpgServer.GetEpgServer()))
    					.getContextInfo().getImagSvrAddr()+m_iconUrlList.get(i);
	
    			urlList.add(strImgUrl);
    		}
    		// Build full image URLs from the image server address
    		didLoadHistoryItemList(urlList);
    }

}
