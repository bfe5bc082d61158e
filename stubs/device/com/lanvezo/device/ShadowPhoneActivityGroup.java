// Stand-in for a part of the phone (device stand-in, test sources): an ActivityGroup behaves as on a
// phone. Its getCurrentActivity() is the child its LocalActivityManager shows (Robolectric's
// ShadowActivityGroup answers null), and as an Activity it gets ShadowPhoneActivity's behaviour.
// Name it in @Config(shadows = ...) with ShadowPhoneActivity.
package com.lanvezo.device;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class ShadowPhoneActivityGroup extends ShadowPhoneActivity {

	@Implementation
	protected Activity getCurrentActivity() {
		return ((ActivityGroup) realActivity).getLocalActivityManager().getCurrentActivity();
	}
}
