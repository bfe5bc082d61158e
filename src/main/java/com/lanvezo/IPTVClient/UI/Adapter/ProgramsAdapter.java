/*
 * Binds catalog items into list rows that show an image, the name, director and actor, and either
 * the episode count or the running length. The image URL is the EPG server's image address with
 * the item's icon path appended. Each row's play button opens the player for its item. setNews
 * stores a flag and a category code that only the play button reads: in news mode the row position
 * goes to the player, otherwise 0 does.
 */
package com.lanvezo.IPTVClient.UI.Adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.common.asyncImage.AsyncImageView;

import java.util.List;

public class ProgramsAdapter extends ArrayAdapter<BCTI_Item> {
	
	private final LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * Read when the play button is clicked, not when the row is bound, so calling setNews later
	 * also changes rows already on screen.
	 */
	private boolean mIsNews = false;
	private String mCategoryCode;
	
	public ProgramsAdapter(Context context) {
		super(context, -1);

		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setData(List<BCTI_Item> data) {
		clear();
		if (data != null) {
			for (BCTI_Item item : data) {
				add(item);
			}
		}
	}
	
	public void setNews(boolean isNews, String categoryCode) {
		mIsNews = isNews;
		mCategoryCode = categoryCode;
	}
	
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflating with a null parent means the root's layout parameters from the XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.program_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.programImage = (AsyncImageView) convertView.findViewById(R.id.program_image);
			viewHolder.textTitle = (TextView) convertView.findViewById(R.id.title_text);
			viewHolder.textDirector = (TextView) convertView.findViewById(R.id.director_text);
			viewHolder.textActor = (TextView) convertView.findViewById(R.id.actor_text);
			viewHolder.textInfo = (TextView) convertView.findViewById(R.id.info_text);
			viewHolder.btnPlay = (ImageView) convertView.findViewById(R.id.btn_play);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The texts are cleared so a recycled row shows nothing stale, but the director's
		// visibility is set only when the item has a program, so otherwise it keeps its last
		// value.
		viewHolder.textTitle.setText("");
		viewHolder.textDirector.setText("");
		viewHolder.textActor.setText("");
		viewHolder.textInfo.setText("");
			
		viewHolder.btnPlay.setOnClickListener(null);
			
		final BCTI_Item item = getItem(position);
		if (item != null) {
			String strImgUrl = ((EpgServer)(EpgServer.GetEpgServer())).getContextInfo().getImagSvrAddr() + item.getIcon();
			viewHolder.programImage.setImageUrl(strImgUrl);
			viewHolder.textTitle.setText(item.getName());
			
			BCTI_Program program = item.getProgram();
			if (program != null) {
				if (!TextUtils.isEmpty(program.getDirector())) {
					viewHolder.textDirector.setVisibility(View.VISIBLE);
					viewHolder.textDirector.setText(GlobalVar.g_Resources.getString(R.string.director)
							+ program.getDirector()
							);
				} else {
					viewHolder.textDirector.setVisibility(View.GONE);
				}
				
				if (!TextUtils.isEmpty(program.getActor())) {
					viewHolder.textActor.setText(GlobalVar.g_Resources.getString(R.string.actor)
							+ program.getActor()
							);
				}
				
				// Any episode count other than 1, including 0, shows the total-episodes text;
				// exactly 1 shows the program length formatted by Debug.SecondToString.
				if (program.getEpisodenNume() != 1) {
					viewHolder.textInfo.setText(
							mContext.getString(R.string.episode_all) 
							+ program.getEpisodenNume() + mContext.getString(R.string.episode));
				} else {
		    		viewHolder.textInfo.setText(Debug.SecondToString(program.getLength()));
				}
			}
			
			// The position is stored in the tag and read back on click, while the item itself is
			// captured by the final local variable.
			viewHolder.btnPlay.setTag(position);
			viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = (Integer) view.getTag();
					// getContext() must be an Activity, otherwise the cast throws
					// ClassCastException.
					SwitchToView.SwitchToPlayer(
							(Activity)getContext(), 
							item.getCode(),
							item.getName(), 
							mIsNews ? position : 0,
							0,
							false, 
							mIsNews, 
							mCategoryCode
						);
				}
			});
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		AsyncImageView programImage;
		TextView textTitle;
		TextView textDirector;
		TextView textActor;
		TextView textInfo;
		ImageView btnPlay;
	}
}
