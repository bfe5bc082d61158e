/*
 * Base reply holder: result code starting at -1, message, response map.
 */
package com.eltelin.result;

import java.util.HashMap;
import java.util.Map;

public class BctiResult {
	public int m_ResultCode = -1;
	public String m_ResultMsg = null;
	public Map m_Response = new HashMap();
}
