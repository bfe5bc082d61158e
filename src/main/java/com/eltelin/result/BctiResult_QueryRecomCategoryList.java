/*
 * Paged reply holding m_categoryList plus the inherited total count.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QueryRecomCategoryList extends BctiResult_QueryList
{
	public List m_categoryList = new ArrayList();
}
