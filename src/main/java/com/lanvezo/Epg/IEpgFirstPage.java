/*
 * Contract for the first page. It offers category lookups by index and fetches recommended and
 * per-category item lists, each with a bAsync flag. An observer interface announces each kind of
 * fetch through will/did/should callbacks.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Item;

import java.util.ArrayList;
import java.util.List;

public interface IEpgFirstPage {
    int GetCategoryCount();

    String GetCategoryCodeWithIndex(int nIndex);

    String GetCategoryNameWithIndex(int nIndex);

    String GetCategoryTemplateCodeWithIndex(int nIndex);

    ArrayList<BCTI_Item> GetRecommandItemList(boolean bAsync);

    /**
     * The two overloads select the category either by position or by its code.
     */
    List<BCTI_Item> GetCategoryItemList(int nCategoryIndex, boolean bAsync);

    List<BCTI_Item> GetCategoryItemList(String categoryCode, boolean bAsync);

    List<BCTI_Category> getCategoryList(boolean bAsync);

    /**
     * Each kind of fetch has will, did and should callbacks; only the did callbacks carry data,
     * such as the category index and code with the items fetched.
     */
    public interface IEpgFirstPageObserver {
        void willGetRecommendItemList();

        void didGetRecommendItemList(String code, List<BCTI_Item> arryItem);

        void shouldGetRecommendItemList();

        void willGetCategoryItemList(int index);

        void didGetCategoryItemList(int index, String strCategoryCode, List<BCTI_Item> aryItems);

        void shouldGetCategoryItemList(int index);

        void willGetCategoryList();

        void didGetCategoryList();

        void shouldGetCategoryList();
    }
}
