// Stand-in for a part of the phone (device stand-in, test sources): a phone refuses a service intent
// without component or package only to apps that target Android 5.0 (API 21) or later, and warns
// the others. Robolectric refuses it always, so this shadow applies the phone's rule; the app
// (targetSdkVersion 10) binds its services by action. Name it in @Config(shadows = ...).
package com.lanvezo.device;

import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowPhoneContextImpl extends ShadowContextImpl {

	@Override
	@Implementation
	protected void validateServiceIntent(Intent service) {
		if (service.getComponent() == null && service.getPackage() == null) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				throw new IllegalArgumentException("Service Intent must be explicit: " + service);
			}
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
		}
	}
}
