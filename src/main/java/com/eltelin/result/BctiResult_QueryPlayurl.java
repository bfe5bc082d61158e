/*
 * Play URL reply carrying the returned address as one string.
 */
package com.eltelin.result;

public class BctiResult_QueryPlayurl extends BctiResult{
	public String playurl;
}
