/*
 * Binds or unbinds a Weibo account for the app through OAuth in a WebView, and shows the bound
 * user's name and location. BindWeibo chooses the view from the shared Weibo singleton's access
 * token. With a token and secret it shows the bound layout; otherwise it starts BindWeiboTask,
 * which fetches a request token in the background and loads the authorization page. When that page
 * redirects to the custom callback URL, shouldOverrideUrlLoading takes the oauth_verifier and
 * trades it for an access token off the UI thread. On success it shows the bound layout and fills
 * it through WatchUserInfoTask. Cancel-bind clears the token and sets the static forceLogin flag,
 * which adds forcelogin=true to the next authorization URL.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.ResPool;
import com.weibo.net.RequestToken;
import com.weibo.net.User;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.net.MalformedURLException;

/** * 绑定微博界面 */
public class BindWeiboPage extends Activity {

	private WebView webBindWeibo = null; // 绑定微博的webview
	private LinearLayout bindLayout = null; // 绑定成功后的ui布局
	private TextView tvUserName = null; // 微博用户名称
	private TextView tvUserLocation = null; // 微博用户地址
	private Button btnCancelBind = null; // 取消绑定按钮
	private Button btnBack = null; // 返回按钮
	private ProgressBar pbLoading = null;
	private static final String FROM = "xweibo";
	/**
	 * Redirect target given when requesting the token; shouldOverrideUrlLoading matches URLs
	 * against this prefix.
	 */
	private static final String URL_ACTIVITY_CALLBACK = "weiboandroidsdk://TimeLineActivity";

	/**
	 * Static, so it is shared by every instance of the page; it is cleared only after a
	 * forced-login URL has been loaded.
	 */
	private static boolean forceLogin = false;

