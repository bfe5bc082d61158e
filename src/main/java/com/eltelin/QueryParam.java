/*
 * Serializable paging state: page index, page size and total count, held as public fields.
 */
package com.eltelin;

import java.io.Serializable;

public class QueryParam implements Serializable {
	
	private static final long serialVersionUID = -9112300616196352942L;
	public int pageIndex;
	public int pageSize;
	public int totalCnt;
}
