/*
 * Saves a Weibo OAuth2 access token and its expiry time in the "WeiboAccount" SharedPreferences
 * file, then rebuilds a token object from those values or erases them all; setAccessToken and
 * getAccessToken share the keys access_token and expires_time.
 */
package com.lanvezo.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;

public class WeiboUtil {
	public static final String PREFS_NAME = "WeiboAccount"; 
	private static final String TAG = "WeiboUtil";
	
	/** 
	* 获取保存的Access Token 
	*/
	public static Oauth2AccessToken getAccessToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String token = settings.getString("access_token", "");
		// If nothing was saved, the defaults give an empty token and an expiry of 0.
		long expires_time = settings.getLong("expires_time", 0);
		// Only asterisks are logged in place of a non-empty token.
		Log.d(TAG, "token:" + (token.length() > 0 ? "***" : "") + " expires_time:" + expires_time);

		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.setToken(token);		
		accessToken.setExpiresTime(expires_time);
		return accessToken;
	}

	public static void setAccessToken(Context context, String token, String expires_in) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
		// The expiry that the token object derives from expires_in is stored, not expires_in
		// itself.
		long expires_time = accessToken.getExpiresTime();
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("access_token", token);
		editor.putLong("expires_time", expires_time);
		// commit writes synchronously, so a later getAccessToken sees the new values.
		editor.commit();		
	}
	
	public static void cleanAccessToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// This removes every key in the file, not only the two token keys.
		editor.clear();
		editor.commit();		
	}
}
