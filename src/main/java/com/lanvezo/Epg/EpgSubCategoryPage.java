/*
 * Serves the items of one sub-category, chosen with SetSubCategoryCode, which must be called
 * before the count or list requests. GetItemCount runs a blocking server query on the calling
 * thread. GetSubCategoryItemList queues a command with this page attached. The two did-load
 * callbacks forward item lists (code 9) and per-item bitmaps (code 3) to the handler and drop them
 * while no handler is set.
 */
package com.lanvezo.Epg;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.eltelin.BCTI_Item;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.Cmd.QuerySubCategoryItemListCmd;

import java.util.List;

public class EpgSubCategoryPage extends EpgBase implements IEpgSubCategoryPage {
    Handler m_handler;
    private String m_subCategoryCode;

    @Override
    public void SetHandler(Handler handler) {
        m_handler = handler;
    }

    @Override
    public boolean SetSubCategoryCode(String strCode) {
        m_subCategoryCode = strCode;
        // Any code is accepted, null included, and the result is always true.
        return true;
    }

    @Override
    public String getSubCategoryCode() {
        return m_subCategoryCode;
    }

    @Override
    public int GetItemCount() {
        QueryParam queryParam = new QueryParam();
        queryParam.pageIndex = 1;
        // The count is the size of the first page returned with pageSize 999, not a separate total
        // from the server.
        queryParam.pageSize = 999;

        List<BCTI_Item> aryItems = EpgServer.GetEpgServer().QueryCategoryItemList(m_subCategoryCode, queryParam, true);
        // A null list from the server counts as 0 items.
        return aryItems == null ? 0 : aryItems.size();
    }

    @Override
    public void GetSubCategoryItemList(int nPageIndex, int nPageSize) {

        QuerySubCategoryItemListCmd cmd = new QuerySubCategoryItemListCmd(m_subCategoryCode, nPageIndex, nPageSize,
                this);
        EpgFactory.GetCmdExecuter().addTask(cmd);
    }

    @Override
    public void didLoadSubCategoryItems(List<BCTI_Item> arySubCategoryItem, String subCategoryCode, int nTotalCount) {
        if (arySubCategoryItem == null || m_handler == null)
            return;

        Message msg = new Message();
        msg.obj = arySubCategoryItem;
        Bundle mBundle = new Bundle();
        // With code 9, the sub-category code and the total travel in the Bundle so the receiver
        // can match the list in obj to its sub-category.
        mBundle.putString("subCategoryCode", subCategoryCode);
        mBundle.putInt("totalcount", nTotalCount);
        msg.setData(mBundle);
        msg.what = 9;
        m_handler.sendMessage(msg);

    }

    @Override
    public void didLoadSubCategoryItemList(BitmapDrawable bd, String subCategoryCode, int index) {
        if (bd == null || subCategoryCode == null || index < 0 || m_handler == null)
            return;

        Message msg = new Message();
        msg.obj = bd;
        Bundle mBundle = new Bundle();
        mBundle.putString("subCategoryCode", subCategoryCode);
        // Code 3: the bitmap is in obj, and the sub-category code and the item's position are in
        // the Bundle.
        mBundle.putInt("Index", index);
        msg.setData(mBundle);
        msg.what = 3;
        m_handler.sendMessage(msg);
    }
}
