/*
 * Paged reply holding a category list plus the inherited total count.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QueryCategoryList extends BctiResult_QueryList
{
	public List m_CategoryList = new ArrayList();
}
