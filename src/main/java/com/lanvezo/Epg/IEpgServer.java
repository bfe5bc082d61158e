/*
 * Contract for the EPG server queries used by the page classes. Paged queries take a QueryParam in
 * which callers set pageIndex and pageSize. EpgSearchPage reads totalCnt back from it after a
 * search. Most queries return their result directly. QueryCategoryList, QueryAlbum and
 * SearchPrograms instead take a caller-supplied list and return a success flag.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Album;
import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Filter;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Schedule;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.QueryParam;

import java.util.List;

public interface IEpgServer {
    boolean QueryCategoryList(String categoryCode, List<BCTI_Category> aryCategorys);

    boolean QueryAlbum(String itemCode, List<BCTI_Album> aryAlbums);

    List<BCTI_Item> QueryRecommendItemList(String strCategoryCode, QueryParam queryParam, boolean waitResponse);

    List<BCTI_Category> QueryRecommendCategoryList(String strCategoryCode, QueryParam queryParam, boolean waitResponse);

    List<BCTI_Item> QueryCategoryItemList(String strCategoryCode);

    List<BCTI_Item> QueryCategoryItemList(String strCategoryCode, QueryParam queryParam, boolean waitResponse);

    List<BCTI_Filter> QueryFilter(String strCategoryFilter);

    List<BCTI_Item> QueryFilterPrograms(String categoryCode, int nRegionFilter, int nYearFilter, int nTypeFilter, int nSortFilter, QueryParam queryParam);

    List<BCTI_Channel> QueryChannelList(QueryParam queryParam);

    List<BCTI_Channel> QueryChannelList(QueryParam queryParam, int nType);

    List<BCTI_Schedule> QueryScheduleList(String channelCode, String strStartDate, String strEndDate);

    BCTI_Item QueryItemDetail(String strItemCode);

    BCTI_Item QueryTrailer(String strItemCode);

    /**
     * EpgSearchPage passes an empty itemList and returns it as the result when this returns true,
     * then reads the total from queryParam.totalCnt.
     */
    boolean SearchPrograms(String strSearchContent, String strSearchMethod, String strSearchType, String strCategoryCode, QueryParam queryParam,
            List<BCTI_Item> itemList, boolean waitResponse);

    /**
     * EpgPlayPage passes the item code as strCategoryCode and a clip's video code as strVideoCode.
     */
    String QueryPlayUrl(int nPlayType, String strCategoryCode, String strVideoCode, int nFmt, boolean waitResponse);

    public String QueryDrmKey(String strUrl);

    public List<BCTI_Channel> QueryRadioList(QueryParam queryParam);

    /**
     * Schedule query like QueryScheduleList, with an added image flag and a BCTI_ScheduleInfo
     * argument.
     */
    List<BCTI_Schedule> QueryScheduleList_v2(String channelCode, String strStartDate, String strEndDate, int nNeedImage, BCTI_ScheduleInfo mScheduleInfo);
}
