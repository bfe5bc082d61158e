/*
 * Contract for the loading page: prepareData drives the whole load and reports progress to the
 * observer.
 */
package com.lanvezo.Epg;

public interface IEpgLoadingPage {
    /**
     * The callbacks form will/did pairs around each load, and didLoad signals the end.
     */
    interface IEpgLoadingPageObserver {
        void willLoadRecommendItemList();
        void didLoadRecommendItemList();
        void willLoadCategoryList(String strCategoryCode, String strCategoryName);
        void didLoadCategoryList(String strCategoryCode, String strCategoryName);
        void willLoadRecommendCategoryList();
        void didLoadRecommendCategoryList();
        void willLoadRecommendCategoryItemList(String strCategoryCode, String strCategoryName);
        void didLoadRecommendCategoryItemList(String strCategoryCode, String strCategoryName);
        void didLoad();
    }

    void prepareData(IEpgLoadingPageObserver observer);
}
