/*
 * Takes a category's sub-categories from ResPool rather than from the EPG server. It passes them,
 * with the caller's index, to the observer through didLoadSubCategoryList.
 */
package com.lanvezo.Epg.Cmd;

import com.eltelin.BCTI_Category;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;
import com.lanvezo.Utilities.widgets.ResPool;

import java.util.ArrayList;

public class QuerySubCategoryListCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private String              m_categoryCode;
    private int                 m_index;

    public QuerySubCategoryListCmd (String categoryCode, int index, CmdObserver observer)
    {
        this.m_categoryCode = categoryCode;        
        // m_index plays no part in the lookup and is only handed back to the observer with the
        // result.
        this.m_index      = index;
        
        SetObserver(observer); 
    }

    // /////////////////////////////////////////////////////////////////////
    // operations
    @Override
    public void Execute ()
    {
        ArrayList<BCTI_Category> arySubCategorys = ResPool.getSubCategoryList(m_categoryCode);

        didLoadSubCategoryList(arySubCategorys,m_index);
    }
}
