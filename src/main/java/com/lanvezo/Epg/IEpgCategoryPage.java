/*
 * Contract for a category page: set a result handler, then look up category names, codes and
 * sub-category lists by position among GetCategoryCount() categories.
 */
package com.lanvezo.Epg;

import android.os.Handler;

import com.eltelin.BCTI_Category;

import java.util.ArrayList;

public interface IEpgCategoryPage {
    public void SetHandler(Handler handler);

    public int GetCategoryCount();

    public String GetCategoryNameWithIndex(int nIndex);

    public String GetCategoryCodeWithIndex(int nIndex);

    public ArrayList<BCTI_Category> getSubCategoryList(int nIndex);
}
