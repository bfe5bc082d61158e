/*
 * An Android screen for searching programs by keyword, showing a grid of hot keywords until a
 * search starts and then a paged result list. A keyboard action, the search button or a hot-key
 * tap each reset paging to page 1, show the loading bar and start a WatchSearchResultTask.
 * Scrolling to the placeholder row after the loaded pages starts the next page. Pages are fetched
 * through IEpgSearchPage on a worker thread and appended to searchResult on the UI thread, where
 * TotalCount is read once per search. The back key and a rebuilt instance both call reset, which
 * returns to the hot-key grid; tapping a row opens DetailPage through the parent TabContainer.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Item;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Epg.IEpgSearchPage;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.QuerySearchHotKey;
import com.lanvezo.Utilities.widgets.DelayedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchPage extends Activity {
	
	private final static String TAG = "SearchPage";
	private IEpgSearchPage epg_search_page;
	/**
	 * Null means no page of the current search has arrived; onPostExecute creates it on the first
	 * non-null page and later pages append to it.
	 */
	private List<BCTI_Item>  searchResult = null;
	/**
	 * Filled on a worker thread by WatchSearchHotKeyTask; each map is read only through its
	 * "searchkey" entry.
	 */
	private List<Map<String, Object>>  hotKeyList = null;
	private EditText etSearchKey = null;
	private Button btnSearch = null;
	private LinearLayout searchBar = null;
	private TextView searchRes = null;
	private ProgressBar pb = null;
	private GridView gridSearchHotKey = null;
	private ListView seachResultList = null;
	private SearchListAdapter searchResultAdapter = null;
	private SearchHotKeyAdapter searchHotKeyAdapter = null;
    private InputMethodManager imm;
	
	/**
	 * Total match count from the search interface, read when the first page arrives; getCount
	 * compares it with the loaded size to decide whether a placeholder row follows.
	 */
	private volatile int TotalCount;
	/**
	 * Highest page requested so far, counting from 1; when every page is full, nPage*nPageSize is
	 * the number of loaded rows.
	 */
	private volatile int nPage = 1;
	private final int nPageSize = 15;
	
	/**
	 * Keeps onScroll from requesting another page while one is pending; only the current task's
	 * onPostExecute clears it.
	 */
	private boolean nextPageLock = false;
	/**
	 * Set by the WatchSearchResultTask constructor, so the most recently created task is the only
	 * one whose result is applied.
	 */
	private WatchSearchResultTask currentTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_page_layout);;
		
		// The Handler is created on the UI thread that runs onCreate.
		epg_search_page = EpgFactory.GetSearchPageEpgInterface(new Handler());
        
        // prepareView must run first, because reset uses the views and adapters it assigns.
        prepareView();
        
        reset();
               
		pb.setVisibility(View.VISIBLE);
		new WatchSearchHotKeyTask().execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();   
	    StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    StatService.onPause(this);
	}
	
	private void prepareView() {
		etSearchKey = (EditText)findViewById(R.id.input_search);
		// Returning false lets the EditText still handle the touch, so focus and cursor work as
		// usual.
		etSearchKey.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etSearchKey.setHint("");
				return false;
			}
		});
		etSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
              	// Each new search restarts at page 1 and drops the old list so that onPostExecute
              	// treats the next result as a first page.
              	nPage = 1;
              	searchResult = null;
              	searchResultAdapter.notifyDataSetChanged();
              	pb.setVisibility(View.VISIBLE);
              	
    			seachResultList.setVisibility(View.VISIBLE);
    			gridSearchHotKey.setVisibility(View.GONE);
              	searchBar.setVisibility(View.VISIBLE);
              	searchRes.setText(R.string.searchLoading);
              	
              	imm.hideSoftInputFromWindow(etSearchKey.getWindowToken(), 0);
              	
              	// The task searches the text as it is at this moment; returning false below leaves
              	// the editor action to its default handling as well.
              	new WatchSearchResultTask(etSearchKey.getText().toString(), nPage, nPageSize).execute();
				
				return false;
			}
		});
		btnSearch = (Button)findViewById(R.id.search_button);
		btnSearch.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
              	nPage = 1;
              	searchResult = null;
              	searchResultAdapter.notifyDataSetChanged();
              	pb.setVisibility(View.VISIBLE);
              	
    			seachResultList.setVisibility(View.VISIBLE);
    			gridSearchHotKey.setVisibility(View.GONE);
              	searchBar.setVisibility(View.VISIBLE);
              	searchRes.setText(R.string.searchLoading);
              	
              	imm.hideSoftInputFromWindow(etSearchKey.getWindowToken(), 0);
              	
              	new WatchSearchResultTask(etSearchKey.getText().toString(), nPage, nPageSize).execute();
			}           			
		});
		// imm is assigned after the listeners are set, but they use it only when they fire, which
		// happens after onCreate.
		imm = (InputMethodManager) etSearchKey.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
		searchBar = (LinearLayout)findViewById(R.id.search_bar);
		searchRes = (TextView)findViewById(R.id.search_res);
		pb = (ProgressBar)findViewById(R.id.progressBar);
		
		gridSearchHotKey = (GridView) findViewById(R.id.grid_search_hot_key);
		gridSearchHotKey.setOnItemClickListener(new GridView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bounds check ignores taps at positions the current list does not hold.
				if (hotKeyList != null && hotKeyList.size() > position) {
					String keyWord = (String)hotKeyList.get(position).get("searchkey");
					etSearchKey.setText(keyWord);
                  	nPage = 1;
                  	searchResult = null;
                  	searchResultAdapter.notifyDataSetChanged();
                  	pb.setVisibility(View.VISIBLE);
                  	
        			seachResultList.setVisibility(View.VISIBLE);
        			gridSearchHotKey.setVisibility(View.GONE);
                  	searchBar.setVisibility(View.VISIBLE);
                  	searchRes.setText(R.string.searchLoading);
                  	
                  	imm.hideSoftInputFromWindow(etSearchKey.getWindowToken(), 0);
                  	
                  	new WatchSearchResultTask(keyWord, nPage, nPageSize).execute();
				}
			}
		});
		searchHotKeyAdapter = new SearchHotKeyAdapter(SearchPage.this);
		gridSearchHotKey.setAdapter(searchHotKeyAdapter);
		
		seachResultList = (ListView)findViewById(R.id.list_search_result);
		seachResultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
                // Example with nPageSize 15: after page 1 has 15 items and TotalCount is 40,
                // getCount is 16. When the placeholder at index 15 shows, lastItem is 16 = 1*15+1
                // and 40 > 15, so page 2 is requested.
                int lastItem = firstVisibleItem + visibleItemCount;  
                // load the next page once the placeholder row after the last loaded page becomes visible
                if (!nextPageLock && searchResult != null && lastItem == nPage*nPageSize+1 && TotalCount > nPage*nPageSize) {        
                	// The lock is taken before nPage changes, so later scroll events in the same
                	// frame cannot request page 3.
                	nextPageLock = true;
                	nPage++;
                	pb.setVisibility(View.VISIBLE);
                	new WatchSearchResultTask(etSearchKey.getText().toString(), nPage, nPageSize).execute();
                }
			}
		});	
		seachResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The check keeps taps on the placeholder row, whose position equals the list
				// size, from opening a detail page.
				if (searchResult != null && searchResult.size() > position) {
					Bundle exData = new Bundle();
					exData.putString("categoryCode", null);
					exData.putString("itemCode", searchResult.get(position).getCode());	
					
			        // The cast requires this activity to be hosted inside a TabContainer.
			        TabContainer tc = (TabContainer)getParent();
			        tc.StartNewActivity(DetailPage.class, exData);
				}
			}
		});
		searchResultAdapter = new SearchListAdapter(SearchPage.this);		
		seachResultList.setAdapter(searchResultAdapter);		
	}   

	/**
	 * Returns to the hot-key view. With searchResult null and TotalCount 0, onScroll cannot
	 * request pages until a new search starts.
	 */
	private void reset() {
		nPage = 0;
    	TotalCount = 0;
    	nextPageLock = false; 
    	searchResult = null;
       	searchResultAdapter.notifyDataSetChanged();
    	pb.setVisibility(View.GONE);
       	
		seachResultList.setVisibility(View.GONE);
		gridSearchHotKey.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.GONE);
       	searchRes.setText("");
       	etSearchKey.setText("");
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is consumed and resets the page; repeated events and other
		// keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			reset();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void startPlay(int position, int nIndex) {
		Debug.Err("SearchPage", "startPlay start");
		BCTI_Item item = searchResult.get(position);
		
		// Passes the item's code and name to the player; the remaining arguments are fixed.
		SwitchToView.SwitchToPlayer(this, item.getCode(), item.getName(), 0, 0, false, false, null);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // The flag written by onSaveInstanceState makes a rebuilt instance reset and reload hot
	    // keys instead of restoring an earlier search.
	    if (savedInstanceState != null && savedInstanceState.getBoolean("Rebuild")) {
	    	Debug.Err(TAG, "onRestoreInstanceState");
			reset();
			pb.setVisibility(View.VISIBLE);
			new WatchSearchHotKeyTask().execute();	    	
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Rebuild", true);	
		Debug.Err(TAG, "onSaveInstanceState");
	}
	
	private class WatchSearchResultTask extends AsyncTask<Void, Void, Void> {
		
		private String keyWords = null;
		private int pageIndex;
		private int pageSize;
		private List<BCTI_Item> pageItems;
		
		/**
		 * The constructor runs on the UI thread and marks the task current, so an earlier task
		 * still running is superseded.
		 */
		public WatchSearchResultTask(String key, int index, int size) {
			keyWords = key;
			pageIndex = index;
			pageSize = size;
			currentTask = this;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread. TotalCount and nPage are volatile because they are read on
			// both threads. The page joins the adapter's list on the UI thread.
			pageItems = epg_search_page.getResultItemList(keyWords, pageIndex, pageSize);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {			
			super.onPostExecute(result);	
			// Only the most recently started task may touch the list.
			if (this != currentTask) {
				return;
			}
			// Null pageItems means the fetch failed; the list is left unchanged. TotalCount is
			// read only when the list is created, that is, once for each new search.
			if (pageItems != null) {
				if (searchResult == null) {
					searchResult = new ArrayList<BCTI_Item>();
					TotalCount = epg_search_page.getTotalCount();
				}
				searchResult.addAll(pageItems);
			}
	        // The loading state ends only if this task's page is still the page last requested.
	        // Example: a task for page 2 finishing after nPage has returned to 1 adds its items
	        // but leaves the bar and lock alone.
	        if (nPage==pageIndex && nPageSize==pageSize) {			
	        	pb.setVisibility(View.GONE);
	        	searchBar.removeView(pb);
	        	
	        	if (searchResult != null) {    				
	        		// The label is the total count placed between two resource strings.
	        		String text = GlobalVar.g_Resources.getString(R.string.searchResult1)+
	        				String.valueOf(TotalCount)+
	        				GlobalVar.g_Resources.getString(R.string.searchResult2);
	        		searchRes.setText(text);
	        	}
	        	if (pageItems == null && pageIndex > 1) {
	        		nPage--;	// the page failed: the same placeholder asks for it again on the next scroll
	        	} else {
	        		// After a successful page, the adapter refresh shows the new rows and a new
	        		// placeholder if TotalCount is still larger.
	        		searchResultAdapter.notifyDataSetChanged();
	        	}
	        	nextPageLock = false;  
	        }
		}
		
	}
	
	private class WatchSearchHotKeyTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread; onPostExecute refreshes the grid on the UI thread after
			// this assignment.
			hotKeyList = QuerySearchHotKey.QuerySearchKey();
			for (int i = 0; hotKeyList != null && i < hotKeyList.size(); i++) {
				Log.i(TAG, (String)hotKeyList.get(i).get("searchkey"));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only a non-empty list refreshes the grid, but the loading bar is hidden either way.
			if (hotKeyList != null && hotKeyList.size() > 0) {
				searchHotKeyAdapter.notifyDataSetChanged();
			}
			pb.setVisibility(View.GONE);
		}
	}
	
	private class SearchListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public SearchListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);		   
		}

		public int getCount() {
			// Example: 30 loaded of TotalCount 40 gives 31 rows, the last being the placeholder;
			// at 40 of 40 there are 40 rows and no placeholder.
			return searchResult == null ? 0 : (searchResult.size() < TotalCount ? searchResult.size()+1 : searchResult.size());
		}

		public Object getItem(int position) {			   
			// Returns null for the placeholder row and for any position past the loaded items or
			// the total.
			return searchResult == null || TotalCount <= position || searchResult.size() <= position ? null : searchResult.get(position);
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			//解决重复绘制问题
			if (convertView==null || ((ViewHolder)convertView.getTag()).bDiscard) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sub_category_list_row,
						null);
				holder.videoimg = (DelayedImageView) convertView.findViewById(R.id.subcategory_view);
				holder.videoname = (TextView) convertView.findViewById(R.id.subcategory_text_name);
				holder.director = (TextView) convertView.findViewById(R.id.subcategory_text);
				holder.actor = (TextView) convertView.findViewById(R.id.subcategory_actor);
				holder.time_info = (TextView) convertView.findViewById(R.id.subcategory_info_text);
				holder.playhistory = (ImageView) convertView
						.findViewById(R.id.subcategory_play);
				holder.bDiscard = false;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
						 
			// A recycled row is cleared first so an earlier item's image, text or play listener
			// cannot show through.
			holder.videoimg.setEnabled(false);
			holder.videoimg.setImageURI(null); 
			holder.videoimg.setEnabled(true);
			holder.director.setText("");
			holder.actor.setText("");
			holder.time_info.setText("");
			holder.playhistory.setOnClickListener(null);
			
			// The row after the last loaded item is drawn 1 pixel high and invisible; seeing it is
			// what triggers the next-page request in onScroll.
			if (position == searchResult.size()) {
				//解决重复绘制问题
		    	convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		    	convertView.setVisibility(View.INVISIBLE);
		    	holder.bDiscard = true;
		    	return convertView;
			}
			
			if (searchResult != null && position < searchResult.size() ) {	
				holder.videoimg.setEnabled(false);
				// The image URL is the EPG server's image address with the item's icon path
				// appended.
				String strImgUrl = new StringBuilder()
						.append(
								((EpgServer) EpgServer.GetEpgServer())
										.getContextInfo().getImagSvrAddr())
						.append(searchResult.get(position).getIcon()).toString();
				holder.videoimg.setImageURI(Uri.parse(strImgUrl));
				holder.videoimg.setEnabled(true);
				
				holder.videoname.setText(searchResult.get(position).getName());
				if (searchResult.get(position).getProgram().getDirector() != null) {
					holder.director.setVisibility(View.VISIBLE);
				    String director = GlobalVar.g_Resources.getString(R.string.director)+searchResult.get(position).getProgram().getDirector();
					holder.director.setText(director);
				}
				else
				{
					holder.director.setVisibility(View.GONE);
				}
				if (searchResult.get(position).getProgram().getActor() != null) {
					String actor = GlobalVar.g_Resources.getString(R.string.actor)+searchResult.get(position).getProgram().getActor();
					holder.actor.setText(actor);
				}
				// An episode count other than 1 is shown between two resource strings; exactly 1
				// shows the program length formatted by Debug.SecondToString.
				if (searchResult.get(position).getProgram().getEpisodenNume() != 1) {
					String episodeRemain = GlobalVar.g_Resources.getString(R.string.episode_all)+searchResult.get(position).getProgram().getEpisodenNume() + GlobalVar.g_Resources.getString(R.string.episode);
					holder.time_info.setText(episodeRemain);
				} else {
					holder.time_info.setText(Debug.SecondToString(searchResult.get(position).getProgram().getLength()));
				}
				holder.playhistory.setTag(position);
				// The play icon starts the player directly, bypassing the detail page; any
				// exception is only printed.
				holder.playhistory.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							startPlay(position, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag; bDiscard marks a row used as the placeholder so
	 * getView inflates a new one.
	 */
	public final class ViewHolder {
		public DelayedImageView videoimg;
		public TextView videoname;
		TextView director;
		TextView actor;
		public TextView time_info;
		public ImageView playhistory;
		boolean bDiscard;
	}
	
	private class SearchHotKeyAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;

		public SearchHotKeyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return hotKeyList == null ? 0 : hotKeyList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the map; the grid click handler reads hotKeyList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvHotKey;
			if (convertView == null) {
				// The tag holds the TextView itself, since a hot-key cell shows only the keyword.
				convertView = mInflater.inflate(R.layout.search_hot_key_grid_item, null);
				tvHotKey = (TextView) convertView.findViewById(R.id.search_hot_key);
				convertView.setTag(tvHotKey);
			} else {
				tvHotKey = (TextView) convertView.getTag();
			}
			// Cleared first so a recycled cell never keeps an old keyword if the position is out
			// of range.
			tvHotKey.setText("");
			
            // 设置下滑线
			tvHotKey.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			// 抗锯齿
			tvHotKey.getPaint().setAntiAlias(true);
			if (hotKeyList != null && position < hotKeyList.size()) {
				tvHotKey.setText((String)hotKeyList.get(position).get("searchkey"));
			}
			return convertView;
		}  
	}
}
