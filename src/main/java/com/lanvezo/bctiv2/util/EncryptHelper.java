/*
 * Passes string input to the MD5 and DES helpers of BaseRequest; the two DES methods differ in how
 * the key reaches BaseRequest.
 */
package com.lanvezo.bctiv2.util;

import android.util.Log;

import com.eltelin.request.BaseRequest;

import java.security.GeneralSecurityException;

/**
 * 加密辅助方法，基于BaseRequest中的MD5和DES实现，输出为十六进制字串。
 */
public class EncryptHelper {

	private static final String TAG = "EncryptHelper";

	/**
	 * MD5摘要，小写十六进制。
	 */
	public static String encryptMD5(String text) {
		return BaseRequest.md5Hex(text);
	}

	/**
	 * DES加密，密钥先经BaseRequest.padAndHashKey处理，大写十六进制。
	 */
	public static String desEncrypt(String plainText, String key) {
		return BaseRequest.desEncrypt(key, plainText);
	}

	/**
	 * DES加密，直接取密钥字串的前8个字节为密钥，大写十六进制。失败时返回null。
	 */
	public static String encryptDES(String plainText, String key) {
		String result = null;
		try {
			result = BaseRequest.encrypt(BaseRequest.toDesKey(key), plainText, "DES");
		} catch (GeneralSecurityException e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}

}
