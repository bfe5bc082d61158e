/*
 * Activity that shows one block of detail text for the item code carried in its launching Intent
 * or in a later one. prepareView must run first because it fetches both the TextView and the
 * IPlayDataService binder from the parent BasePlayer. updateVeiw then asks that binder for the
 * detail string and puts it in the view.
 */
package com.lanvezo.player.sideBar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.vplayer.R;

public class DetailPage extends Activity {
	private final String TAG = "DetailPage";
	private volatile IPlayDataService mBinder = null;
	private TextView tv = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		setContentView(R.layout.player_detail_layout);
		prepareView();
		updateVeiw(getIntent());
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Log.i(TAG, "onNewIntent");
		// reset has an empty body here, so a new Intent simply replaces the text.
		reset();
		updateVeiw(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i(TAG, "onResume");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void prepareView() {
		tv = (TextView)findViewById(R.id.detail_text);

		// The cast requires the page to be hosted inside a BasePlayer activity.
		mBinder = ((BasePlayer)getParent()).getBinder();
	}
	
	private void updateVeiw(Intent intent) {
		if(intent.getExtras() != null) {
			// Because the text starts empty, a RemoteException leaves the view blank. A null reply
			// is appended as the text "null".
			String detailstr = "";
			String itemcode = intent.getExtras().getString("itemCode");
			try {
				detailstr += mBinder.getDetailStr(itemcode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			tv.setText(detailstr);
		}
	}

	private void reset() {
	}
}
