/*
 * Declares a get and save pair for each kind of EPG data: recommended items and categories,
 * category items (whole or per page), filtered programs, filter definitions, live channels,
 * channel schedules, item details, trailers and category lists. Each save takes the same key
 * arguments as its get plus the data, so a lookup has to repeat the arguments used when saving.
 * Every save reports a boolean result, and Clear is the single reset operation.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Filter;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Schedule;

import java.util.List;

public interface IEpgCache {
    List<BCTI_Item> GetRecommendItems(String categoryCode);

    boolean SaveRecommendItems(String categoryCode, List<BCTI_Item> aryItems);

    List<BCTI_Category> GetRecommendCategorys(String categoryCode);

    boolean SaveRecommendCategorys(String categoryCode, List<BCTI_Category> aryCategorys);

    List<BCTI_Item> GetCategoryItems(String categoryCode);

    /**
     * In the paged form, page index, page size and waitResponse are repeated in the matching
     * SaveCategoryItems overload.
     */
    List<BCTI_Item> GetCategoryItems(String categoryCode, int nPageIndex, int nPageSize, boolean waitResponse);

    boolean SaveCategoryItems(String categoryCode, List<BCTI_Item> aryItems);

    boolean SaveCategoryItems(String categoryCode, int nPageIndex, int nPageSize, boolean waitResponse, List<BCTI_Item> aryItems);

    /**
     * The category, four filter values and paging together select one page of filtered programs.
     */
    List<BCTI_Item> GetFilterPrograms(String categoryCode, int nRegionFilter, int nYearFilter, int nTypeFilter, int nSortFilter, int nPageIndex,
            int nPageSize);

    boolean SaveFilterPrograms(String categoryCode, int nRegionFilter, int nYearFilter, int nTypeFilter, int nSortFilter, int nPageIndex,
            int nPageSize, List<BCTI_Item> aryItems);

    List<BCTI_Filter> GetFilters(String filterCode);

    boolean SaveFilters(String filterCode, List<BCTI_Filter> aryFilters);

    List<BCTI_Channel> GetLiveChannels(int nPageIndex, int nPageSize);

    boolean SaveLiveChannels(int nPageIndex, int nPageSize, List<BCTI_Channel> aryChannels);

    List<BCTI_Schedule> GetChannelSchedule(String channelCode, String startTime, String endTime);

    boolean SaveChannelSchedule(String channelCode, String startTime, String endTime, List<BCTI_Schedule> aryScheduleList);

    BCTI_Item GetItem(String nItemCode);

    boolean SaveItem(String nItemCode, BCTI_Item item);

    BCTI_Item getTrailer(String nItemCode);

    /**
     * Counterpart of getTrailer, keyed by the same item code.
     */
    boolean saveTrialer(String nItemCode, BCTI_Item item);

    void Clear();

    List<BCTI_Category> getCategoryList(String categoryCode);

    boolean saveCategoryList(String categoryCode, List<BCTI_Category> aryCategory);
}
