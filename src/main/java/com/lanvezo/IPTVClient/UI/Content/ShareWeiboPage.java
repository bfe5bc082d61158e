/*
 * Lets the user share a program to Weibo as text, with an optional image taken from a snapshot or
 * the local image cache. onCreate fills the message from the intent extras, loads the image into
 * the preview and then picks one of two panels. If the Weibo singleton already holds a token and a
 * secret, the share panel shows at once. Otherwise the WebView runs the OAuth steps: BindWeiboTask
 * gets a request token, the callback URL's verifier is swapped for an access token, and then the
 * share panel replaces the WebView. Send posts through AsyncWeiboRunner with this activity as
 * listener, and every listener callback shows a toast and finishes on the UI thread.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Program;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.ResPool;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.RequestToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements the runner's RequestListener so the posts started by upload and update report back to
 * onComplete, onIOException or onError.
 */
public class ShareWeiboPage extends Activity implements AsyncWeiboRunner.RequestListener {

	private Button btCancel = null;
	private Button btSend = null;
	private TextView tvTitle = null;

	private LinearLayout llShare = null;
	private EditText etInfo = null;
	private TextView tvLimit = null;
	private ImageView ivImage = null;
	private CheckBox cbShareImage = null;

	private WebView webBindWeibo = null;
	private ProgressBar pbLoading = null;

	private int sendClickCount = 0;
    
	private static final String FROM = "xweibo";
	/**
	 * Passed as the callback to getRequestToken and matched again in shouldOverrideUrlLoading to
	 * catch the end of authorization.
	 */
	private static final String URL_ACTIVITY_CALLBACK = "weiboandroidsdk://TimeLineActivity";
	/**
	 * Holds the snapshot extra, or else a path derived from the cache; it stays null if the image
	 * URL is malformed.
	 */
	private String mPicPath = null;
	
