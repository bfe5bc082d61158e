/*
 * Answers the home screen's questions about recommended categories and items by querying
 * EpgServer. Each index-based method fetches the whole recommendation category list again, using
 * the code from config key "reco_cat", page 1, size 999 and detail on. It then picks the entry at
 * the given index and returns null or 0 when the list is null or the index is out of range. Item
 * lists for a category are capped at three entries.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Item;
import com.eltelin.QueryParam;
import com.lanvezo.Utilities.GlobalVar;

import java.util.ArrayList;
import java.util.List;

public class EpgFirstPage extends EpgBase implements IEpgFirstPage {

    @Override
    public int GetCategoryCount() {
        
		
		// Nothing is kept in this class between calls, so the count and any later index lookup
		// each make their own query.
		QueryParam param=new QueryParam();
        param.pageIndex=1;
        param.pageSize=999;
        param.totalCnt=0;
        String codeCat = GlobalVar.GetConfig("reco_cat");
              
        List<BCTI_Category> aryCategorys=EpgServer.GetEpgServer().QueryRecommendCategoryList(codeCat, param,true);
        return aryCategorys != null ? aryCategorys.size() : 0;
    }

    @Override
    public String GetCategoryNameWithIndex(int nCategoryIndex) {
        
        QueryParam param = new QueryParam();
        param.pageIndex = 1;
        param.pageSize = 999;
        param.totalCnt = 0;
        
        String codeCat = GlobalVar.GetConfig("reco_cat");
        List<BCTI_Category> aryCategorys = EpgServer.GetEpgServer().QueryRecommendCategoryList(codeCat, param,true);
        // Index check example: with 4 categories, indexes 0 to 3 return a name, while -1 or 4
        // return null.
        return aryCategorys != null 
                && nCategoryIndex >= 0 
                && nCategoryIndex < aryCategorys.size() ? aryCategorys.get(nCategoryIndex).getName() 
                        : null;
        
    }
    
    public String GetCategoryCodeWithIndex(int nCategoryIndex)
    {
        QueryParam param = new QueryParam();
        param.pageIndex = 1;
        param.pageSize = 999;
        param.totalCnt = 0;
        
        String codeCat = GlobalVar.GetConfig("reco_cat");
        List<BCTI_Category> aryCategorys = EpgServer.GetEpgServer().QueryRecommendCategoryList(codeCat, param,true);
        return aryCategorys != null 
                && nCategoryIndex >= 0 
                && nCategoryIndex < aryCategorys.size() ? aryCategorys.get(nCategoryIndex).getCode()
                        : null;
    }
    
    @Override
    public String GetCategoryTemplateCodeWithIndex(int nCategoryIndex) 
    {
        QueryParam param = new QueryParam();
        param.pageIndex = 1;
        param.pageSize = 999;
        param.totalCnt = 0;
        
        String codeCat = GlobalVar.GetConfig("reco_cat");
        List<BCTI_Category> aryCategorys = EpgServer.GetEpgServer().QueryRecommendCategoryList(codeCat, param,true);
        return aryCategorys != null 
                && nCategoryIndex >= 0 
                && nCategoryIndex < aryCategorys.size() ? aryCategorys.get(nCategoryIndex).getTemplateCode()
                        : null;
    }
    
    @Override
    public List<BCTI_Item> GetCategoryItemList(int nCategoryIndex, boolean bAsync) {
        QueryParam param = new QueryParam();
        param.pageIndex = 1;
        // Requests page 1 with size 999, as in the other methods.
        param.pageSize = 999;
        param.totalCnt = 0;
        
        String codeCat = GlobalVar.GetConfig("reco_cat");
        List<BCTI_Category> aryCategorys = EpgServer.GetEpgServer().QueryRecommendCategoryList(codeCat, param,true);
        
        if(aryCategorys != null
                && nCategoryIndex >= 0 
                && nCategoryIndex < aryCategorys.size()) {
            
            String strCategoryCode = aryCategorys.get(nCategoryIndex).getCode();
                    
            // The same QueryParam is reset to page 1, size 3, so the item query does not reuse the
            // 999 page size of the category query.
            param.pageIndex = 1;
            param.pageSize = 3;
            param.totalCnt = 0;        
            List<BCTI_Item> itemList = EpgServer.GetEpgServer().QueryCategoryItemList(strCategoryCode, param,true);
            // Example: 5 items give subList(0, 3), a view over the first three entries of the
            // server's list; 2 items give the list itself; null stays null.
            return itemList == null ? null
                    : itemList.size() >= 3 ? itemList.subList(0, 3) 
                            : itemList;
        }
        return null;
    }
    
    @Override
    public List<BCTI_Category> getCategoryList(boolean withDetail) {
    	QueryParam param = new QueryParam();
    	param.pageIndex = 1;
    	param.pageSize = 999;
    	param.totalCnt = 0;
    	// Returns null when no EpgServer is available; withDetail is passed through to the query.
    	if(EpgServer.GetEpgServer() != null) {
    		String codeCat = GlobalVar.GetConfig("reco_cat");
    		return EpgServer.GetEpgServer().QueryRecommendCategoryList(codeCat, param,withDetail);
    	} else {
    		return null;
    	}
    }
    
    @Override
    public ArrayList<BCTI_Item> GetRecommandItemList(boolean withDetail)
    {
        QueryParam param = new QueryParam();
        param.pageIndex = 1;
        param.pageSize = 999;
        param.totalCnt = 0;
        ArrayList<BCTI_Item> arrlist;
        if(EpgServer.GetEpgServer() != null) {
        	String code = GlobalVar.GetConfig("reco_items");
        	// Recommended items come from config key "reco_items"; the cast needs the server to
        	// return an ArrayList or null, and any other List type throws ClassCastException.
        	arrlist = (ArrayList<BCTI_Item>) EpgServer.GetEpgServer().QueryRecommendItemList(code, param,withDetail);
        } else {
        	arrlist = null;
        }
        
        return arrlist;
    }
    
    @Override
    public List<BCTI_Item> GetCategoryItemList(String categoryCode, boolean withDetail) 
    {
        QueryParam param = new QueryParam();
        param.pageIndex = 1;
        param.pageSize = 3;
        param.totalCnt = 0;  
        List<BCTI_Item> itemList;
        if(EpgServer.GetEpgServer() != null) {
        	itemList = EpgServer.GetEpgServer().QueryCategoryItemList(categoryCode, param,withDetail);
        	// Trims only when more than three items came back, so exactly three are returned as
        	// they are, the same result as the index-based overload.
        	if(itemList != null && itemList.size() > 3) {
        		itemList = itemList.subList(0, 3);
        	}
        } else {
        	itemList = null;
        }
        return itemList;
    }
}
