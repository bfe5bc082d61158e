/*
 * Hosts the app's tab pages as embedded activities whose windows are swapped into a ViewSwitcher.
 * Each radio button in the tab group keeps a list of page IDs on its tag, used as that tab's back
 * stack, and mActivityIDStack points at the list of the checked tab. Checking a button either
 * restarts the top page of its stack or starts the tab's root class. StartNewActivity pushes a
 * page under an ID from IdDistributer, and DestroySubActivity pops the current one.
 * onSaveInstanceState writes every stack and each page's extras, and onCreate starts those pages
 * again from them.
 */
package com.lanvezo.IPTVClient.UI;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvezo.IPTVClient.UI.Content.CategoryListPage;
import com.lanvezo.IPTVClient.UI.Content.CategoryLogoPageV2;
import com.lanvezo.IPTVClient.UI.Content.CategoryLogoPageV3;
import com.lanvezo.IPTVClient.UI.Content.DetailPage;
import com.lanvezo.IPTVClient.UI.Content.FirstPage;
import com.lanvezo.IPTVClient.UI.Content.LiveReviewPage;
import com.lanvezo.IPTVClient.UI.Content.MorePage;
import com.lanvezo.IPTVClient.UI.Content.SearchPage;
import com.lanvezo.IPTVClient.UI.Content.SubListCategoryPage;
import com.lanvezo.IPTVClient.UI.Content.SubListCategoryPageV2;
import com.lanvezo.IPTVClient.UI.Content.SubListCategoryPageV3;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;

import java.util.ArrayList;
import java.util.List;

public class TabContainer extends ActivityGroup {
	private String TAG = "TabContainer";
	private ViewSwitcher mTabContent;
	private TextView tvDownloadBar = null;

	/**
	 * Parallel arrays indexed by the radio button's position in the group; onCreate may replace
	 * slot 1 before any tab launches.
	 */
	private String[] mActivityIDs = {"FirstPage", "CategoryLogoPage", "LiveReviewPage", "SearchPage", "MorePage"};
	private Class<?>[] mActivityClass = {FirstPage.class, CategoryLogoPageV3.class, LiveReviewPage.class, SearchPage.class, MorePage.class};
	/**
	 * The same list object as the checked button's tag, so adding or removing here changes that
	 * tab's stored stack.
	 */
	private List<String> mActivityIDStack;
	private RadioGroup m_rg = null;
	/**
	 * Extras for the next tab launch: onCreate fills it from the starting intent, and
	 * launchContentPage clears it after one use.
	 */
	private Bundle m_switchTabBundle = null;
	private int currentTab = 0;
	/**
	 * An empty value means the tab has no page yet, so IdDistributer returns the bare class name
	 * as the root ID.
	 */
	private String CurrentPageID = "";
	

	private class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener{
		private Context m_context = null; 
		
		public RadioCheckedListener(Context context) {
			this.m_context=context;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Every tab change hides the download bar before the page switch.
			tvDownloadBar.setVisibility(View.GONE);
			launchContentPage(group, checkedId);
		}
	}
	private RadioCheckedListener m_radioCheckedListener;
	
	public TabContainer() {
		m_radioCheckedListener = new RadioCheckedListener(this);
	}
	
	private void launchContentPage(RadioGroup group, int checkedId) {
		// The child index picks the root class, so the radio buttons must be direct children in
		// the same order as mActivityClass.
		int indexOfId = group.indexOfChild(findViewById(checkedId));
		mActivityIDStack = (List<String>) group.getChildAt(indexOfId).getTag();
		if (mActivityIDStack == null) {
			group.getChildAt(indexOfId).setTag(new ArrayList<String>() );
			mActivityIDStack = (List<String>) group.getChildAt(indexOfId).getTag();
		}
		// A tab that already has pages resumes its top one, keeping where the user was; an empty
		// tab starts its root class with the pending extras.
		if (mActivityIDStack.size() > 0) {
			startTopActivity(mActivityIDStack);
		}
		else {
			CurrentPageID = "";
			StartNewActivity(mActivityClass[indexOfId], m_switchTabBundle);
		}
		m_switchTabBundle = null;
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.Msg(TAG, "create");
		long testTimer = System.currentTimeMillis();
		
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_container_layout);
		
		if (GlobalVar.g_strBestvProduct.equals("standard_test")) {
			mActivityIDs[1] = "CategoryLogoPageV2";
			mActivityClass[1] = CategoryLogoPageV2.class;
		}
		
