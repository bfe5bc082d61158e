/*
 * Trailer reply holding one BCTI_Item plus the inherited total count.
 */
package com.eltelin.result;

import com.eltelin.BCTI_Item;

public class BctiResult_QueryTrailer extends BctiResult_QueryList
{
	public BCTI_Item mItem;
}
