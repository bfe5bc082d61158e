/*
 * Extends Gallery so that horizontal flings step one item through DPAD key handling, and touch
 * gestures are shared with the BesTVListView adapter item at the centred position. onTouchEvent
 * decides on the first move past a 30-pixel radius whether a drag is vertical, given to the list,
 * or horizontal, kept by the gallery, and records that in m_nState. The decision then controls how
 * onFling and the up or cancel handling behave. getChildStaticTransformation tracks which child
 * sits at the centre computed in onSizeChanged, stores its position and reports changes to the
 * custom listener. Adapter items must be BesTVListView instances, and each child's tag must be its
 * Integer position.
 */
package com.lanvezo.IPTVClient.UI.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import com.lanvezo.IPTVClient.UI.R;

public class BesTVLiveGallery extends Gallery {
	public interface OnItemSelectedListener {
		void onItemSelected(BesTVLiveGallery parent, View view, int position, long id);
		void onNothingSelected(BesTVLiveGallery parent);
	}
	
    //to know the current center of coverflow
    private int mCoveflowCenter;
    /**
     * Animation durations in milliseconds: short for touch-driven scrolling, long for a fling that
     * steps one item.
     */
    private final int mAnimationDurationShort = 100;
    private final int mAnimationDurationLong = 600;
    /**
     * Replaced in onSizeChanged by 1.5 times the content width, so 400 px/s applies only before
     * the first layout.
     */
    private int swipe_threshold_veloicty = 400;
    /**
     * Stays -1 until a child is found at the centre, and every forwarding to the list checks for
     * that.
     */
    private int m_nPosition = -1;
    private float x, y;
    /**
     * 0 means no direction decided yet, 1 means a vertical drag owned by the list, and 2 means a
     * horizontal drag owned by the gallery.
     */
    public int m_nState = 0;

    private OnItemSelectedListener mOnItemSelectedListener;

	public BesTVLiveGallery(Context context) {
		super(context);
	}

