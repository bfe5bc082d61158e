// Stand-in for a part of the phone (device stand-in, test sources): on a phone no activity is an SDK
// sandbox activity. Robolectric cannot answer the package-manager call behind this check, which
// LocalActivityManager (ActivityGroup: TabContainer, BasePlayer) needs on SDK 35, so this shadow
// answers it. Name it in @Config(shadows = ...).
package com.lanvezo.device;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
