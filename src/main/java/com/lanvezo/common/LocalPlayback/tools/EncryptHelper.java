package com.lanvezo.common.LocalPlayback.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash and hex helpers of the offline downloads.
 */
public class EncryptHelper {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * MD5 of the UTF-8 bytes of str, as 32 lower-case hex characters.
	 */
	public static String encryptMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				hex[i * 2] = HEX_DIGITS[(digest[i] >>> 4) & 0xf];
				hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0xf];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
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
