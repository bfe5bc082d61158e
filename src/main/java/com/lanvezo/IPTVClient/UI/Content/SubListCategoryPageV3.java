/*
 * Shows a category's programs as a paged list, which a bar of genre, region and year filters
 * narrows, inside a TabContainer parent activity. prepareCategoryBar starts UpdateBarTask, which
 * loads the filter lists into m_indexList off the UI thread. Its onPostExecute builds the bar and
 * calls updateView, which starts UpdateProgramTask to query the programs and their details. That
 * task fills programMap and hands its item list to m_itemList on the UI thread, where myAdapter
 * reads both to draw rows. Scrolling to the end raises nPage and reloads a larger first page, and
 * a bar pick resets to page 0.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Filter;
import com.eltelin.BCTI_Filteritem;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.BesTVCategoryBar;
import com.lanvezo.Utilities.widgets.DelayedImageView;
import com.lanvezo.Utilities.widgets.ResPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SubListCategoryPageV3 extends Activity
	implements View.OnClickListener 
{
	 
	public static final String	TAG = "SubListCategoryPageV3";
	/**
	 * Intent extra key for the category code. onPause writes the current code back under it, and
	 * the item click forwards the intent's value to DetailPage.
	 */
	private static final String	CATEGORY_CODE = "categoryCode";
	
	String parentStr;
	String tagStr;
	
	/**
	 * Indexed in step with the entries of R.array.categorys, so getCatType returns the element at
	 * the index of the entry whose code part equals the given code.
	 */
	private final String[] categoryType = {"MOVIE","SERIES","NEWS","CHILD","ENTERTAIN","DOCUMENT"};
	private final String typeGenre = "Genre";
	private final String typeRegion = "Region";
	private final String typeYear = "Year";
	/**
	 * Static, so every instance's UpdateProgramTask shares it when checking and storing details.
	 */
	private static ReentrantLock	s_Lock = new ReentrantLock();
	
	/**
	 * Program details keyed by item code, filled by UpdateProgramTask and read by myAdapter and
	 * the item click. Entries stay across pages and filter changes until onDestroy clears the map.
	 */
	private HashMap<String, BCTI_Program>	programMap = null;
	
	
	
	private String	m_curCategoryCode = null;
	private String  m_curSubCatCode = null;
	private String	m_title = null;
	
	/**
	 * One holder per filter type with a non-empty list, in genre, region, year order.
	 * UpdateProgramTask reads the bar's index positions in the same order, so position i of
	 * getCategoryIndex picks from holder i.
	 */
	private List<CategoryBarHolder> m_indexList = null;
	private List<BCTI_Item> 		m_itemList = null;
	private myAdapter				m_ba = null;
	TextView						footerView = null;
	ListView						mItemList = null;
	ProgressBar 					pb = null; 
	private BesTVCategoryBar		mCategoryBar = null;
	private int						lastItem = 0;
	
	private final int				nPageSize = 10;
	/**
	 * Highest page requested, starting at 0. UpdateProgramTask asks for (nPage+1)*nPageSize items,
	 * so nPage 2 asks for 30.
	 */
	private volatile int 			nPage = 0;  
	/**
	 * Total reported by the last query whose result was kept, used by onScroll to tell whether
	 * more pages exist.
	 */
	private volatile int 			nTotalCount = 0;
	
	/**
	 * Set when a scroll starts a page load and cleared only in UpdateProgramTask.onPostExecute
	 * when that task kept its result.
	 */
	private boolean nextPageLock = false;
	/**
	 * Set when the return button or back key detaches the adapter, so that the next updateView
	 * attaches it again.
	 */
	private boolean backFlag=false;
	private boolean m_bSrcFirstPage = false;			//record the source which launch category page
	
	/**
	 * When true, onResume leaves the list adapter as it is. onNewIntent sets it for returns from
	 * DetailPage or TabContainer and clears it for a new category.
	 */
	private boolean unchangeFlag = false;
	/**
	 * Number of UpdateBarTask runs not yet finished. prepareCategoryBar raises it, and each task
	 * lowers it once, either in updateCategoryBar or in the discard branch of onPostExecute. The
	 * category button toggles the bar only while it is 0.
	 */
	private int prepareBarFlag = 0;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * A holder to store type and list of filter Item 
	 *
	 */
	class CategoryBarHolder
	{
		List<BCTI_Filteritem> m_filterItemList;
		String type;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// prepareCategoryBar runs before prepareView, which is fine: the task's onPostExecute runs
		// on the UI thread only after onCreate returns, by which time m_ba exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_category_page_v2);
		 
		programMap = new HashMap<String, BCTI_Program>();
		Button btn = (Button)findViewById(R.id.title_button_return);
		btn.setOnClickListener(this);
		
		String src = this.getIntent().getStringExtra("src");
		// A launch from FirstPage relabels the return button with the main title string.
		if (src != null  && src.equals("FirstPage")){
			btn.setText(getResources().getString(R.string.title_main));
			m_bSrcFirstPage = true;
		}
		
		View btnCat = findViewById(R.id.title_button_cat);
		btnCat.setOnClickListener(this);
		 
		LinearLayout ll = (LinearLayout) findViewById(R.id.category_bar);
		mCategoryBar = new BesTVCategoryBar(this, ll); 
		mCategoryBar.setVisibility(View.GONE);
		/* Initial parameters*/
		Intent in = getIntent();
		// Both codes start equal, and every assignment in this class sets them together.
		m_curSubCatCode = m_curCategoryCode = in.getStringExtra(CATEGORY_CODE);
		Log.i(TAG, "m_curCategoryCode = " + m_curCategoryCode);
		m_title = in.getStringExtra("categoryName");
		
		TextView titleview = (TextView) findViewById(R.id.sub_title_classify);
		titleview.setText(m_title);
		
		prepareCategoryBar();
		prepareView();
	}
	
	private String getCatCode(){
		
		return m_curSubCatCode;
	}
	
	/**
	 * Get stringType by common catageryCode
	 * @param code
	 * @return
	 */
	private String getCatType(String code){
		// Compares code with the part before the first '&' of each of the first six
		// R.array.categorys entries. An entry like A&B matches code A, and a match at index 1
		// gives SERIES. If several entries match, the last one wins. A null or unmatched code
		// gives null, and that null is passed to QueryFilter and QueryFilterPrograms.
		String res = null;
		if(code != null){
			String [] strArray = getResources().getStringArray(R.array.categorys);
			if(code.equals(strArray[0].split("&")[0])){
				res = categoryType[0];
			}
			if(code.equals(strArray[1].split("&")[0])){
				res = categoryType[1];
			}
			if(code.equals(strArray[2].split("&")[0])){
				res = categoryType[2];
			}
			if(code.equals(strArray[3].split("&")[0])){
				res = categoryType[3];
			}
			if(code.equals(strArray[4].split("&")[0])){
				res = categoryType[4];
			}
			if(code.equals(strArray[5].split("&")[0])){
				res = categoryType[5];
			}
		}
		return res;
	}
	
	private void prepareCategoryBar()
	{ 
		// Each call counts one more pending bar task before clearing the bar and starting
		// UpdateBarTask, so a result that arrives while newer calls are pending is discarded.
		prepareBarFlag ++;
		if(mCategoryBar != null){
			mCategoryBar.removeAllChild();
		}
		
		new UpdateBarTask().execute();
	} 
	
	/**
	 * Update category bar to mCategoryBar according to m_indexList
	 */
	private void updateCategoryBar() {
		
		// Initialize category bar
		mCategoryBar.removeAllChild();
		// The click listener is cleared first and set again only when there are filters, so an
		// empty filter list leaves a bar with no listener. Either path lowers prepareBarFlag once.
		mCategoryBar.setOnItemClickListener(null);
		if (m_indexList == null || m_indexList.size() < 1) {
			prepareBarFlag--;
			return;
		}
				
		/* At most three indexes: genre, region, year */
		for (int i = 0; i < m_indexList.size(); i++)
		{
			CategoryBarHolder holder = m_indexList.get(i);
			List<BCTI_Filteritem> filterItemList = holder.m_filterItemList;
			List<String> indexNameList = new ArrayList<String>();
			for (int j = 0; j < filterItemList.size(); j++)
			{
				BCTI_Filteritem filterItem = filterItemList.get(j);
				indexNameList.add(filterItem.getName());
			}
			
			mCategoryBar.addCategoryIndex(indexNameList);
		}
		
		
		// Any pick in the bar restarts paging: the list is emptied and page 0 is requested.
		// UpdateProgramTask then reads the new index positions from the bar.
		mCategoryBar.setOnItemClickListener(new BesTVCategoryBar.OnItemClickListener(){

			@Override
			public void OnItemClick(View view, int groupPosition, int childPosition, List<Integer> positionList) 
			{
				nPage=0;
				m_itemList = null;
				m_ba.notifyDataSetChanged();
				Log.i(TAG, "ONITEMCLICK");
				updateView();
			}
		});
		prepareBarFlag--;
		return;
	}
	
	/**
	 * Prepare ListView m_itemListView
	 */
	private void prepareView()
	{ 
		pb = (ProgressBar) findViewById(R.id.loading_categoryPage);
		// The progress bar stays visible until UpdateProgramTask posts a list it kept.
		pb.setVisibility(View.VISIBLE);
		nPage=0;
		mItemList = (ListView) findViewById(R.id.sub_category_list);
		mItemList.setCacheColorHint(Color.TRANSPARENT);
		mItemList.setDivider(null);
		// The one-pixel footer makes the list one row longer than m_itemList. onScroll counts it
		// in its end test, and the item click's size check skips it.
		footerView = new TextView(this);
		footerView.setHeight(1);
		mItemList.addFooterView(footerView);
		// On a press while the bar is shown, the listener hides the bar and consumes the touch.
		// bScrollEnable then stays false for the rest of that gesture, so the list neither scrolls
		// nor clicks until the next press.
		mItemList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)      // 如果是按下事件 
				{  
					bScrollEnable = true;
					if(mCategoryBar.isShown())
					{
						mCategoryBar.setVisibility(32);
						bScrollEnable = false;
					}
					
				} 
				return (bScrollEnable==false); 
			}
			
		});
		
		mItemList.setOnScrollListener(new AbsListView.OnScrollListener() {  
            @Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) { 
                
                 
            }  
              

            @Override  
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
         
                //当滚动条处于底端时代表整个listView的底端  
                lastItem = firstVisibleItem + visibleItemCount;
               
                // Fetches the next page only when the last visible row index equals the loaded
                // rows plus the footer, and the server reports more items than the pages already
                // counted. For example, with nPage 0, ten rows plus the footer give 11.
                // nextPageLock blocks further triggers until UpdateProgramTask posts a result.
                if(!nextPageLock && m_itemList!=null && lastItem ==(nPage+1)*nPageSize+1 && nTotalCount > nPage*nPageSize )  {
                 	Log.e("onScroll()",nTotalCount +":"+firstVisibleItem);
                	Log.e("onScroll()",nPage+":"+m_itemList.size());
                    nextPageLock = true;
                    nPage++;
                    updateView();
                }  
  
               }   
  
            });  

		mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if(m_itemList != null && m_itemList.size() > position){
						BCTI_Program program = programMap.get(m_itemList.get(position).getCode());
						// An item with no description, actor or director opens the player directly
						// instead of the detail page. One whose detail didn't load opens the detail
						// page, which asks for it again.
						if(program != null && program.getDesc() == null && program.getActor() == null && program.getDirector() == null){ 
							// For news the row position goes into this argument of SwitchToPlayer;
							// otherwise 0 does.
							int delayTime = 0;
							if(getIntent().getExtras().getBoolean("news")){
								delayTime = position;
							}
							SwitchToView.SwitchToPlayer(SubListCategoryPageV3.this,program.getCode(), program.getName(),delayTime,0, false,getIntent().getExtras().getBoolean("news"),getCatCode());
							return;
						}
						// Otherwise DetailPage opens with the item code, the news flag, the row
						// index for news, the original intent's category code and a src made of
						// TAG, an underscore and this page's src, such as
						// SubListCategoryPageV3_FirstPage.
						Bundle exData = new Bundle();
						exData.putString("itemCode", m_itemList.get(position).getCode());
						exData.putBoolean("news", getIntent().getExtras().getBoolean("news"));
						if(getIntent().getExtras().getBoolean("news")){
							exData.putInt("index", position);
						}
						exData.putString(CATEGORY_CODE, (String)getIntent().getExtras().get(CATEGORY_CODE));
						String src = getIntent().getExtras().getString("src");
						exData.putString("src", TAG+"_"+src);
						((TabContainer)getParent()).StartNewActivity(DetailPage.class, exData);
					}
				}

				
			});
		m_ba = new myAdapter(this);
		mItemList.setAdapter(m_ba);
	}
	
	/**
	 * Shared between touch events: set on each press and cleared when that press only hid the
	 * category bar.
	 */
	private boolean bScrollEnable = true;
	
	private void updateView() 
	{ 
		// Reattaches the adapter that the return button or back key detached, before loading.
		if(backFlag){
			mItemList.setAdapter(m_ba);
			backFlag = false;
		}
		pb = (ProgressBar) findViewById(R.id.loading_categoryPage);
		pb.setVisibility(View.VISIBLE);
		
		// Each call starts a new task and doesn't cancel older ones. A task drops its own result
		// if the category code or bar positions changed while it ran.
		new UpdateProgramTask().execute();
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		switch(id) 
		{
			// Detaches the list and clears the bar before asking the TabContainer parent to
			// destroy this sub-activity, then drops the items and this page's pooled buffers.
			case R.id.title_button_return:
				mItemList.setAdapter(null);
				backFlag = true;
				nPage=0;
				if(mCategoryBar != null) 
				{
					mCategoryBar.resetAllChild();
					mCategoryBar.removeAllChild();
					mCategoryBar.setVisibility(View.GONE);
				}
				((TabContainer)getParent()).DestroySubActivity(); 
				reset();
				break;
			case R.id.title_button_cat:
				// Toggles the bar only when no bar task is pending, so the bar isn't shown or
				// hidden while a rebuild is outstanding.
				if (prepareBarFlag == 0) {
					if(mCategoryBar.isShown()) 
					{
						mCategoryBar.setVisibility(32);
					}
					else 
					{
						mCategoryBar.setVisibility(16);
					}
				}
				break;
			default:
				break;	
		}
	}
	 
	private void reset() {
		//drop the item list and release this page's buffers in ResPool
		Log.e("Reset", "SubListCategoryPageV3");
		m_itemList = null;
		ResPool.ClearOwnerBuffer(TAG);

	}
	/**
	 * Plays the item at position. For news the row position goes into the fourth argument of
	 * SwitchToPlayer; otherwise nIndex does, and the row's play button passes 0. It reads
	 * m_itemList directly, so position must lie inside the current list.
	 */
	private void startPlay(int position, int nIndex) {
		BCTI_Item item = m_itemList.get(position);
		String itemcode = item.getCode();
		String itemname = item.getName();
		String videoCode = item.getProgram().getVideoClipList().get(0).getVideoCode();
		String categoryCode = m_curCategoryCode;
		boolean bNews = getIntent().getExtras().getBoolean("news");
		SwitchToView.SwitchToPlayer(SubListCategoryPageV3.this, itemcode, itemname, bNews ? position : nIndex, 0, false, bNews, categoryCode);
	}

	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		DelayedImageView view;
		TextView director;
		TextView actor;
		TextView time_info;
		TextView name;
		ImageView play;
	}
 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		Log.e("Event count:", String.valueOf(event.getRepeatCount()));
		// Only a first back event, with repeat count 0, runs the same teardown as the return
		// button and returns false. Other keys and repeated back events go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				event.getRepeatCount() == 0) {
			mItemList.setAdapter(null);
			backFlag=true;
			nPage=0;
			if(mCategoryBar != null) 
			{
				mCategoryBar.resetAllChild();
				mCategoryBar.removeAllChild();
				mCategoryBar.setVisibility(View.GONE);
 			}
			((TabContainer)getParent()).DestroySubActivity();
			reset();
		} else
			res = super.onKeyDown(keyCode, event);
		return res;
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "onNewIntent");
		
		// A return from DetailPage or TabContainer keeps the list as loaded. Any other src,
		// including none, switches to the intent's category and rebuilds the bar, and the bar task
		// then reloads page 0.
		String src = intent.getExtras().getString("src");
		Log.i(TAG, "src = " + src);
		if (src != null && (src.equals("DetailPage") || src.equals("TabContainer"))) {
			unchangeFlag = true;
		} else {
			
			nPage=0;
			m_itemList = null;
			m_ba.notifyDataSetChanged();
			mItemList.setAdapter(null);
			unchangeFlag=false;
			m_curSubCatCode = m_curCategoryCode = intent.getStringExtra(CATEGORY_CODE);
			Log.i(TAG, "m_curCategoryCode = " + m_curCategoryCode);
			m_title = intent.getStringExtra("categoryName");
			TextView titleview = (TextView) findViewById(R.id.sub_title_classify);
			titleview.setText(m_title);
			if(mCategoryBar != null) { 
				mCategoryBar.resetAllChild();
				mCategoryBar.removeAllChild();
				mCategoryBar.setVisibility(View.GONE);
				prepareCategoryBar();
			}
		} 
		// Stored so that later getIntent calls, such as the item click's reads of news and src,
		// see the new extras.
		this.setIntent(intent);
	}
	
	@Override
	protected void onResume() 
	{ 
		super.onResume();
		
		Log.i(TAG, "onResume");
		// The first resume, and each resume after a new category, attaches the adapter. Setting
		// the flag afterwards keeps later resumes from doing so until onNewIntent clears it.
		if (!unchangeFlag) {
			mItemList.setAdapter(m_ba);
		} 
		unchangeFlag = true;
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		Intent intent = getIntent();
		// Saves the current category code into the intent, so a later read of the intent gets the
		// code shown now.
		intent.putExtra(CATEGORY_CODE, m_curSubCatCode);
		this.setIntent(intent);
		
		StatService.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		// Nulling m_ba below makes both tasks' onPostExecute skip their UI updates.
		// UpdateProgramTask holds its own reference to the map that is cleared here.
		ResPool.ClearOwnerBuffer(TAG);
		Log.e(TAG, "OnDestroy");
		EpgFactory.ReleaseSubCategpryPageEpgInterface();
		if(programMap != null ){
			programMap.clear();
		}
		programMap = null;
		m_ba = null;
		super.onDestroy();
	}
	 
	/**
	 * myAdapter
	 *
	 */
	class myAdapter extends BaseAdapter 
	{
		/**
		 * Rows come from m_itemList and programMap. getCount is 0 while the list is null, so the
		 * footer is then the only row.
		 */
		private LayoutInflater mInflater;
		
		public myAdapter(Context context) 
		{
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			return null == m_itemList ? 0 : m_itemList.size();
		}

		@Override
		public Object getItem(int position) 
		{ 
			return (m_itemList == null || m_itemList.size() <= position) ? null : m_itemList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{ 
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.sub_category_list_row, null); 
				holder = new ViewHolder();
				holder.view = (DelayedImageView)convertView.findViewById(R.id.subcategory_view);
				holder.director = (TextView)convertView.findViewById(R.id.subcategory_text);
				holder.actor = (TextView)convertView.findViewById(R.id.subcategory_actor);
				holder.time_info = (TextView)convertView.findViewById(R.id.subcategory_info_text);
				holder.play = (ImageView)convertView.findViewById(R.id.subcategory_play);
				holder.name = (TextView)convertView.findViewById(R.id.subcategory_text_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
				// Recycled rows clear director, actor and time info because those are set only
				// when the program has them.
				holder.director.setText("");
				holder.actor.setText("");
				holder.time_info.setText("");
			}
			if(m_itemList != null && position < m_itemList.size()){
				final BCTI_Item item = m_itemList.get(position);
				// A null entry shows the progress bar and leaves the row's views as they were.
				if(item == null){
					pb.setVisibility(View.VISIBLE);
				}else {
					
					
					holder.view.setEnabled(false);
					// The image URL is the EPG server's image address followed directly by the
					// item's icon path.
					String strImgUrl = ((EpgServer)EpgServer.GetEpgServer()).getContextInfo().getImagSvrAddr() + item.getIcon();
					holder.view.setImageURI(Uri.parse(strImgUrl));
					holder.view.setEnabled(true);
					
					BCTI_Program program = null;
					if(m_itemList != null)
					{
						holder.name.setText(item.getName()); 
						holder.name.setFocusable(false);

						//set text info
						if(programMap != null && programMap.containsKey(item.getCode())){
							program = programMap.get(item.getCode());
						}
						
							// Without details, director, actor and time info stay as cleared above
							// for recycled rows, or as inflated for new ones. A program whose
							// episode count isn't 1 shows that count followed by the episode
							// string; a count of exactly 1 shows its length formatted by
							// Debug.CovSecondToString.
							if(program != null) {
								if(program.getDirector() != null)
									holder.director.setText(GlobalVar.g_Resources.getString(R.string.director) + program.getDirector() );
								if(program.getActor() != null)
									holder.actor.setText(GlobalVar.g_Resources.getString(R.string.actor) + program.getActor());
								if(program.getEpisodenNume() != 1)
									holder.time_info.setText(program.getEpisodenNume() + GlobalVar.g_Resources.getString(R.string.episode));
								else 
									holder.time_info.setText(Debug.CovSecondToString(program.getLength()));
							}
						 
					}  

					holder.director.setTextColor(0xF5DC9529);
					holder.actor.setTextColor(0xF5DC9529);
					holder.name.setTextColor(0xC9000000);
					holder.time_info.setTextColor(0xC9000000);
					
					//set play button padding and visibility
					int playPadding = getWindowManager().getDefaultDisplay().getHeight()/24;
					// Horizontal padding is one twenty-fourth of the display height, so a display
					// 1080 pixels high gives 45 pixels on each side.
					holder.play.setPadding(playPadding, 0, playPadding, 0);
					
					if(m_itemList == null)
						holder.play.setVisibility(View.INVISIBLE);
					else 
						holder.play.setVisibility(View.VISIBLE);
					// Each bind sets a new listener holding this row's position, so a recycled row
					// plays the item it now shows.
					holder.play.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startPlay(position, 0);
						}
					});
					 
					convertView.setTag(holder);
				}
			}

			return convertView;
		}
	}  
	
	/**
	 * 
	 * UpdateBarTask
	 *
	 */
	private class UpdateBarTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs the filter query and fills m_indexList in the background; the bar is built from
		 * that list only in onPostExecute, on the UI thread.
		 */
		String code = null;
		@Override
		protected Void doInBackground(Void... params) {
			 
			Log.i(TAG, ""+m_curCategoryCode); 
			code = m_curCategoryCode;
			
			if (m_indexList == null)
				m_indexList = new ArrayList<CategoryBarHolder>();
			else
				m_indexList.clear();
			
			// List<BCTI_Filter> is result of query
			List<BCTI_Filter> filterList = null;
			
			// A NullPointerException from the query leaves filterList null, so the task ends with
			// an empty m_indexList. onPostExecute then builds no bar but still loads the
			// unfiltered list.
			try{
				filterList = EpgServer.GetEpgServer().QueryFilter(getCatType(m_curCategoryCode));
			}
			catch(NullPointerException ex)
			{
			}
				
			
			if (filterList == null || filterList.size() < 1)
				return null;
			
			// list of index to be passed to category bar 
			BCTI_Filter filter = filterList.get(0);
			CategoryBarHolder holder;
			// Only the first filter is used. Each non-empty list adds one holder in genre, region,
			// year order, so a filter with no regions gives two holders, genre then year.
			if(filter.getGenreFilteritemList()!=null && filter.getGenreFilteritemList().size()>0)
			{
				holder = new CategoryBarHolder();
				holder.m_filterItemList = filter.getGenreFilteritemList();
				holder.type = typeGenre;
				m_indexList.add(holder);
			}
			if(filter.getRegionFilteritemList()!=null && filter.getRegionFilteritemList().size()>0)
			{
				holder = new CategoryBarHolder();
				holder.m_filterItemList = filter.getRegionFilteritemList();
				holder.type = typeRegion;
				m_indexList.add(holder);
			}
			if(filter.getYearFilteritemList()!=null && filter.getYearFilteritemList().size()>0)
			{
				holder = new CategoryBarHolder();
				holder.m_filterItemList = filter.getYearFilteritemList();
				holder.type = typeYear;
				m_indexList.add(holder);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Older tasks that finish while newer ones are pending are discarded, so only the
			// latest category's filters reach the bar. After onDestroy none starts a list update.
			if(prepareBarFlag == 1 && m_ba != null){
				updateCategoryBar();
				updateView();
			}else {
				--prepareBarFlag;
			}
		}
	}

	/**
	 * UpdateProgramTask
	 *
	 */
	private class UpdateProgramTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Bar index positions read at the start. The task compares them with fresh reads after the
		 * query and after the detail fetches, and drops its result if they or the category code
		 * changed.
		 */
		private List<Integer> indexPositionList=null;
		private String categoryCode = null;
		/**
		 * Set only when both checks pass; otherwise onPostExecute applies nothing.
		 */
		private boolean bUpdate = false;
		// The list's rows change on the UI thread, in onPostExecute.
		private List<BCTI_Item> itemList = null;
		private int totalCount = 0;
		// The page's map, kept here as onDestroy drops the page's reference while this may still run.
		private HashMap<String, BCTI_Program> details = programMap;
		@Override
		protected Void doInBackground(Void... params) {
			
			// remember the category index to check later whether it changed
			indexPositionList = mCategoryBar.getCategoryIndex();
			
			categoryCode = m_curCategoryCode;
			
			String strGenre = null;
			String strRegion = null;
			String strYear = null;
			if(indexPositionList!=null && m_indexList!=null){
				for (int i = 0; i < indexPositionList.size() && i<m_indexList.size(); i++) { 
					
					CategoryBarHolder holder = m_indexList.get(i);
					List<BCTI_Filteritem> FilterItemList = holder.m_filterItemList;
					
					// Position i of the bar's index list selects an entry from holder i, and that
					// holder's type decides which of the three codes it fills.
					int position = indexPositionList.get(i);
					Log.i(TAG, holder.type+", "+FilterItemList.get(position).getCode());
					if (holder.type.equals(typeGenre))
						strGenre = FilterItemList.get(position).getCode();
					
					if(holder.type.equals(typeRegion))
						strRegion = FilterItemList.get(position).getCode();
					
					if(holder.type.equals(typeYear))
						strYear = FilterItemList.get(position).getCode();
					
				}
			}
			Log.i(TAG, "["+strGenre+", "+strRegion+", "+strYear+"]");
			int genreCode =0, regionCode = 0, yearCode=0;
			// Filter codes are parsed as integers. A type with no holder, or one past the end of
			// the bar's index list, is sent as 0.
			genreCode = (strGenre!=null)?Integer.parseInt(strGenre):0;
			regionCode = (strRegion!=null)?Integer.parseInt(strRegion):0;
			yearCode = (strYear!=null)?Integer.parseInt(strYear):0;
			
			Log.i(TAG, "["+genreCode+", "+regionCode+", "+yearCode+"]");
			QueryParam param = new QueryParam();						
			// Always page 1, with a size covering all pages so far, so each load returns the whole
			// list from the start: nPage 1 asks for 20 items, and they replace m_itemList.
			param.pageIndex = 1;
			param.pageSize = (nPage+1)*nPageSize;
			List<BCTI_Item> queried=null;

			try{
			
				queried = EpgServer.GetEpgServer().QueryFilterPrograms(getCatType(m_curCategoryCode),genreCode,regionCode,yearCode,1,param);
			}
			catch(NullPointerException ex)
			{
				
			}
			
			// First check, made right after the query: a changed category code or bar selection
			// ends the task before any details are fetched.
			List<Integer> indexPositions = mCategoryBar.getCategoryIndex();
			if(m_curCategoryCode ==null || !m_curCategoryCode.equals(categoryCode) || indexPositionList==null || indexPositions==null || indexPositionList.size()!=indexPositions.size()){
				return null;
			}
			for(int i=0; i< indexPositionList.size(); i++){
				if(indexPositionList.get(i)!=indexPositions.get(i)){
					return null;
				}
			}
			
			// Details are fetched one at a time for codes not yet in the map. The lock makes the
			// check and the put one step, so when two tasks fetch the same code, the first program
			// stored stays.
			for(int i=0; queried!=null&&i < queried.size(); i++){
				String code = queried.get(i).getCode();
				if(!details.containsKey(code)) {
					BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(code);
					s_Lock.lock();
					if(program != null 
							&& !details.containsKey(code)	)
						details.put(code, program);
					s_Lock.unlock();
				}
			}
			
			
			// Checked again after the detail fetches, so a category or bar change made while they
			// ran also drops the result.
			indexPositions = mCategoryBar.getCategoryIndex();
			if(m_curCategoryCode.equals(categoryCode) && indexPositionList!=null && indexPositions!=null && indexPositionList.size()==indexPositions.size()){
				for(int i=0; i< indexPositionList.size(); i++){
					if(indexPositionList.get(i)!=indexPositions.get(i)){
						return null;
					}
				}
			}else {
				return null;
			}
			bUpdate = true;
			itemList = queried;
			totalCount = param.totalCnt;
			Log.i(TAG, "nTotalCount = "+totalCount);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// After onDestroy the page has no adapter and shows nothing more.
			if(bUpdate && m_ba != null){
				// The task's list replaces m_itemList whole, since every load starts from page 1.
				m_itemList = itemList;
				nTotalCount = totalCount;
				nextPageLock = false;
				if(m_itemList !=null){	
					Log.e("m_itemList1",nTotalCount +":"+m_itemList.size());
				}
				pb.setVisibility(View.INVISIBLE);
				m_ba.notifyDataSetChanged();
			}
		}
	}
}
