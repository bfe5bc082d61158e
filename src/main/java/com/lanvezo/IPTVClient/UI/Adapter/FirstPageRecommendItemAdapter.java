/*
 * Supplies the first page's recommendation gallery, one screen-wide picture per cell. getCount
 * reports Integer.MAX_VALUE so the gallery can keep scrolling, and updateRecommandView maps each
 * position onto the list by modulo, so the recommendations repeat in a loop. The constructor reads
 * the screen width, so the context must be a FirstPage.
 */
package com.lanvezo.IPTVClient.UI.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.eltelin.BCTI_Item;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.Content.FirstPage;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.widgets.DelayedImageView;

import java.util.List;

public class FirstPageRecommendItemAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	private Context m_Context;
	private LayoutInflater mInflater;
	private List<BCTI_Item> m_recommandItemList;
	private Gallery.LayoutParams gallery_lp = null;

	public FirstPageRecommendItemAdapter(Context c,
			List<BCTI_Item> recommandItemList) {
		m_Context = c;
		mInflater = LayoutInflater.from(m_Context);
		m_recommandItemList = recommandItemList;
	    int nScreenWidth;
        nScreenWidth  = ((FirstPage)c).getWindowManager().getDefaultDisplay().getWidth();
        ((FirstPage)c).getWindowManager().getDefaultDisplay().getHeight();
        int nGallery_pic_width = nScreenWidth;
        // Cells are two fifths as tall as they are wide: a 720-pixel screen gives 288.
        int nGallery_pic_height = nScreenWidth*2/5;
        gallery_lp = new Gallery.LayoutParams(nGallery_pic_width, nGallery_pic_height);
	}

	public int getCount() {
		return Integer.MAX_VALUE; // 需要循环
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Debug.Warn("FPRIA", "getView: " + position + ", " + convertView);
		// A negative position is moved up by one list length, so -1 with five items becomes 4.
		if (position < 0 && m_recommandItemList != null) {
			position += m_recommandItemList.size();
		}
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.first_page_gallery, null);
			convertView.setLayoutParams(gallery_lp);
		}
		updateRecommandView(position, (DelayedImageView) convertView.findViewById(R.id.home_gallery_image));

		return convertView;
	}
	
	private void updateRecommandView(int position, DelayedImageView view) {
		if (view != null) {
	        // The old picture is cleared and the loading background set, so a recycled cell never
	        // shows the previous item's image.
	        view.setImageDrawable(null);
	        view.setBackgroundResource(R.drawable.loading_default);
			int nItemCount = 0;
			if (m_recommandItemList != null)
				nItemCount = m_recommandItemList.size();
			// With five items, position 12 selects item 12 % 5 = 2; an empty or null list leaves
			// only the loading background.
			if (nItemCount > 0 && nItemCount > (position % nItemCount)) {
				BCTI_Item item = m_recommandItemList.get(position % nItemCount);
				if (item != null) {
					String strImgUrl = ((EpgServer) EpgServer.GetEpgServer())
							.getContextInfo().getImagSvrAddr()
							+ item.getIcon();
					view.setEnabled(false);
					view.setImageURI(Uri.parse(strImgUrl));
					view.setEnabled(true);
				}
			}
		}
	}
}
