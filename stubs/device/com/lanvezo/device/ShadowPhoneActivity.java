// Stand-in for a part of the phone (device stand-in, test sources): activities behave as on a phone
// where Robolectric's ShadowActivity differs. A child of an ActivityGroup (started by its
// LocalActivityManager) has its group as getParent(), and its finish() finishes the group, as
// Activity does; Robolectric answers null and only marks the child. It also notes which activity
// asked for each start, so the Device hands results back to that activity (or group child). Name it
// in @Config(shadows = ...).
package com.lanvezo.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowPhoneActivity extends ShadowActivity {
	/** The activity that started each intent (by identity), until the Device takes it. */
	static final Map<Intent, Activity> requesters = Collections.synchronizedMap(new IdentityHashMap<Intent, Activity>());

	@Resetter
	public static void reset() {
		requesters.clear();
	}

	@Override
	@Implementation
	protected Activity getParent() {
		Activity p = super.getParent();
		return p != null ? p : reflector(ActivityFields.class, realActivity).getParent();
	}

	@Override
	@Implementation
	protected void finish() {
		Activity p = reflector(ActivityFields.class, realActivity).getParent();
		if (p != null) {
			p.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}

	@Implementation
	protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		requesters.put(intent, realActivity);
		reflector(ActivityFields.class, realActivity).startActivityForResult(intent, requestCode, options);
	}

	/** The embedded id of a group's child (results for it go through the group), else null. */
	static String embeddedId(Activity a) {
		return reflector(ActivityFields.class, a).getEmbeddedId();
	}

	@ForType(Activity.class)
	interface ActivityFields {
		@Accessor("mParent")
		Activity getParent();

		@Accessor("mEmbeddedID")
		String getEmbeddedId();

		@Direct
		void startActivityForResult(Intent intent, int requestCode, Bundle options);
	}
}
