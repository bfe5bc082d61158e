/*
 * Static helper that DES-encrypts a token built from a random number, a zero field, the terminal
 * rule, the current time in seconds and a fixed suffix, joined with "::".
 */
package com.lanvezo.bctiv2.model;

import com.lanvezo.bctiv2.util.EncryptHelper;

import java.security.SecureRandom;

/**
 * 用于生成token的Model，方法为静态调用。
 *
 */
public class TokenModel extends BaseBctiModel {

	public static String buildToken(String terminalRule) {
		// A new SecureRandom is created on each call, and the value falls in 0..999999.
		int randomValue = new SecureRandom().nextInt(1000000);
		long timestamp = System.currentTimeMillis() / 1000;

		StringBuffer sb = new StringBuffer();
		sb.append(randomValue).append("::").append(0).append("::")
				.append(terminalRule).append("::").append(timestamp)
				.append("::").append("ExampleCo");
		return EncryptHelper.desEncrypt(sb.toString(), "DES_KEY_PLACEHOLDER");
	}
}
