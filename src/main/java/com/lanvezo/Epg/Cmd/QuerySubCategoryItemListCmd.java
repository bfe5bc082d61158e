/*
 * Fetches a sub-category's items in descending order, using the same cumulative paging as the
 * other list commands. It reports the items together with the sub-category code and the total
 * count taken from the query parameters.
 */
package com.lanvezo.Epg.Cmd;

import com.eltelin.BCTI_Item;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Task.CmdObserver;
import com.lanvezo.Utilities.Task.CmdSubject;
import com.lanvezo.Utilities.Task.ICommand;

import java.util.List;

public class QuerySubCategoryItemListCmd extends CmdSubject implements ICommand
{
    // /////////////////////////////////////////////////////////////////////
    // member variables
    private String              m_subCategoryCode;
    private int                 m_nPageIndex = 0;
    private int                 m_nPageSize  = 20;

    public QuerySubCategoryItemListCmd (String subCategoryCode, int nPageIndex, int nPageSize, CmdObserver observer)
    {
        m_subCategoryCode = subCategoryCode;       
        m_nPageIndex      = nPageIndex;
        m_nPageSize       = nPageSize;
        SetObserver(observer); 
    }

    // /////////////////////////////////////////////////////////////////////
    // operations
    @Override
    public void Execute () 
    {
        boolean isDesc = true;
        
        QueryParam qp = new QueryParam();
        qp.pageIndex = 1;
        // Page 1 is sized (index + 1) * size. For example, index 1 with size 20 asks for the first
        // 40 items.
        qp.pageSize  = (m_nPageIndex + 1) * m_nPageSize;
        
        // Query category item list
        if ( EpgServer.GetEpgServer() == null )
        {
        	// qp is never sent on this path, so totalCnt still holds the initial value that
        	// QueryParam gives it.
        	didLoadSubCategoryItems (null,m_subCategoryCode,qp.totalCnt);
        }
        else
        {
	            List<BCTI_Item> aryItems = EpgServer
	            		.GetEpgServer().QueryCategoryItemList(m_subCategoryCode, qp,isDesc);
	        // totalCnt is read after QueryCategoryItemList has received qp, so any count that
	        // method stores in qp reaches the observer.
	        didLoadSubCategoryItems (aryItems,m_subCategoryCode,qp.totalCnt);
        }

    }
}
