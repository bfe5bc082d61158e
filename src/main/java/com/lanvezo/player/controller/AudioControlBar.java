/*
 * Builds a control bar from an inflated layout, adds it to a caller-supplied LinearLayout, and
 * keeps an icon and a percentage label in step with an AudioSeekBar. The constructor only reads
 * dimensions and prepares the slide animations. The view tree is built by a separate init() call,
 * so setProgress and setMax do nothing until init() has run. Seek bar events pass through one
 * internal listener, which updates the icon and text and then forwards each event to the optional
 * OnSeekBarChangeListener. Showing and hiding act on the parent layout, which slides diagonally by
 * mRadius pixels.
 */
package com.lanvezo.player.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.vplayer.R;

public class AudioControlBar {
	
	private final String TAG = "AudioControlBar";
    
	protected Context mContext;
	
	protected LinearLayout m_llParent;
	
	private LayoutInflater mInflater;
    
    /**
     * Layout that makeControllerView inflates. A subclass constructor can replace it, and the new
     * value takes effect because inflation happens only in init(), after construction.
     */
    protected int ID_CONTROLLER_VIEW_LAYOUT = R.layout.player_control_bar_for_phone;
    
    /**
     * Offset in pixels used by both slide animations, read from resources in the constructor.
     */
    protected int mRadius;
    
    /**
     * Passed to AudioSeekBar.Init as both width and height, so the seek bar draws in a square area
     * and its arc radius equals this value.
     */
    protected int mSeekerRadius;
    
    /**
     * Height in pixels that the seek bar scales its thumb image to.
     */
    protected int mThumbHeight;
    
    private RelativeLayout mRoot;
    
    private ImageView icon;
    
    private AudioSeekBar seekBar;
    
    private TextView tv;
    
    /**
     * Cached copies of the seek bar's progress and max. They are written only inside the seek bar
     * listener below.
     */
    private int mProgress;
    
    private int mMax;
    
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
    
    protected Animation animHide = null;
    protected Animation animAppear = null;

	public AudioControlBar(Context context, LinearLayout root) {
		
		mContext = context;
        mInflater = LayoutInflater.from(mContext);
        m_llParent = root;
        
        mRadius = mContext.getResources().getDimensionPixelSize(R.dimen.video_control_bar_radius);
        mSeekerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.video_seekbar_radius);
        mThumbHeight = mContext.getResources().getDimensionPixelSize(R.dimen.handler_volumn_controller_height);
        
        // Hide moves the parent from its place to mRadius pixels right and down, and appear runs
        // the reverse. Both last 300 ms unless a subclass changes them.
        animHide = new TranslateAnimation(0, mRadius, 0, mRadius);
        animHide.setDuration(300);
        animAppear = new TranslateAnimation(mRadius, 0, mRadius, 0);
        animAppear.setDuration(300);
	}
	
	/**
	 * Call once after construction, before setProgress or setMax can take effect. Each further
	 * call inflates and adds another copy of the bar to the parent.
	 */
	public void init(){
        View v = makeControllerView();
        initControllerView(v);
    }
	
    protected View makeControllerView() {
        // Inflated with no parent, so its layout params come from the addView call in
        // initControllerView.
        mRoot = (RelativeLayout) mInflater.inflate(ID_CONTROLLER_VIEW_LAYOUT, null);
        return mRoot;
    }
    
    protected void initControllerView(View v) {
        
        // The bar fills the parent. The views below are looked up by id in the inflated tree, and
        // the seek bar id must resolve to an AudioSeekBar or the cast fails.
        m_llParent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        icon = (ImageView) v.findViewById(R.id.volumn_icon);

        tv = (TextView) v.findViewById(R.id.video_control_bar_progress);

        seekBar = (AudioSeekBar) v.findViewById(R.id.video_control_seekbar);
        
        seekBar.Init(mSeekerRadius, mSeekerRadius, mThumbHeight);
        seekBar.setOnSeekBarChangeListener(new AudioSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(AudioSeekBar seekBar, int progress) {
			    mProgress = seekBar.getProgress();
			    
                mMax = seekBar.getMax();

                // Chooses the icon by thirds of max, using integer division. With max 100,
                // progress 0 picks the no image, 1 to 33 the min image, 34 to 66 the mid image,
                // and 67 to 100 the max image.
                if(mProgress ==0){
                	icon.setBackgroundResource(R.drawable.volumn_icon_no);
                }else if(mProgress <=mMax/3){
                	icon.setBackgroundResource(R.drawable.volumn_icon_min);
                }else if(mProgress <=mMax*2/3){
                	icon.setBackgroundResource(R.drawable.volumn_icon_mid);
                }else{
                	icon.setBackgroundResource(R.drawable.volumn_icon_max);
                }
	       
                // The percentage is truncated by integer division: progress 7 of max 15 gives
                // 700/15 = 46, shown as 46%.
                tv.setText((seekBar.getProgress()*100/seekBar.getMax())+"%");	                 
                
                // Forwarded only after the icon and label are updated, with the progress value the
                // seek bar passed in.
                if (mOnSeekBarChangeListener != null) {
		        	mOnSeekBarChangeListener.onProgressChanged(seekBar, progress);
		        }
			}

			@Override
			public void onStartTrackingTouch(AudioSeekBar seekBar) {
				if (mOnSeekBarChangeListener != null) {
		        	mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
		        }
			}

			@Override
			public void onStopTrackingTouch(AudioSeekBar seekBar) {
				if (mOnSeekBarChangeListener != null) {
		        	mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
		        }
			}
        });
        // Copies the cached mMax and mProgress into the seek bar. They hold whatever the listener
        // last recorded, or 0 if it has not fired yet.
        seekBar.setMax(mMax);
        seekBar.setProgress(mProgress);
    }
    
    public interface OnSeekBarChangeListener {
		
		void onStartTrackingTouch(AudioSeekBar seekBar);
		
		void onProgressChanged(AudioSeekBar seekBar, int progress);
		
		void onStopTrackingTouch(AudioSeekBar seekBar);
	}
    
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}
    
    /**
     * View.isShown is true only when the parent layout and all of its ancestors are visible.
     */
    public boolean isShown() {
    	return m_llParent.isShown();
    }
	
	/**
	 * An animation plays only when the shown state actually changes, and the visibility is then
	 * applied at once. For example, GONE while already hidden skips animHide.
	 */
	public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
	        if (!this.isShown()) {
		        if (animAppear != null) {
		        	m_llParent.startAnimation(animAppear);
		        }
	        }
        }

        if (visibility == View.GONE || visibility == View.INVISIBLE) {
	        if (this.isShown()) {
		        if (animHide != null) {
		        	m_llParent.startAnimation(animHide);
		        }
	        }
        }
        m_llParent.setVisibility(visibility);
	}

    /**
     * Both setters do nothing until init() has bound seekBar. Range clamping and listener
     * callbacks happen inside AudioSeekBar.
     */
    public synchronized void setProgress(int progress) {
        
        if (seekBar != null) {
        	seekBar.setProgress(progress);
        }
    }
    
    public synchronized void setMax(int max) {

        if (seekBar != null) {
        	seekBar.setMax(max);
        }
    }
}
