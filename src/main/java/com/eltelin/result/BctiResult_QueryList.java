/*
 * Base for paged list replies, adding a total count field.
 */
package com.eltelin.result;

public class BctiResult_QueryList extends BctiResult
{
	public int nTotalCount;	
}
