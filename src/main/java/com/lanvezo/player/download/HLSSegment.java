/*
 * Holds the clips of one bandwidth variant of an HLS playlist, keyed by clip index, and maps
 * between index and clip URL in both directions.
 */
package com.lanvezo.player.download;

import com.lanvezo.Utilities.Debug;

import java.util.HashMap;
import java.util.Map;

public class HLSSegment {
	public long m_lBandWidth = 0;
	public String m_strUrlPath = "";
	public String m_strM3u8Url = null;
	
	private Map<Long, VideoClip> m_mapClip = new HashMap<Long, VideoClip>();
	boolean m_bInited = false;

	public HLSSegment(long lBandWidth) {
		m_lBandWidth = lBandWidth;	
	}

	public int GetClipCount() {
		return m_mapClip.size();
	}

	public void AddValue(long lIndex, int nDuration, String strUrl)
	{
		Debug.Warn("", "AddValue: " + lIndex + ", " + nDuration + ", " + strUrl);
		VideoClip vc = new VideoClip(lIndex, nDuration, strUrl);
		// A repeated index replaces the earlier clip, so the count grows only for new indexes.
		m_mapClip.put(lIndex, vc);
		
		Debug.Warn("", "AddValue: clip count = " + m_mapClip.size());
	}

	public String GetClipValue(long lIndex)
	{
		String strClipUrl = null;

		if (m_mapClip != null) {
			VideoClip vc = m_mapClip.get(lIndex);
			if (vc != null && vc.m_lIndex == lIndex) {
				strClipUrl = vc.m_strClipUrl;
			}
		}

		// Null when no clip has that index.
		return strClipUrl;
	}

	public long CheckValue(String strClipUrl)
	{
		long m_lIndex = -1;

		// Linear scan; -1 when no clip has that URL, and when several share it, which index comes
		// back follows HashMap iteration order.
		for (VideoClip vc : m_mapClip.values()) {
			if (vc.m_strClipUrl.equals(strClipUrl)) {
				m_lIndex = vc.m_lIndex;
				break;
			}
		}

		return m_lIndex;
	}

	public void RemoveValue(long lIndex)
	{
		m_mapClip.remove(lIndex);
	}

	public void Release()
	{
		m_mapClip.clear();
	}
}
