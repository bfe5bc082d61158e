/*
 * Lets the user post a share message, optionally with a picture, to Weibo from inside the player,
 * running as a child of a BasePlayer activity. Each incoming intent fills the text from its
 * extras, resolves a picture path, and reads a stored token and secret from the parent's play-data
 * service binder. With both present the compose panel is shown; otherwise a WebView runs the OAuth
 * binding, and the verifier from the callback redirect is exchanged for an access token that is
 * saved back through the binder. Send posts through AsyncWeiboRunner, and its listener callbacks
 * report the result and call onFinish on the UI thread.
 */
package com.lanvezo.player.sideBar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.RequestToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareWeiboPage extends Activity implements AsyncWeiboRunner.RequestListener {
	private final String TAG = "ShareWeiboPage";
	/**
	 * The text watcher enables Send only while the message is at most this long: 140 characters
	 * keeps it enabled, 141 disables it.
	 */
	public static final int WEIBO_MAX_LENGTH = 140;
	
	/**
	 * Supplies and stores token, secret and image URLs; every use checks it for null, so the page
	 * still opens when the parent has no binder.
	 */
	private volatile IPlayDataService mBinder = null;
	private Button btnCancel = null;
	private Button btnSend = null;
	private TextView tvTitle = null;
	private LinearLayout llShare = null;
	private EditText etInfo = null;
	
	private WebView webBindWeibo = null;
	private ProgressBar pbLoading = null;

	/**
	 * Picture to attach, taken from the snapshot extra or built from the image cache directory;
	 * empty means text only.
	 */
	private String mPicPath = null;
	/**
	 * Only a handle; the send handler checks its length, and File.length() is 0 for a missing
	 * file, so a picture not yet cached falls back to a text-only post.
	 */
	private File cachefile = null;
	
	private static final String FROM = "xweibo";
	/**
	 * Passed as the callback when requesting a token and matched by the WebViewClient to catch the
	 * verifier redirect.
	 */
	private static final String URL_ACTIVITY_CALLBACK = "weiboandroidsdk://TimeLineActivity";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.player_share_weibo_layout);
        
        // Views must be wired before updateVeiw, which writes into etInfo and switches panel
        // visibility.
        prepareView();
        updateVeiw(getIntent());
    }
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent");
		
		reset();
		// An intent delivered to the running instance reuses the prepared views; only content and
		// the bound or unbound state are refreshed.
		updateVeiw(intent);
    }
	
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}
	
    protected void onDestroy() {
    	Log.i(TAG, "onDestroy");
    	
    	super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
    
    private void prepareView(){
    	// The page must be hosted as a child of a BasePlayer; with no parent, getParent() returns
    	// null and the call throws.
    	mBinder = ((BasePlayer)getParent()).getBinder();
    	
    	btnCancel = (Button) findViewById(R.id.title_button_cancle);
    	btnSend = (Button) findViewById(R.id.title_button_send);
    	tvTitle = (TextView) findViewById(R.id.title_share_weibo);
    	llShare = (LinearLayout) findViewById(R.id.share_weibo);
    	etInfo = (EditText) findViewById(R.id.share_info);
		webBindWeibo = (WebView) findViewById(R.id.weibo_web);
		pbLoading = (ProgressBar) findViewById(R.id.loading_web);
		
		WebSettings setting = webBindWeibo.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int mDensity = metrics.densityDpi;
		// The default zoom depends on screen density: high uses FAR, medium uses MEDIUM, and any
		// other density uses CLOSE.
		if (mDensity == DisplayMetrics.DENSITY_HIGH) {
			setting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
			setting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else {
			setting.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
		
		webBindWeibo.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The spinner shows only while the WebView is visible and the page is below 100
				// percent, and is hidden in every other case.
				if (webBindWeibo.isShown()) {
					if (progress < 100) {
						pbLoading.setVisibility(View.VISIBLE);
					} else {
						pbLoading.setVisibility(View.GONE);
					}
				} else {
					pbLoading.setVisibility(View.GONE);
				}
			}
		});
		
		webBindWeibo.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the callback URL itself; every
				// other URL returns false and loads normally. A callback without oauth_verifier is
				// swallowed with no further action.
				if (url.startsWith(URL_ACTIVITY_CALLBACK)) {
					Uri uri = Uri.parse(url);
					String oauth_verifier = uri.getQueryParameter("oauth_verifier");
					if (oauth_verifier != null) {
						final Weibo weibo = Weibo.getInstance();
						// The verifier is stored on the Weibo object before generateAccessToken
						// runs in the background, keeping the network call off the UI thread.
						weibo.addOauthverifier(oauth_verifier);
						new AsyncTask<Void, Void, AccessToken>() {
							@Override
							protected AccessToken doInBackground(Void... params) {
								try {
									return weibo.generateAccessToken(ShareWeiboPage.this, null);
								} catch (WeiboException e) {
									e.printStackTrace();
									return null;
								}
							}

							// The token is got off the UI thread; without one nothing changes.
							@Override
							protected void onPostExecute(AccessToken accessToken) {
								if (accessToken == null) {
									return;
								}
							// Persisting token and secret through the service lets later
							// updateVeiw calls find them and skip binding.
							if (mBinder != null) {
								try {
									mBinder.setAccessToken(accessToken.getToken(), accessToken.getSecret());
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}

							// Same switch to the compose panel as the bound branch of updateVeiw.
							webBindWeibo.setVisibility(View.GONE);
							llShare.setVisibility(View.VISIBLE);
							btnSend.setVisibility(View.VISIBLE);
							tvTitle.setText(R.string.player_share_weibo);
							Toast.makeText(ShareWeiboPage.this, GlobalVar.g_Resources.getString(R.string.bind_success), Toast.LENGTH_SHORT).show();
							}
						}.execute();
					}
					return true;
				} else {
					return false;
				}
			}
		});
		
		etInfo.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The whole current text is measured, not just the changed range.
				String mText = etInfo.getText().toString();
				int len = mText.length();
				if (len <= WEIBO_MAX_LENGTH) {
					int disLen = WEIBO_MAX_LENGTH - len;
					if (!btnSend.isEnabled()) {
						btnSend.setEnabled(true);
					}
				} else {
					if (btnSend.isEnabled()) {
						btnSend.setEnabled(false);
					}
				}
			}
		});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel does not call finish(); it only runs onFinish, which acts on the parent's
				// controller.
				onFinish();
			}
		});
    	btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Weibo weibo = Weibo.getInstance();
				try {
					// The post is sent only when the Weibo object holds a non-empty token;
					// otherwise the click does nothing.
					String token = weibo.getAccessToken().getToken();
					if (!TextUtils.isEmpty(token)) {
						// The picture goes along only if the path is non-empty and the cached file
						// has content; the empty lon and lat strings mean those parameters are
						// left out.
						if (!TextUtils.isEmpty(mPicPath) && cachefile != null && cachefile.length() > 0) {
							upload(weibo, Weibo.APP_KEY, mPicPath, etInfo.getText().toString(), "", "");
						} else {
							update(weibo, Weibo.APP_KEY, etInfo.getText().toString(), "", "");
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    private void updateVeiw(Intent intent){
    	// Extras read here are "name", "snapshot" and "itemCode".
    	Bundle data = intent.getExtras();
    	// The message is share_message1, then the item name, then share_message2.
    	String msg = GlobalVar.g_Resources.getString(R.string.share_message1) + data.getString("name") + GlobalVar.g_Resources.getString(R.string.share_message2);
    	etInfo.setText(msg);
    	mPicPath = data.getString("snapshot");
    	
    	if(TextUtils.isEmpty(mPicPath)){
        	String strImgUrl = null;
        	if(mBinder != null){
        		try {
        			strImgUrl = mBinder.getImageUrl(data.getString("itemCode"));
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
        	}
        	Log.i("test", String.valueOf(strImgUrl));
			try {
				URL url = new URL(strImgUrl);
				String filename = url.getFile();
				mPicPath = GlobalVar.GetImageCacheDir().getPath() + "/" + Debug.MD5Encode(filename); 
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
    	}

    	if(!TextUtils.isEmpty(mPicPath)){
    		cachefile = new File(mPicPath);
    	}
    	
		String token = null;
		String secret = null;
		if (mBinder != null) {
			try {
				token = mBinder.getToken();
				secret = mBinder.getSecret();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		Weibo weibo = Weibo.getInstance();
		// Token and secret are both required; if either is empty, the binding flow starts instead.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
			AccessToken accessToken = new AccessToken(token, secret);
			weibo.setAccessToken(accessToken);

			webBindWeibo.setVisibility(View.GONE);
			llShare.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
			tvTitle.setText(R.string.player_share_weibo);
		} else {
			webBindWeibo.setVisibility(View.VISIBLE);
			llShare.setVisibility(View.GONE);
			btnSend.setVisibility(View.GONE);
			tvTitle.setText(R.string.player_bind_weibo);
			
			// The request token is fetched in the background; onPostExecute then loads the
			// authorization page.
			BindWeiboTask task = new BindWeiboTask(weibo);
			task.execute();
		}
    }
    
    private void reset(){
    	
    }
    
    private void onFinish() {
		// Only a pad controller is touched: its button check state is cleared. The activity itself
		// is not finished here.
		PlayerController pc = ((BasePlayer)getParent()).getPlayerController();
		if(pc != null && pc instanceof PlayerControllerForPad){
			PlayerControllerForPad pcp = (PlayerControllerForPad)pc;
			pcp.clearBtnCheck();
		}
	}
    
    private class BindWeiboTask extends AsyncTask<Void, Void, Void> {
    	Weibo mWeibo = null;
    	/**
    	 * Written on the worker thread in doInBackground and read in onPostExecute on the UI
    	 * thread; null means the request failed.
    	 */
    	RequestToken requestToken = null;
    	
    	public BindWeiboTask(Weibo weibo){
    		mWeibo = weibo;
    	}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				requestToken = mWeibo.getRequestToken(ShareWeiboPage.this, Weibo.APP_KEY, Weibo.APP_SECRET, URL_ACTIVITY_CALLBACK);
			} catch (WeiboException e) {
				requestToken = null;
				e.printStackTrace();
			}
			return null;
		} 	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (requestToken != null) {
				// For a request token "abc" this loads URL_AUTHENTICATION +
				// "?oauth_token=abc&display=mobile". On failure only the spinner is hidden and the
				// WebView stays blank.
				webBindWeibo.loadUrl(Weibo.URL_AUTHENTICATION + "?oauth_token=" + requestToken.getToken() + "&display=mobile");
			} else {
				pbLoading.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Builds source, pic (the local path) and status, adds lon and lat only when non-empty, and
     * posts asynchronously to statuses/upload.json with this activity as listener. It returns ""
     * at once; the outcome arrives through onComplete, onIOException or onError.
     */
    private String upload(Weibo weibo, final String source, final String file,
            String status, String lon, String lat) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("pic", file);
        bundle.add("status", status);
        if (!TextUtils.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!TextUtils.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String rlt = "";
        String url = Weibo.SERVER + "statuses/upload.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(this, url, bundle, "POST", this);

        return rlt;
    }
    
	/**
	 * Text-only counterpart of upload: the same parameters without pic, posted to
	 * statuses/update.json, with the same empty return and listener callbacks.
	 */
	private String update(Weibo weibo, final String source, String status,
			String lon, String lat) throws MalformedURLException, IOException,
			WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon)) {
			bundle.add("lon", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}
		String rlt = "";
		String url = Weibo.SERVER + "statuses/update.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(this, url, bundle, "POST", this);

		return rlt;
	}
    
	@Override
	public void onComplete(String response) {
		// The runner reports on its own thread; the toast and the views need the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Success toast, then the same onFinish used by Cancel.
				Toast.makeText(ShareWeiboPage.this, GlobalVar.g_Resources.getString(R.string.share_success), Toast.LENGTH_SHORT).show();
				onFinish();
			}
		});
	}

	@Override
	public void onIOException(IOException e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An I/O failure shows a generic failure toast rather than the exception text.
				Toast.makeText(ShareWeiboPage.this, GlobalVar.g_Resources.getString(R.string.share_fail), Toast.LENGTH_SHORT).show();
				onFinish();
			}
		});
	}

	@Override
	public void onError(WeiboException e) {
		// Show the text after the last colon, without its last two characters
		final String ErrorMsg = e.getMessage().substring(e.getMessage().lastIndexOf(":") + 1, e.getMessage().length() - 2);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareWeiboPage.this, ErrorMsg, Toast.LENGTH_SHORT).show();
				onFinish();
			}
		});
	}
}
