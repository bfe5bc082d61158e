package com.lanvezo.common.LocalPlayback.tools;

import com.eltelin.request.BaseRequest;

/**
 * Hash and hex helpers of the offline downloads.
 */
public class EncryptHelper {

	/**
	 * MD5 of str, as 32 lower-case hex characters.
	 */
	public static String encryptMD5(String str) {
		return BaseRequest.md5Hex(str);
	}

	/**
	 * Hex digits (two per byte, without prefix) to bytes, e.g. "0a1B" gives { 0x0a, 0x1b }.
	 */
	public static byte[] hexString2Bytes(String hex) {
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
		}
		return bytes;
	}
}