		mTabContent = (ViewSwitcher)findViewById(R.id.tab_content);
		m_switchTabBundle = getIntent().getExtras();
		
		tvDownloadBar = (TextView) findViewById(R.id.download_bar);
		m_rg = ((RadioGroup) findViewById(R.id.tab_radios));
		m_rg.setOnCheckedChangeListener(m_radioCheckedListener);

		LocalActivityManager lam = getLocalActivityManager();
		// Only a state written by onSaveInstanceState carries Rebuild, so a fresh start skips this
		// branch.
		if (savedInstanceState != null&&savedInstanceState.getBoolean("Rebuild") == true) {
			GlobalVar.InitGlobalVar(this);
			currentTab = savedInstanceState.getInt("Current");
			for (int i = 0; i < m_rg.getChildCount(); ++i) {
				ArrayList<String> pageIds = savedInstanceState.getStringArrayList(i + "");
				if (pageIds !=null) {	
					for (int j = 0; j < pageIds.size(); j++) {
						Class<?> cls = null;
						String className = "com.lanvezo.IPTVClient.UI.Content."; 
						String id = pageIds.get(j);
						// The class name is the ID up to its first '_', so "DetailPage_FirstPage"
						// maps to the DetailPage class in the Content package.
						if(id.indexOf("_")==-1){
							className += id;
						}
						else{
							className += id.substring(0, id.indexOf("_"));
						}
						try {
							cls = Class.forName(className);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}						
						Intent intent = new Intent(this, cls);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						if (savedInstanceState.getBundle(pageIds.get(j)) != null) {
							intent.putExtras(savedInstanceState.getBundle(pageIds.get(j)));
						}
						// Each page restarts under its saved ID with its saved extras, bottom of
						// the stack first.
						lam.startActivity(pageIds.get(j), intent);
					}
					m_rg.getChildAt(i).setTag(pageIds);
				}
			}
			// Assumes the radio IDs are consecutive from tab_radio_01 in tab order, so the saved
			// index finds the right button.
			launchContentPage(m_rg, R.id.tab_radio_01 + currentTab);
		}
		else {
			launchContentPage(m_rg, R.id.tab_radio_01);
		}
		long estimatedTime = (System.currentTimeMillis() - testTimer)/1000;
		Debug.ShowToast(TabContainer.this, TAG + " build time " + estimatedTime +"s");
	}


	@Override
	protected void onDestroy() {
		Debug.Msg(TAG, "destroy");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onNewIntent(Intent intent) {
		// Only this action is handled. Its Id extra picks one of five page classes, an unknown Id
		// is ignored, and the Params bundle becomes the new page's extras.
		if (intent.getAction().equals("com.lanvezo.StartNewActivity")) {
			Bundle extras = intent.getExtras();
			String id = extras.getString("Id");
			Class<?> cls = null;
			if (id != null) {
				if (id.equals("DetailPage")) {
					cls = DetailPage.class;
				}
				else if (id.equals("SubListCategoryPage")) {
					cls = SubListCategoryPage.class;
				}
				else if (id.equals("SubListCategoryPageV2")) {
					cls = SubListCategoryPageV2.class;
				}
				else if (id.equals("SubListCategoryPageV3")) {
					cls = SubListCategoryPageV3.class;
				}
				else if (id.equals("CategoryListPage")) {
					cls = CategoryListPage.class;
				}
			}
			Bundle params = extras.getBundle("Params");
			if (cls != null) {
				StartNewActivity(cls, params);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is passed to the top page of the current tab. The group itself finishes only on the
		// first repeat of a held Back key, and the method always returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && mActivityIDStack.size() >= 1) {
			LocalActivityManager lam = getLocalActivityManager();
			Activity activity = lam.getActivity(mActivityIDStack.get(mActivityIDStack.size() - 1));
			if (activity != null) {
				activity.onKeyDown(keyCode, event);
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 1) {
			finish();
		}
		super.onKeyDown(keyCode, event);

		return false;
	}

	/**
	 * 用新视图替换帧布局中的当前视图
	 * 
	 * @param nextView 新视图
	 */
	protected void SwitchNexView(View nextView) {

		// Both branches leave the switcher holding only nextView.
		View prevView = mTabContent.getCurrentView();
		if (prevView != null && prevView != nextView) {
			mTabContent.removeAllViews();
			mTabContent.addView(nextView);

		} else {
			mTabContent.removeAllViews();
			mTabContent.addView(nextView);
		}
	}

	/**
	 * 切换到按钮索引页
	 * 
	 * @param index
	 *            按钮索引
	 */

	public void SwitchTab(int index, Bundle exData) {
		// Held only while setChecked runs. The listener fires synchronously when the checked
		// button changes, and launchContentPage consumes the extras; if the tab is already
		// checked, nothing fires and the extras are dropped.
		m_switchTabBundle = exData;
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_radios);
		((RadioButton) rg.getChildAt(index)).setChecked(true);
		m_switchTabBundle = null;
	}

	/**
	 * 启用或禁用前四个按钮
	 */

	public void EnableTabs(boolean enabled) {
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_radios);
		// Only the first four buttons change; the fifth tab stays as it is.
		for (int i = 0; i < 4; i++) {
			rg.getChildAt(i).setEnabled(enabled);
		}
	}

	/**
	 * 获得Activity及其子类展示的层(帧布局)的集合对象
	 */
	public ViewSwitcher getmTabContent() {
		return mTabContent;
	}

	public void setmTabContent(ViewSwitcher mTabContent) {
		this.mTabContent = mTabContent;
	}

	public void StartNewActivity(Class<?> cls, Bundle exData) {
		
		LocalActivityManager lam = getLocalActivityManager();
		CurrentPageID = IdDistributer(cls);
		Intent it = new Intent(this, cls);
		if (exData != null) {
			it.putExtras(exData);
		}
		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		View nextView = lam.startActivity(CurrentPageID, it).getDecorView();
		mTabContent.removeAllViews();
		mTabContent.addView(nextView);
		// An ID already on the stack is not added twice, so reopening the same page keeps one
		// entry.
		if (!mActivityIDStack.contains(CurrentPageID)) {
			mActivityIDStack.add(CurrentPageID);
		}
	}

	public void DestroySubActivity() {
		// Pops the current page and shows the one below it, so the stack must still hold a page
		// afterwards.
		mActivityIDStack.remove(CurrentPageID);
		startTopActivity(mActivityIDStack);

	}

	private void startTopActivity(List<String> activityIdStack) {
		String activityId = activityIdStack.get(activityIdStack.size() - 1);

		LocalActivityManager lam = getLocalActivityManager();
		// The top page is restarted with the intent it was last started with, plus src.
		Intent intent = lam.getActivity(activityId).getIntent();
		CurrentPageID = activityId;
		
		intent.putExtra("src", TAG);
		// A tab switch's data reaches the page it shows, its own "src" included.
		if (m_switchTabBundle != null) {
			intent.putExtras(m_switchTabBundle);
		}
		
		View view = lam.startActivity(activityId, intent).getDecorView();

		SwitchNexView(view);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("Rebuild", true);
		LocalActivityManager lam = getLocalActivityManager();
		for (int i = 0; i < m_rg.getChildCount(); ++i) {
			// A tab that was never opened has no tag, so null is stored and then skipped on
			// restore.
			ArrayList<String> pageIds = (ArrayList<String>) m_rg.getChildAt(i).getTag();
			outState.putStringArrayList(i + "", pageIds);
			if (pageIds != null) {
				for (int j = 0;j < pageIds.size(); j++) {
					outState.putBundle(pageIds.get(j), lam.getActivity(pageIds.get(j)).getIntent().getExtras());
				}
			}
		}
		// Stored as the button's index so onCreate can rebuild the radio ID from it.
		outState.putInt("Current", m_rg.indexOfChild(findViewById(m_rg.getCheckedRadioButtonId())));
	}
	
	private String IdDistributer(Class<?> cls) {
		// IDs chain the new simple class name onto the current ID. From "FirstPage", starting
		// DetailPage gives "DetailPage_FirstPage", and starting DetailPage again from there
		// returns that same ID because its prefix matches. The prefix is read only when the
		// current ID contains '_', so from a bare "FirstPage", starting FirstPage yields
		// "FirstPage_FirstPage".
		String to = cls.getName();
		int start = to.lastIndexOf(".");
		to = to.substring(start+1, to.length());
		String now = "";
		if (CurrentPageID.indexOf("_") != -1) {
			now = CurrentPageID.substring(0, CurrentPageID.indexOf("_"));
		}
		
		if (now.equals(to)) {
			return CurrentPageID;
		}
		else if (CurrentPageID != "") {
			return to + "_" + CurrentPageID;
		}
		else {
			return to;
		}
	}

	public TextView getDownloadBar() {
	    return tvDownloadBar;
	}
}
