/*
 * Hands out one shared instance per page interface, created lazily on the first request and kept
 * in static fields. Getters that take a Handler set it on the shared instance at every call, so
 * messages go to the most recent caller's handler. Release methods detach the handler where the
 * page has one and drop the reference, so the next getter call builds a new page. The command
 * executer that pages use to queue background queries is also cached here.
 */
package com.lanvezo.Epg;

import android.os.Handler;

import com.lanvezo.Utilities.Task.CmdExecuter;

public class EpgFactory {

	static CmdExecuter g_cmdExecuter = null;
	
	/**
	 * 根据模块机制，Epg模块作为唯一对外提供数据的对象
	 * 所以通过Epg模块创建相应页的EpgInterface
	 */
	public static CmdExecuter GetCmdExecuter()
	{
		// Caches CmdExecuter.getInstance() on first use, and later calls return that same object.
		if(g_cmdExecuter == null)
			g_cmdExecuter = CmdExecuter.getInstance();
		return g_cmdExecuter;
	}
	
	private static IEpgLoadingPage m_epgLoadingPage = null;
	public static IEpgLoadingPage GetLoadingPageEpgInterface()
	{
		if(m_epgLoadingPage == null)
			m_epgLoadingPage =new EpgLoadingPage();
		return m_epgLoadingPage;
	}
	
	public static void ReleaseLoadingpageEpgInterface()
	{
		if(m_epgLoadingPage!=null)
			m_epgLoadingPage = null;
	}
	
	public static void ReleaseHistorypageEpgInterface()
	{
		if (m_epgHistoryPage != null) {
			// EpgHistoryPage keeps its handler in a static field, so clearing it here also clears
			// it for any other history page instance still referenced.
			m_epgHistoryPage.SetHandler(null);
			m_epgHistoryPage = null;
		}
	}
	
	
	private static IEpgFirstPage m_epgFirstPage = null;
	public static IEpgFirstPage GetFirstPageEpgInterface()
	{
		if(m_epgFirstPage == null)
			m_epgFirstPage =new EpgFirstPage();
		return m_epgFirstPage;
	}
	
	private static IEpgCategoryPage m_epgCategoryPage = null;
	public static IEpgCategoryPage GetCategoryPageEpgInterface(Handler handler)
	{
		if(m_epgCategoryPage == null)
			m_epgCategoryPage =new EpgCategoryPage();
		// The handler is replaced even when the page already existed, so a second screen asking
		// for the page takes over its messages.
		m_epgCategoryPage.SetHandler(handler);
		return m_epgCategoryPage;
	}
	
	private static IEpgSubCategoryPage m_epgSubCategoryPage = null;
	public static IEpgSubCategoryPage GetSubCategoryPageEpgInterface(Handler handler)
	{
		if(m_epgSubCategoryPage == null)
			m_epgSubCategoryPage =new EpgSubCategoryPage();
		m_epgSubCategoryPage.SetHandler(handler);
		return m_epgSubCategoryPage;
	}
	
	public static void ReleaseSubCategpryPageEpgInterface()
	{
		if(m_epgSubCategoryPage != null)
		{
			m_epgSubCategoryPage.SetHandler(null);
			m_epgSubCategoryPage = null;
		}
	}
	
	private static IEpgDetailPage m_epgDetailPage = null;
	public static IEpgDetailPage GetDetailPageEpgInterface()
	{
		if(m_epgDetailPage == null)
			m_epgDetailPage = new EpgDetailPage();
		return m_epgDetailPage;
	}
	
	public static void ReleaseDetailPageEpgInterface()
	{
		if(m_epgDetailPage != null)
		{
			m_epgDetailPage = null;
		}
	}
	
	private static IEpgSearchPage m_epgSearchPage = null;
	public static IEpgSearchPage GetSearchPageEpgInterface(Handler handler)
	{
		if(m_epgSearchPage == null)
			m_epgSearchPage =new EpgSearchPage();
		m_epgSearchPage.SetHandler(handler);
		return m_epgSearchPage;
	}
	
	private static IEpgHistoryPage m_epgHistoryPage = null;
	public static IEpgHistoryPage GetHistoryPageEpgInterface(Handler handler)
	{
		if(m_epgHistoryPage == null)
			m_epgHistoryPage =new EpgHistoryPage();
		m_epgHistoryPage.SetHandler(handler);
		return m_epgHistoryPage;
	}
    
	private static IEpgPlayPage m_epgPlayPage = null;
	public static IEpgPlayPage GetPlayPageEpgInterface()
	{
		if(m_epgPlayPage == null)
			m_epgPlayPage =new EpgPlayPage();
		return m_epgPlayPage;
	}
	
	public static void ReleasePlayPageEpgInterface()
	{
		if(m_epgPlayPage!=null)
			m_epgPlayPage = null;	
	}

	private static IEpgLivePage m_epgLivePage = null;
	public static IEpgLivePage GetLivePageEpgInterface(Handler handler)
	{
		if(m_epgLivePage == null)
			m_epgLivePage = new EpgLivePage();
		m_epgLivePage.SetHandler(handler);
		return m_epgLivePage;
	}
	
	public static void ReleaseLivePageEpgInterface() {
		if (m_epgLivePage != null) {
			m_epgLivePage.SetHandler(null);
			m_epgLivePage = null;
		}
	}
}
