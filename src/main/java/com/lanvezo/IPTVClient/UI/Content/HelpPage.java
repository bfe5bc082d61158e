package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;

/**
 * Help screen hosted inside a TabContainer. The help texts (help_cont, help_cont_1..5) are set in
 * the help_page layout, so the page only handles going back.
 */
public class HelpPage extends Activity {
	private Button btnBack = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_page);

		// 返回按钮的事件定义
		btnBack = (Button) findViewById(R.id.title_button_return);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				((TabContainer)getParent()).DestroySubActivity();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bRet = false;

		switch (keyCode)
		{
			// 点击手机上的返回按钮时触发该事件
			case KeyEvent.KEYCODE_BACK:
				// 销毁当前Activity
				((TabContainer)getParent()).DestroySubActivity();

				bRet = true;
				break;
		}

		if (false == bRet) {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}
}
