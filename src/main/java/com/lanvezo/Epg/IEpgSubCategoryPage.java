/*
 * Contract for a sub-category page: set the code first, then count its items or request a page of
 * them, with results sent to the handler.
 */
package com.lanvezo.Epg;

import android.os.Handler;

public interface IEpgSubCategoryPage {
    public void SetHandler(Handler handler);

    public boolean SetSubCategoryCode(String strCode);

    public String getSubCategoryCode();

    public int GetItemCount();

    public void GetSubCategoryItemList(int nPageIndex, int nPageSize);
}
