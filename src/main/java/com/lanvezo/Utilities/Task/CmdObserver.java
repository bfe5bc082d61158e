/*
 * Base class for load-result callbacks. Every method has an empty body, so a subclass overrides
 * only the results it needs and the other calls do nothing. CmdSubject forwards each result to the
 * method of the same name here.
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

public class CmdObserver
{   
    /**
     * Integer codes naming kinds of load requests; they are plain constants, and nothing in this
     * class reads them.
     */
    public static final int LOAD_CATEGORYS=0; 
    public static final int LOAD_CATEGORY_ITEM=1; 
    public static final int LOAD_RECOMMEND_ITEM=2; 
    public static final int LOAD_SUB_CATEGORYS=3; 
    public static final int LOAD_ITEM_DETAIL=4; 
    public static final int LOAD_HISTORY_ITEM_PIC=5; 
    public static final int LOAD_SEARCH_ITEMS=6; 
    public static final int LOAD_SUB_CATEGORYS_LIST=8; 
    public static final int LOAD_SUB_CATEGORYS_ITEM=9; 
    public static final int LOAD_PLAYPAGE_PLAYURL=10; 
    public static final int LOAD_HISTORY_ITEM=11; 
    public static final int LOAD_LIVE_CHANNEL=11; 
    public static final int LOAD_LIVE_SCHEDULE_LIST=12; 
    public static final int LOAD_LIVE_SCHEDULE=13; 
    
	/**
	 * CmdSubject.didLoadSubCategoryItems passes its total item count into this index parameter.
	 */
	public void didLoadSubCategoryItems(List<BCTI_Item> aryItems,String subCategoryid,int index){}
	public void didLoadSubCategoryList(ArrayList<BCTI_Category> arySubCategorys,int index){}
	public void didLoadSearchItemList(BitmapDrawable pic,int index){}
	public void didLoadHistoryItemList(ArrayList<String> arrAdrs){}
	public void didLoadSubCategoryItemList(BitmapDrawable bmp,String iconUrl,int index){}
	public void didLoadPlayurl(String strPlayurl){}
	public void didLoadChannelList(List<BCTI_Channel> channellist) {}//播放列表页点直播时候，直播频道的列表
	/**
	 * Each key maps to a list of schedule lists, one nesting level deeper than the map given to
	 * didLoadScheduleList2.
	 */
	public void didLoadScheduleList(HashMap<String, List<List<BCTI_Schedule>>> hashschedulelist) {}//播放列表页
	public void didLoadScheduleList2(HashMap<String, List<BCTI_Schedule>> hashschedulelist) {}//TV的播出列表。
	public void didLoadLiveScheduleList(HashMap<String, BCTI_Schedule> hashcurrentschedulelist) {}//特殊状。读取频道正在播放的节目
	public void didLoadHistoryItem(List<Map<String, Object>> listMap,ArrayList<String> iconUrl) {}
	
}
