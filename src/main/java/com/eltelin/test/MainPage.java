/*
 * Calls the EPG server API once when the activity is created and logs each result at error level
 * under one tag. It first initializes global state with the activity and obtains the server. It
 * then walks categories, category items with their trailers and details, recommended items and
 * categories, and a play URL. It finishes with TV channels, queried with both schedule forms, and
 * radio channels. All calls run in sequence inside onCreate, and nothing is shown on screen.
 */
package com.eltelin.test;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Schedule;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.BCTI_VideoClip;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Epg.IEpgServer;
import com.lanvezo.Utilities.GlobalVar;

import java.util.ArrayList;
import java.util.List;

public class MainPage extends Activity {
	/**
	 * One tag for every log line below, so the whole run can be filtered by it.
	 */
	private String TAG="TEST EPG";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Global state is initialized with this activity before the server is obtained, and that
		// one server instance is reused for every query below.
		GlobalVar.InitGlobalVar(this);
		IEpgServer epgServer=EpgServer.GetEpgServer();
		
		//QueryCategoryList 获取栏目列表
		List <BCTI_Category> aryCategory = new ArrayList<BCTI_Category>();
        // Unlike the later queries, this one fills the list passed in rather than returning one,
        // so the list must exist before the call.
        epgServer.QueryCategoryList("SMG_PAD_MOVIE", aryCategory);
		for(int i=0;i < aryCategory.size();i++){
			BCTI_Category curCategoryItem = aryCategory.get(i);
			Log.e(TAG,"QueryCategoryList code:" + curCategoryItem.getCode());
		}
		
		//QueryCategoryItemList 获取栏目列表里面的片列表
		QueryParam param = new QueryParam();
		param.pageIndex = 1;
		param.pageSize = 20;
		List <BCTI_Item> Items = new ArrayList<BCTI_Item>();
        // The returned list replaces the empty one created above, so the loop needs the return
        // value to be non-null.
        Items = epgServer.QueryCategoryItemList("SMG_MOVIE_BIG", param, true);
		for(int i=0;i < Items.size();i++){
			BCTI_Item curItem = Items.get(i);
			Log.e(TAG,"QueryCategoryItemList code:" + curItem.getCode() +"\tname:"+curItem.getName());
			
			//QueryTrailer 获取片的预告片
			BCTI_Item trailerItem = epgServer.QueryTrailer(curItem.getCode());
			Log.e(TAG,"QueryTrailer name:" + trailerItem.getName());
			
			//QueryItemDetail 获取片的详情
			BCTI_Item itemwithdetail = epgServer.QueryItemDetail(curItem.getCode());
			// getProgram() is dereferenced directly, so a detail without a program throws here.
			Log.e(TAG,"QueryItemDetail name:" + itemwithdetail.getName()+"\tdesc:"+itemwithdetail.getProgram().getDesc());
		}
		
		//QueryRecommendItemList 获取推荐片列表
		QueryParam param1 = new QueryParam();
		param1.pageIndex = 1;
		param1.pageSize = 20;
		List <BCTI_Item> recommendItems = new ArrayList<BCTI_Item>();
        recommendItems = epgServer.QueryRecommendItemList("SMG_PAD_INDEX", param1, true);
		for(int i=0;i < recommendItems.size();i++){
			BCTI_Item recommendItem = recommendItems.get(i);
			//获取片中的videoCode
			 String videoCode = ((BCTI_VideoClip) recommendItem.getProgram().getVideoClipList().get(0)).getVideoCode();
			 Log.e(TAG,"QueryRecommendItemList name:" + recommendItem.getName()+"\tvideoCode:"+videoCode);
		}
		
		//QueryRecommendCategoryList 推荐栏目列表
		QueryParam param2 = new QueryParam();
		param2.pageIndex = 1;
		param2.pageSize = 20;
		List <BCTI_Category> recommendCategory = new ArrayList<BCTI_Category>();
        recommendCategory = epgServer.QueryRecommendCategoryList("SMG_PAD_INDEX2", param2, true);
		for(int i=0;i < recommendCategory.size();i++){
			BCTI_Category category = recommendCategory.get(i);
			Log.e(TAG,"QueryRecommendCategoryList code:" + category.getCode()+"\tname:"+category.getName());
		}
		
		//QueryPlayUrl 查询特定视频的播放URL
		 String url = epgServer.QueryPlayUrl(1, "OTT38907067", "6159549", 1, false);
		Log.e(TAG,"QueryPlayUrl name:冰岛  url:" + url);
		
		
		//QueryChannelList 电视直播列表
		QueryParam param3 = new QueryParam();
		param3.pageIndex = 1;
		param3.pageSize = 20;
		List <BCTI_Channel> channels = new ArrayList<BCTI_Channel>();
		channels = epgServer.QueryChannelList(param3,2);
		for(int i=0;i < channels.size();i++){
			BCTI_Channel channel = channels.get(i);
			Log.e(TAG,"QueryChannelList code:" + channel.getCode()+"\tname:"+channel.getName());
			
			List <BCTI_Schedule> schedules = new ArrayList<BCTI_Schedule>();
	        // Start and end are the same literal, and both schedule forms are queried for every
	        // listed channel.
	        schedules = epgServer.QueryScheduleList(channel.getCode(), "20130116", "20130116");
			for(int m=0;m < schedules.size();m++){
				BCTI_Schedule schedule = schedules.get(m);
				Log.e(TAG,"QueryScheduleList name:" + schedule.getName());
			}
			
			List <BCTI_Schedule> schedules_2 = new ArrayList<BCTI_Schedule>();
			// scheduleInfo is an out parameter: the v2 query fills its start and end dates, which
			// are read after the loop.
			BCTI_ScheduleInfo scheduleInfo = new BCTI_ScheduleInfo();
			schedules_2 = epgServer.QueryScheduleList_v2(channel.getCode(), "20130116", "20130116", 5, scheduleInfo);
			for(int m=0;m < schedules_2.size();m++){
				BCTI_Schedule schedule = schedules_2.get(m);
				Log.e(TAG,"QueryScheduleListV2 name:" + schedule.getName());
			}
			Log.e(TAG,"QueryScheduleListV2 scheduleInfo startDate:" + scheduleInfo.getStartDate()+"\t   endDate:"+scheduleInfo.getEndDate());
		}
		
		//QueryRadioList 电台直播列表
		QueryParam param4 = new QueryParam();
		param4.pageIndex = 1;
		param4.pageSize = 20;
		List <BCTI_Channel> radios = new ArrayList<BCTI_Channel>();
		radios = epgServer.QueryRadioList(param4);
		for(int i=0;i < radios.size();i++){
			BCTI_Channel radio = radios.get(i);
			Log.e(TAG,"QueryRadioList name:" + radio.getName());			
		}
	}
}
