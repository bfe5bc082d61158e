package com.lanvezo.common.LocalPlayback.httplive;

import android.os.Bundle;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an HLS playlist, either a variant (master) playlist listing streams by bandwidth or a
 * media playlist listing segments. Every item URI is made absolute against the playlist URL.
 *
 * Playlist meta: "media-sequence" (int). Item meta: "bandwidth" (int) for variant entries;
 * "durationUs" (double, the #EXTINF duration in seconds) for segments; "cipher-method",
 * "cipher-uri" (absolute) and "cipher-iv" (as written, "0x...") on the first segment after each
 * #EXT-X-KEY.
 */
public class M3UParser {

	private static final String TAG = "M3UParser";

	static class Item {
		String mURI;
		Bundle mMeta;
	}

	private String mBaseURI;
	private boolean mInitCheck;
	private boolean mIsVariantPlaylist = false;
	private boolean mIsComplete = false;
	private Bundle mMeta;
	private List<Item> mItems = new ArrayList<Item>();

	public M3UParser(String baseURI, String data) {
		mBaseURI = baseURI;
		mInitCheck = parse(data);
	}

	public boolean initCheck() {
		return mInitCheck;
	}

	public boolean isVariantPlaylist() {
		return mIsVariantPlaylist;
	}

	/** true when the playlist ends with #EXT-X-ENDLIST */
	public boolean isComplete() {
		return mIsComplete;
	}

	public Bundle meta() {
		return mMeta;
	}

	public int size() {
		return mItems.size();
	}

	public Item itemAt(int index) {
		return mItems.get(index);
	}

	private boolean parse(String data) {
		String[] lines = data.split("\r\n|\r|\n");

		Bundle itemMeta = null;
		boolean first = true;
		try {
			for (String rawLine : lines) {
				String line = rawLine.trim();
				if (line.length() == 0) {
					continue;
				}

				if (first) {
					first = false;
					if (!line.equals("#EXTM3U")) {
						Log.w(TAG, "not an m3u playlist");
						return false;
					}
					continue;
				}

				if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
					if (mMeta == null) {
						mMeta = new Bundle();
					}
					mMeta.putInt("media-sequence", Integer.parseInt(value(line)));
				} else if (line.startsWith("#EXT-X-ENDLIST")) {
					mIsComplete = true;
				} else if (line.startsWith("#EXTINF:")) {
					String duration = value(line);
					int comma = duration.indexOf(',');
					if (comma >= 0) {
						duration = duration.substring(0, comma);
					}
					if (itemMeta == null) {
						itemMeta = new Bundle();
					}
					itemMeta.putDouble("durationUs", Double.parseDouble(duration.trim()));
				} else if (line.startsWith("#EXT-X-KEY:")) {
					Map<String, String> attrs = parseAttributes(value(line));
					if (itemMeta == null) {
						itemMeta = new Bundle();
					}
					String method = attrs.get("METHOD");
					if (method != null) {
						itemMeta.putString("cipher-method", method);
					}
					String uri = attrs.get("URI");
					if (uri != null) {
						itemMeta.putString("cipher-uri", makeURL(unquote(uri)));
					}
					String iv = attrs.get("IV");
					if (iv != null) {
						itemMeta.putString("cipher-iv", iv);
					}
				} else if (line.startsWith("#EXT-X-STREAM-INF:")) {
					mIsVariantPlaylist = true;
					Map<String, String> attrs = parseAttributes(value(line));
					if (itemMeta == null) {
						itemMeta = new Bundle();
					}
					String bandwidth = attrs.get("BANDWIDTH");
					if (bandwidth != null) {
						itemMeta.putInt("bandwidth", Integer.parseInt(bandwidth));
					}
				} else if (line.startsWith("#")) {
					// other tags and comments are not used
				} else {
					if (!mIsVariantPlaylist && (itemMeta == null || !itemMeta.containsKey("durationUs"))) {
						Log.w(TAG, "segment without #EXTINF: " + line);
						return false;
					}
					Item item = new Item();
					item.mURI = makeURL(line);
					item.mMeta = itemMeta;
					mItems.add(item);
					itemMeta = null;
				}
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "malformed playlist: " + e);
			return false;
		} catch (MalformedURLException e) {
			Log.w(TAG, "malformed uri: " + e);
			return false;
		}

		return !first;
	}

	/** the part of a tag line after the first ':' */
	private static String value(String line) {
		return line.substring(line.indexOf(':') + 1).trim();
	}

	/** NAME=value pairs separated by commas; commas inside quotes belong to the value */
	private static Map<String, String> parseAttributes(String s) {
		Map<String, String> attrs = new HashMap<String, String>();
		int start = 0;
		boolean quoted = false;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || (s.charAt(i) == ',' && !quoted)) {
				String attr = s.substring(start, i);
				int eq = attr.indexOf('=');
				if (eq > 0) {
					attrs.put(attr.substring(0, eq).trim().toUpperCase(), attr.substring(eq + 1).trim());
				}
				start = i + 1;
			} else if (s.charAt(i) == '"') {
				quoted = !quoted;
			}
		}
		return attrs;
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	private String makeURL(String url) throws MalformedURLException {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return new URL(new URL(mBaseURI), url).toString();
	}
}
