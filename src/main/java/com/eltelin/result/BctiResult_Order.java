/*
 * Order reply adding an account code that starts at -1.
 */
package com.eltelin.result;

/**
 * 包月订购
 */
public class BctiResult_Order extends BctiResult
{
	public int m_BusinessAccountCode = -1;
}
