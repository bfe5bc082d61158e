/*
 * Paged reply holding m_RecommandList plus the inherited total count.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QueryRecommandList extends BctiResult_QueryList
{	
	public List m_RecommandList = new ArrayList();
}
