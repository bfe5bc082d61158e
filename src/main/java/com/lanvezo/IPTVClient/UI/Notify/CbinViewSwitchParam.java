/*
 * Carries the target page name and optional Bundle sent to view-switch observers.
 */
package com.lanvezo.IPTVClient.UI.Notify;

import android.os.Bundle;

public class CbinViewSwitchParam {
	public String m_strSwitchTo;
	public Bundle m_bundle;
}
