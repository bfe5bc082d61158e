package com.lanvezo.iptv.plugin.aidl;

/**
 * Callbacks from PlayDataService to the player: item detail, play URL and auth result.
 */
interface IPlayDataObserver {
	void didGetItemDetail(boolean bSuccessed, String strCode, String strName);

	void didGetPlayurl(String strPlayurl);

	void didAuth(int rslt, String ClipCode, String ItemCode);
}
