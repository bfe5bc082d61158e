package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.Utilities.AppCrashHandler;

/**
 * Feedback screen hosted inside a TabContainer. Suggestion, phone number and e-mail must all be
 * filled in; the feedback then goes out through a mail composer addressed to the
 * "bug_report_email" meta-data, the same way AppCrashHandler sends its reports.
 */
public class FeedBackPage extends Activity {
	private Button btnBack = null;
	private Button btnCommit = null;

	private EditText editSuggestion;
	private EditText editNumber;
	private EditText editEmail;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_page);

		editSuggestion = (EditText) findViewById(R.id.yijian1);
		editNumber = (EditText) findViewById(R.id.dianhua1);
		editEmail = (EditText) findViewById(R.id.youxiang1);

		// 返回按钮的事件定义
		btnBack = (Button) findViewById(R.id.title_button_return);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				((TabContainer)getParent()).DestroySubActivity();
			}
		});

		// 提交按钮的事件定义
		btnCommit = (Button) findViewById(R.id.commit);
		btnCommit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				commit();
			}
		});
	}

	/**
	 * Checks the three fields in page order and stops at the first empty one with its toast.
	 */
	private void commit() {
		String suggestion = editSuggestion.getText().toString().trim();
		String number = editNumber.getText().toString().trim();
		String email = editEmail.getText().toString().trim();

		if (suggestion.length() == 0) {
			Toast.makeText(this, R.string.nosuggestion, Toast.LENGTH_SHORT).show();
			return;
		}
		if (number.length() == 0) {
			Toast.makeText(this, R.string.nonumber, Toast.LENGTH_SHORT).show();
			return;
		}
		if (email.length() == 0) {
			Toast.makeText(this, R.string.noemali, Toast.LENGTH_SHORT).show();
			return;
		}

		// 与发送错误报告相同的邮件方式
		AppCrashHandler.getInstance().SendLogBack(this, "意见建议:\n" + suggestion
				+ "\n\n联系电话: " + number
				+ "\n电子邮箱: " + email);

		Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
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
