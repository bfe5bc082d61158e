/*
 * Contract for search: the getResultItemList overloads run a search, getTotalCount reports its
 * total, and loadPic fetches thumbnails for a range of the last results, delivered through the
 * handler.
 */
package com.lanvezo.Epg;

import android.os.Handler;

import com.eltelin.BCTI_Item;

import java.util.ArrayList;

public interface IEpgSearchPage {

    public int getTotalCount();

    public ArrayList<BCTI_Item> getResultItemList(String keyword);

    void SetHandler(Handler handler);

    void SetTotalCount(int totalCount);

    ArrayList<BCTI_Item> getResultItemList(String keyWords, int PageIndex, int PageSize);

    void loadPic(int start, int end);

}
