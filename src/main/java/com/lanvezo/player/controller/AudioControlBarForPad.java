/*
 * Extends the control bar with four buttons that act as a toggle group: at most one is selected,
 * clicking the selected one clears it, and each click is reported by button index to an optional
 * OnButtonClickListener. The constructor swaps in the pad layout and pad dimensions before init()
 * builds the view, and it lengthens both animations. Buttons are bound by index in
 * initControllerView. Their click listeners are removed while the bar hides and restored when it
 * appears, so a hidden bar reports no clicks.
 */
package com.lanvezo.player.controller;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvezo.vplayer.R;

public class AudioControlBarForPad extends AudioControlBar implements View.OnClickListener {
	
	private final String TAG = "AudioControlBarForPad";
	
	private LinearLayout mCtrlBtnLayout = null;
	
	private Button[] btn = new Button[4];
	
	private OnButtonClickListener mOnButtonClickListener;
	
	/**
	 * Index of the selected button, or -1 when none is selected.
	 */
	private int curSeleted = -1;

	public AudioControlBarForPad(Context context, LinearLayout root) {
		super(context, root);
		// Takes effect because the base class inflates only in init(), after this constructor. The
		// animations built by the base constructor keep the offset from the phone radius; only
		// their durations change below.
		ID_CONTROLLER_VIEW_LAYOUT = R.layout.player_control_bar_for_pad;
		
		mRadius = mContext.getResources().getDimensionPixelSize(R.dimen.video_control_bar_radius_for_pad);
        mSeekerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.video_seekbar_radius_for_pad);
        mThumbHeight = mContext.getResources().getDimensionPixelSize(R.dimen.handler_volumn_controller_height_for_pad);
        
        Log.i(TAG, "mRadius = " + mRadius);
        Log.i(TAG, "mSeekerRadius = " + mSeekerRadius);
        
        animHide.setDuration(450);
        animAppear.setDuration(450);
	}
	
	@Override
    protected void initControllerView(View v) {
        
		super.initControllerView(v);

        mCtrlBtnLayout = (LinearLayout) v.findViewById(R.id.video_control_button_layout);
        
        // If the button layout is missing, every btn slot stays null. The setters that index btn
        // without a null check then need the buttons bound.
        if (mCtrlBtnLayout != null) {
	        // Buttons are found at R.id.button1 plus the index, so the four button ids must be
	        // consecutive in R. Each button's id is then replaced by its index 0 to 3, which
	        // onClick reads back; the layout ids no longer match afterwards.
	        for (int i=0; i<btn.length; i++) {
		        btn[i] = (Button) mCtrlBtnLayout.findViewById(R.id.button1+i);
		        btn[i].setId(i);
		        btn[i].setSelected(false);
		        btn[i].setOnClickListener(this);
	        }
        }
    }
	
	/**
	 * Same show and hide logic as the base class. Click listeners are toggled in the same
	 * branches, which run only when the shown state changes.
	 */
	public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
	        if (!this.isShown()) {
		        if (animAppear != null) {
			        for (int i=0; i<btn.length; i++) {
				        if (btn[i] != null) {
				        	btn[i].setOnClickListener(this);
				        }
			        }
		        	m_llParent.startAnimation(animAppear);
		        }
	        }
        }

        if (visibility == View.GONE || visibility == View.INVISIBLE) {
	        if (this.isShown()) {
		        if (animHide != null) {
			        for (int i=0; i<btn.length; i++) {
				        if (btn[i] != null) {
				        	btn[i].setOnClickListener(null);
				        }
			        }
		        	m_llParent.startAnimation(animHide);
		        }
	        }
        }
        m_llParent.setVisibility(visibility);
	}
	
	/**
	 * Both callbacks receive the button and its index 0 to 3. onClickListener fires when a button
	 * becomes selected, and onClickWithCheckedListener fires when the selected button is clicked
	 * again.
	 */
	public interface OnButtonClickListener {
		public void onClickListener(View v, int id);
		public void onClickWithCheckedListener(View v, int id);
	}
	
	public void setOnButtonClickListener(OnButtonClickListener l) {
		mOnButtonClickListener = l;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// With no listener registered, a click changes no selection state. Example: with button 2
		// selected, clicking 1 clears 2, selects 1 and reports onClickListener(v, 1). Clicking 1
		// again sets curSeleted to -1 and reports onClickWithCheckedListener(v, 1).
		if (mOnButtonClickListener != null) {
			if (v.isSelected()) {
				v.setSelected(false);
				curSeleted = -1;
				mOnButtonClickListener.onClickWithCheckedListener(v, id);
			} else {
				clearBtnCheck();
				v.setSelected(true);
				curSeleted = id;
				mOnButtonClickListener.onClickListener(v, id);
			}
		}
	}

	/**
	 * Always 4, the fixed array length.
	 */
	public int getBtnCount() {
		return btn.length;
	}
	
	public void clearBtnCheck() {
		// For -1 or an out-of-range index, the only effect is resetting curSeleted.
		if (curSeleted >= 0 && curSeleted < btn.length) {
			if (btn[curSeleted] != null) {
				btn[curSeleted].setSelected(false);
			}
		}
		curSeleted = -1;
	}
	
	public int getCurSeleted() {
		return curSeleted;
	}
	
	public void setBtnEnabled(boolean enabled) {
		
		for (Button button : btn) {
			if (button != null) {
				button.setEnabled(enabled);
			}
		}
	}
	
    public void setBtnEnabled(int type) {
		
		// Only ever enables buttons. Type 1 enables buttons 0 to 2, types 2 and 3 enable all four,
		// and 0 or any other value leaves every button as it was.
		switch (type) {
			case 1:
				btn[0].setEnabled(true);
				btn[1].setEnabled(true);
				btn[2].setEnabled(true);
				break;
			case 3:
			case 2:
				btn[0].setEnabled(true);
				btn[1].setEnabled(true);
				btn[2].setEnabled(true);
				btn[3].setEnabled(true);
				break;
				
			case 0:
			default:
				break;
		}
	}
	
	public void setBtnEnabled(int id, boolean enabled) {

		// Ids outside 0 to 3 are ignored. A valid id still needs its button bound by init().
		if (id >= 0 && id < btn.length) {
			btn[id].setEnabled(enabled);
		}
	}
	
	public void setBtnText(int id, String str) {

		if (id >= 0 && id < btn.length) {
			btn[id].setText(str);
		}
	}
}