	public BesTVLiveGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BesTVLiveGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
    public boolean onFling(android.view.MotionEvent e1,
    		android.view.MotionEvent e2,
            float velocityX, float velocityY) {
    	boolean ret = true;
    	Log.i("onFling", "m_nState = " + m_nState);
    	Log.i("onFling", "velocityX = " + velocityX);
    	Log.i("onFling", "swipe_threshold_veloicty = " + swipe_threshold_veloicty);
		// With a content width of 800 the threshold is 1200, so velocityX 1500 steps one item with
		// the 600 ms animation, while 900 falls through to a normal fling with the 100 ms
		// animation.
		if (m_nState == 1){
			// vertical scrolling in progress: ignore horizontal velocity
			ret = super.onFling(e1, e2, 0, velocityY);
		}else if (velocityX > swipe_threshold_veloicty){
    		//向左 Left  KeyEvent.KEYCODE_DPAD_LEFT
    		int kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
    		Log.i("wzx1", "kEvent = " + kEvent);
    		setAnimationDuration(mAnimationDurationLong);
    		// The event argument is null, so the key handling must not read it.
    		onKeyDown(kEvent, null);
		}else if (velocityX < -swipe_threshold_veloicty){
    		//向右 Right KeyEvent.KEYCODE_DPAD_RIGHT
    		int kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
    		Log.i("wzx1", "kEvent = " + kEvent);
    		setAnimationDuration(mAnimationDurationLong);
    		onKeyDown(kEvent, null);
    	}else{
    		setAnimationDuration(mAnimationDurationShort);
    		ret = super.onFling(e1, e2, velocityX, velocityY);
    	}
    	return ret;
          
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
    	Log.i("wzx1", "m_nPosition = " + m_nPosition);
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	Log.i("wzx1", "MotionEvent.ACTION_DOWN");
        	// Each gesture starts undecided, and the down point is the origin for the distance
        	// test in ACTION_MOVE.
        	setAnimationDuration(mAnimationDurationShort);
        	m_nState = 0;
            x = event.getX();
            y = event.getY();
            ret = super.onTouchEvent(event);
            break;
        case MotionEvent.ACTION_UP:
        	Log.i("wzx1", "MotionEvent.ACTION_UP");
        	// In states 0 and 1 the list also receives the release. In state 1 the gallery's own
        	// drag was already cancelled, so it does not see the event.
        	if ((m_nState == 0 || m_nState == 1) && m_nPosition >= 0 && getAdapter() != null) {
        		BesTVListView lv = (BesTVListView)getAdapter().getItem(m_nPosition);
        		if (lv != null) {
        			lv.onTouchEvent(event);
        		}
        		if (m_nState == 1)
        			break;
        	}
        	ret = super.onTouchEvent(event);
        	break;
        case MotionEvent.ACTION_CANCEL:
        	Log.i("wzx1", "MotionEvent.ACTION_CANCEL");
        	if ((m_nState == 0 || m_nState == 1) && m_nPosition >= 0 && getAdapter() != null) {
        		BesTVListView lv = (BesTVListView)getAdapter().getItem(m_nPosition);
        		if (lv != null) {
        			lv.onTouchEvent(event);
        		}
        		if (m_nState == 1)
        			break;
        	}
        	ret = super.onTouchEvent(event);
        	break;
        case MotionEvent.ACTION_MOVE:
        	Log.i("wzx1", "MotionEvent.ACTION_MOVE" + m_nState);
            float x_diff = event.getX() - x;
            float y_diff = event.getY() - y;
            // 900 is 30 squared. For dx 20 and dy 25 the distance squared is 1025, and 20 < 25*1.3
            // = 32.5, so the drag becomes vertical. A move of 10,10 is consumed with no effect.
            if(x_diff * x_diff + y_diff * y_diff > 900) {
            	// && binds tighter than ||, so once the state is 1 every later move goes to the
            	// list whatever its direction.
            	if (m_nState == 1 || m_nState == 0 && Math.abs(x_diff) < Math.abs(y_diff) * 1.3f) {
            		if (m_nState == 0) {
            			// A synthetic CANCEL ends the gallery's own drag before the list takes over.
            			// The action is set back to MOVE for the list.
            			event.setAction(MotionEvent.ACTION_CANCEL);
                		super.onTouchEvent(event);
            		}
            		if (m_nPosition >= 0 && getAdapter() != null) {
	                	BesTVListView lv = (BesTVListView)getAdapter().getItem(m_nPosition);
	                	event.setAction(MotionEvent.ACTION_MOVE);
	                	if (lv != null) {
	                		lv.onTouchEvent(event);
	                	}
	            	}
            		m_nState = 1;
            	}
            	else {
            		// The list gets an UP to end any gesture it had begun before the gallery takes
            		// the drag.
            		if (m_nState == 0 && m_nPosition >= 0 && getAdapter() != null) {
	                	BesTVListView lv = (BesTVListView)getAdapter().getItem(m_nPosition);
	                	event.setAction(MotionEvent.ACTION_UP);
	                	if (lv != null) {
	                		lv.onTouchEvent(event);
	                	}
	            	}
                	m_nState = 2;
                    // The action may have been changed to UP above, so it is set back before the
                    // gallery processes the move.
                    event.setAction(MotionEvent.ACTION_MOVE);
                    ret = super.onTouchEvent(event);
            	}
            }
            break;
        default:
        	Log.i("wzx1", "event.getAction() = " + event.getAction());
        	ret = super.onTouchEvent(event);
        	break;
        }
    	
        return ret;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is always false, whether or not the superclass handled the key.
		super.onKeyDown(keyCode, event);
		Log.i("wzx1", "keyCode = " + keyCode);
		return false;
	}
	
	public int getPosition(){
		return m_nPosition;
	}
	
	public int getState(){
		return m_nState;
	}

	private int getCenterOfCoverflow() {
		// With width 800 and padding 20 left and 40 right, this gives 370 + 20 = 390.
		return (getWidth() - getPaddingLeft() - getPaddingRight())/2 + getPaddingLeft();
	}
	
	private int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth()/2;
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = getCenterOfView(child);
		// Throws if a child has no Integer tag.
		int position = (Integer)child.getTag();
		// the child closest to the center becomes the selected item
		if (Math.abs(childCenter - mCoveflowCenter) < getResources().getDimension(R.dimen.sub_live_review_gallery_spacing)/2)
		{
			// The listener fires only when the centred position changes, not on every redraw of
			// the same child.
			if (position != getPosition()) {
				m_nPosition = position;
				if (mOnItemSelectedListener != null) {
					if (m_nPosition >= 0) {
	    	        	View v = getSelectedView();
	    	        	mOnItemSelectedListener.onItemSelected(this, v, m_nPosition, getAdapter().getItemId(m_nPosition));
					}
        			else {
        				mOnItemSelectedListener.onNothingSelected(this);
        			}
				}
        	}
		}
		
		return super.getChildStaticTransformation(child, t);
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    // Until the first size change mCoveflowCenter is 0, so centre detection depends on layout
	    // having run.
	    mCoveflowCenter = getCenterOfCoverflow();
	    swipe_threshold_veloicty = (getWidth() - getPaddingLeft() - getPaddingRight())*3/2;
	    super.onSizeChanged(w, h, oldw, oldh);
    }
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}
}
