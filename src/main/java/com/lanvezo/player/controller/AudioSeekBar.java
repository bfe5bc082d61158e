/*
 * Draws a thumb image on a quarter-circle arc centred on the drawing area's bottom-right corner,
 * and lets the user drag it to set progress from 0 to max. The thumb angle is paddingAngle plus
 * totalAngle times progress/max, so it runs from 2 degrees (near the bottom edge) to 88 degrees
 * (near the right edge). Each progress change redraws the thumb into an offscreen bitmap, directly
 * on the UI thread or through a posted runnable from other threads, and then sends
 * onProgressChanged. onDraw only copies that bitmap. Init(width, height, handlerHeight) must run
 * first, because it creates the bitmap and sets the arc radius.
 */
package com.lanvezo.player.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanvezo.vplayer.R;

/**
 * A quarter-circle seek bar anchored at the bottom-right corner, with a draggable thumb.
 * Clients can attach a {@link OnSeekBarChangeListener} to be notified of the user's actions.
 */
public class AudioSeekBar extends View {
    
    private final String TAG = "AudioSeekBar";
    
    /**
     * Id of the thread that built the view. refreshProgress draws directly only when called on
     * this thread.
     */
    private long mUiThreadId;
    
    /**
     * Offscreen image holding the drawn thumb, created by Init(width, height, handlerHeight). It
     * is null before that call, so onDraw draws nothing.
     */
    private Bitmap mCurrentBitmap = null;
    
    private Canvas mCanvas = null;
    
    private Paint mPaint = null, mPaintOnDraw = null;
    
    private Bitmap thumb = null;
    
    /**
     * Set by an ACTION_DOWN on the thumb and cleared when the gesture ends. Move, up and cancel
     * events are consumed only while it is set.
     */
    private boolean onDown = false;
    
    // 2 degrees in radians
    private final float paddingAngle = 0.034906585F;
    
    // 86 degrees in radians
    private final float totalAngle = 1.5009832F;
    
    private int mProgress;

    private int mMax;
    
    private int mWidth;

    private int mHeight;
    
    /**
     * Arc radius in pixels: the smaller of the width and height passed to Init.
     */
    private float seekBarRadius;
    
    private int thumbHeight;

    private int thumbWidth;
    
    /**
     * Reusable runnable for refreshes from other threads. It is null while posted and not yet run.
     */
    private RefreshProgressRunnable mRefreshProgressRunnable;
    
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
    
