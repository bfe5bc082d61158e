/*
 * Loads the startup recommendation data one fetch at a time on the calling thread, each with
 * waitResponse true and wrapped in paired will/did observer calls. It fetches the recommended
 * items, then the recommended category list, then the first items of each non-null category, and
 * finally calls didLoad. One QueryParam is reused for every fetch, so each step resets pageIndex,
 * pageSize and totalCnt before its query.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Category;
import com.eltelin.QueryParam;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;

import java.util.List;

public class EpgLoadingPage extends EpgBase implements IEpgLoadingPage {
    @Override
    public void prepareData(IEpgLoadingPageObserver observer) {
        observer.willLoadRecommendItemList();
        
        QueryParam queryParam = new QueryParam();
        queryParam.pageIndex = 1;
        // A page size of 9999 on page 1 requests the whole list in one page; the category code
        // comes from the config key reco_items.
        queryParam.pageSize = 9999;
        queryParam.totalCnt = 0;
        String code = GlobalVar.GetConfig("reco_items");

        EpgServer.GetEpgServer().QueryRecommendItemList(code, queryParam, true);
        observer.didLoadRecommendItemList();

        observer.willLoadRecommendCategoryList();

        queryParam.pageIndex = 1;
        queryParam.pageSize = 9999;
        queryParam.totalCnt = 0;
        String codeCat = GlobalVar.GetConfig("reco_cat");
        List<BCTI_Category> aryCategorys = EpgServer.GetEpgServer().QueryRecommendCategoryList(codeCat, queryParam, true);
        observer.didLoadRecommendCategoryList();

        // A null category list is only logged, and didLoad below is still reached, so the observer
        // always gets the final callback.
        if (aryCategorys != null) {
            for (BCTI_Category category : aryCategorys) {
                
                if (null != category) {
                    Debug.Err("EpgLoadingPage", "category: " + category.getCode() + ", " + category.getName());
                } else {
                    // Null entries are skipped without any will/did calls for them.
                    continue;
                }
                
                observer.willLoadRecommendCategoryItemList(category.getCode(), category.getName());

                queryParam.pageIndex = 1;
                // Only three items are requested per category, unlike the 9999 used for the lists
                // above.
                queryParam.pageSize = 3;
                queryParam.totalCnt = 0;
                EpgServer.GetEpgServer().QueryCategoryItemList(category.getCode(), queryParam, true);
                observer.didLoadRecommendCategoryItemList(category.getCode(), category.getName());
            }
        } else {
            Debug.Err("EpgLoadingPage", "GetRecommendCategoryList failed(null)");
        }

        observer.didLoad();
    }
}
