/*
 * Reply holding one BCTI_VChannelDetail, null until something assigns it.
 */
package com.eltelin.result;

import com.eltelin.BCTI_VChannelDetail;

public class BctiResult_QueryVChannelDetail extends BctiResult{
	public BCTI_VChannelDetail channel;
}
