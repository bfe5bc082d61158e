/*
 * Shared base for player screens. onCreate wires a double-tap gesture, global setup,
 * keep-screen-on and the controller, while subclasses supply mPlayerAdapter and
 * mPlayDataServiceAdapter. getVideoData turns launch extras into a playback type, after which a
 * subclass plays a local file, a direct URL or service-provided data, with dialogs for mobile
 * data, no network, login and unpaid content. exit stops playback, records history and returns the
 * launch extras to the caller; onDestroy unbinds the service and ends the process.
 */
package com.lanvezo.player;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.iptv.plugin.aidl.PlayData;
import com.lanvezo.player.adapter.PlayDataServiceAdapter;
import com.lanvezo.player.adapter.PlayerAdapter;
import com.lanvezo.player.controller.PlayerController;
import com.lanvezo.player.controller.PlayerControllerFactory;
import com.lanvezo.vplayer.R;

public abstract class BasePlayer extends ActivityGroup {
    /**
     * getVideoData only ever picks among LIVE, NEWS, LOCAL, VOD and URL; playEpisode checks for
     * EPISODE.
     */
    public static final int TYPE_VOD = 1;
    public static final int TYPE_EPISODE = 2;
    public static final int TYPE_NEWS = 3;
    public static final int TYPE_LIVE = 4;
    public static final int TYPE_LOCAL = 5;
    public static final int TYPE_RADIO = 6;
    public static final int TYPE_URL = 7;
    public static final int TYPE_ERROR = 8;
    
    protected PlayerAdapter mPlayerAdapter;
    protected PlayDataServiceAdapter mPlayDataServiceAdapter;
    
    protected PlayerController mController;

    protected int mType = TYPE_VOD;
    
    /**
     * Ids that onCreateDialog maps to its own dialogs; any other id goes to the superclass.
     */
    public static final int DIALOG_MOBILE_NET = 0;
    public static final int DIALOG_NOT_NET = 1;
    public static final int DIALOG_NOT_LOGIN = 2;

    public static final int AUTH_FAILED = 3;
    
