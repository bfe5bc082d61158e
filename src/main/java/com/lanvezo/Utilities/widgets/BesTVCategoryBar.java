/*
 * Stacks filter rows inside a caller-supplied vertical LinearLayout, each row a RadioGroup whose
 * button ids equal their positions in the row's string list. addCategoryIndex appends a row, with
 * a divider above every row but the first, and reuses rows and dividers that removeAllChild only
 * hid. Because of that reuse, childCount, not the list sizes, says how many rows are live.
 * Selections are read and written as one position per row, and a check change in any row goes to
 * the listener with all current positions.
 */
package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.comm.R;

import java.util.ArrayList;
import java.util.List;

public class BesTVCategoryBar {
	/**
	 * Own codes for setVisibility, distinct from View.VISIBLE (0), INVISIBLE (4) and GONE (8), so
	 * these values pick the animated path.
	 */
	public final static int GONE = 0x00000020;
	public final static int VISIBLE = 0x00000010;
	private OnItemClickListener mOnItemClickListener = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	private LinearLayout m_llParent = null;
	/**
	 * Entry i of childLayoutList and radioGroupList belong to the same row; entries at or past
	 * childCount are hidden rows kept for reuse.
	 */
	private List<RelativeLayout> childLayoutList = null;
	private List<RadioGroup> radioGroupList = null;
	/**
	 * Created when a second row is first added; entry i is the divider shown above row i+1.
	 */
	private List<LinearLayout> dividerList = null;
	private List<List<String>> indexInfoList = null;
	/**
	 * Number of rows shown now, and the index the next added row takes.
	 */
	private int childCount = 0;
	private LinearLayout.LayoutParams lp1 = null;
	private LinearLayout.LayoutParams lp2 = null;
	private Animation animHide;
	private Animation animAppear;
	
	public BesTVCategoryBar(Context context, LinearLayout ll) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		m_llParent = ll;

		m_llParent.setOrientation(LinearLayout.VERTICAL);
		m_llParent.setBackgroundColor(0x88000000);

		lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		animHide = AnimationUtils.loadAnimation(mContext, R.anim.category_bar_hide);
		animAppear = AnimationUtils.loadAnimation(mContext, R.anim.category_bar_appear);
		
