package com.lanvezo.common.LocalPlayback.tools;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC decryption with PKCS7 padding, as used by encrypted HLS segments.
 */
public class AESCBCDecryptor {

	private static final String TAG = "AESCBCDecryptor";

	private byte[] mKey;

	/**
	 * @param key the 16-byte AES key
	 */
	public void setKey(byte[] key) {
		mKey = key;
	}

	/**
	 * Decrypts the first len bytes of in into out; in and out may be the same array.
	 *
	 * @param iv the 16-byte initialisation vector
	 * @return the length of the plain data after the padding is removed, or -1 on error
	 */
	public int decrypt(byte[] in, byte[] out, int len, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(iv));
			byte[] plain = cipher.doFinal(in, 0, len);
			System.arraycopy(plain, 0, out, 0, plain.length);
			return plain.length;
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "decrypt failed: " + e);
			return -1;
		}
	}
}
