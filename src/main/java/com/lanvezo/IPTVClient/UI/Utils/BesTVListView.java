package com.lanvezo.IPTVClient.UI.Utils;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * One day's schedule list inside BesTVLiveGallery. The gallery decides whether a drag is vertical
 * or horizontal and itself forwards MOVE, UP and CANCEL to the list on show, so the list must not
 * take the gesture: it handles DOWN but reports it unconsumed, and the rest of the gesture goes to
 * the gallery.
 */
public class BesTVListView extends ListView {

	public BesTVListView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 让父控件BesTVLiveGallery接收后续的触摸事件
			return false;
		}
		return ret;
	}
}
