/*
 * Extends BctiResult directly, holding its own total count and channel list.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QueryChannelList extends BctiResult
{
	public int nTotalCount;
	public List m_ChannelList = new ArrayList();
}