	// 显示绑定的状态
	private void BindWeibo() {
		pbLoading.setVisibility(View.VISIBLE);
		Weibo weibo = Weibo.getInstance();
		// 判断accesstoken是否存在，即是否已经绑定过
		if (weibo.getAccessToken() != null
				&& !TextUtils.isEmpty(weibo.getAccessToken().getToken())
				&& !TextUtils.isEmpty(weibo.getAccessToken().getSecret())) {
			// Skips the lookup when a name is already shown, so re-running BindWeibo (e.g. from
			// onNewIntent) does not fetch it again.
			if (tvUserName.getText().toString().equals(""))
				new WatchUserInfoTask(weibo).execute();
			// Bound branch hides the spinner at once; in the unbound branch it stays visible until
			// the page loads or the token request fails.
			pbLoading.setVisibility(View.GONE);
			webBindWeibo.setVisibility(View.GONE); // 隐藏webview
			bindLayout.setVisibility(View.VISIBLE); // 显示绑定成功后的ui布局
		} else {// 还没绑定微博用户
			webBindWeibo.setVisibility(View.VISIBLE); // 显示webview
			bindLayout.setVisibility(View.GONE); // 影藏绑定成功后的ui布局
			tvUserName.setText("");
			tvUserLocation.setText("");
			new BindWeiboTask(weibo).execute();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_weibo_page);

		// 获取ui控件
		webBindWeibo = (WebView) findViewById(R.id.weibo_web);
		bindLayout = (LinearLayout) findViewById(R.id.bind_weibo_layout);
		tvUserName = (TextView) findViewById(R.id.weibo_user_name);
		tvUserLocation = (TextView) findViewById(R.id.weibo_user_location);
		btnCancelBind = (Button) findViewById(R.id.cancel_bind);
		btnBack = (Button) findViewById(R.id.title_button_return);
		pbLoading = (ProgressBar) findViewById(R.id.loading_web);

		webBindWeibo.requestFocus();
		webBindWeibo.getSettings().setJavaScriptEnabled(true);
		// 进度条
		webBindWeibo.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The spinner is shown only while the WebView is visible and its load is below 100
				// percent.
				if (webBindWeibo.isShown() && progress < 100) {
					pbLoading.setVisibility(View.VISIBLE);
				} else {
					pbLoading.setVisibility(View.GONE);
				}
			}
		});
		webBindWeibo.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.e("weibo", url);
				boolean ret = false;
				// Returning true stops the WebView from loading the custom-scheme callback. Any
				// other URL returns false, and the WebView loads it normally.
				if (url.startsWith(URL_ACTIVITY_CALLBACK)) {
					Log.i("url", "url = " + url);
					Uri uri = Uri.parse(url);
					String oauth_verifier = uri.getQueryParameter("oauth_verifier");
					// A callback without a verifier is still consumed, but nothing else happens.
					if (oauth_verifier != null) {
						final Weibo mWeibo = Weibo.getInstance();
						// The verifier is given to the singleton before generateAccessToken runs;
						// the token exchange is a network call, so it runs in doInBackground.
						mWeibo.addOauthverifier(oauth_verifier);
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... arg0) {
								try {
									mWeibo.generateAccessToken(BindWeiboPage.this, null);
									return true;
								} catch (WeiboException e) {
									e.printStackTrace();
									return false;
								}
							}

							@Override
							protected void onPostExecute(Boolean ok) {
								// On failure the exception is only printed and the authorization
								// page stays in view.
								if (ok) {
									new WatchUserInfoTask(mWeibo).execute();
									webBindWeibo.setVisibility(View.GONE); // 隐藏webview
									bindLayout.setVisibility(View.VISIBLE); // 显示绑定成功后的ui布局
									Toast.makeText(BindWeiboPage.this,
											GlobalVar.g_Resources.getString(R.string.bind_success),
											Toast.LENGTH_SHORT).show();
								}
							}
						}.execute();
					}
					ret = true;
				}

				return ret;
			}

			public void onLoadResource(WebView view, String url) {
				Log.e("weibo", "url = " + url);
				return;
			}
		});
		
		//返回按钮事件
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				((TabContainer)getParent()).DestroySubActivity();
			}
		});
		
		// 取消绑定的事件定义
		btnCancelBind.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Weibo weibo = Weibo.getInstance();
				// With the token cleared, BindWeibo takes the unbound branch and restarts
				// authorization, and forceLogin makes that page force a fresh login.
				weibo.setAccessToken(null); // 清除token
				// Must be set before BindWeibo, because the BindWeiboTask it starts reads the flag
				// in onPostExecute.
				forceLogin = true;
				BindWeibo();
			}
		});

		// 显示微博是否已经绑定的状态
		BindWeibo();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("weibo", "onNewIntent");
		// Re-evaluates the binding when the page is brought forward again with a new intent.
		BindWeibo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("weibo", "123");
		// 百度移动统计
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 百度移动统计
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		switch (keyCode) {
		// 点击手机上的返回按钮时触发该事件
		case KeyEvent.KEYCODE_BACK:
			// 清除本页面申请的图片缓存
			ResPool.ClearOwnerBuffer("BindWeiboPage");
			
			//销毁当前activity
			((TabContainer)getParent()).DestroySubActivity();
			// Consumes the back key; other keys go to super.
			bRet = true;
			break;
		}
		if (false == bRet) {
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}

	// 获取RequestToken并加载微博授权页面
	private class BindWeiboTask extends AsyncTask<Void, Void, Void> {

		Weibo mWeibo = null;
		RequestToken requestToken = null;

		public BindWeiboTask(Weibo weibo) {
			mWeibo = weibo;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Runs on a background thread; a WeiboException leaves requestToken null, which
				// onPostExecute treats as failure.
				requestToken = mWeibo.getRequestToken(BindWeiboPage.this,
						Weibo.APP_KEY, Weibo.APP_SECRET,
						URL_ACTIVITY_CALLBACK);
			} catch (WeiboException e) {
				requestToken = null;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// E.g. a request token "abc" loads URL_AUTHENTICATION +
			// "?oauth_token=abc&display=mobile". The forced branch appends "&forcelogin=true".
			if (requestToken != null && !forceLogin) {
				webBindWeibo.loadUrl(new StringBuilder(Weibo.URL_AUTHENTICATION)
						.append("?oauth_token=").append(requestToken.getToken())
						.append("&display=mobile").toString());
			} else if (requestToken != null && forceLogin) {
				webBindWeibo.loadUrl(new StringBuilder(Weibo.URL_AUTHENTICATION)
						.append("?oauth_token=").append(requestToken.getToken())
						.append("&display=mobile").append("&forcelogin=true")
						.toString());
				// Reset only after a forced URL is loaded, so if the token request fails the next
				// attempt still forces login.
				forceLogin = false;
			} else {
				// On failure the spinner is only hidden and the WebView keeps whatever it showed.
				pbLoading.setVisibility(View.GONE);
			}
		}

	}

	// Get USER需要后台线程进行
	private class WatchUserInfoTask extends AsyncTask<Void, Void, Void> {
		Weibo mWeibo = null;
		User user = null;

		public WatchUserInfoTask(Weibo weibo) {
			mWeibo = weibo;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// verifyCredentials is a network call, so it runs here; each caught exception
				// leaves user null.
				user = mWeibo.verifyCredentials(BindWeiboPage.this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				user = null;
			} catch (IOException e) {
				e.printStackTrace();
				user = null;
			} catch (WeiboException e) {
				e.printStackTrace();
				user = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no user the labels keep their current text, which is empty after an unbind.
			if (user != null) {
				Log.i("abc123", user.toString());
				tvUserName.setText(user.getName());
				tvUserLocation.setText(user.getLocation());
			}
		}
	}
}
