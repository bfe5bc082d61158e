/*
 * Fills the first page's list of recommended categories. Each row shows a category name, a button
 * that opens that category's list page, and up to three item thumbnails taken from the map keyed
 * by category code. The constructor works out the thumbnail size once from the screen width, so
 * the context must be a FirstPage. getView inflates a row only when none is recycled and caches
 * its views in a ViewHolder on the row's tag. updateCategoryView then resets every slot and
 * refills it, because a recycled row still holds the previous position's text, tags and listeners.
 */
package com.lanvezo.IPTVClient.UI.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Item;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.Content.FirstPage;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.common.asyncImage.AsyncImageView;

import java.util.HashMap;
import java.util.List;

public class FirstPageRecommendCategoryAdapter extends BaseAdapter {
	/**
	 * The three thumbnail frames of every row share this object, so their size is computed only
	 * once, in the constructor.
	 */
	LinearLayout.LayoutParams m_item_lp;
	private int m_item_pic_width;
    private int m_item_pic_height;
	private LayoutInflater mInflater;
	private List<BCTI_Category> m_categoryList = null;
	private HashMap<String, List<BCTI_Item>> m_categoryItemMap = null;

	public FirstPageRecommendCategoryAdapter(Context context,
			List<BCTI_Category> categoryList,
			HashMap<String, List<BCTI_Item>> categoryItemMap) {
		mInflater = LayoutInflater.from(context);
		m_categoryList = categoryList;
		m_categoryItemMap = categoryItemMap;
		int nScreenWidth  = ((FirstPage)context).getWindowManager().getDefaultDisplay().getWidth();
        // Three frames share the screen width minus the item spacing; for a 720-pixel screen and
        // 24 pixels of spacing, (720 - 24) / 3 = 232.
        m_item_pic_width = (nScreenWidth - GlobalVar.g_Resources.getDimensionPixelSize(R.dimen.first_page_item_spacing))/3;
        // Keeps the 156:132 shape with integer division, which truncates: 232 * 132 / 156 = 196.3,
        // so the height is 196.
        m_item_pic_height = (m_item_pic_width * 132)/156; //default 156*132
        m_item_lp = new LinearLayout.LayoutParams(m_item_pic_width, m_item_pic_height);
        m_item_lp.setMargins(0, 0, 0, 0);
	}

	// 记录按钮控件
	private class ViewHolder {
		TextView itemName;
		LinearLayout[] layout = new LinearLayout[3];
		AsyncImageView videoButtons[] = new AsyncImageView[3];
		TextView videoText[] = new TextView[3];
		Button categoryBtn;
	}

	public int getCount() {
		return m_categoryList == null ? 0 : m_categoryList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only for a fresh row; a recycled row reuses the holder stored in its
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.page_first_item_layout,
					null);

