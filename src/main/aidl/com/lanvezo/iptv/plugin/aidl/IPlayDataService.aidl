package com.lanvezo.iptv.plugin.aidl;

import com.lanvezo.iptv.plugin.aidl.IPlayDataObserver;
import com.lanvezo.iptv.plugin.aidl.PlayData;

/**
 * Play data service bound by the player (PlayDataServiceAdapter) and its side-bar pages.
 */
interface IPlayDataService {
	void registerObserver(IPlayDataObserver observer);

	void unregisterObserver();

	void getDetail(String itemCode, int eps_index, boolean flag, String category_code);

	PlayData getData();

	String getUrl(int index);

	void OnKeyDown_VolumeUp();

	void OnKeyDown_VolumeDown();

	void OnPlayInfoChanged(in PlayData data, int nCurEpsIndex);

	String AddTask(String itemCode, int epsIndex);

	void OnPlayCancel(String strItemCode, int nEpsIndex, long lTime, long lDuration, in PlayData data);

	String getToken();

	String getSecret();

	void setAccessToken(String token, String secret);

	String getImageUrl(String itemCode);

	List<String> getEpsIndexList(String itemCode);

	String getDetailStr(String itemCode);

	boolean isDownloaded(String itemCode, int epsIndex);

	boolean isDownloadCompleted(String itemCode, int epsIndex);

	List<String> getNewsTitleList(String categoryCode, int page, int size);

	void uploadAccessLog(String data, String videoCode, long startCollectTime);

	byte[] getDrmKey(String keyUrl);
}