    private GestureDetector mGestureScanner;
    /**
     * Request code for the order screen started from authError; onActivityResult acts only on this
     * code.
     */
    private static final int reqCode = 0x0064;
    private static final String TAG = "BasePlayer";
    /**
     * Created in onCreate on the UI thread and used to delay finish after a failed order.
     */
    private Handler mHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Double tap switches the display mode; onTouchEvent routes every touch through this
        // detector.
        mGestureScanner = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener(){
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        mPlayerAdapter.changeDisplayMode();
                        return true;
                    }
                });
        
        GlobalVar.InitGlobalVar(this);
        // The flag is reset on every player start after GlobalVar is initialised with this
        // activity.
        GlobalVar.g_bvlc = false;
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler = new Handler();
        mController = PlayerControllerFactory.createVideoController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null checks are needed because the adapter is assigned by the subclass and may not exist
        // yet.
        if(mPlayerAdapter != null) mPlayerAdapter.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mPlayerAdapter != null) mPlayerAdapter.suspend();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Local playback never connects to the data service, so unbinding is done only for other
        // types with an adapter.
        if(mType != TYPE_LOCAL 
            && mPlayDataServiceAdapter != null)
        {
            mPlayDataServiceAdapter.unbindPlayDataService();
        }
        
        // Ending the process right after unbinding means no static state, including GlobalVar,
        // survives into the next start.
        android.os.Process.killProcess(android.os.Process.myPid()); 
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and the volume keys are always consumed; every other key falls through to the
        // superclass.
        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press counts, so holding back does not call exit repeatedly.
                if(event.getRepeatCount() == 0) exit();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The volume keys call the adapter without a null check, so it must be set before
                // key input arrives.
                mPlayerAdapter.volumeUp();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mPlayerAdapter.volumeDown();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        return mGestureScanner.onTouchEvent(event);  
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case BasePlayer.DIALOG_MOBILE_NET:
            dialog = createMobileNetAlertDlg();
            break;
        case BasePlayer.DIALOG_NOT_NET:
            dialog = createNoNetworkAlertDlg();
            break;
        case BasePlayer.DIALOG_NOT_LOGIN:
            dialog = createNotLoginAlertDlg();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * OK opens the login page by the "<package>.loginpage" action with the package name as
     * category and then finishes the player, so it does not wait for a login result; Cancel just
     * finishes.
     */
    private Dialog createNotLoginAlertDlg() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.notice)
            .setMessage(R.string.not_login)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(getPackageName() + ".loginpage");
                    intent.addCategory(getPackageName());
                    BasePlayer.this.startActivityForResult(intent, 0);
                    BasePlayer.this.finish();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    dialog.cancel();
                    BasePlayer.this.finish();
                }
            })
        .create();
    }
    
    /**
     * The only choice closes the player, since nothing can play without a network.
     */
    private Dialog createNoNetworkAlertDlg() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.notice)
            .setMessage(R.string.auth_network_disable)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    BasePlayer.this.finish();
                }
            })
        .create();
    }

    /**
     * Cancel closes the player; accepting continues through playByDataService.
     */
    private Dialog createMobileNetAlertDlg() {
        return  new AlertDialog.Builder(this)
            .setTitle(R.string.notice)
            .setMessage(R.string.IS_3G)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    BasePlayer.this.finish();
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    // Accepting mobile-data playback goes on as a normal start: the subclass made
                    // mPlayDataServiceAdapter before showing this dialog.
                    playByDataService();
                }
            })
        .create();
    }

    /**
     * Stops playback first, then, when a data service adapter exists, saves the history record and
     * uploads the access log before finishing.
     */
    protected void exit() {
        mPlayerAdapter.stop();
        
        if (mPlayDataServiceAdapter != null) {
            mPlayDataServiceAdapter.saveHistoryRecord();
            mPlayDataServiceAdapter.uploadAccessLog();
        }
        Intent intent = new Intent();
        // Copying the launch extras back lets the caller see which item it started.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        // 200233 is also the request code StartPlayerUtil uses when launching from an activity.
        setResult(200233, intent);
        finish();
    }

    /**
     * Sets mType from extras, hands the programme info (name, category code, duration) to the
     * controller, and returns "play_url", or null. With no extras, mType keeps its
     * previous value. Precedence: live, then news, then local, else VOD; a non-null play_url
     * overrides all as TYPE_URL.
     */
    protected String getVideoData() {
        String mUri = null;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras == null) {
            return mUri;
        }
        
        Bundle parameter = new Bundle();
        if (extras.getBoolean("live", false)) {
            mType = TYPE_LIVE;
            String livename = extras.getString("channelname");
            if(!TextUtils.isEmpty(livename)){
                parameter.putString("programName", livename);
            }
        }else if (extras.getBoolean("news", false)) {
            mType = TYPE_NEWS;
            String programCategoryCode = extras.getString("categoryCode");
            parameter.putString("categoryCode", programCategoryCode);
        }else{
        	String mProgramName = extras.getString("programName");
        	String mFileName = extras.getString("filename");
        	int mDuration = extras.getInt("duration");
        	// Local needs all three values: programName "A", filename "/f.mp4" and duration 0 fail
        	// the test and give VOD.
        	if (mProgramName != null && mFileName != null && mDuration != 0) {
        		mType = TYPE_LOCAL;
        		parameter.putString("programName", mProgramName);
        		parameter.putInt("duration", mDuration);
        	}else {
        		mType = TYPE_VOD;
        	}
        }
        // A play_url overrides any earlier choice; for example live=true with play_url set ends as
        // TYPE_URL, with channelname as programName when present.
        mUri = extras.getString("play_url");
        
        if (mUri != null) {
        	mType = TYPE_URL;
            String livename = extras.getString("channelname");
            if(!TextUtils.isEmpty(livename)){
                parameter.putString("programName", livename);
            }
        }
        // No PlayData exists at this point, so only the type and the parameter bundle reach the
        // adapter.
        mPlayerAdapter.setProgramInfo(null, mType, parameter);
        
        return mUri;
    }

    /**
     * True only for an active mobile connection; no network (null info) also returns false, the
     * same as Wi-Fi.
     */
    protected boolean isMobileNet() {
        ConnectivityManager mConnMananger =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = mConnMananger.getActiveNetworkInfo();
        if(netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_MOBILE)
            return true;
        
        return false;
    }

    protected void playLocalFile() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null) {
            String url = extras.getString("filename");
            int duration =extras.getInt("duration");
            // The duration extra is multiplied by 1000, so 90 becomes 90000; local files always
            // start at position 0.
            mPlayerAdapter.setDuration(duration*1000);
            mPlayerAdapter.setPlayUrl(url, 0);
        }
    }

    protected void playUrl(String url) {
    	Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
    	// "Time" is the start position, 0 when absent, passed to the adapter unchanged.
    	int pos = extras.getInt("Time", 0);
    	
        mPlayerAdapter.setPlayUrl(url,pos);
    }
    
    /**
     * The service adapter receives this activity's launch intent.
     */
    protected void playByDataService() {
        mPlayDataServiceAdapter.connectToPlayDataService(getIntent());
    }
    
    public void playEpisode(int nEpisodenIndex) {
        
        // Only the episode type refreshes the program info from the service's PlayData before the
        // URL for the index is requested.
        if(mType == BasePlayer.TYPE_EPISODE){
            PlayData data = mPlayDataServiceAdapter.getPlayData();
            mPlayerAdapter.setProgramInfo(data, mType, null);
        }
        
        mPlayDataServiceAdapter.getEpisodePlayUrl(nEpisodenIndex);
    }
    
    /**
     * OK starts the order screen with the clip and item codes under reqCode, and the outcome
     * arrives in onActivityResult; Cancel closes the player.
     */
    protected void authError(final String itemCode , final String videoCode) {
    	new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.notice))
		.setCancelable(false)
		.setMessage(R.string.not_ordered)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent orderintent = new Intent();
				Bundle bd = new Bundle();
				bd.putString("clipcode", videoCode);
				bd.putString("itemcode", itemCode);
				orderintent.putExtras(bd);
				orderintent.setAction("android.intent.action.orderdialog");
				BasePlayer.this.startActivityForResult(orderintent, reqCode);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                BasePlayer.this.finish();
            }
        }).show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and any result besides OK or canceled are ignored.
        if(requestCode == reqCode){
            switch(resultCode){
            case Activity.RESULT_OK:{
                String playurl = data.getExtras().getString("playurl");
                
                int pos = 0;
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if(extras != null){
                    // On a successful order, playback starts at the launch intent's "Time"
                    // position, or 0 without extras.
                    pos = getIntent().getExtras().getInt("Time",0);
                }
                Log.i("Vplayer here", "playurl is:" + playurl);
                mPlayerAdapter.setPlayUrl(playurl,pos);
                
                Toast.makeText(this, "Order sucessfully", 3).show();
                break;
            }
            case Activity.RESULT_CANCELED: {
            	Toast.makeText(this, "Order failed", 3).show();
                Log.i("Vplayer here", "order failed!");
                
                // After a failed order the player closes 500 ms later, not at once.
                mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BasePlayer.this.finish();
					}
                }, 500);
                break;
            }
            }
        }
    }
    /**
     * Needs mPlayDataServiceAdapter to be set, as does getCurEpsIndex.
     */
    public IPlayDataService getBinder(){
        return mPlayDataServiceAdapter.getBinder();
    }
    public PlayerController getPlayerController(){
        return mController;
    }
    public int getCurEpsIndex(){
        return mPlayDataServiceAdapter.getCurEpsIndex();
    }
    protected abstract void releaseRes();
}
