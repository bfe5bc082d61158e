/*
 * Keeps a horizontal drag inside this scroll view: when a move is judged mostly horizontal it
 * stops the parent from intercepting the gesture and tells an optional listener that scrolling
 * started. onTouchEvent remembers the previous event's coordinates in x and y and compares each
 * move against them before normal scrolling handles the event.
 */
package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class BesTVHorizontalScrollView extends HorizontalScrollView {

    private float x, y;
    private OnScrollListener mOnScrollListener;

    public BesTVHorizontalScrollView(Context context) {
        super(context);
    }

    public BesTVHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BesTVHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Horizontal wins when dx times 1.3 exceeds dy: 10 px across and 12 down gives 13
                // > 12 and claims the drag; 10 across and 14 down does not. The listener fires on
                // every such move, not once per gesture.
                if ((Math.abs(event.getX() - x) * 1.3f > Math.abs(event.getY() - y))) {
                    attemptClaimDrag();
                    // tell something will scroll
                    if(mOnScrollListener != null){
                        mOnScrollListener.onScrollingStarted(this);
                    }
                }
                break;
        }
        // Stored for every action, so a move is compared with the last event, not the touch-down
        // point.
        x = event.getX();
        y = event.getY();
        return super.onTouchEvent(event);
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    public void setOnScrollListener(OnScrollListener onScrollListener){
        mOnScrollListener = onScrollListener;
    }

    public interface OnScrollListener{
        void onScrollingStarted(BesTVHorizontalScrollView view);
    }
}
