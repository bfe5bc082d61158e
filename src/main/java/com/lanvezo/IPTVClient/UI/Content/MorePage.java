/*
 * Shows a six-row settings menu in which each row's index, stored as its view tag, picks both its
 * highlight drawable and the activity opened for it. Touch events show a pressed highlight. A
 * click clears every row, highlights the chosen one and asks the hosting TabContainer to start
 * that row's activity. Two optional checkboxes write debug and rate-lock flags into GlobalVar, and
 * the Back key is swallowed.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.Utilities.GlobalVar;

public class MorePage extends Activity {
	/**
	 * Rows and their labels share indices 0 to 5, so layout[i], tv[i] and subviewClass[i] must all
	 * describe the same entry.
	 */
	private RelativeLayout[] layout = new RelativeLayout[6];
	private TextView[] tv = new TextView[6];
	/**
	 * The order follows setting1 to setting6, so the row tagged 4 opens LocalPlaybackManagePage.
	 */
	private Class<?>[] subviewClass = { AboutPage.class, FeedBackPage.class,
			HelpPage.class, BindWeiboPage.class,
			LocalPlaybackManagePage.class, HistoryPage.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_page);

		layout[0] = (RelativeLayout) findViewById(R.id.setting1);
		layout[1] = (RelativeLayout) findViewById(R.id.setting2);
		layout[2] = (RelativeLayout) findViewById(R.id.setting3);
		layout[3] = (RelativeLayout) findViewById(R.id.setting4);
		layout[4] = (RelativeLayout) findViewById(R.id.setting5);
		layout[5] = (RelativeLayout) findViewById(R.id.setting6);

		tv[0] = (TextView) findViewById(R.id.setting_text1);
		tv[1] = (TextView) findViewById(R.id.setting_text2);
		tv[2] = (TextView) findViewById(R.id.setting_text3);
		tv[3] = (TextView) findViewById(R.id.setting_text4);
		tv[4] = (TextView) findViewById(R.id.setting_text5);
		tv[5] = (TextView) findViewById(R.id.setting_text6);

		header = getResources().getDrawable(R.drawable.setting_header_bg);
		center = getResources().getDrawable(R.drawable.setting_center_bg);
		footer = getResources().getDrawable(R.drawable.setting_footer_bg);

		// Tags are set before any listener is attached, because both handlers unbox the tag as an
		// Integer and would fail on a row without one.
		int coutn = layout.length;
		for (int i = 0; i < coutn; i++) {
			layout[i].setTag(i);
		}
		for (int i = 0; i < coutn; i++) {
			layout[i].setOnTouchListener(onTouchListener);
		}

		for (int i = 0; i < coutn; i++) {
			// The touch handler returns false, so a tap still reaches this click listener after
			// ACTION_UP.
			layout[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MorePage.this.switchToSubview(v);
				}
			});
		}

		// Either checkbox may be absent from the layout, hence the null checks; a missing box
		// leaves its GlobalVar flag unchanged.
		CheckBox debug = (CheckBox) findViewById(R.id.player_debug_switch);
		if (debug != null) {
			debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					GlobalVar.g_bDebug = isChecked;
				}
			});
		}

		CheckBox rate = (CheckBox) findViewById(R.id.player_rate_change);
		if (rate != null) {
			rate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					GlobalVar.g_bLockRate = isChecked;
				}
			});
		}
	}

	/**
	 * These are assigned in onCreate before any listener is attached, so touch handling never sees
	 * them null.
	 */
	private Drawable header = null;
	private Drawable center = null;
	private Drawable footer = null;

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int tag = (Integer) v.getTag();

			// A press shows the highlight, and lifting the finger, or a cancelled gesture, clears it
			// again.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Rows 0 and 3 get the header piece and rows 2 and 5 the footer piece, so the six
				// rows form two groups of three; rows 1 and 4 use the center piece.
				if (tag == 0 || tag == 3)
					layout[tag].setBackgroundDrawable(header);
				else if (tag == 2 || tag == 5)
					layout[tag].setBackgroundDrawable(footer);
				else
					layout[tag].setBackgroundDrawable(center);

				tv[tag].setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				layout[tag].setBackgroundColor(Color.TRANSPARENT);
				// 0xff28313d is the opaque resting text color, the same value switchToSubview
				// restores.
				tv[tag].setTextColor(0xff28313d);
			}
			// Returning false leaves the event unconsumed so the row's click listener still runs.
			return false;
		}
	};

	private void switchToSubview(View v) {
		int tag = (Integer) v.getTag();
		// Every row is reset first so that only the clicked row keeps a highlight.
		for (int i = 0; i < layout.length; i++) {
			layout[i].setBackgroundColor(Color.TRANSPARENT);
			tv[i].setTextColor(0xff28313d);
		}
		if (tag == 0 || tag == 3)
			layout[tag].setBackgroundDrawable(header);
		else if (tag == 2 || tag == 5)
			layout[tag].setBackgroundDrawable(footer);
		else
			layout[tag].setBackgroundDrawable(center);
		tv[tag].setTextColor(Color.WHITE);
		// For example, a tap on the third row (tag 2) gets the footer background and opens
		// HelpPage.
		Class<?> cls = this.subviewClass[tag];
		// An empty Bundle is passed. The cast means this page only works when embedded in a
		// TabContainer.
		Bundle exData = new Bundle();
		((TabContainer) this.getParent()).StartNewActivity(cls, exData);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the Baidu statistics service can time each visit.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes Back, so the key never finishes this page.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
