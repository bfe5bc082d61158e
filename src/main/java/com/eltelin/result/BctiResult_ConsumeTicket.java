/*
 * Ticket-exchange reply adding a subscriber token string to the base fields.
 */
package com.eltelin.result;

/**
 * 兑换点播券
 */
public class BctiResult_ConsumeTicket extends BctiResult{
	public String subscriberToken;
}
