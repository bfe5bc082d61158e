/*
 * Saves and restores a username, password and token in a private SharedPreferences file named by
 * USERINFO. It uses GlobalVar.g_Context, so InitGlobalVar must have run first.
 */
package com.lanvezo.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * 
 * 用户信息工具类: 该类主要用于用户信息的读取和写入到SharedPrefrence中.
 * 
 */
public class UserInfoUtil {
	private static final String USERINFO = "bcti";
	/**
	 * 存储用户信息，包括用户名、密码、用户令牌
	 * 
	 * @param username
	 *            用户名
	 * @param passwd
	 *            密码
	 * @param usertoken
	 *            用户令牌
	 */
	public static void saveUserInfo(String username, String passwd,
			String usertoken) {
		SharedPreferences sp = GlobalVar.g_Context.getSharedPreferences(
				USERINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		editor.putString("passwd", passwd);
		editor.putString("usertoken", usertoken);
		// commit writes synchronously and returns whether it succeeded.
		editor.commit();
	}

	/**
	 * 从SharePreference中读取用户信息
	 * 
	 * @return 用户信息Bundle
	 */
	public static Bundle loadUserInfo() {
		SharedPreferences sp = GlobalVar.g_Context.getSharedPreferences(
				USERINFO, Context.MODE_PRIVATE);
		// The keys match those written by saveUserInfo; any value never saved reads as null and
		// goes into the Bundle as null.
		String usertoken = sp.getString("usertoken", null);
		String username = sp.getString("username", null);
		String passwd = sp.getString("passwd", null);

		Bundle rslt = new Bundle();
		rslt.putString("username", username);
		rslt.putString("passwd", passwd);
		rslt.putString("usertoken", usertoken);

		return rslt;
	}
}
