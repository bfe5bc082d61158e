/*
 * Gives the category screen names, codes and sub-category lists from the shared ResPool store, and
 * loads missing sub-category lists in the background. getSubCategoryList returns a stored list at
 * once, or returns null after queuing a query command. A loaded list reaches the registered
 * Handler through didLoadSubCategoryList.
 */
package com.lanvezo.Epg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.eltelin.BCTI_Category;
import com.lanvezo.Epg.Cmd.QuerySubCategoryListCmd;
import com.lanvezo.Utilities.widgets.ResPool;

import java.util.ArrayList;

public class EpgCategoryPage extends EpgBase implements IEpgCategoryPage 
{
	Handler m_handler;
	public void SetHandler(Handler handler)
	{
		m_handler=handler;
	}
	
	public ArrayList<BCTI_Category> getSubCategoryList(int index)
	{
		BCTI_Category category = ResPool.getCategoryList().get(index);
		String categoryCode = category.getCode();
		if(ResPool.m_mapSubCategoryList.get(categoryCode) == null)
		{
			// The index goes along with the code so that the later reply message can report which
			// category the list belongs to.
			QuerySubCategoryListCmd cmd = new QuerySubCategoryListCmd(categoryCode, index, this);
			EpgFactory.GetCmdExecuter().addTask(cmd);
			return null;
		}
		else
			return ResPool.getSubCategoryList(categoryCode);
	}
	public int GetCategoryCount()
	{
		return ResPool.getCategoryList().size();
			
	}
	@SuppressWarnings("unchecked")
	public String GetCategoryNameWithIndex(int nCategoryIndex)
	{
		
		return nCategoryIndex < ResPool.getCategoryList().size() ? ResPool.getCategoryList().get(nCategoryIndex).getName() : null;
	}
	
	public void didLoadSubCategoryList(ArrayList<BCTI_Category> arySubCategorys, int index)
	{
		if(arySubCategorys == null)
			return;
		// Posts what 8 with the list as obj and the category index under bundle key "Index";
		// SetHandler must have been given a non-null handler first.
		Message msg = new Message();
		msg.obj = arySubCategorys;
		Bundle bundle = new Bundle();
		bundle.putInt("Index", index);
		msg.setData(bundle);
		msg.what = 8;
		m_handler.sendMessage(msg);
	}
	
	public  String  GetCategoryCodeWithIndex(int nCategoryIndex)
	{
		return nCategoryIndex < ResPool.getCategoryList().size() ? ResPool.getCategoryList().get(nCategoryIndex).getCode() : null;
	}
	
}
