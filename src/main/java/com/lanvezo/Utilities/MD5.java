/*
 * Hashes a byte array with MD5 and returns the hex digest in lower case, or null if the platform
 * has no MD5.
 */
package com.lanvezo.Utilities;

import com.eltelin.request.BaseRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as 32 lower-case hex characters.
 */
public class MD5 {

	public static String getMD5(byte[] source) {
		try {
			return BaseRequest.toHex(MessageDigest.getInstance("MD5").digest(source)).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
