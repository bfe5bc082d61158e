/*
 * Fetches one item's details from EpgServer synchronously and returns its program, or null when no
 * item comes back.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;

import java.util.List;

public class EpgDetailPage extends EpgBase implements IEpgDetailPage {
    
	List<BCTI_Program> prgList = null;
	public BCTI_Program GetItemDetail(String itemCode)
	{
		BCTI_Item item = EpgServer.GetEpgServer().QueryItemDetail(itemCode);
		if(item == null)
		{
			return null;
		}
		else 
		{
			return item.getProgram(); 
		}
		
	}

}
