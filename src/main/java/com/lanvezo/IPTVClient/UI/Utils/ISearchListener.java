package com.lanvezo.IPTVClient.UI.Utils;

//点击搜索接口
public interface ISearchListener {
	// 点击搜索
	public void onSearchClick(String strKeyword);
}
