/*
 * Runs keyword searches against the EPG server and loads result thumbnails. Each getResultItemList
 * call replaces m_searchResultItems with a new list and passes it to SearchPrograms with
 * waitResponse true. On success it stores the server's total in TotalCount. loadPic reads that
 * stored list to collect small-image URLs for a range and queues a QuerySearchItemListPicCmd.
 * Bitmaps come back through didLoadSearchItemList, which posts them to the handler under code 6
 * together with the item index. A search therefore has to run before loadPic, and SetHandler
 * before any picture arrives.
 */
package com.lanvezo.Epg;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltelin.BCTI_Item;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.Cmd.QuerySearchItemListPicCmd;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class EpgSearchPage extends EpgBase implements IEpgSearchPage {
    /**
     * Passed unchanged to SearchPrograms as the search method; SEARCHTYPE is passed the same way
     * as the search type.
     */
    public static final String SEARCHMETHOD = "111111111111";
    public static final String SEARCHTYPE = "1111111111111111";
    /**
     * Set from queryParam.totalCnt after each successful search; a failed search keeps the
     * previous value.
     */
    private int TotalCount;
    Handler m_handler;
    IEpgServer m_epg = null;
    /**
     * Empty category code sent with every search.
     */
    String categoryCode = "";

    public EpgSearchPage() {
        m_epg = EpgServer.GetEpgServer();
    }

    @Override
    public void SetHandler(Handler handler) {
        m_handler = handler;
    }

    @Override
    public void SetTotalCount(int TotalCount) {
        this.TotalCount = TotalCount;
    }

    @Override
    public int getTotalCount() {
        return TotalCount;
    }

    /**
     * Results of the latest search, read by loadPic; null until the first search runs.
     */
    ArrayList<BCTI_Item> m_searchResultItems = null;

    @Override
    public ArrayList<BCTI_Item> getResultItemList(String keyWords) {
        if (m_epg == null)
            return null;

        String KeyWord = null;
        try {
            // Encoding to UTF-8 and decoding again gives back the same text for well-formed input;
            // if the charset were rejected, KeyWord would stay null.
            KeyWord = new String(keyWords.getBytes("UTF-8"), "UTF-8");
            Log.d("EpgSearchPage", KeyWord);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.m_searchResultItems = new ArrayList<BCTI_Item>();
        QueryParam pageindex = new QueryParam();
        pageindex.pageIndex = 1;
        pageindex.pageSize = 15;
        pageindex.totalCnt = 0;
        // The list goes in empty and is returned as the result, so SearchPrograms is expected to
        // add the hits to it. On false the method returns null, but the field still holds the new
        // list.
        if (m_epg.SearchPrograms(KeyWord, SEARCHMETHOD, SEARCHTYPE, categoryCode, pageindex, m_searchResultItems, true)) {
            SetTotalCount(pageindex.totalCnt);
            return m_searchResultItems;
        } else
            return null;

    }

    @Override
    public ArrayList<BCTI_Item> getResultItemList(String keyWords, int PageIndex, int PageSize) {
        if (m_epg == null)
            return null;

        String KeyWord = null;
        try {
            KeyWord = new String(keyWords.getBytes("UTF-8"), "UTF-8");
            Log.d("EpgSearchPage", KeyWord);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.m_searchResultItems = new ArrayList<BCTI_Item>();
        QueryParam pageindex = new QueryParam();
        pageindex.pageIndex = PageIndex;
        pageindex.pageSize = PageSize;
        // Unlike the one-argument form, this one leaves totalCnt at its default before the query.
        if (m_epg.SearchPrograms(KeyWord, SEARCHMETHOD, SEARCHTYPE, categoryCode, pageindex, m_searchResultItems,
                true)) {
            SetTotalCount(pageindex.totalCnt);
            return m_searchResultItems;
        } else
            return null;
    }

    @Override
    public void loadPic(int start, int end) {

        // The range is half-open [start, end): with 15 results, start 0 and end 15 load all of
        // them, while end 16 is rejected.
        if (start < 0 || end < start || end > m_searchResultItems.size())
            return;

        ArrayList<String> iconUrlList = new ArrayList<String>();

        for (int k = start; k < end; k++) {
            iconUrlList.add(m_searchResultItems.get(k).getProgram().getSmallImage1());
        }
        // Position 0 of iconUrlList is the item at start, so the command receives start to map
        // each picture back to its item.
        QuerySearchItemListPicCmd cmd = new QuerySearchItemListPicCmd(start, iconUrlList, this);
        EpgFactory.GetCmdExecuter().addTask(cmd);
    }

    @Override
    public void didLoadSearchItemList(BitmapDrawable bd, int index) {
        if (bd == null || index < 0)
            return;

        Message msg = new Message();
        msg.obj = bd;
        Bundle mBundle = new Bundle();
        mBundle.putInt("Index", index);
        msg.setData(mBundle);
        // Code 6: the bitmap is in obj and the item's position is in the Bundle under "Index".
        msg.what = 6;
        m_handler.sendMessage(msg);
    }

}
