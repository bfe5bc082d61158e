package com.lanvezo.IPTVClient.UI.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Banner gallery of the first page. A fling moves exactly one banner, whatever its speed.
 */
public class RecommendGallery extends Gallery {

	public RecommendGallery(Context context) {
		super(context);
	}

	public RecommendGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecommendGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The fling is turned into one D-pad step, as BesTVLiveGallery does for fast flings: a finger
	 * moving right (positive velocityX) shows the previous banner, moving left the next one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int kEvent;
		if (velocityX > 0) {
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(kEvent, null);
		return true;
	}
}
