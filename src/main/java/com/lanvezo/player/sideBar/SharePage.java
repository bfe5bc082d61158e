/*
 * Composes and posts a Weibo status about the current item from inside a BasePlayer parent. If the
 * stored access token is not valid, the embedded WebView runs the authorization flow; a valid
 * result is saved and the compose form is shown. Send posts with a picture when a non-empty image
 * file exists, otherwise text only. The SDK result arrives through the RequestListener callbacks,
 * which post UI work with runOnUiThread and end in onFinish. onFinish hides the spinner and clears
 * the pad controller's button check.
 */
package com.lanvezo.player.sideBar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.player.controller.PlayerController;
import com.lanvezo.player.controller.PlayerControllerForPad;
import com.lanvezo.vplayer.R;
import com.lanvezo.weibo.WeiboUtil;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SharePage extends Activity implements View.OnClickListener,
		RequestListener {

	private static final String TAG = "SharePage";

	private EditText mShareText;

	private String mPicPath;

	private ProgressBar mProgressBar;

	private Button mCancel;

	private Button mSend;

	/**
	 * Enforced only by enabling or disabling Send as the text changes.
	 */
	private static final int WEIBO_MAX_LENGTH = 140;

	private WebView mWebView;
	
	private TextView mTitleText;
	
	private LinearLayout mShareLayout;

	/**
	 * Used only to look up an image URL when no snapshot path is passed.
	 */
	private volatile IPlayDataService mBinder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_share_weibo_layout);
		prepareView();
		updateView(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateView(intent);
	}

	private void prepareView() {
		// Requires a BasePlayer parent; any other parent fails this cast.
		mBinder = ((BasePlayer) getParent()).getBinder();
		
		mCancel = (Button)findViewById(R.id.title_button_cancle);
		mSend = (Button)findViewById(R.id.title_button_send);
		mTitleText = (TextView)findViewById(R.id.title_share_weibo);
		mShareLayout = (LinearLayout)findViewById(R.id.share_weibo);
		mShareText = (EditText) findViewById(R.id.share_info);
		mWebView = (WebView)findViewById(R.id.weibo_web);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_web);
		
		mCancel.setOnClickListener(this);
		mSend.setOnClickListener(this);
		
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// The spinner tracks page loading only while the WebView is on screen.
				if (mWebView.isShown() && newProgress < 100) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});

		mShareText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int len;
				String mText = mShareText.getText().toString();
				len = mText.length();
				// At 140 characters Send stays enabled; at 141 or more it is disabled until the
				// text is shortened.
				if (len <= WEIBO_MAX_LENGTH) {
					len = WEIBO_MAX_LENGTH - len;
					if (!mSend.isEnabled()) {
						mSend.setEnabled(true);
					}
				} else {
					len = len - WEIBO_MAX_LENGTH;
					if (mSend.isEnabled()) {
						mSend.setEnabled(false);
					}
				}
			}
		});

	}

	private void updateView(Intent intent) {
		Bundle extras = intent.getExtras();
		// The message wraps the item name in two string resources; the intent must carry extras
		// with "name".
		mShareText.setText(new StringBuilder(GlobalVar.g_Resources.getString(R.string.share_message1)).append(extras.getString("name")).
				append(GlobalVar.g_Resources.getString(R.string.share_message2)).toString());
		// A snapshot path from the intent takes priority; only when it is empty is a cached image
		// path derived.
		mPicPath = extras.getString("snapshot");
		if(TextUtils.isEmpty(mPicPath)){
			String strImgUrl = null;
			if (mBinder != null) {
				try {
					strImgUrl = mBinder.getImageUrl(extras.getString("itemCode"));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			Log.i("test", String.valueOf(strImgUrl));
			try {
				// cached image file name is the MD5 of the URL path
				URL url = new URL(strImgUrl);
				String filename = url.getFile();
				// Cache path is the image cache directory plus the MD5 of the URL's path and query
				// part.
				mPicPath = new StringBuilder(GlobalVar.GetImageCacheDir().getPath()).append("/").append(Debug.MD5Encode(filename)).toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		Oauth2AccessToken accessToken = WeiboUtil.getAccessToken(this);
		// An invalid or expired stored token switches the page into binding mode: form and Send
		// hidden, WebView shown.
		if (!accessToken.isSessionValid()) {
			mWebView.setVisibility(View.VISIBLE);
			mShareLayout.setVisibility(View.GONE);
			mSend.setVisibility(View.GONE);
			mTitleText.setText(R.string.player_bind_weibo);
			Weibo.getInstance().authorize(this, mWebView, mWeiboAuthListener);
		} else {
			mWebView.setVisibility(View.GONE);
			mShareLayout.setVisibility(View.VISIBLE);
			mSend.setVisibility(View.VISIBLE);
			mTitleText.setText(R.string.player_share_weibo);
		}
	}

	WeiboAuthListener mWeiboAuthListener = new WeiboAuthListener() {
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
			// The token is persisted only when it is valid, so a failed bind leaves the page in
			// binding mode.
			if (accessToken.isSessionValid()) {
				mWebView.setVisibility(View.GONE);
				mShareLayout.setVisibility(View.VISIBLE);
				mSend.setVisibility(View.VISIBLE);
				mTitleText.setText(R.string.player_share_weibo);
				Toast.makeText(SharePage.this, SharePage.this.getString(R.string.bind_success), Toast.LENGTH_SHORT).show();
				WeiboUtil.setAccessToken(SharePage.this, token, expires_in);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	};

	/**
	 * Runs after every send outcome and on Cancel; the activity itself stays open.
	 */
	private void onFinish() {
		mProgressBar.setVisibility(View.GONE);
		PlayerController controller = ((BasePlayer)getParent()).getPlayerController();
		// instanceof is false for null, so only a pad controller is reset.
		if(controller !=null && controller instanceof PlayerControllerForPad){
			PlayerControllerForPad controllerForPad = (PlayerControllerForPad)controller;
			controllerForPad.clearBtnCheck();
		}
	}
	
	@Override
	public void onComplete(String response) {
		// The SDK may call back on another thread, so toasts and view changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SharePage.this, GlobalVar.g_Resources.getString(R.string.share_success), Toast.LENGTH_SHORT).show();
				mProgressBar.setVisibility(View.GONE);
				onFinish();
			}
		});
	}

	@Override
	public void onIOException(IOException e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				onFinish();
			}
		});
	}

	@Override
	public void onError(WeiboException e) {
		
		Log.i(TAG, "msg: " + e.getMessage());
		// The reason is worked out before posting, so only the final string crosses threads.
		final String errorReason = getErrorReason(e.getMessage());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SharePage.this, errorReason, Toast.LENGTH_LONG).show();
				mProgressBar.setVisibility(View.GONE);
				onFinish();
			}
		});
	}

	/**
	 * Parses the SDK error message as JSON and maps its error_code to text from the
	 * weibo_error_code array; if no entry matches, the message is not a JSON object, or it does
	 * not parse, the generic send-failed string is returned.
	 */
	private String getErrorReason(String error) {
		String reason = getString(R.string.weibosdk_send_failed);
		JSONTokener jsonParser = new JSONTokener(error);
		int errorCode = -1;
		try {
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			errorCode = jsonObj.getInt("error_code");
			// entries are "code:message"
			String[] reasons = getResources().getStringArray(R.array.weibo_error_code);
			for(String item : reasons){
				String []values = item.split(":");
				// Splits on every colon, so only the text before a second colon would be kept as
				// the message.
				int code = Integer.valueOf(values[0]);
				String message = values[1];
				if(code == errorCode)
					reason = message;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return reason;
	}

	@Override
	public void onClick(View v) {
		if (v == mSend) {
			// A visible spinner means a request is in flight, so repeated taps do not send twice.
			if(!(mProgressBar.isShown())) {
				Log.i(TAG, "send weibo");
				Oauth2AccessToken accessToken = WeiboUtil.getAccessToken(this);
				if (accessToken.isSessionValid()) {
					StatusesAPI statusesAPI = new StatusesAPI(accessToken);
					String content = mShareText.getText().toString();
					if (TextUtils.isEmpty(content)) {
						Toast.makeText(SharePage.this, "请输入内容!",Toast.LENGTH_LONG).show();
					}else{
						File file = null;   
				        if(!TextUtils.isEmpty(mPicPath)){  
				        	file = new File(mPicPath);    
				        }
				        
				        // File.length() is 0 for a missing file, so an absent cache entry falls
				        // back to a text-only update.
				        if(file != null && file.length() > 0){   
				        	statusesAPI.upload(content, mPicPath, null, null, this);
				        }else{   
				        	statusesAPI.update(content, null, null, this);
				        }
				        mProgressBar.setVisibility(View.VISIBLE);  
					}
				} else {
					Toast.makeText(SharePage.this, getString(R.string.weibosdk_please_login), Toast.LENGTH_LONG).show();
				}
			}
		} else if (v == mCancel) {
			// Cancel only resets the spinner and pad button state; it neither finishes the
			// activity nor clears the text.
			onFinish();
		}
	}

}