		indexInfoList = new ArrayList<List<String>>();
		childLayoutList = new ArrayList<RelativeLayout>();
		radioGroupList = new ArrayList<RadioGroup>();
	}

	//重置模块下过滤项，清空每个RadioGroup的选项，水平滚动条位置重置到初始位置。
	public void resetAllChild() {
		// Walks every inflated row, hidden ones included; radioGroupList grows together with
		// childLayoutList in addCategoryIndex, so it has an entry at every index used here.
		if(childLayoutList != null) {
			for(int i = 0; i < childLayoutList.size(); i++) {
				radioGroupList.get(i).removeAllViews();
				
				HorizontalScrollView scroll = (HorizontalScrollView)childLayoutList.get(i).findViewById(R.id.subcategory_bar_scroll);
				scroll.scrollTo(0, 0);
			}
		}
	}
	
	//移除所有的子节点数据，还原到初始状态。
	public void removeAllChild() {
		// Views are hidden rather than removed so later adds can reuse them; with childCount back
		// at 0 the next row takes index 0 again.
		if(radioGroupList != null) {
			for(int i = 0; i < radioGroupList.size(); i++) {
				radioGroupList.get(i).removeAllViews();
				childLayoutList.get(i).setVisibility(View.GONE);
			}
		}
		if(dividerList != null) {
			for(int i = 0; i < dividerList.size(); i++) {
				dividerList.get(i).setVisibility(View.GONE);
			}
		}

		if(indexInfoList != null) {
			indexInfoList.clear();
		}

		childCount = 0;
	}
	
	//添加手机样式的筛选行
	public void addCategoryIndex(List<String> indexList) {
		addCategoryIndex(null, indexList, true);
	}
	
	//添加平板样式的筛选行，带行名称
	public void addCategoryIndex(String indexName, List<String> indexList) {
		addCategoryIndex(indexName == null ? "" : indexName, indexList, false);
	}
	
	private void addCategoryIndex(String indexName, List<String> indexList, boolean stylePhone) {
		// A null or empty list adds no row and no divider and leaves childCount unchanged.
		if(indexList == null || indexList.size() <= 0) {
			return;
		}

		List<String> indexInfo = null;
		RelativeLayout child = null;
		LinearLayout divider = null;
		RadioGroup m_radioGroup = null;
		indexInfo = indexList;
		indexInfoList.add(indexInfo);

		//如果子节点数据个数大于0，则显示分割线。
		if(childCount > 0) {
			if(dividerList == null) {
				dividerList = new ArrayList<LinearLayout>();
			}
			if(dividerList.size() >= childCount) {
				divider = dividerList.get(childCount - 1);
				divider.setVisibility(View.VISIBLE);
			} else {
				if(stylePhone) {
					divider = (LinearLayout)mInflater.inflate(R.layout.category_bar_divider_for_phone, null);
				} else {
					divider = (LinearLayout)mInflater.inflate(R.layout.category_bar_divider_for_pad, null);
				}
				m_llParent.addView(divider, lp2);
				dividerList.add(divider);
			}
		}

		//准备显示子节点数据的布局视图。
		if(childLayoutList.size() > childCount) {
			child = childLayoutList.get(childCount);
			child.setVisibility(View.VISIBLE); 
		} else {
			if(stylePhone) {
				child = (RelativeLayout)mInflater.inflate(R.layout.category_bar_row_for_phone, null);
			} else {
				child = (RelativeLayout)mInflater.inflate(R.layout.category_bar_row_for_pad, null);
			}
			m_llParent.addView(child);
			childLayoutList.add(child);
		}
		
		if(!stylePhone) {
			TextView tv = (TextView)child.findViewById(R.id.subcategory_bar_name);
			if(tv != null) {
				tv.setText(indexName);
			}
		}

		//定位子节点数据的容器节点。
		if(radioGroupList.size() > childCount) {
			m_radioGroup = radioGroupList.get(childCount);
		} else {
			m_radioGroup = (RadioGroup)child.findViewById(R.id.subcategory_bar_radio);
			radioGroupList.add(m_radioGroup);
		}
		
		// InitRadioGroup tags the group with childCount - 1, so the increment must come before
		// this call.
		childCount++;

		InitRadioGroup(m_radioGroup, indexList, stylePhone);
	}
	
	private void InitRadioGroup(RadioGroup m_radioGroup, List<String> indexList, boolean stylePhone) {
		RadioButton indexBtn = null;
		// Button ids run 0..n-1, so getCheckedRadioButtonId yields a position directly and
		// check(0) selects the first item.
		for (int i = 0; i < indexList.size(); i++) {
			if(stylePhone) {
				indexBtn = (RadioButton)mInflater.inflate(R.layout.category_bar_item_for_phone, null);
			} else {
				indexBtn = (RadioButton)mInflater.inflate(R.layout.category_bar_item_for_pad, null);
			}
			indexBtn.setId(i);
			indexBtn.setText(indexList.get(i));
			m_radioGroup.addView(indexBtn, lp1);
		}
		// Tags the group with its row index (childCount was already incremented); the listener
		// reads it back as categoryIndex.
		m_radioGroup.setTag(childCount - 1);
		m_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(mOnItemClickListener != null) {
					mOnItemClickListener.OnItemClick(m_llParent, (Integer)group.getTag(), checkedId, getCategoryIndex());
				}
			}
		});
		// Clearing first makes check(0) a change, so with a listener set, adding a row reports
		// position 0 for that row.
		m_radioGroup.clearCheck();
		m_radioGroup.check(0);
	}

	//设置筛选栏的IndexPosition。index为List类型，具备多个IndexPosition。
	public void setCategoryIndex(List<Integer> list) {
		if(list == null || list.size() == 0 || radioGroupList == null || radioGroupList.size() == 0) {
			return;
		}
		
		// Only live rows are touched and extra list entries are ignored; an out-of-range position
		// leaves the row unchecked after clearCheck. Example: [2, 9] for rows of 5 and 3 buttons
		// checks row 0's third button and clears row 1.
		for(int i = 0; i < childCount; i++) {
			if(list.size() > i && radioGroupList.size() > i) {
				radioGroupList.get(i).clearCheck();
				if(list.get(i) >= 0 && list.get(i) < radioGroupList.get(i).getChildCount()) {
					radioGroupList.get(i).check(list.get(i));
				}
			}
		}
	}
	
	//获取筛选栏的IndexPosition。index为List类型，具备多个IndexPosition。
	public List<Integer> getCategoryIndex() {
		// One entry per live row: the checked id, which is its position, or -1 when nothing is
		// checked.
		List<Integer> positionList = new ArrayList<Integer>();
		
		for(int i = 0; i < childCount; i++) {
			if(radioGroupList == null || radioGroupList.size() <= i) {
				break;
			}
			
			positionList.add(radioGroupList.get(i).getCheckedRadioButtonId());
		}
		
		return positionList;
	}
	
	//RadioButton点选事件回调函数
    public interface OnItemClickListener{
    	/**
    	 * categoryIndex is the row's tag, and checkedId the checked id (its position, or -1 after
    	 * a clear). categoryIndexList holds getCategoryIndex() for all rows.
    	 */
    	void OnItemClick(View view, int categoryIndex, int checkedId, List<Integer> categoryIndexList);
    }
    
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
	
	public boolean isShown() {
		return m_llParent.isShown();
	}
	
	public void setVisibility(int status) {
		// Only this class's GONE and VISIBLE run the hide and appear animations; View.VISIBLE
		// shows without animation, View.INVISIBLE and View.GONE both end as GONE, and any other
		// value does nothing.
		if(status == GONE) {
			m_llParent.startAnimation(animHide);
			m_llParent.setVisibility(View.GONE);
		}
		
		if(status == VISIBLE) {
			m_llParent.setVisibility(View.VISIBLE);
			m_llParent.startAnimation(animAppear);
		}
		
		if(status == View.VISIBLE) {
			m_llParent.setVisibility(View.VISIBLE);
		}

		if(status == View.INVISIBLE || status == View.GONE) {
			m_llParent.setVisibility(View.GONE);
		}
	}
}
