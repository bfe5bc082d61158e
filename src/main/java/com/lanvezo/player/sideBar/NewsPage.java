/*
 * Shows a paged list of news titles for the current item inside a BasePlayer parent, and plays the
 * matching episode when a title is tapped. Each page of titles is fetched from the
 * IPlayDataService binder by a WatchNewsListTask; onPostExecute publishes it to newsTitleList,
 * which myAdapter reads. A horizontal row of numbered page buttons switches nPage and starts a new
 * fetch. More buttons are added in batches on touch. nPage, nEpsIndex and curView are shared by
 * the click handlers, the adapter and the task, all on the UI thread. prepareView must run before
 * updateVeiw, which uses the progress bar and adapter it creates.
 */
package com.lanvezo.player.sideBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.player.BasePlayer;
import com.lanvezo.vplayer.R;

import java.util.List;

public class NewsPage extends Activity {
	private final String TAG = "NewsPage";
	private LayoutInflater mInflater;
	private volatile IPlayDataService mBinder = null;
	/**
	 * Null means no page is loaded; the adapter then reports zero rows.
	 */
	private volatile List<String> newsTitleList = null;
	private BasePlayer mPlayer;
	private String strItemCode     = null;
	private String strCategoryCode = null;
	private int nTotalCount = 0;
	/**
	 * Global episode index across all pages; on page nPage it sits at row nEpsIndex - (nPage - 1)
	 * * nPageSize.
	 */
	private int nEpsIndex   = 0;
	private ListView m_listNews = null;
	private myAdapter m_listNewsAdapter;
	private HorizontalScrollView scroll = null;
	private LinearLayout m_llNewsPageList = null;
	private ProgressBar pbLoading = null;
	private int btnWidth = 0;
	/**
	 * nPageSize titles per page; nInitPageBtn sets how many page buttons are added per batch.
	 */
	private final int nInitPageBtn = 20 ,nPageSize = 5;
	/**
	 * 1-based page number; page button child i in m_llNewsPageList stands for page i + 1.
	 */
	private int nPage = 1;
	private int nTotalPage = 0;
	/**
	 * Count of page buttons added so far, which is also the next 0-based page to add.
	 */
	private int nInitPage = 0;
	private View curView = null;
	final Handler handler = new Handler(){
        public void handleMessage(Message msg){
        	if(msg.what == 291 && scroll != null){
        		// Scrolls the button row so the selected page is near the left edge, clamped at 0;
        		// for nPage 1 the offset is negative and becomes 0.
        		scroll.smoothScrollTo(Math.max(0, btnWidth * (nPage - 1) - 2 * btnWidth/42), 0);
        	}
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_news_layout);
		// This activity must be hosted by a BasePlayer parent; any other parent fails this cast.
		mPlayer = (BasePlayer) this.getParent();
		mBinder = mPlayer.getBinder();
		nEpsIndex = mPlayer.getCurEpsIndex();
		// Opens on the page holding the playing episode: index 12 with 5 per page gives page 3,
		// rows 10 to 14.
		nPage = nEpsIndex / nPageSize + 1;
		// nPage must be set first, because prepareView highlights button nPage - 1 and sizes the
		// first batch from it.
		prepareView();	
		updateVeiw(getIntent());
		btnWidth = getResources().getDimensionPixelSize(
                R.dimen.news_page_btn_width);
		handler.sendEmptyMessageDelayed(291, 500);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		reset();
		updateVeiw(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void prepareView(){
		mInflater = LayoutInflater.from(this);
		m_listNews = (ListView)findViewById(R.id.news_list);
		m_listNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the row to a global index: row 1 on page 3 gives 11.
				int index = position + (nPage - 1) * nPageSize;
				// Tapping the episode already playing does nothing.
				if(nEpsIndex != index){
					ViewHolder holder;
					if(curView != null){
						holder = (ViewHolder)curView.getTag();
						// The remembered view may have been recycled for another row, so it is
						// only un-highlighted if it still shows the old episode.
						if(holder.index == nEpsIndex){
							holder.llNews.setBackgroundResource(R.drawable.bg_list_item_normal);
							holder.tvNews.setTextColor(0xFF515C6A);
						}
					}
					nEpsIndex  = index;
					curView = view;
					holder = (ViewHolder)curView.getTag();
					holder.llNews.setBackgroundResource(R.drawable.bg_player_sidebar_list_selected);
					holder.tvNews.setTextColor(0xFF9C5324);
					// Playback is delegated to the parent player with the global index.
					mPlayer.playEpisode(nEpsIndex);
				}
			}			
		});
		m_listNewsAdapter = new myAdapter(this); 
		m_listNews.setAdapter(m_listNewsAdapter); 
		scroll = (HorizontalScrollView)findViewById(R.id.play_news_page_scroll);
		scroll.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// add the next batch of page buttons lazily on first touch
				if(event.getAction() == MotionEvent.ACTION_DOWN &&  nInitPage < nTotalPage ){
					int tmp = nInitPage;
					// With 20 buttons shown and 50 pages, the limit becomes min(50, 39), so pages
					// 20 to 38 are added.
					nInitPage  = Math.min(nTotalPage, nInitPage + nInitPageBtn - 1);
					for(int i = tmp; i < nInitPage; ++i)
						setupPageBtn(i);
				}
				// Returning false lets the scroll view still handle the touch.
				return false;
			}
			
		});
		m_llNewsPageList = (LinearLayout)findViewById(R.id.play_news_page);
		// The launching intent must carry extras with "totalCount"; without extras this throws.
		nTotalCount = getIntent().getExtras().getInt("totalCount");
		// Ceiling division: 23 titles give 22 / 5 + 1 = 5 pages; 0 titles still give 1 page.
		nTotalPage  = (nTotalCount - 1) / nPageSize + 1;
		// Enough buttons to reach the current page plus a batch: page 3 gives up to 22 buttons.
		nInitPage   = Math.min(nTotalPage, nPage + nInitPageBtn - 1);
		for(int i = 0; i < nInitPage; i ++){
			setupPageBtn(i);
		}		
		pbLoading = (ProgressBar)findViewById(R.id.loading_news);
	}
	
	private void updateVeiw(Intent intent){
		Bundle extras = intent.getExtras();
		strItemCode = extras.getString("itemCode");
		strCategoryCode = extras.getString("categoryCode");
		reset();
		pbLoading.setVisibility(View.VISIBLE);
		// Loads whatever page nPage currently holds; a new intent keeps the page and total count
		// from onCreate.
		new WatchNewsListTask(nPage).execute();
	}
	
	private void reset(){
		newsTitleList = null;
		m_listNewsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adds the button for a 0-based page at the end of the row, so calls must come in page order
	 * for child index to match page.
	 */
	private void setupPageBtn(int page){
		LinearLayout llNewsBtn = (LinearLayout)mInflater.inflate(R.layout.news_page_btn, null);		
		if(page == 0){
			llNewsBtn.setPadding(0, 0, 0, 0);
		}
		TextView tvNewsBtn = (TextView)llNewsBtn.findViewById(R.id.news_page_btn_text);
		if(page == nPage - 1){
			tvNewsBtn.setBackgroundResource(R.drawable.border_play_btn_selected);
			tvNewsBtn.setTextColor(0xFFA25414);
		}
		
		tvNewsBtn.setTag(page);
		tvNewsBtn.setText(String.valueOf(page+1));
		
		View.OnClickListener lisSetEposide = new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv = null;
				// The selected button is found by position, which relies on buttons being added in
				// page order.
				LinearLayout ll = (LinearLayout)m_llNewsPageList.getChildAt(nPage - 1);
				if( ll != null)
					tv = (TextView)ll.findViewById(R.id.news_page_btn_text);
				if(tv != null){
					tv.setBackgroundResource(R.drawable.border_play_btn_normal);
					tv.setTextColor(0xFF515C6A);
				}
				// The tag holds the 0-based page, so 1 is added.
				nPage = ((Integer) v.getTag()).intValue() + 1;   
				scroll.smoothScrollTo(Math.max(0, btnWidth * (nPage - 1) - 2 * btnWidth/42), 0); 
				Log.i(TAG, "nPage = " + nPage);
				v.setBackgroundResource(R.drawable.border_play_btn_selected);
				((TextView) v).setTextColor(0xFFA25414);
				reset();
				pbLoading.setVisibility(View.VISIBLE);
				// Earlier tasks still running are not cancelled; their results are dropped in
				// onPostExecute because their page no longer equals nPage.
				new WatchNewsListTask(nPage).execute();
			}
		};

		tvNewsBtn.setOnClickListener(lisSetEposide);
		m_llNewsPageList.addView(llNewsBtn);
	}

	private class ViewHolder{
		LinearLayout llNews;
		TextView tvNews;
		int index;
	}
	
	private class WatchNewsListTask extends AsyncTask<Void, Void, Void> {
		private int page;
		private List<String> titles = null;
		public WatchNewsListTask(int pageIndex) {
			page = pageIndex;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// With no binder or a RemoteException, titles stays null and the list stays empty.
			if (mBinder != null) {
				try {
					// Kept in the task until onPostExecute, which publishes it only for the page
					// now shown.
					titles = mBinder.getNewsTitleList(strCategoryCode,
							page,nPageSize);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Stale results for a page the user has left are discarded, leaving the spinner for
			// the newer task.
			if (titles != null && page == nPage) {
				newsTitleList = titles;
				// 显示资讯列表
				m_listNewsAdapter.notifyDataSetChanged();
				pbLoading.setVisibility(View.INVISIBLE);
			}else {
				if(page == nPage)
					pbLoading.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	class myAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public myAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// Never shows more than nPageSize rows, even if the service returns more titles.
			return newsTitleList == null ? 0 : Math.min(nPageSize, newsTitleList.size());
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the title.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.player_news_list_item, null);
				holder = new ViewHolder();
				holder.llNews = (LinearLayout)convertView.findViewById(R.id.news_layout);
				holder.tvNews = (TextView)convertView.findViewById(R.id.news_title);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			final int index = position + (nPage - 1) * nPageSize;
			holder.index = index;
			if(newsTitleList != null && position < newsTitleList.size()){
				holder.tvNews.setText(newsTitleList.get(position));
				// Reads the playing index from the player on each bind, so the highlight follows
				// playback; the highlighted row is remembered in curView for the click handler.
				nEpsIndex  = mPlayer.getCurEpsIndex();
				if(index == nEpsIndex){
					holder.llNews.setBackgroundResource(R.drawable.bg_player_sidebar_list_selected);
					holder.tvNews.setTextColor(0xFF9C5324);
					curView = convertView;
				}else{
					holder.llNews.setBackgroundResource(R.drawable.bg_list_item_normal);
					holder.tvNews.setTextColor(0xFF515C6A);	
				}
			}
			return convertView;
		}
		
	}
}
