/*
 * Paged reply holding sub-category items plus the inherited total count.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QuerySubCategoryItemList extends BctiResult_QueryList
{
	public List m_subCategoryItemList = new ArrayList();
}