	/**
	 * The counter shows how much of this limit is left, and send is disabled past it.
	 */
	public static final int WEIBO_MAX_LENGTH = 140; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_weibo_page);

		btCancel = (Button) findViewById(R.id.title_button_cancle);
		btSend = (Button) findViewById(R.id.title_button_send);
		tvTitle = (TextView) findViewById(R.id.title_share_weibo);

		llShare = (LinearLayout) findViewById(R.id.share_weibo);
		etInfo = (EditText) findViewById(R.id.share_info);
		tvLimit = (TextView) findViewById(R.id.share_info_limit);
		ivImage = (ImageView) findViewById(R.id.share_image);
		cbShareImage = (CheckBox) findViewById(R.id.share_image_or_not);

		webBindWeibo = (WebView) findViewById(R.id.weibo_web);
		pbLoading = (ProgressBar) findViewById(R.id.loading_web);

		webBindWeibo.getSettings().setJavaScriptEnabled(true);
		
		webBindWeibo.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
				//当地址加载完毕时，会调用这个方法收到progress=100消息
				if (webBindWeibo.isShown() && newProgress < 100) {
					pbLoading.setVisibility(View.VISIBLE);
				} else {
					pbLoading.setVisibility(View.GONE);
				}
			}
		});

		webBindWeibo.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				//是否是授权回调
				if (url.startsWith(URL_ACTIVITY_CALLBACK)) {
					String oauthVerifier = "";
					Uri uri = Uri.parse(url);
					oauthVerifier = uri.getQueryParameter("oauth_verifier");
					// With no verifier in the callback, the navigation is still consumed but
					// nothing else happens, so the blank WebView stays.
					if (oauthVerifier != null) {
						final Weibo weibo = Weibo.getInstance();
						weibo.addOauthverifier(oauthVerifier);
						//获取access_token
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									// This exchange goes over the network, which is why it runs in
									// doInBackground and not on the UI thread.
									weibo.generateAccessToken(ShareWeiboPage.this, null);
									return true;
								} catch (WeiboException e) {
									e.printStackTrace();
									return false;
								}
							}

							// Gets the access token off the UI thread before switching to the share panel. If
							// this throws, the WebView stays on screen and no success toast is shown.
							@Override
							protected void onPostExecute(Boolean ok) {
								if (!ok) {
									return;
								}
							
							webBindWeibo.setVisibility(View.GONE);
							llShare.setVisibility(View.VISIBLE);
							btSend.setVisibility(View.VISIBLE);
							tvTitle.setText(GlobalVar.g_Resources.getString(R.string.share));
							
					        Toast.makeText(ShareWeiboPage.this, GlobalVar.g_Resources.getString(R.string.bind_success), Toast.LENGTH_SHORT).show();
							}
						}.execute();
					}
					return true;
				}
				return false;
			}
		});

		//监听输入框信息
		etInfo.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, 120 characters gives 140 - 120 = 20 remaining and enables send,
				// while 150 characters shows 0 and disables it.
				String sp = etInfo.getText().toString();
				int i = sp.length();
				if(i <= WEIBO_MAX_LENGTH){
					i = WEIBO_MAX_LENGTH - i;
					if(!btSend.isEnabled()) btSend.setEnabled(true);
				}else{
					i = 0;
					if(btSend.isEnabled()) btSend.setEnabled(false);
				}
				tvLimit.setText(GlobalVar.g_Resources.getString(R.string.share_limit1) + String.valueOf(i) + GlobalVar.g_Resources.getString(R.string.share_limit2));
			}});
		
		//初始化信息
		Bundle bundle = this.getIntent().getExtras();
		// The message wraps the "name" extra between two string resources.
		String info = GlobalVar.g_Resources.getString(R.string.share_message1) + bundle.getString("name") + GlobalVar.g_Resources.getString(R.string.share_message2);
		etInfo.setText(info);
		
		// The "imagePath" extra is used as the item key for the EPG lookup, and the program is
		// only read when no snapshot is given.
		BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(bundle.getString("imagePath"));
		mPicPath = bundle.getString("snapshot");
		if(mPicPath == null){
			// The image server address plus the program's small image path forms the URL; the MD5
			// of the URL's file part, query included, names the cached file in the image cache
			// directory.
			String imgUrl = ((EpgServer) EpgServer.GetEpgServer()).getContextInfo().getImagSvrAddr() + program.getSmallImage1();
			Log.i("test", imgUrl);
			try {
				URL url = new URL(imgUrl);
				String cache = url.getFile();
				mPicPath = GlobalVar.GetImageCacheDir().getPath() + "/" + Debug.MD5Encode(cache);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		Log.i("test", mPicPath);
		//显示“分享”图片
		if (false == TextUtils.isEmpty(mPicPath))
		{
			byte[] imageBytes = null;
			// Kept in a field because the send handler checks this file's length to choose between
			// an image post and a text-only post.
			cachefile = new File(mPicPath);
			
			// An unreadable file leaves the preview empty, but mPicPath stays set.
			if (cachefile.canRead()) {
				// read from cache
				BufferedInputStream is = null;
				try {
					is = new BufferedInputStream(new FileInputStream(cachefile));
					// The buffer is sized to the file length and filled by a single read call.
					imageBytes = new byte[(int) cachefile.length()];
					is.read(imageBytes);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
							is = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if (imageBytes != null) {
					Bitmap bm = null;
					// Any decoding exception is treated as no image, so the preview stays blank
					// and the page is unaffected.
					try {
						bm = ResPool.BitmapWithBytes(imageBytes);
					} catch (Exception e) {
						bm = null;
					}
					
					if (bm != null) {
						Resources res = GlobalVar.g_Context.getResources();
						Drawable drawable = new BitmapDrawable(res, bm);
						if(drawable != null){
							ivImage.setBackgroundDrawable(drawable);
						}
					}
				}
			}
		}
		
		//初始化用户
		Weibo weibo = Weibo.getInstance();
		// Authorization is skipped only when the token and the secret are both non-empty;
		// otherwise the WebView panel and the title for the authorize step are shown.
		if(weibo.getAccessToken() != null && !TextUtils.isEmpty(weibo.getAccessToken().getToken()) && !TextUtils.isEmpty(weibo.getAccessToken().getSecret())){
			webBindWeibo.setVisibility(View.GONE);
			llShare.setVisibility(View.VISIBLE);
			btSend.setVisibility(View.VISIBLE);
			tvTitle.setText(GlobalVar.g_Resources.getString(R.string.share));
			
		}else{
			webBindWeibo.setVisibility(View.VISIBLE);
			llShare.setVisibility(View.GONE);
			btSend.setVisibility(View.GONE);
			tvTitle.setText(GlobalVar.g_Resources.getString(R.string.authorize));
			
			// Starts the OAuth flow that ends in the callback handled by shouldOverrideUrlLoading.
			new BindWeiboTask(weibo).execute();
		}
		
		//取消
		btCancel.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v){
	        	finish();
	        }});

		// getabslut path.
		Environment.getExternalStorageDirectory().getAbsolutePath();
		
        //发送微博：勾选图片且缓存图片存在时带图上传，否则只发文字
        btSend.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v){
	        	
	        	sendClickCount++;
	        	
	        	Weibo weibo = Weibo.getInstance();
	            try {
	                if(!TextUtils.isEmpty(weibo.getAccessToken().getToken())){
	                	// An image is uploaded only when the path is non-empty, the cached file
	                	// has content and the box is ticked; the empty lon and lat strings make
	                	// both helpers leave out location.
	                	if(!TextUtils.isEmpty(mPicPath) && cachefile.length() != 0 && cbShareImage.isChecked()){
						upload(weibo, Weibo.APP_KEY, mPicPath, etInfo.getText().toString(), "", "");
	                	}else{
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
	        }});
	}
	
	/**
	 * Gets a request token in the background, then points the WebView at the authorization page
	 * for that token.
	 */
	private class BindWeiboTask extends AsyncTask<Void, Void, Void>{
		Weibo mWeibo = null;
		RequestToken requestToken = null;
		
		public BindWeiboTask(Weibo weibo){
			mWeibo = weibo;
		}
		
		@Override
	    protected Void doInBackground(Void... params) {
			try {
				requestToken = mWeibo.getRequestToken(ShareWeiboPage.this, Weibo.APP_KEY, Weibo.APP_SECRET, URL_ACTIVITY_CALLBACK);
			} catch (WeiboException e) {
				// On failure the token is null, so onPostExecute only hides the spinner and the
				// WebView stays empty.
				requestToken = null;
				e.printStackTrace();
			}
			return null;
	    }
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
			if(requestToken != null){
				// The display parameter asks for the mobile layout of the authorization page.
				webBindWeibo.loadUrl(Weibo.URL_AUTHENTICATION + "?oauth_token=" + requestToken.getToken() + "&display=mobile");		
			}else{
				pbLoading.setVisibility(View.GONE);
			}
	    }
	}
	
	private File cachefile = null;
	/**
	 * Sends the local file path as "pic" with the status text; the request runs asynchronously, so
	 * the empty return value comes back at once and the outcome arrives through the listener
	 * methods.
	 */
	private String upload(Weibo weibo, String source, String file, String status, String lon, String lat)
			throws WeiboException {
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
		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(this, url, bundle, "POST", this);
		return "";
	}
	
	/**
	 * Same as upload without the "pic" parameter, posting to the text-only endpoint.
	 */
	private String update(Weibo weibo, String source, String status, String lon, String lat)
			throws MalformedURLException, IOException, WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon)) {
			bundle.add("lon", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}
		String url = Weibo.SERVER + "statuses/update.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(this, url, bundle, "POST", this);
		return "";
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the statistics service can track how long the page is
		// in use.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed and closes the page, and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			if(GlobalVar.g_Context == null)
				Log.i("share", "g_Context == null");
			else
				Log.i("share", "g_Context != null");
							
			finish();
		}else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}

	@Override
	public void onComplete(String response) {
		// The runner reports on its own thread; the toast needs the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareWeiboPage.this, GlobalVar.g_Resources.getString(R.string.share_success), Toast.LENGTH_SHORT).show();
				
				finish();
			}
		});
	}

	@Override
	public void onIOException(IOException e) {
		// A network failure shows the fail message and closes the page, the same as a completed
		// error.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareWeiboPage.this, GlobalVar.g_Resources.getString(R.string.share_fail), Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	public void onError(WeiboException e) {
		String msg = e.getMessage();
		// Keeps the text after the last colon and drops the last two characters; for example,
		// "code:bad token}}" gives "bad token".
		int begin = msg.lastIndexOf(":") + 1;
		int end = msg.length() - 2;
		final String ErrorMsg = msg.substring(begin, end);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareWeiboPage.this, ErrorMsg, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
