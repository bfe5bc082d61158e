/*
 * Holds one clip's index, duration and URI, set at construction.
 */
package com.lanvezo.player.download;

public class VideoClip {

	public VideoClip(long lIndex, int nDuration, String strClipUrl){
		this.m_lIndex = lIndex;
		this.m_nDuration = nDuration;
		this.m_strClipUrl = strClipUrl;
	}
	
	long m_lIndex;
	int m_nDuration;
	String m_strClipUrl = "";
}
