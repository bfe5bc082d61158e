/*
 * Loads search result images one at a time. For each relative icon path it builds a full URL from
 * the image server address and gets a drawable from ResPool under the SearchPage tag. It then
 * calls didLoadSearchItemList once per image, passing the image's overall position.
 */
package com.lanvezo.Epg.Cmd;

import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;
import com.lanvezo.Utilities.widgets.ResPool;

import java.util.ArrayList;

public class QuerySearchItemListPicCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private int m_start;
    ArrayList<String> m_iconUrlList = new ArrayList<String>();
    public QuerySearchItemListPicCmd(int start,ArrayList<String> iconUrlList, CmdObserver observer)
    {
		this.m_start = start;
		// The paths are copied, so later changes to the caller's list do not affect this command.
		m_iconUrlList.addAll(iconUrlList);
		SetObserver(observer);
    }

    @Override
    public void Execute()
    {
    	String strImgSvr = ((EpgServer) (EpgServer.GetEpgServer()))
	.getContextInfo().getImagSvrAddr();
    	
		for (int i = 0; i < m_iconUrlList.size(); i++) {
			
			// m_start + i is the item's absolute position. With m_start 20, the third path reports
			// position 22.
			didLoadSearchItemList(ResPool
					.GetBitmapDrawableWithURL(strImgSvr+m_iconUrlList.get(i), "SearchPage"), m_start + i);

		}
    }

}
