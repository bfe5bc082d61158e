/*
 * Packs navigation data into Bundles and hands them either to an activity started by a custom
 * action or to StartPlayerUtil for playback. switchToPage needs GlobalVar.g_Context and does
 * nothing without it. The three player overloads differ in the keys they set.
 */
package com.lanvezo.IPTVClient.UI.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.player.StartPlayerUtil;

public class SwitchToView {
	
	public static void SwitchToDetail(String strCategoryCode, String strItemCode, boolean bNews, int index) {
        try{
            // A null or empty item code skips the request silently.
            if (null != GlobalVar.g_Context && strItemCode != null && !strItemCode.equals("") ) {
                Bundle exData = new Bundle();
                // A null category is stored as an empty string, so the receiver always finds a
                // String under categoryCode.
                if(strCategoryCode == null)
                	exData.putString("categoryCode", "");
                else
                	exData.putString("categoryCode", strCategoryCode);
                	
                exData.putString("itemCode", strItemCode);
                exData.putBoolean("news", bNews);
                exData.putInt("index", index);
                
                exData.putString("src", "FirstPage");
                switchToPage("DetailPage", exData);
            }
        }
        catch(Exception e) {
            // Any exception is printed and swallowed, so the caller gets no failure signal.
            e.printStackTrace();
        }        
    }
	
	public static void SwitchToPlayer(Activity activity, final String strItemCode, final String strItemName, final int nEpsIndex, final int nTime, boolean bLive, boolean bNews, String categoryCode) {
		Bundle b = new Bundle();
		b.putString("itemcode", strItemCode);
		b.putString("itemname", strItemName);
		b.putInt("EpisodenIndex", nEpsIndex);
		b.putInt("Time", nTime);
		b.putBoolean("live", bLive);
		b.putBoolean("news", bNews);
		b.putString("categoryCode", categoryCode);
		// The global debug and rate-lock flags are read at call time and travel with the request.
		b.putBoolean("DebugInfo", GlobalVar.g_bDebug);
		b.putBoolean("lockRate", GlobalVar.g_bLockRate);
		StartPlayerUtil.switchToPlayer(activity, b);
	}	
	
	public static void SwitchToPlayer(Activity activity, final String strPlayUrl, boolean bLive, Bundle extras) {
		Bundle b = new Bundle();
		b.putString("play_url", strPlayUrl);
		b.putBoolean("live", bLive);
		b.putBoolean("DebugInfo", GlobalVar.g_bDebug);
		b.putBoolean("lockRate", GlobalVar.g_bLockRate);
		// putAll runs last, so same-named keys in extras replace play_url, live and the two flags.
		b.putAll(extras);
		StartPlayerUtil.switchToPlayer(activity, b);
	}	

	public static void SwitchToPlayer(Activity activity, final String programName, final String filename, final int duration) {
		// Unlike the other overloads, this one adds no DebugInfo or lockRate flags.
		Bundle b = new Bundle();
		b.putString("programName", programName);
		b.putString("filename", filename);
		b.putInt("duration", duration);
		StartPlayerUtil.switchToPlayer(activity, b);
	}
	
	/**
	* 切到相应界面
	* @param id 切换界面的ID
	* @param exData 传递的数据
	*/
	public static void switchToPage(String id, Bundle exData) {
		if (GlobalVar.g_Context != null) {
			Intent intent = new Intent();
			// With SINGLE_TOP, an instance of the target already at the top of the stack receives
			// the intent in onNewIntent instead of being created again.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction("com.lanvezo.StartNewActivity");
			// Only activities whose intent filter lists this package name as a category, with the
			// action above, match the intent.
			intent.addCategory(GlobalVar.g_Context.getPackageName());
			intent.putExtra("Id", id);
			intent.putExtra("Params", exData);
			GlobalVar.g_Context.startActivity(intent);
		}
	}  
}
