/*
 * Keeps query results in memory in HashMaps keyed by strings built from each request's arguments,
 * and passes the cache directory to the parent. Each Save method has a matching Get method that
 * must build the same key, and Get returns null when nothing was saved under it. Item,
 * category-item, trailer, category-list and recommendation saves overwrite an existing key.
 * Live-channel, schedule, filter and filtered-program saves keep the first list and return false
 * on a repeat. Clear empties most maps and then calls the parent's Clear.
 */
package com.lanvezo.Epg;

import android.util.Log;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Filter;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgCache2 extends EpgCache implements IEpgCache {

	public static final int CACHE_SIZE = 10;
	// 节目缓存
	private Map<String, BCTI_Item> m_ItemCache = null;
	// 节目列表缓存
	private Map<String, List<BCTI_Item>> m_ItemListCache = null;
	// 频道缓存
	private Map<String, List<BCTI_Channel>> m_ChannelListCache = null;
	// 频道节目单缓存
	private Map<String, List<BCTI_Schedule>> m_ScheduleListCache = null;
	// 频道过滤条件缓存
	private Map<String, List<BCTI_Filter>> m_FilterCache = null;
	// 频道条件过滤后对应的节目列表缓存
	private Map<String, List<BCTI_Item>> m_FilterProgramsCache = null;
	private Map<String, BCTI_Item> mTrailerCache;
	private Map<String, List<BCTI_Category>> mCategoryListCache;

	/**
	 * 构造函数
	 * 
	 * @param strCacheDir
	 *            缓存数据存放的目录
	 */
	public EpgCache2(String strCacheDir) {
		super(strCacheDir);
		// All maps are created in the constructor, so Get and Save methods use them directly; the
		// two recommendation maps are instead created by their field initializers.
		m_ItemCache = new HashMap<String, BCTI_Item>();
		m_ItemListCache = new HashMap<String, List<BCTI_Item>>();
		m_ChannelListCache = new HashMap<String, List<BCTI_Channel>>();
		m_ScheduleListCache = new HashMap<String, List<BCTI_Schedule>>();
		m_FilterCache = new HashMap<String, List<BCTI_Filter>>();
		m_FilterProgramsCache = new HashMap<String, List<BCTI_Item>>();
		mTrailerCache = new HashMap<String, BCTI_Item>();
		mCategoryListCache = new HashMap<String, List<BCTI_Category>>();
	}
	
	/**
	 * 清空缓存函数
	 */
	public void Clear() {
		// Only these eight maps are emptied here. The recommendation maps keep their entries
		// across Clear.
		if (m_ItemCache != null) {
			m_ItemCache.clear();
		}
		if (m_ItemListCache != null) {
			m_ItemListCache.clear();
		}
		if (m_ChannelListCache != null) {
			m_ChannelListCache.clear();
		}
		if (m_ScheduleListCache != null) {
			m_ScheduleListCache.clear();
		}
		if (mTrailerCache != null) {
			mTrailerCache.clear();
		}
		if (mCategoryListCache != null) {
			mCategoryListCache.clear();
		}
		if (m_FilterCache != null) {
			m_FilterCache.clear();
		}
		if (m_FilterProgramsCache != null) {
			m_FilterProgramsCache.clear();
		}
		super.Clear();
	}

	public BCTI_Item GetItem(String strItemCode) {
		return getItemFromCache(strItemCode);

	}

	public boolean SaveItem(String strItemCode, BCTI_Item item) {
		return saveItemToCache(strItemCode, item);
	}

	/**
	 * The bare category code is the key, so this finds only lists stored by the two-argument
	 * SaveCategoryItems and never the paged entries.
	 */
	public List<BCTI_Item> GetCategoryItems(String strCategoryCode) {
		return m_ItemListCache.get(strCategoryCode);
	}

	public List<BCTI_Item> GetCategoryItems(String strCategoryCode,
			int nPageIndex, int nPageSize, boolean withDetail) {
		// Key example: category "C01", page 2, size 20, withDetail true gives "C01_2_20_true", and
		// the same request with withDetail false is a separate entry.
		String strFn = strCategoryCode + "_" + nPageIndex + "_" + nPageSize
		                + "_" + withDetail;
		Log.i("EpgCache", strFn);
		return m_ItemListCache.get(strFn);
	}

	public boolean SaveCategoryItems(String strCategoryCode, int nPageIndex,
			int nPageSize, boolean withDetail, List<BCTI_Item> aryItem) {
		String strFn = strCategoryCode + "_" + nPageIndex + "_" + nPageSize
		                + "_" + withDetail;
		Log.i("EpgCache", strFn);
		// put replaces any list already stored under the key, unlike SaveLiveChannels, and the
		// return value is always true.
		m_ItemListCache.put(strFn, aryItem);
		return true;
	}

	public boolean SaveCategoryItems(String strCategoryCode,
			List<BCTI_Item> aryItem) {
		// Stored under the bare code, so this and the one-argument GetCategoryItems share entries
		// that carry no page information.
		m_ItemListCache.put(strCategoryCode, aryItem);
		return true;
	}

	/**
	 * 根据strItemCode从缓存中获取相应的BCTI_Item对象
	 * 
	 * @param strItemCode
	 *            节目码
	 * @return 对应的BCTI_Item对象
	 */
	private BCTI_Item getItemFromCache(String strItemCode) {
		// Returns null both for an unknown code and for a code that was saved with a null item.
		return m_ItemCache.get(strItemCode);
	}

	/**
	 * 将BCTI_Item对象缓存
	 * 
	 * @param strItemCode
	 *            对应的节目码
	 * @param item
	 *            BCTI_Item类型
	 * @return 是否成功
	 */
	private boolean saveItemToCache(String strItemCode, BCTI_Item item) {
		m_ItemCache.put(strItemCode, item);
		return true;
	}

	// 推荐分类下的节目推荐列表缓存
	private Map<String, List<BCTI_Item>> m_aryRecommendItems = new HashMap<String, List<BCTI_Item>>();

	public boolean SaveRecommendItems(String strRecommendCategoryCode,
			List<BCTI_Item> aryItems) {
		m_aryRecommendItems.put(strRecommendCategoryCode, aryItems);
		return true;
	}

	private Map<String, List<BCTI_Category>> m_aryRecommendCategorys = new HashMap<String, List<BCTI_Category>>();

	public boolean SaveRecommendCategorys(String strRecommendCategoryCode,
			List<BCTI_Category> aryCategorys) {
		m_aryRecommendCategorys.put(strRecommendCategoryCode, aryCategorys);
		return true;
	}

	public List<BCTI_Item> GetRecommendItems(String strRecommendCategoryCode) {
		return m_aryRecommendItems.get(strRecommendCategoryCode);

	}

	public List<BCTI_Category> GetRecommendCategorys(
			String strRecommendCategoryCode) {
		return m_aryRecommendCategorys.get(strRecommendCategoryCode);
	}

	/**
	 * 获取直播频道列表
	 */
	public List<BCTI_Channel> GetLiveChannels(int nPageIndex, int nPageSize) {
		// Page index and size are joined with a separator, so page 1 size 12 gives "1_12" and
		// page 11 size 2 gives "11_2".
		String key = "" + nPageIndex + "_" + nPageSize;
		// containsKey is checked before get, so the result is null for a missing key and also when
		// a null list was stored.
		return (m_ChannelListCache != null && m_ChannelListCache
		                .containsKey(key)) ? m_ChannelListCache.get(key) : null;

	}

	/**
	 * 获取频道节目
	 */
	public List<BCTI_Schedule> GetChannelSchedule(String strChannelCode,
			String strStartTime, String strEndTime) {
		// The key is plain concatenation without separators, so channel "CH1", start "0800" and
		// end "0900" give "CH108000900"; SaveChannelSchedule builds the same string.
		String key = strChannelCode + strStartTime + strEndTime;
		return (m_ScheduleListCache != null && m_ScheduleListCache
		                .containsKey(key)) ? m_ScheduleListCache.get(key) : null;

	}

	/**
	 * 保存直播频道列表 继承自IEpgCache
	 */
	public boolean SaveLiveChannels(int nPageIndex, int nPageSize,
			List<BCTI_Channel> aryItem) {
		String key = "" + nPageIndex + "_" + nPageSize;
		if (m_ChannelListCache == null) {
			return false;
		}
		// A second save for the same page returns false and leaves the first list in place until
		// Clear.
		if (!m_ChannelListCache.containsKey(key)) {
			m_ChannelListCache.put(key, aryItem);
			return true;
		}

		return false;
	}

	/**
	 * 保存频道节目信息
	 */
	public boolean SaveChannelSchedule(String strChannelCode,
			String strStartTime, String strEndTime,
			List<BCTI_Schedule> aryItem) {
		String key = strChannelCode + strStartTime + strEndTime;
		if (m_ScheduleListCache == null) {
			return false;
		}
		// Same write-once rule as the live-channel save: a repeated key returns false and keeps
		// the stored schedule.
		if (!m_ScheduleListCache.containsKey(key)) {
			m_ScheduleListCache.put(key, aryItem);
			return true;
		}

		return false;
	}

	/**
	 * 保存条件过滤信息
	 */
	public boolean SaveFilters(String strCategory, List<BCTI_Filter> filters) {
		if (m_FilterCache == null) {
			return false;
		}
		// The first filter list saved for a category stays until Clear.
		if (!m_FilterCache.containsKey(strCategory)) {
			m_FilterCache.put(strCategory, filters);
			return true;
		}

		return false;
	}

	/**
	 * 获取条件过滤信息
	 */
	public List<BCTI_Filter> GetFilters(String strCategory) {
		return (m_FilterCache != null && m_FilterCache
		                .containsKey(strCategory)) ? m_FilterCache
		                .get(strCategory) : null;

	}

	/**
	 * 保存过滤后的频道节目列表
	 */
	public boolean SaveFilterPrograms(String strCategoryCode, int genre,
			int region, int year, int order, int nPageIndex, int nPageSize,
			List<BCTI_Item> aryItem) {
		// Key example: "C01", genre 1, region 2, year 2020, order 0, page 1, size 20 gives
		// "C01_1_2_2020_0_1_20". GetFilterPrograms must build the identical string.
		String key = strCategoryCode + "_" + genre + "_" + region + "_" + year
		                + "_" + order + "_" + nPageIndex + "_" + nPageSize;
		if (m_FilterProgramsCache == null) {
			return false;
		}
		if (!m_FilterProgramsCache.containsKey(key)) {
			m_FilterProgramsCache.put(key, aryItem);
			return true;
		}

		return false;
	}

	/**
	 * 获取过滤后的频道节目列表
	 */
	public List<BCTI_Item> GetFilterPrograms(String strCategoryCode, int genre,
			int region, int year, int order, int nPageIndex, int nPageSize) {
		String key = strCategoryCode + "_" + genre + "_" + region + "_" + year
		                + "_" + order + "_" + nPageIndex + "_" + nPageSize;
		// Returns null unless SaveFilterPrograms stored a list under exactly the same seven
		// values.
		return (m_FilterProgramsCache != null && m_FilterProgramsCache
		                .containsKey(key)) ? m_FilterProgramsCache.get(key)
		                : null;
	}
	
	@Override
	public BCTI_Item getTrailer(String itemCode) {
		// Trailers live apart from m_ItemCache, so the same item code can map to a different
		// object here.
		return mTrailerCache.get(itemCode);
	}
	
	@Override
	public boolean saveTrialer(String itemCode, BCTI_Item item) {
		// Overwrites any trailer saved earlier under this code.
		mTrailerCache.put(itemCode, item);
		return true;
	}
	
	@Override
	public List<BCTI_Category> getCategoryList(String categoryCode) {
		return mCategoryListCache.get(categoryCode);
	}

	@Override
	public boolean saveCategoryList(String categoryCode,
			List<BCTI_Category> categoryList) {
		mCategoryListCache.put(categoryCode, categoryList);
		return true;
	}
}
