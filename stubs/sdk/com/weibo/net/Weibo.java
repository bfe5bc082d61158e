// Stand-in for the Sina Weibo Android SDK, OAuth 1.0a edition (com.weibo.net).
// Nothing goes over the network: tokens are derived locally from what the caller passes in.
package com.weibo.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Shared OAuth 1.0a session. The flow is: getRequestToken, load URL_AUTHENTICATION +
 * "?oauth_token=..." in a WebView, catch the callback URL carrying oauth_verifier,
 * addOauthverifier, generateAccessToken. No server answers URL_AUTHENTICATION; whoever plays
 * the user gets the callback URL the page would be sent to from callbackUrlFor.
 */
public class Weibo {
	public static String SERVER = "http://127.0.0.1:18080/weibo/";
	public static String URL_AUTHENTICATION = "http://127.0.0.1:18080/weibo/authorize";
	public static String APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static String APP_SECRET = "YOUR_WEIBO_APP_SECRET";

	private static Weibo mWeiboInstance = null;
	private static final SecureRandom mRandom = new SecureRandom();

	private String mConsumerKey = null;
	private String mConsumerSecret = null;
	private String mCallbackUrl = null;
	private RequestToken mRequestToken = null;
	private String mVerifier = null;
	private AccessToken mAccessToken = null;

	public synchronized static Weibo getInstance() {
		if (mWeiboInstance == null) {
			mWeiboInstance = new Weibo();
		}
		return mWeiboInstance;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	/** Starts authorization: a fresh request token for this consumer key and secret. */
	public synchronized RequestToken getRequestToken(Context context, String key, String secret,
			String callbackUrl) throws WeiboException {
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
			throw new WeiboException("/oauth/request_token", 401, "consumer key or secret missing");
		}
		String nonce = System.currentTimeMillis() + "&" + mRandom.nextLong();
		mConsumerKey = key;
		mConsumerSecret = secret;
		mCallbackUrl = callbackUrl;
		mRequestToken = new RequestToken(digest(key + "&" + nonce), digest(secret + "&" + nonce));
		mVerifier = null;
		return mRequestToken;
	}

	public synchronized void addOauthverifier(String verifier) {
		mVerifier = verifier;
	}

	/**
	 * Exchanges the pending request token (or the one given) and the added verifier for an access
	 * token, which becomes this session's token.
	 */
	public synchronized AccessToken generateAccessToken(Context context, RequestToken requestToken)
			throws WeiboException {
		RequestToken token = requestToken != null ? requestToken : mRequestToken;
		if (token == null) {
			throw new WeiboException("/oauth/access_token", 401, "no request token");
		}
		if (mVerifier == null) {
			throw new WeiboException("/oauth/access_token", 401, "oauth_verifier missing");
		}
		if (!mVerifier.equals(verifierFor(token))) {
			throw new WeiboException("/oauth/access_token", 401, "oauth_verifier rejected");
		}
		mAccessToken = new AccessToken(digest(mConsumerKey + "&" + token.getToken() + "&" + mVerifier),
				digest(mConsumerSecret + "&" + token.getSecret() + "&" + mVerifier));
		mRequestToken = null;
		mVerifier = null;
		return mAccessToken;
	}

	/** The account behind the current access token; its name and location come from the token. */
	public User verifyCredentials(Context context) throws MalformedURLException, IOException, WeiboException {
		AccessToken token = mAccessToken;
		if (token == null || TextUtils.isEmpty(token.getToken()) || TextUtils.isEmpty(token.getSecret())) {
			throw new WeiboException("/account/verify_credentials.json", 403, "no access token");
		}
		String id = new BigInteger(digest(token.getToken()).substring(0, 10), 16).toString();
		return new User(id, "user_" + prefix(token.getToken()), "loc_" + prefix(token.getSecret()));
	}

	/**
	 * The callback URL the authorization page sends the WebView to once the user agrees:
	 * callback + "?oauth_token=...&oauth_verifier=...". Null while no request token is pending.
	 */
	public static String callbackUrlFor(String authUrl) {
		Weibo weibo = getInstance();
		synchronized (weibo) {
			if (weibo.mRequestToken == null) {
				return null;
			}
			String token = queryParameter(authUrl, "oauth_token");
			RequestToken pending = weibo.mRequestToken;
			RequestToken asked = pending.getToken().equals(token) ? pending : new RequestToken(token, "");
			return weibo.mCallbackUrl + "?oauth_token=" + token + "&oauth_verifier=" + verifierFor(asked);
		}
	}

	// A six-digit PIN bound to the request token and its secret.
	private static String verifierFor(RequestToken token) {
		long n = new BigInteger(digest(token.getToken() + "&" + token.getSecret()).substring(0, 12), 16).longValue();
		return String.format("%06d", n % 1000000);
	}

	private static String queryParameter(String url, String name) {
		int q = url.indexOf('?');
		if (q < 0) {
			return null;
		}
		for (String pair : url.substring(q + 1).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private static String prefix(String s) {
		return s.length() > 8 ? s.substring(0, 8) : s;
	}

	private static String digest(String s) {
		try {
			byte[] b = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			return String.format("%040x", new BigInteger(1, b));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
