/*
 * Holds at most one CmdObserver and forwards each loaded result to the callback of the same name
 * on it. When no observer is set, every call is dropped, so results produced before SetObserver
 * are lost. Arguments are passed through unchanged, nulls included.
 */
package com.lanvezo.Utilities.Task;

import android.graphics.drawable.BitmapDrawable;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdSubject
{
   private CmdObserver m_observer=null;
   
	/**
	 * Replaces any earlier observer, because only one is kept; passing null detaches it.
	 */
	public void SetObserver(CmdObserver observer)
	{
		m_observer=observer;
	}
	
	public void didLoadHistoryItem(List<Map<String, Object>> Data,ArrayList<String> iconUrlList)
	{
   	 if(m_observer!=null)
   		m_observer.didLoadHistoryItem(Data,iconUrlList);
	}
	
    /**
     * nTotalCount is handed to the observer's third parameter, which CmdObserver names index.
     */
    public void didLoadSubCategoryItems(List<BCTI_Item> aryItems,String subCategoryid,int nTotalCount)
    {
    	if(m_observer!=null){
    		m_observer.didLoadSubCategoryItems(aryItems,subCategoryid,nTotalCount);
    	}    		
    }
    
    public void didLoadSubCategoryList(ArrayList<BCTI_Category> arySubCategorys,int index)
    {
    	if(m_observer!=null) 
    		m_observer.didLoadSubCategoryList(arySubCategorys,index);
    }
    
    public void didLoadSearchItemList(BitmapDrawable pic,int index)
    {
    	if(m_observer!=null){    		
    		m_observer.didLoadSearchItemList(pic,index);
    	}    		
    }
    
    public void didLoadHistoryItemList(ArrayList<String> arrAdrList)
    {
    	if(m_observer!=null){   
    		m_observer.didLoadHistoryItemList(arrAdrList);
    	}    		
    }
	
	public void didLoadSubCategoryItemList(BitmapDrawable bmp,String iconUrl,int index)
	{
		if(m_observer!=null){  
			m_observer.didLoadSubCategoryItemList(bmp,iconUrl,index);
		}    		
	}
    
    public void didLoadPlayurl(String strPlayurl)
	{
    	if(m_observer!=null) m_observer.didLoadPlayurl(strPlayurl);
	}
	public void didLoadChannelList(List<BCTI_Channel> channellist)
	{
		if(m_observer!=null) m_observer.didLoadChannelList(channellist);
	}
	
	public void didLoadScheduleList(HashMap<String, List<List<BCTI_Schedule>>> hashschedulelist)
	{
		if(m_observer!=null) m_observer.didLoadScheduleList(hashschedulelist);
	}
	
	public void didLoadScheduleList2(HashMap<String, List<BCTI_Schedule>> hashschedulelist)
	{
		if(m_observer!=null) m_observer.didLoadScheduleList2(hashschedulelist);
	}
	public void didLoadLiveScheduleList(HashMap<String, BCTI_Schedule> hashcurrentschedulelist)
	{
		if(m_observer!=null) m_observer.didLoadLiveScheduleList(hashcurrentschedulelist);
	}

}