    private void Init() {
        mUiThreadId = Thread.currentThread().getId();
        
        thumb = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.handler_volumn_controller)).getBitmap();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        
        mPaintOnDraw = new Paint();
        mPaintOnDraw.setAntiAlias(true);
        mPaintOnDraw.setFilterBitmap(true);
        
        // setMax(100) triggers a refresh, but mCanvas is still null, so nothing is drawn, and no
        // listener is set yet.
        setMax(100);
        
        setProgress(0);
    }
    
    public void Init(int width, int height, int handlerHeight) {

        mWidth = width;
        mHeight = height;
        
        // The arc must fit inside the drawing area: for 300 by 200 the radius is 200.
        seekBarRadius = Math.min(mWidth, mHeight);

        thumbHeight = handlerHeight;
        // Keeps the image's aspect ratio using integer arithmetic: a 40 by 80 image with
        // handlerHeight 60 gives 40*60/80 = 30.
        thumbWidth = thumb.getWidth() * handlerHeight / thumb.getHeight();

        // Bitmap.createBitmap throws if width or height is not positive. These sizes, not the
        // view's measured size, set the drawing area and the corner the arc is centred on.
        mCurrentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.setBitmap(mCurrentBitmap);
    }

    public AudioSeekBar(Context context) {
        super(context);
        Init();
    }

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public AudioSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Redraws at the current progress, which also sends onProgressChanged.
        refreshProgress(getProgress());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Returning false lets the parent handle gestures that did not start on the thumb.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPressedThumb(event)) {
                    onDown = true;
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (onDown) {
                    trackTouchEvent(event);
                    // Stops ancestors such as scrolling containers from intercepting the drag.
                    attemptClaimDrag();
                    return true;
                }
                break;

            // Cancel ends a drag the same way as up, including a final progress update from the
            // event position.
            case MotionEvent.ACTION_CANCEL:
                if (onDown) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                    invalidate();
                    onDown = false;
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (onDown) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                    invalidate();
                    onDown = false;
                    return true;
                }
                break;
        }

        return false;
    }
    
    private boolean isPressedThumb(MotionEvent event) {

        // Offsets measured from the bottom-right corner and clamped at 0, so touches right of or
        // below the corner are projected onto the edges.
        float xedge = mWidth - event.getX();
        float yedge = mHeight - event.getY();

        if (xedge < 0)
            xedge = 0;

        if (yedge < 0)
            yedge = 0;
        
        float line = FloatMath.sqrt(xedge * xedge + yedge * yedge);
        
        // The cap keeps float rounding from pushing the sine outside the domain of asin.
        float sineval = yedge / line;

        if (sineval > 1.0f)
            sineval = 1.0f;

        float range = (float) getProgress() / (float) getMax();

        float thumbcos = paddingAngle + totalAngle * range;
        
        float angle = (float) Math.asin(sineval);

        // Rotates the touch point by the thumb angle: xline is its distance along the line from
        // the corner through the thumb, and yline is its sideways offset.
        float thumbangel = angle - thumbcos;

        // touch point rotated into the thumb's own coordinate frame
        float xline = line * FloatMath.cos(thumbangel);
        float yline = line * FloatMath.sin(thumbangel);

        Log.w("sb",
                "[" + xedge + ", " + yedge + ", " + line + ", " + angle + ", "
                        + thumbangel + ", " + xline + ", " + yline + ", " + thumbWidth + ", "
                        + thumbHeight + ", " + seekBarRadius + "]");

        // The thumb is drawn from the arc inward toward the corner, thumbHeight long and
        // thumbWidth wide. Example with radius 200, thumbHeight 40 and thumbWidth 30: a hit needs
        // xline between 160 and 200 and yline within 15 of zero.
        return xline >= seekBarRadius - thumbHeight && xline <= seekBarRadius
                && yline >= -thumbWidth / 2 && yline <= thumbWidth / 2;
    }
    
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackTouchEvent(MotionEvent event) {

        float xedge = mWidth - event.getX();
        float yedge = mHeight - event.getY();

        if (xedge < 0)
            xedge = 0;

        if (yedge < 0)
            yedge = 0;

        // The atan gives 0 along the bottom edge and approaches pi/2 up the right edge. An xedge
        // under 0.01 counts as straight up, which gives max progress.
        float angle = (xedge < 0.01f && xedge >= 0.0f) ? (float) Math.PI / 2.0f
                : (float) Math.atan(yedge / xedge);

        // Clamps the angle to the 2 to 88 degree span and maps it to 0..1. Example with max 100:
        // equal xedge and yedge give 0.7854, and (0.7854 - 0.0349) / 1.5010 = 0.5, so progress is
        // 50. The int cast truncates.
        float range = (Math.min(Math.max(angle, paddingAngle), totalAngle
                + paddingAngle) - paddingAngle)
                / totalAngle;

        setProgress((int) (range * getMax()));
    }
    
    /**
     * Holds the latest requested progress. After running, it puts itself back in
     * mRefreshProgressRunnable for reuse.
     */
    private class RefreshProgressRunnable implements Runnable {
        private int mProgress;

        RefreshProgressRunnable(int progress) {
            mProgress = progress;
        }

        public void run() {
            doRefreshProgress(mProgress);
            mRefreshProgressRunnable = this;
        }

        public void setup(int progress) {
            mProgress = progress;
        }
    }
    
    private synchronized void refreshProgress(int progress) {
        // Calls from other threads are posted. The cached runnable is taken out of the field, so a
        // second call made before it runs builds a new runnable instead of changing the one
        // already posted.
        if (mUiThreadId == Thread.currentThread().getId()) {
            doRefreshProgress(progress);
        } else {
            RefreshProgressRunnable r;
            if (mRefreshProgressRunnable != null) {
                r = mRefreshProgressRunnable;
                mRefreshProgressRunnable = null;
                r.setup(progress);
            } else {
                r = new RefreshProgressRunnable(progress);
            }
            post(r);
        }
    }
    
    private synchronized void doRefreshProgress(int progress) {

        float range = 0;
        // With max 0 the range stays 0, so the thumb sits at the start angle.
        if (mMax > 0) {
            range = (float) (progress) / (float) mMax;
        }
        float thumbcos = paddingAngle + totalAngle * range;

        final Canvas canvas = mCanvas;

        if (canvas != null) {
            if (mCurrentBitmap != null) {
                // Cleared to transparent so only the current thumb remains.
                mCurrentBitmap.eraseColor(0x00000000);
            }

            if (thumb != null) {
                canvas.save();
                
                // Moves the origin to the thumb's point on the arc. Example: radius 200 at 45
                // degrees lies about 141 pixels left of and above the corner.
                canvas.translate(mWidth - seekBarRadius * FloatMath.cos(thumbcos), mHeight
                        - seekBarRadius * FloatMath.sin(thumbcos));
                // Rotates by the thumb angle minus 90 degrees, so the image's downward axis points
                // at the corner. The image is then scaled to thumbHeight and centred horizontally
                // on the arc point.
                canvas.rotate(180f * thumbcos / (float) Math.PI - 90.0f);
                
                float scale = thumbHeight / (float) (thumb.getHeight());
                canvas.scale(scale, scale);
                canvas.drawBitmap(thumb, -thumb.getWidth() / 2, 0, mPaint);

                canvas.restore();
            }
        }

        invalidate();

        // The listener receives the current mProgress through getProgress, and it runs while this
        // view's monitor is held.
        onProgressRefresh(range);
    }
    
    public synchronized int getProgress() {
        return mProgress;
    }

    public synchronized int getMax() {
        return mMax;
    }

    /**
     * Clamps to 0..max, so 150 with max 100 becomes 100. An unchanged value neither redraws nor
     * notifies.
     */
    public synchronized void setProgress(int progress) {

        if (progress < 0) {
            progress = 0;
        }
        if (progress > mMax) {
            progress = mMax;
        }
        if (progress != mProgress) {
            mProgress = progress;
            refreshProgress(mProgress);
        }
    }
    
    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        // postInvalidate only repaints the cached bitmap. The thumb is redrawn at the angle for
        // the new max by refreshing the progress (not for max 0: listeners divide by max).
        if (max != mMax) {
            mMax = max;
            postInvalidate();
            if (mProgress > max) {
                mProgress = max;
            }
            if (max > 0) {
                refreshProgress(mProgress);
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Copies the cached image unscaled at the top-left corner.
        final Bitmap b = mCurrentBitmap;
        if (b != null && mPaintOnDraw!=null) {
            canvas.drawBitmap(b, 0, 0, mPaintOnDraw);
        }
    }
    
    /**
     * A callback that notifies clients when the progress level has been changed, either by a touch gesture
     * or programmatically.
     */
    public interface OnSeekBarChangeListener {
        /**
         * Notification that the progress level has changed.
         * 
         * @param seekBar The seek bar whose progress has changed
         * @param progress The current progress level, in the range 0..max.
         */
        void onProgressChanged(AudioSeekBar seekBar, int progress);

        /**
         * Notification that the user has started a touch gesture.
         * 
         * @param seekBar The seek bar in which the touch gesture began
         */
        void onStartTrackingTouch(AudioSeekBar seekBar);

        /**
         * Notification that the user has finished a touch gesture.
         * 
         * @param seekBar The seek bar in which the touch gesture began
         */
        void onStopTrackingTouch(AudioSeekBar seekBar);
    }
    
    /**
     * Register a callback to be invoked when the progress level changes.
     * 
     * @param l The callback that will run
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    void onStartTrackingTouch() {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    void onStopTrackingTouch() {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Called at the end of every doRefreshProgress, whether the change came from touch,
     * setProgress, setMax or attachment to a window.
     */
    void onProgressRefresh(float scale) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(this, getProgress());
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        // Stores progress and max alongside the superclass state.
        SavedState ss = new SavedState(superState);

        ss.progress = mProgress;
        ss.max = mMax;

        return ss;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Max is restored first so progress is clamped against the saved max, not the current one.
        // Saved progress 150 of max 200 would become 100 if a current max of 100 still applied.
        setMax(ss.max);
        setProgress(ss.progress);
    }
    
    static class SavedState extends BaseSavedState {
        int progress;

        int max;
        
        /**
         * Constructor called from {@link AudioSeekBar#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Read order must match writeToParcel: progress, then max.
            progress = in.readInt();
            max = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
            out.writeInt(max);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
