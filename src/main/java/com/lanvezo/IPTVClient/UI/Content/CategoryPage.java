/*
 * An expandable list of top-level categories (groups) and their subcategories (children), filled
 * from the EPG category interface. `preparedata` stores group names by index in `m_categoryList`
 * and each group's subcategory list in the static `m_mapCategory` under the same index. A group
 * whose list is null shows one "loading" row until the handler receives message 8 carrying that
 * list, stores it and refreshes the adapter. Clicking a child opens `SubListCategoryPage` through
 * the parent `TabContainer`. When the launching intent carries a `categoryName` extra, the group
 * with that name is expanded and selected.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltelin.BCTI_Category;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.IEpgCategoryPage;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.widgets.ResPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryPage extends ExpandableListActivity  {

	/**
	 * Static, so it stays true for the whole process once any instance has finished `preparedata`.
	 */
	public static boolean first_category_prepared = false;
	public static String activityID = "CategoryPage";
	static CategoryExpandableListAdapter mAdapter;
	/**
	 * Group index to subcategory list; a null value means that group is still loading. Being
	 * static, it is shared by all instances and never cleared here.
	 */
	static HashMap<Integer, ArrayList<BCTI_Category>> m_mapCategory = new HashMap<Integer, ArrayList<BCTI_Category>>();

	String TAG = "CategoryPage";

	IEpgCategoryPage page = null;
	int category_count = 0;

	int screenHeight = 0;

	/**
	 * Group names; the list position is the group position used by the adapter and the map.
	 */
	List<String> m_categoryList = new ArrayList<String>();

	/**
	 * It is not cleared first, so a second call appends duplicate group names. A null sublist from
	 * the interface is stored as is, and the adapter shows that group as loading.
	 */
	public void preparedata() {
		page = EpgFactory.GetCategoryPageEpgInterface(handler);
		category_count = page.GetCategoryCount();

		for(int index=0;index<category_count;index++){
			String strCategoryName = page.GetCategoryNameWithIndex(index);
			ArrayList<BCTI_Category> aryCategorys = page.getSubCategoryList(index);
			m_categoryList.add(strCategoryName);
			m_mapCategory.put(index, aryCategorys);
		}
		first_category_prepared = true;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg_category_page);

		// Built before `preparedata`, so handler messages always have an adapter to notify.
		mAdapter = new CategoryExpandableListAdapter();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		Log.e(TAG, "onCreate");
		preparedata();

		((TextView)findViewById(R.id.title_classify)).setTextSize(20);
		
		ExpandableListView listView = getExpandableListView();
		listView.setDivider(null);
		listView.setGroupIndicator(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setAlwaysDrawnWithCacheEnabled(false);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		setListAdapter(mAdapter);
		registerForContextMenu(listView);

		Intent intent = getIntent();
		// Without extras the list opens with no group expanded.
		if (intent == null || intent.getExtras() == null) {
			return;
		}

		String tagStr = (String) this.getIntent().getExtras().get("categoryName");

		Log.i(TAG, "get tag:" + tagStr);
		if (tagStr != null) {
			// Every group is collapsed and only those whose name equals the tag are expanded; with
			// duplicate names, the last match ends up selected.
			for (int i = 0; i < m_categoryList.size(); i++) {
				listView.collapseGroup(i);

				if (m_categoryList.get(i).equals(tagStr)) {
					listView.setSelectedGroup(i);
					listView.expandGroup(i);
				}

			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first Back press, so Back does not leave this page; repeats fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		// Releases the `ResPool` buffers registered under the owner name "CategoryPage" before the
		// activity is torn down.
		ResPool.ClearOwnerBuffer("CategoryPage");
		super.onDestroy();
		Log.e(TAG, "onDestroy");
	}

	@Override
	public void onStop() {
		Log.e(TAG, "OnStop");
		super.onStop();
	}

	@Override
	public void onStart() {
		Log.e(TAG, "OnStart");
		super.onStart();
	}

	@Override
	public void onRestart() {
		Log.e(TAG, "OnRestart");
		super.onRestart();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// Null means the tapped row is the loading placeholder of a group whose list has not
		// arrived.
		BCTI_Category category = (BCTI_Category) mAdapter.getChild(groupPosition,
				childPosition);
		// the "loading" placeholder row has no category behind it
		if (category == null) {
			return true;
		}
		String childName = category.getName();
		String parentStr = (String) mAdapter.getGroup(groupPosition);
		// Shows a short toast ending with the child's name.
		Debug.ShowToast(this.getApplicationContext(), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u08fa"+childName);
		Bundle exData = new Bundle();
		exData.putString("tag", childName);
		exData.putString("categoryCode", category.getCode());
		exData.putString("parent", parentStr);
		// Only a template code of exactly "NEWS" sets the news flag; a null or any other code
		// gives false.
		if (category.getTemplateCode() != null
				&& category.getTemplateCode().equals("NEWS")) {
			exData.putBoolean("news", true);
		} else
			exData.putBoolean("news", false);
		System.out.println("OnChildClick" + exData.getString("tag"));
		((TabContainer) getParent()).StartNewActivity(
				SubListCategoryPage.class, exData);
		return true;
	}

	/**
	 * 自定义adapter
	 */
	class CategoryExpandableListAdapter extends BaseExpandableListAdapter {

		public CategoryExpandableListAdapter() {
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null for a loading group; for a loaded group, a `childPosition` past the
			// list end throws.
			return m_mapCategory.get(groupPosition) != null ? m_mapCategory
					.get(groupPosition).get(childPosition) : null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which `hasStableIds` reports as stable.
			return childPosition;
		}

		/**
		 * Builds a full-width row 82 px high with left-aligned text and 10 px left padding.
		 */
		public TextView getGenericView() {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, 82);
			TextView textView = new TextView(CategoryPage.this);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.LEFT);
			textView.setPadding(10, 0, 0, 0);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TextView textView;

			if (convertView == null) {
				textView = getGenericView();
			} else {
				textView = (TextView) convertView;
			}

			// Layout params are reset on recycled views too, so each row is 82 px high.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, 82);
			textView.setLayoutParams(lp);

			// A loading group's single row shows the loading text and returns early, before
			// `getChild` is cast.
			if (m_mapCategory.get(groupPosition) == null) {

				textView.setText(R.string.loading);// 提示正在载入
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(20);
				Log.e(TAG, "Category Loading!!");
				textView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				textView.setDrawingCacheEnabled(false);
				return textView;
			}

			String categoryName = ((BCTI_Category) getChild(groupPosition,
					childPosition)).getName();

			if (((BCTI_Category) getChild(groupPosition, childPosition))
					.getTemplateCode() != null
					&& ((BCTI_Category) getChild(groupPosition, childPosition))
							.getTemplateCode().equals("NEWS")) {
				Log.i("New", "NEWS:" + categoryName);
			} else
				Log.i("New", "No NEWS:" + categoryName);
			textView.setText(categoryName);
			if (childPosition == 0)
				textView.setBackgroundResource(R.drawable.expand_bg);
			else
				textView.setBackgroundResource(R.drawable.expand_bg);
			textView.setTextSize(20);
			textView.setTextColor(Color.DKGRAY);
			return textView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A loading group reports one child, the placeholder row.
			return m_mapCategory.get(groupPosition) == null ? 1 : m_mapCategory
					.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return m_categoryList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return m_categoryList != null ? m_categoryList.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LinearLayout ll;
			TextView textView;
			TextView icon;
			if (convertView == null) {
				ll = new LinearLayout(CategoryPage.this);
				ll.setGravity(Gravity.CENTER_VERTICAL);

				ll.setOrientation(LinearLayout.HORIZONTAL);
				AbsListView.LayoutParams lp;

				// The label takes 6/7 of the screen width, e.g. 700 px gives 600 px; ids 300 and
				// 301 let a recycled row find its label and icon again.
				lp = new AbsListView.LayoutParams(getWindowManager()
						.getDefaultDisplay().getWidth() * 6 / 7, 82);
				textView = new TextView(CategoryPage.this);
				textView.setLayoutParams(lp);
				textView.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				textView.setPadding(10, 0, 0, 0);
				textView.setId(300);
				ll.addView(textView);

				LinearLayout ll_icon = new LinearLayout(CategoryPage.this);
				lp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, 82);
				ll_icon.setLayoutParams(lp);
				ll_icon.setGravity(Gravity.CENTER);
				ll.addView(ll_icon);

				// The 32x32 icon sits centred in the remaining width of the row.
				lp = new AbsListView.LayoutParams(32, 32);
				icon = new TextView(CategoryPage.this);
				icon.setLayoutParams(lp);
				icon.setId(301);

				ll_icon.addView(icon);

			} else {
				// Assumes the recycled view was built by this method, so ids 300 and 301 exist in
				// it.
				ll = (LinearLayout) convertView;

				textView = (TextView) ll.findViewById(300);
				icon = (TextView) ll.findViewById(301);
			}
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, 82);
			ll.setLayoutParams(lp);
			textView.setText(m_categoryList.get(groupPosition));
			textView.setTextSize(20);
			// An expanded group gets the highlighted background, white text and an icon; a
			// collapsed one clears the icon with resource 0.
			if (isExpanded) {
				ll.setBackgroundResource(R.drawable.chosen_category_bg);
				textView.setTextColor(Color.WHITE);
				icon.setBackgroundResource(R.drawable.chosen_category_icon);
			} else {
				ll.setBackgroundResource(R.drawable.category_list_background);
				textView.setTextColor(Color.BLACK);
				icon.setBackgroundResource(0);
			}

			return ll;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message 8 delivers one group's subcategory list: "Index" in the data bundle and the
			// list in `obj`.
			switch (msg.what) {
			case 8: {
				int index = msg.getData().getInt("Index");
				@SuppressWarnings("unchecked")
				ArrayList<BCTI_Category> aryCategorys = (ArrayList<BCTI_Category>) msg.obj;

				// Replacing the null entry ends that group's loading state, and
				// `notifyDataSetChanged` redraws it with its real children.
				m_mapCategory.put(index, aryCategorys);

				mAdapter.notifyDataSetChanged();
				break;
			}

			default: {
				break;
			}

			}

		}
	};

}
