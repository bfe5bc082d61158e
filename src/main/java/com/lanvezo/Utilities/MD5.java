package com.lanvezo.Utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as 32 lower-case hex characters.
 */
public class MD5 {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String getMD5(byte[] source) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		byte[] digest = md.digest(source);

		char[] str = new char[digest.length * 2];
		int k = 0;
		for (int i = 0; i < digest.length; i++) {
			byte b = digest[i];
			str[k++] = HEX_DIGITS[(b >>> 4) & 0xf];
			str[k++] = HEX_DIGITS[b & 0xf];
		}
		return new String(str);
	}
}
