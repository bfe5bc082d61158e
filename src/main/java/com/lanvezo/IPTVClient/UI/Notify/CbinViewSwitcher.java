/*
 * Turns each page request into a notification to registered observers through one lazily created
 * Observable instance. Callers register with AddObserver, then any SwitchTo method builds a
 * CbinViewSwitchParam with the page name and Bundle, and passes it to every observer's update
 * call. Only SwitchToTabContainer passes a Bundle; the other methods send null, so observers must
 * expect a null m_bundle.
 */
package com.lanvezo.IPTVClient.UI.Notify;

import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

public class CbinViewSwitcher extends Observable {

	/**
	* CbinViewSwitcher单实例对象
	*/
	private static CbinViewSwitcher m_Inst;

	/**
	* 将新的观察者与本Observable对象关联
	* @param o 新的观察者
	*/
	public static void AddObserver(Observer o) {
		getInst().addObserver(o);
	}

	/**
	* 切换到LoadingPage
	*/
	public static void SwitchToLoadingPage() {
		getInst().switchTo("LoadingPage", null);
	}

	/**
	* 切换到UpgradePage
	*/
	public static void SwitchToUpgradPage() {
		getInst().switchTo("UpgradePage", null);
	}

	/**
	* 切换到TabContainer
	*/
	public static void SwitchToTabContainer(Bundle b) {
		getInst().switchTo("TabContainer", b);
	}

	/**
	* 切换到FirstPage
	*/
	public static void SwitchToFirstPage() {
		getInst().switchTo("FirstPage", null);
	}

	/**
	* 切换到CategoryPage
	*/
	public static void SwitchToCategoryPage() {
		getInst().switchTo("CategoryPage", null);
	}

	/**
	* 切换到SubCategoryPage
	* @param strCategoryCode 栏目编码
	*/
	public static void SwitchToSubCategoryPage(String strCategoryCode) {
		getInst().switchTo("SubCategoryPage", null);
	}

	/**
	* 切换到HistoryPage
	*/
	public static void SwitchToHistoryPage() {
		getInst().switchTo("HistoryPage", null);
	}

	/**
	* 切换到SearchPage
	*/
	public static void SwitchToSearchPage() {
		getInst().switchTo("SearchPage", null);
	}

	/**
	* 切换到DetailPage
	* @param strItemCode 节目编码
	*/
	public static void SwitchToDetailPage(String strItemCode) {
		getInst().switchTo("DetailPage", null);
	}

	/**
	* 切换到AboutPage
	*/
	public static void SwitchToAboutPage() {
		getInst().switchTo("AboutPage", null);
	}

	/**
	 * The instance is created on the first call, so observers added through AddObserver and later
	 * notifications share the same object.
	 */
	private static CbinViewSwitcher getInst() {
		if (m_Inst == null)
			m_Inst = new CbinViewSwitcher();
		return m_Inst;
	}

	private void switchTo(final String strSwitchTo, Bundle b) {
		CbinViewSwitchParam param = new CbinViewSwitchParam();
		param.m_strSwitchTo = strSwitchTo;
		param.m_bundle = b;
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag after notifying, so it must be set again on every switch.
		getInst().setChanged();
		getInst().notifyObservers(param);
	}
}
