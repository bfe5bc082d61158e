/*
 * Declares a reader that is set up by Init with a URL and a catalog. It is then queried for
 * bandwidth values, a clip count, and per-clip URLs or file names by index.
 */
package com.lanvezo.player.download.Interface;

import java.util.List;

/*
 *  【IM3u8Loader 功能描述】M3U8信息读取器
 */
public interface IM3u8Loader {
	public void Init(String strURL,String strCat);
	public void Stop();
	
	public String GetURL();
	public List<Long> GetBandwith();//获得好多个码率
	public String GetURLByClipIndex(int index);//通过下载片段索引获得子M3U8信息
	public String GetFilenameByClipIndex(int index);//通过下载片段索引获得子存储文件
	public int GetClipCounts();//获得下载片段的数目
	public String GetURLByRate(long rate);//获得一个具体的Rate的URL
	public void Clear();
}
