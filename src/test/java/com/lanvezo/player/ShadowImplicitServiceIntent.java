package com.lanvezo.player;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app (targetSdkVersion 10) binds its services by action and category, which a phone allows
 * to such an app; Robolectric refuses every intent without component or package. Name this in
 * {@code @Config(shadows = ...)} to let the app's own bindService calls through.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceIntent extends ShadowContextImpl {

	@Override
	@Implementation
	protected void validateServiceIntent(Intent service) {
	}
}
