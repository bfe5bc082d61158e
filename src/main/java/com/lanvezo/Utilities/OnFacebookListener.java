package com.lanvezo.Utilities;

/**
 * Listen callback for Facebook share action
 *
 */
public interface OnFacebookListener {
	
	void OnLoginDone(boolean suc, String userid);
	
	void OnLogoutDone(boolean suc, String userid);
	
	void OnPostFeedDone(boolean suc, String userid);
	
}
