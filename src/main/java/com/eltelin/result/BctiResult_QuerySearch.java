/*
 * Paged search reply holding result items plus the inherited total count.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QuerySearch extends BctiResult_QueryList
{	
	public List m_searchResultItemList = new ArrayList();
}
