package com.lanvezo.player.vlc.tools;

import android.util.Log;

import com.eltelin.request.BaseRequest;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Decrypts the DRM key data returned by the DRM server.
 */
public class CipherHelper {
	private static final String TAG = "CipherHelper";

	/**
	 * Inverse of BaseRequest.desEncrypt: hexData is the upper-case hex of the DES ciphertext, the
	 * DES key is derived from key the same way (BaseRequest.padAndHashKey, then toDesKey). Returns
	 * the plaintext bytes, or null when the data cannot be decrypted.
	 */
	public static byte[] decryptDES(String hexData, String key) {
		if (hexData == null || key == null) {
			return null;
		}
		try {
			SecretKey secretkey = BaseRequest.toDesKey(BaseRequest.padAndHashKey(key));
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretkey);
			return cipher.doFinal(hexToBytes(hexData));
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "decryptDES: " + e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "decryptDES: " + e);
		}
		return null;
	}

	private static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
