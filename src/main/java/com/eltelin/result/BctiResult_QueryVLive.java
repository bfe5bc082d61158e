/*
 * Current live reply holding one BCTI_VChannelDetail, null by default.
 */
package com.eltelin.result;

import com.eltelin.BCTI_VChannelDetail;

/**
 * 查询当前直播预点播节目
 *
 */
public class BctiResult_QueryVLive extends BctiResult{
	public BCTI_VChannelDetail channel;
}
