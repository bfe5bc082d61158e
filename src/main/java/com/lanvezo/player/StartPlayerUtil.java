/*
 * Launches the player screens with implicit intents: the action names the player, the app's
 * package name is added as a category, the single-top flag is set and the caller's bundle goes in
 * as extras. Started from GlobalVar.g_Context no result returns, while starting from an activity
 * uses request code 200233, the same code BasePlayer.exit returns. getLibVersion picks library
 * version 1 or 2 from the SDK level and processor.
 */
package com.lanvezo.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanvezo.Utilities.GlobalVar;

public class StartPlayerUtil {
	
	public final static String TAG = "StartPlayerUtil"; 
	 
	/**
	 * Both switchToPlayer overloads go to the video player, not to switchToAPlayer.
	 */
	public static void switchToPlayer(Bundle bundle) {
		switchToVPlayer(bundle);
	}
	
	public static void switchToPlayer(Activity componentActiviey, Bundle bundle){
		switchToVPlayer(componentActiviey, bundle);
	}
	
	private static void switchToVPlayer(Activity componentActiviey, Bundle bundle) {
		Intent intent = createIntent(bundle);
		componentActiviey.startActivityForResult(intent, 200233);
	}
	
	public static void switchToVPlayer(Bundle bundle) {
		Intent intent = createIntent(bundle);
		// Started through the global context, so no result is delivered back.
		GlobalVar.g_Context.startActivity(intent);
	}
	
	/**
	 * Same intent shape as createIntent, but with a different player action.
	 */
	public static void switchToAPlayer(Bundle bundle) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction("com.lanvezo.aplayer.PlayVideo");
		intent.addCategory(GlobalVar.g_Context.getPackageName());
		intent.putExtras(bundle);
		GlobalVar.g_Context.startActivity(intent);
	}
	
	private static Intent createIntent(Bundle bundle){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction("com.lanvezo.player.PlayVideo");
		intent.addCategory(GlobalVar.g_Context.getPackageName());
		intent.putExtras(bundle);
		return intent;
	}
	
	public static int getLibVersion() {
	    int libVersion = 2;

	        // Trace: SDK 14 or above gives 2; below 14, "ARMv6" in the processor info gives 1,
	        // anything else 2.
	        if (android.os.Build.VERSION.SDK_INT >= 14) {
	            Log.d(TAG, "Loading vlc2 for android 4.x");
	        } else {
	        	if (GlobalVar.GetProcessorInfo().indexOf("ARMv6") >= 0) {
	        		Log.d(TAG, "Loading vlc for android 2.x");
	        		libVersion = 1;
	        	} else {
	        		Log.d(TAG, "Loading vlc2 for android 4.x");
	        	}
	        }

	        return libVersion;
	}
}
