/*
 * Shows the about screen as a sub-activity of a TabContainer parent, scales the logo to half the
 * screen width, and watches swipes on the scroll view to switch the global GlobalVar.g_bDebug
 * flag. The touch listener records press and release in onTouch and scrollState, then passes every
 * event to a GestureDetector. The detector's listener advances a left-right swipe state machine in
 * onScroll while debug is off, and turns debug on at its last state. A fast leftward fling while
 * debug is on turns it off. onResume clears the gesture state, and both the return button and the
 * back key ask the parent to destroy this page.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.ResPool;

public class AboutPage extends Activity {
	private EditText editPlayUrl;
	private Button btnPlay;
	
	private Button btnBack = null;
	private Resources resource;
	
	private Activity actvity;
	/**
	 * True only between ACTION_DOWN and ACTION_UP on the scroll view, so the debug sequence must
	 * be drawn in one continuous touch.
	 */
	private Boolean onTouch = false;
	/**
	 * Progress through the debug swipe: 0 idle, 1 touch started, 2 to 5 the alternating right and
	 * left legs, 6 complete; any unknown value is reset to 0.
	 */
	private int scrollState = 0;
	/**
	 * Filled at the end of onCreate; onScroll divides it into quarter and two-thirds zones.
	 */
	private int windowWidth = 0;  
    private int windowHeight = 0; 
	
	private GestureDetector detector;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page);
        
        resource = getResources();
        
        // logo按屏幕宽度的一半等比缩放
		int width = getWindowManager().getDefaultDisplay().getWidth() / 2;
		
		Bitmap b = BitmapFactory.decodeResource(resource, R.drawable.logo);  
		// Keeps the aspect ratio, e.g. a 400x200 logo on a 720 px wide screen gives width 360,
		// scale 0.5 and a 360x180 bitmap.
		double scale = (double) b.getHeight() / b.getWidth();
        b = Bitmap.createScaledBitmap(b, width, (int) (width * scale), true);
        
        actvity = this;
        
        ImageView logo = (ImageView) findViewById(R.id.logo);
    	logo.setImageBitmap(b);
    	logo.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        TextView aboutCont0 = (TextView) findViewById(R.id.about_cont_0);
        
        TextView aboutCont = (TextView) findViewById(R.id.about_cont);
        
        TextView aboutCont1 = (TextView) findViewById(R.id.about_cont_1);
        
        TextView aboutCont2 = (TextView) findViewById(R.id.about_cont_2);
        
        ScrollView scrView = (ScrollView) findViewById(R.id.scrollView);
        // The detector must exist before the touch listener first fires, since the listener
        // forwards every event to it.
        detector = new GestureDetector(new CommonGestureListener());
        scrView.setOnTouchListener(onTouchListener); 

        // 返回按钮的事件定义
		btnBack = (Button) findViewById(R.id.title_button_return);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				((TabContainer)getParent()).DestroySubActivity();
			}
		});
		
		editPlayUrl = (EditText) findViewById(R.id.editPlayUrl);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		// 获取窗口宽高
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();  
		windowHeight = getWindowManager().getDefaultDisplay().getHeight(); 
    }
    
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 按下事件
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.d("onTouch()", "true");
				// Only moves 0 to 1, so a repeated down event during a sequence does not restart
				// it.
				if (scrollState == 0) {
					scrollState = 1;
				}
				Log.e("scrollState", "" + scrollState);
				onTouch = true;
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.d("onTouch()", "false");
				// Lifting the finger always abandons a half-drawn sequence.
				scrollState = 0;
				Log.e("scrollState", "" + scrollState);
				onTouch = false;
			}
			// The listener's callbacks return false; this return value decides whether the
			// ScrollView also handles the event itself.
			return detector.onTouchEvent(event);
		}
	};
	
	public class CommonGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			Log.d("QueryViewFlipper", "====> Harlow: do onDown...");
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.d("QueryViewFlipper", "====> Harlow: do onShowPress...");
			super.onShowPress(e);
		}
		
		@Override
		public void onLongPress(MotionEvent e) {   
			Log.d("QueryViewFlipper", "----> Harlow: do onLongPress...");
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d("QueryViewFlipper", "====> Harlow: do onSingleTapConfirmed...");
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d("QueryViewFlipper", "====> Harlow: do onSingleTapUp...");
			return false;
		}
			
		
		@Override 
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
				float velocityY) { 
			Log.i("Fling", "Fling Happened!"); 
			
			// Leftward means the start point lies more than 120 px right of the end point, with a
			// horizontal speed above 200 px/s; the rightward branch does nothing.
			if ((GlobalVar.g_bDebug) &&
				(e1.getX() - e2.getX() > 120) && (Math.abs(velocityX) > 200)) {
				// 左滑退出debug模式
				EnableDebugMode(false);
				Toast.makeText(actvity, "Debug disabled", Toast.LENGTH_SHORT).show();
			}else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) { 
			}
			return false; 
		}

		// 按特定的左右往返滑动手势开启debug模式
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, 
				float distanceX, float distanceY) {
			// Runs only during a touch and only while debug is off, so after state 6 enables debug
			// no further scroll events reach it. distanceX is the previous x minus the current x,
			// so positive means moving left. With windowWidth 800 the zones are x > 600, x < 200
			// and x > 533. The touch must start right of 600; then it goes left below 200, right
			// past 533, left below 200 and right past 600. Each leg advances when a scroll event
			// arrives inside the target zone without continuing in the leg's direction. Leaving
			// the zone any other way resets to 0.
			if (onTouch && GlobalVar.g_bDebug == false) {
				switch (scrollState) {
				case 0:
					Log.e("scrollState", "" + scrollState);
					break;
				case 1:
					Log.e("scrollState", "" + scrollState);
					if (e1.getX() > windowWidth * 3 / 4) {
						scrollState = 2;
					}
					break;
				case 2:
					Log.e("scrollState", "" + scrollState);
					if (distanceX > 0 || e2.getX() > windowWidth * 3 / 4) {
					} else if (e2.getX() < windowWidth / 4) {
						scrollState = 3;
					} else {
						scrollState = 0;
					}
					break;
				case 3:
					Log.e("scrollState", "" + scrollState);
					if (distanceX < 0 || e2.getX() < windowWidth / 4) {
					} else if (e2.getX() > windowWidth * 2 / 3) {
						scrollState = 4;
					} else {
						scrollState = 0;
					}
					break;
				case 4:
					Log.e("scrollState", "" + scrollState);
					if (distanceX > 0 || e2.getX() > windowWidth * 2 / 3) {
					} else if (e2.getX() < windowWidth / 4) {
						scrollState = 5;
					} else {
						scrollState = 0;
					}
					break;
				case 5:
					Log.e("scrollState", "" + scrollState);
					// Unlike the other legs, this one advances as soon as x passes the
					// right-quarter line, whatever the direction.
					if (e2.getX() > windowWidth * 3 / 4) {
						scrollState = 6;
					} else if (distanceX < 0 || e2.getX() < windowWidth / 4) {
					} else {
						scrollState = 0;
					}
					break;
				case 6:
					Log.e("scrollState", "" + scrollState);
					// Reached on the scroll event after state 6 is set; debug is then on, so the
					// check above stops further calls.
					EnableDebugMode(true);
					Toast.makeText(actvity, "Debug enabled", Toast.LENGTH_SHORT).show();
					break;
				default:
					Log.e("scrollState", "" + scrollState);
					scrollState = 0;
					break;
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	    
    @Override
    protected void onResume() {
       super.onResume();  
       // Clears any gesture left over from before the page was paused.
       onTouch = false;
       scrollState = 0;
       // 百度移动统计
       StatService.onResume(this);
    }

    @Override 
    protected void onPause() { 
    	super.onPause();
    	// 百度移动统计
    	StatService.onPause(this);
    }

    @Override 
    protected void onDestroy() {
    	super.onDestroy();  
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	boolean bRet = false;
   	
    	switch (keyCode)
        {
       		// 点击手机上的返回按钮时触发该事件
        	case KeyEvent.KEYCODE_BACK:
        		// 清除本页面申请的图片缓存
        		ResPool.ClearOwnerBuffer("AboutPage");
        		
        		// 销毁当前Activity
        		((TabContainer)getParent()).DestroySubActivity();

        		// Returning true consumes the back key so the default back handling does not also
        		// run; other keys fall through to super.
        		bRet = true;
    			break;
    	}
    	
        if (false == bRet) {
    		bRet = super.onKeyDown(keyCode, event);
		}
        
        return bRet;
    }
	
	private void EnableDebugMode(boolean bEnable) {
		// 修改全局debug开关
		GlobalVar.g_bDebug = bEnable;

		EditText editPlayUrl = (EditText) findViewById(R.id.editPlayUrl);

		Button btnPlay = (Button) findViewById(R.id.btnPlay);
	}
}