			holder = new ViewHolder();
			holder.itemName = (TextView) convertView
					.findViewById(R.id.main_item_name);
			holder.layout[0] = (LinearLayout) convertView.findViewById(R.id.firstpagelist_layout11);
			holder.layout[1] = (LinearLayout) convertView.findViewById(R.id.firstpagelist_layout22);
			holder.layout[2] = (LinearLayout) convertView.findViewById(R.id.firstpagelist_layout33);
			holder.videoButtons[0] = (AsyncImageView) convertView
					.findViewById(R.id.video_item_button_1);
			holder.videoButtons[1] = (AsyncImageView) convertView
					.findViewById(R.id.video_item_button_2);
			holder.videoButtons[2] = (AsyncImageView) convertView
					.findViewById(R.id.video_item_button_3);
			holder.videoText[0] = (TextView) convertView
					.findViewById(R.id.video_item_text_1);
			holder.videoText[1] = (TextView) convertView
					.findViewById(R.id.video_item_text_2);
			holder.videoText[2] = (TextView) convertView
					.findViewById(R.id.video_item_text_3);
			holder.categoryBtn = (Button) convertView
					.findViewById(R.id.main_item_button);
	        for (int i = 0; i < 3; i++) {
	                holder.layout[i].setLayoutParams(m_item_lp);
	                // Padding scales with the frame width in 156ths; for a width of 232 this gives
	                // left 10, top 10, right 13 and bottom 12 after truncation.
	                holder.layout[i].setPadding(m_item_pic_width*7/156, (int)(m_item_pic_width*7.3f/156), m_item_pic_width*9/156, (int)(m_item_pic_width*8.7/156));
	        }
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		updateCategoryView(position, holder);
		return convertView;
	}

	private void updateCategoryView(final int position, ViewHolder holder) {

		if (holder != null) {
			String categoryCode = null;
			String categoryName = null;
			String news = null;
			String parentCode = null;
			// Clears every field first, so a row with no category or no items shows nothing left
			// over from its earlier position.
			holder.itemName.setText("");
			holder.categoryBtn.setOnClickListener(null);

			for (int n = 0; n < 3; n++) {
				holder.videoText[n].setText("Loading....");
				holder.videoButtons[n].setTag(null);
				holder.videoButtons[n].setOnClickListener(null);
				
				holder.videoText[n].setVisibility(View.INVISIBLE);
				holder.layout[n].setVisibility(View.INVISIBLE);
			}

			// An out-of-range or null category returns after the reset, leaving a blank name and
			// all three slots hidden.
			if (m_categoryList == null || m_categoryList.size() <= position
					|| m_categoryList.get(position) == null)
				return;

			categoryCode = m_categoryList.get(position).getCode();
			categoryName = m_categoryList.get(position).getName();
			news = m_categoryList.get(position).getTemplateCode();
			parentCode = m_categoryList.get(position).getParentCode();
			Log.i("FirstPageRecommendCategoryAdapter", "news = " + news);
			Log.i("FirstPageRecommendCategoryAdapter", "categoryCode = " + categoryCode);
			if (categoryName != null)
				holder.itemName.setText(categoryName);
			// Packs name, code, template code and parent code into one string joined by ':'. The
			// click handler recovers them by position, so none of them may contain ':', and a null
			// field arrives as the text "null".
			holder.categoryBtn.setTag(categoryName + ":" + categoryCode + ":" + news + ":" + parentCode);
			holder.categoryBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String code = null;
					String cat_name = null;
					String parentCode = null;
					String[] values = ((String) v.getTag()).split(":");
					
					// split drops trailing empty strings, so an empty parent code yields only
					// three parts and leaves parentCode null.
					if (values.length >= 2) {
						cat_name = values[0];
						code = values[1];
					}
					if (values.length >= 3) {
						String news = values[2];
						Log.i("news", "news = " + news);
					}
					if (values.length >= 4) {
						parentCode = values[3];
					}
					// The page opens whenever at least two parts were found. The parent code goes
					// out as category_code and this category's own code as sub_category_code,
					// while the template code is only logged.
					if (cat_name != null) {
						Bundle exData = new Bundle();
						exData.putString("category_code", parentCode);
						exData.putString("sub_category_code", code);
						SwitchToView.switchToPage("CategoryListPage", exData);
					}
				}
			});

			// A row whose code has no entry, or maps to a null list, keeps its name and button but
			// shows no thumbnails.
			if (m_categoryItemMap == null
					|| !m_categoryItemMap.containsKey(categoryCode))
				return;

			List<BCTI_Item> listItems = m_categoryItemMap.get(categoryCode);
			if (listItems == null)
				return;
			int size = listItems.size();
			// Only the first three items are shown, one per slot; a list of 5 items fills slots 0
			// to 2.
			int nLimit = size;
			// 最多取三个
			if (size > 3) {
				nLimit = 3;
			}
			for (int i = 0; i < nLimit; i++) {
				BCTI_Item item = listItems.get(i);
				// A null item leaves its slot hidden, and later items keep their own index, so the
				// visible slots may have a gap.
				if (item == null) {
					continue;
				}
				holder.videoText[i].setVisibility(View.VISIBLE);
				holder.layout[i].setVisibility(View.VISIBLE);
				holder.videoText[i].setText(item.getName());
				// The click handler reads the item and category code back from these tags, because
				// the holder is shared across positions.
				holder.videoButtons[i].setTag(R.id.tag_first, item);
				holder.videoButtons[i].setTag(R.id.tag_second, i);
				holder.videoButtons[i].setTag(R.id.tag_third, categoryCode);
				holder.videoButtons[i].setTag(R.id.tag_fourth, news);

				// Opens the detail page with the category code and the item's code, both read from
				// the tags; the template code is only logged.
				holder.videoButtons[i].setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								BCTI_Item item = (BCTI_Item) v.getTag(R.id.tag_first);
								String news = (String) v.getTag(R.id.tag_fourth);
								Log.e("news", "news = " + news);
								if (item != null) {
									SwitchToView.SwitchToDetail((String) v.getTag(R.id.tag_third), item.getCode(), false, 0);
									}
							}
				});

				String strImgUrl = ((EpgServer) EpgServer.GetEpgServer())
						.getContextInfo().getImagSvrAddr()
						+ item.getIcon();
				// An item without an icon gets the default picture instead of a network load, so
				// the URL built above is not used for it.
				if (item.getIcon() == null) {
					holder.videoButtons[i].setImageResource(R.drawable.loading_default);
					continue;
				}

				holder.videoButtons[i].setImageUrl(strImgUrl);

			}
		}
	}
}
