/*
 * Multi-screen channel reply holding a channel list, empty by default.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询多屏频道
 *
 */
public class BctiResult_QueryVChannel extends BctiResult{
	public List channelList = new ArrayList();
}
