package com.lanvezo.player.vlc.tools;

import android.util.Log;

import com.eltelin.request.BaseRequest;
import com.lanvezo.common.LocalPlayback.tools.EncryptHelper;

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
		try {
			SecretKey secretkey = BaseRequest.toDesKey(BaseRequest.padAndHashKey(key));
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretkey);
			return cipher.doFinal(EncryptHelper.hexString2Bytes(hexData));
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "decryptDES: " + e);
		}
		return null;
	}
}
