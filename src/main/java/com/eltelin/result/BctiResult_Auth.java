/*
 * Auth reply adding a flag, false by default, and an empty product list.
 */
package com.eltelin.result;

import java.util.ArrayList;
import java.util.List;

public class BctiResult_Auth extends BctiResult
{
	public boolean m_bBusinessAcount = false; //是否已经办理
	public List m_ProductList = new ArrayList(); //包月产品信息列表
}
