/*
 * Wraps one shared Facebook SDK session for login, posting a feed and logout, each reporting to an
 * OnFacebookListener. The access token and expiry are kept in a private SharedPreferences file.
 * isSessionValid and login restore them from that file before checking validity, and a successful
 * login saves them back. The hosting Activity must forward its result to authorizeCallback so that
 * the authorize dialog can finish. The preferences handle used by logout is only set by
 * isSessionValid or login, so one of them must run first.
 */
package com.lanvezo.Utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanvezo.sns.R;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookUtil {
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * One static session shared by every caller; mAsyncRunner wraps this same instance.
     */
    private static Facebook facebook = new Facebook(APP_ID);
    private static String FILENAME = "AndroidSSO_data";
    /**
     * Assigned on each isSessionValid or login call and reused by the login and logout callbacks.
     */
    private static SharedPreferences mPrefs;
    private static AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
    public final static String TAG = "FacebookUtil";
    /**
     * A saved null token or zero expiry leaves the session's current values unchanged.
     */
    public static boolean isSessionValid(Activity activity)
    {
    	mPrefs = ((Activity) activity).getSharedPreferences(FILENAME, Context.MODE_PRIVATE);        
    	String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);

        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }

        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }
    	
        return facebook.isSessionValid();
    }
    /**
     * If the restored session is already valid, no dialog opens and the listener is not called.
     */
    public static void login(final Activity activity, final OnFacebookListener listener) {
    	mPrefs = ((Activity) activity).getSharedPreferences(FILENAME, Context.MODE_PRIVATE);        
    	String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);

        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }

        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }
        
        if (!facebook.isSessionValid()) {
            // Requests the like-reading and stream-publishing permissions; the outcome arrives via
            // authorizeCallback.
            facebook.authorize(activity, new String[] {"user_likes", "publish_stream"},
                    new Facebook.DialogListener() {
                        @Override
                        public void onComplete(Bundle values) {
                        	// Persists the new token and expiry so later restores can reuse them
                        	// without a new dialog.
                        	SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putString("access_token", facebook.getAccessToken());
                            editor.putLong("access_expires", facebook.getAccessExpires());
                            editor.commit();
                            Toast.makeText(activity, R.string.login_success, 5).show();
                            if(listener !=null) listener.OnLoginDone(true, null);
                        }

                        @Override
                        public void onFacebookError(FacebookError error) {
                        	Log.d(TAG, "login onFacebookError");
                            Toast.makeText(activity, R.string.login_failed, 5).show();
                            // Failures pass a short reason string ("FacebookError", "DialogError"
                            // or "Cancel") in place of null.
                            if(listener !=null) listener.OnLoginDone(false, "FacebookError");
                        }

                        @Override
                        public void onError(DialogError e) {
                        	Log.d(TAG, "login onError");
                            Toast.makeText(activity, R.string.login_failed, 5).show();
                            if(listener !=null) listener.OnLoginDone(false, "DialogError");
                        }

                        @Override
                        public void onCancel() {
                        	Log.d(TAG, "login onCancel");
                            Toast.makeText(activity, R.string.cancel, 5).show();
                            if(listener !=null) listener.OnLoginDone(false, "Cancel");
                        }
                    });
        }
    }
     
    public static void postFeed(final Context activity, Bundle params, final OnFacebookListener listener) {
        // The validity result is discarded, so the feed dialog opens whether or not the session is
        // valid.
        facebook.isSessionValid();
        // Opens the "feed" dialog with the caller's params and maps each outcome to
        // OnPostFeedDone.
        facebook.dialog(activity, "feed", params, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
            	Log.d(TAG, "postFeed onComplete");
            	Toast.makeText(activity, R.string.share_success, 5).show();
            	if(listener !=null) listener.OnPostFeedDone(true, null);
            }

            @Override
            public void onFacebookError(FacebookError e) {
            	Log.d(TAG, "postFeed onFacebookError");
            	Toast.makeText(activity, R.string.share_fail, 5).show();
            	Log.d(TAG, "listener = "+listener);
            	if(listener !=null) listener.OnPostFeedDone(false, "FacebookError");
            }

            @Override
            public void onError(DialogError e) {
            	Log.d(TAG, "postFeed OnError");
            	Toast.makeText(activity, R.string.share_fail, 5).show();
            	Log.d(TAG, "listener = "+listener);
            	if(listener !=null) listener.OnPostFeedDone(false, "DialogError");
            }

            @Override
            public void onCancel() {
            	Log.d(TAG, "postFeed onCancel");
            	Toast.makeText(activity, R.string.cancel, 5).show();
            	if(listener !=null) listener.OnPostFeedDone(false, "Cancel");
            }
        });
    }
    
    public static void logout(final Context activity, final OnFacebookListener listener) {
       
            mAsyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() {
                @Override
                public void onComplete(String response, Object state) {
                    // Clears the whole preferences file, removing both the saved token and its
                    // expiry.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.clear();
                    editor.commit();
                   if(listener !=null) listener.OnLogoutDone(true, null);
                }

                @Override
                public void onIOException(IOException e, Object state) {
                    // Each logout failure type is reported as its exception name, and the saved
                    // preferences are kept.
                    if(listener !=null) listener.OnLogoutDone(false, "IOException");
                }

                @Override
                public void onFileNotFoundException(FileNotFoundException e,
                        Object state) {
                	if(listener !=null) listener.OnLogoutDone(false, "FileNotFoundException");
                }

                @Override
                public void onMalformedURLException(MalformedURLException e,
                        Object state) {
                	if(listener !=null) listener.OnLogoutDone(false, "MalformedURLException");
                }

                @Override
                public void onFacebookError(com.facebook.android.FacebookError e, Object state) {
                	if(listener !=null) listener.OnLogoutDone(false, "FacebookError");
                }

            });
        
    }
    public static void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
    	// Passes the Activity result to the SDK so the pending login listener receives its
    	// outcome.
    	facebook.authorizeCallback(requestCode, resultCode, data);
    }
}
