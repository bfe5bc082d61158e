/*
 * Review query reply holding a channel list, empty by default.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_QueryReview extends BctiResult
{
	public List m_ChannelList = new ArrayList();
}
