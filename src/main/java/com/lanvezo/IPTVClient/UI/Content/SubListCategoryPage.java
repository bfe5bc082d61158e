/*
 * An Android activity, hosted inside a TabContainer, that shows a paged list of items for one
 * sub-category and sends taps either to a detail page or straight to the player. Each onResume
 * runs updateView, which passes the intent's categoryCode to the EPG interface built around this
 * activity's handler and asks for page nPage. The reply arrives as message 9, which replaces
 * m_itemList and nTotalCount, and the adapter then redraws from that list. Scrolling onto the
 * footer row requests the next page, with nextPageLock blocking repeat requests until the reply
 * lands. The back key and the back button both detach the adapter, reset paging and ask the parent
 * TabContainer to destroy this sub-activity.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.widgets.DelayedImageView;
import com.lanvezo.Utilities.widgets.ResPool;

import java.util.ArrayList;
import java.util.List;

public class SubListCategoryPage extends Activity{
	private String TAG="SubListCategoryPage";
	
	private List<BCTI_Item> m_itemList = null;
	private List<BCTI_Item> m_pageItemList = null;
	
	private myAdapter m_ba= null;
	TextView footerView = null;
	ListView listView = null;
	 
	ProgressBar pb = null;
	Button backButton = null;
	
	private int firstItem = 0;
	private int itemCount = 0;
	private int lastItem = 0;
	
	LinearLayout.LayoutParams itemLayout1;
	LinearLayout.LayoutParams itemLayout2;
	LinearLayout.LayoutParams itemLayout3;
	
	/**
	 * Rows are requested ten at a time. nPage is the zero-based index of the last page requested,
	 * and nTotalCount is the total reported with each reply; both are volatile because onScroll
	 * and the handler both read and write them.
	 */
	private final int nPageSize = 10;
	private volatile int nPage = 0;
	private volatile int nTotalCount = 0;
	
	/**
	 * Set when onScroll sends a page request and cleared when message 9 arrives, so repeated
	 * scroll callbacks while the footer stays visible do not request the same page twice.
	 */
	private boolean nextPageLock = false;
	/**
	 * Set whenever the adapter is detached on back, so that the next updateView reattaches it.
	 */
	private boolean backFlag = false;
	/**
	 * False only between an onNewIntent from an unrecognised source and the following onResume,
	 * which uses it to reattach the adapter.
	 */
	private boolean unchangeFlag = true;
	
	int height;
	int width;
	
	/**
	 * Drops the list and clears whatever ResPool buffered under this owner name; onDestroy clears
	 * the same owner name.
	 */
	private void reset(){
		Log.e("Reset",TAG);
		m_itemList = null;
		ResPool.ClearOwnerBuffer("SubListCategoryPage");
	}
	
	/**
	 * Created during field initialisation on the main thread, so it runs replies there and can
	 * touch views. Message 9 carries the item list in obj and the total in the "totalcount" data
	 * key; message 100 carries new text for the back button.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 9:	
				m_itemList = (ArrayList<BCTI_Item>)msg.obj;
				nTotalCount = msg.getData().getInt("totalcount");
				nextPageLock = false;
				if (null != m_itemList) {
					Log.e("m_itemList", nTotalCount+":"+m_itemList.size());
				}
				pb.setVisibility(View.INVISIBLE);
				m_ba.notifyDataSetChanged();
				break;

			case 100:
				backButton.setText((String)msg.obj);
				break;
			}
		}};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_list_category_page);
        Log.e(TAG,"OnCreate");
        pb= (ProgressBar)this.findViewById(R.id.loading_categoryPage);
        height = getWindowManager().getDefaultDisplay().getHeight()/6;
        width = getWindowManager().getDefaultDisplay().getWidth()/3;
		listView = (ListView)findViewById(R.id.sub_category_list);
        pb.setVisibility(View.VISIBLE);
        nPage = 0;
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        // This one-pixel footer makes the list one row longer than the items, which lets lastItem
        // reach item count + 1 and serves as the trigger for the next page.
        footerView = new TextView(this);
        footerView.setHeight(1);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
    		public void onScroll(AbsListView v, int firstVisibleItem,
    			int visibleItemCount, int totalItemCount){
    			firstItem = firstVisibleItem;
            	lastItem = firstVisibleItem + visibleItemCount;
            	// load the next page once the footer row of the current page becomes visible
            	if (!nextPageLock && m_itemList != null && lastItem == ((nPage + 1) * nPageSize + 1) &&
            			nTotalCount > (nPage * nPageSize)){
            		Log.e("onScroll()", nTotalCount + ":"+ firstVisibleItem);
            		Log.e("onScroll()", nPage + ":"+ m_itemList.size());
            		nextPageLock = true;
            		nPage++;
        			pb.setVisibility(View.VISIBLE);
        			EpgFactory.GetSubCategoryPageEpgInterface(handler).
        			GetSubCategoryItemList(nPage, nPageSize);
            	}
    		}

    		public void onScrollStateChanged(AbsListView v, int state){       	}
    	});
		// Performs the same steps as the back-key path in onKeyDown.
		backButton = (Button)findViewById(R.id.title_button_return);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
				listView.setAdapter(null);
				backFlag = true;
				nPage = 0;
				TabContainer parent = (TabContainer)getParent();
				parent.DestroySubActivity();
				reset();
			}
		});
		m_ba = new myAdapter(this);
 		listView.setAdapter(m_ba);
		// Looks up the tapped item's full program synchronously. If it has no description, actor
		// or director, it goes straight to the player; otherwise it opens DetailPage inside the
		// TabContainer with the item code, news flag and category code.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
									long id)
			{
				Bundle exData = null;
				// Tapping the footer row gives position equal to the list size, and this check
				// turns that into a no-op.
				if (null != m_itemList && m_itemList.size()> position)
				{
					exData = new Bundle();
					exData.putString("itemCode", m_itemList.get(position).getCode());
					exData.putBoolean("news", 
							SubListCategoryPage.this.getIntent().getExtras().getBoolean("news"));
					if (SubListCategoryPage.this.getIntent().getExtras().getBoolean("news"))
					{
						// Only news items pass their list position on to the next screen.
						exData.putInt("index", position);
					}
					BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().
					GetItemDetail(m_itemList.get(position).getCode());
					if (program.getDesc() == null && program.getActor() == null && program.getDirector() == null){
						SwitchToView.SwitchToPlayer(SubListCategoryPage.this, program.getCode(), 
								program.getName(), position, 0, false, 
								SubListCategoryPage.this.getIntent().getExtras().getBoolean("news"),
								(String)SubListCategoryPage.this.getIntent().getExtras().get("categoryCode"));
					}
					else{
						exData.putString("categoryCode", (String)SubListCategoryPage.this.getIntent().getExtras().get("categoryCode"));
						TabContainer parent = (TabContainer)getParent();
						parent.StartNewActivity(DetailPage.class, exData);
					}
				}
			}
		});
	}
	String parentStr;
	String tagStr;
	/**
	 * Runs on every resume. nPage is not reset when returning from DetailPage, so that request
	 * reloads the page index last reached. The back button falls back to the localised "back"
	 * string when the intent has no "parent" extra.
	 */
	private void updateView()
	{
		if (backFlag)
		{
			listView.setAdapter(m_ba);
			backFlag = false;
		}
        pb= (ProgressBar)this.findViewById(R.id.loading_categoryPage);
        pb.setVisibility(View.VISIBLE);
        EpgFactory.GetSubCategoryPageEpgInterface(handler).SetSubCategoryCode((String)getIntent().getExtras().get("categoryCode"));	
		EpgFactory.GetSubCategoryPageEpgInterface(handler).GetSubCategoryItemList(nPage, nPageSize);
		
		parentStr = (String)getIntent().getExtras().get("parent");
		if (parentStr == null)
			parentStr = GlobalVar.g_Resources.getString(R.string.back);
		backButton.setText(parentStr);
		
		TextView title = (TextView)findViewById(R.id.sub_title_classify);
		title.setTextSize(20.0F);
		tagStr = (String)getIntent().getExtras().get("tag");
		title.setText(tagStr+"       ");
	}
	/**
	 * News items pass their list position as the player index; other items pass nIndex, which the
	 * row's play button always sets to 0.
	 */
	private void startPlay(int position, int nIndex){
		 BCTI_Item item = m_itemList.get(position);
     if (getIntent().getExtras().getBoolean("news")){
    	 SwitchToView.SwitchToPlayer(SubListCategoryPage.this, item.getCode(), 
					item.getName(), position, 0, false, true,
					(String)getIntent().getExtras().get("categoryCode"));
     }
     else
 		SwitchToView.SwitchToPlayer(SubListCategoryPage.this, item.getCode(), 
				item.getName(), nIndex, 0, false, false, 
				(String)getIntent().getExtras().get("categoryCode"));
	}
	/**
	 * Caches each row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder  { 
		DelayedImageView view;
		TextView name;
		TextView director;
		TextView actor;
		TextView time_info;
		ImageView play;
		LinearLayout[] ll = new LinearLayout[3];
	}
	
	/**
	 * Reads m_itemList directly instead of keeping a copy, so any replacement of the list must be
	 * followed by notifyDataSetChanged.
	 */
	class myAdapter extends BaseAdapter
	{
		 private LayoutInflater mInflater;
		 public myAdapter (Context context)
		 {
			 mInflater =  LayoutInflater.from(context);
		 }
		 @Override
		 public int getCount()
		 {
			return m_itemList == null? 0: m_itemList.size();
		 }
		 @Override
		 public Object getItem(int position)
		 {
			return ((null != m_itemList) && (m_itemList.size()> position))?
					m_itemList.get(position) : null;
		 }
		 @Override
		 public long getItemId(int position) {
			return position;
		 }
		 @Override
		 public View getView(final int position, View convertView, ViewGroup parent)
		 {
			ViewHolder holder;
			// A new row is inflated and its holder filled only when there is no recycled view to
			// reuse.
			if (convertView == null)
			{   
				convertView = mInflater.inflate(R.layout.sub_category_list_row, null); 
	
				holder = new ViewHolder();
				holder.view = (DelayedImageView) convertView.findViewById((R.id.subcategory_view));
				holder.director = (TextView) convertView.findViewById((R.id.subcategory_text));
				holder.actor = (TextView) convertView.findViewById((R.id.subcategory_actor));
				holder.time_info =  (TextView) convertView.findViewById((R.id.subcategory_info_text));
				holder.play = (ImageView) convertView.findViewById((R.id.subcategory_play));
				holder.name = (TextView) convertView.findViewById((R.id.subcategory_text_name));
				convertView.setTag(holder);
			} 
		 	else
			{
				holder =(ViewHolder) convertView.getTag();
				// Director, actor and time info are only set when present, so a recycled row must
				// be blanked first or it would show the previous item's values.
				holder.director.setText("");
				holder.actor.setText("");
				holder.time_info.setText("");
			}
			
			if ((null != m_itemList) && (position< m_itemList.size()))
			{
				BCTI_Item	item = m_itemList.get(position);
				// A null entry leaves the row blank and shows the loading spinner.
				if (item == null)
				{
					pb.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.view.setEnabled(false);
					// The image URL is the EPG server's image address with the item's icon path
					// appended.
					String strImgUrl = ((EpgServer)EpgServer.GetEpgServer())
					.getContextInfo().getImagSvrAddr() + item.getIcon();
					holder.view.setImageURI(Uri.parse(strImgUrl));
					holder.view.setEnabled(true);
					if (null != m_itemList)
					{
						holder.name.setText(item.getName());
						holder.name.setFocusable(false);
						
						BCTI_Program program = item.getProgram();
						if (program != null)
						{
							if (program.getDirector() != null)
							{
								holder.director.setText(GlobalVar.g_Resources.getString(R.string.director)+
										program.getDirector());
							}
							if (program.getActor() != null)
							{
								holder.actor.setText(GlobalVar.g_Resources.getString(R.string.actor)+
										program.getActor());
							}
							// A program whose episode count is not 1 shows that count followed by
							// the localised "episode" string; a single-episode program instead
							// shows its length, converted from seconds by Debug.CovSecondToString.
							if (program.getEpisodenNume() != 1){
								holder.time_info.setText(program.getEpisodenNume()+
										GlobalVar.g_Resources.getString(R.string.episode));
							}
							else
								holder.time_info.setText(Debug.CovSecondToString(program.getLength()));
						}
					}	
					
					holder.director.setTextColor(0xf5dc9529);
		    		holder.actor.setTextColor(0xf5dc9529);
		    		holder.name.setTextColor(0xc9000000);
		    		holder.time_info.setTextColor(0xc9000000);
		    		// The play icon is padded horizontally by 1/24 of the screen height.
		    		int playPadding = getWindowManager().getDefaultDisplay().getHeight()/24;
		    		holder.play.setPadding(playPadding, 0, playPadding, 0);
					
		    		if (null == m_itemList)
					{
						holder.play.setVisibility(View.INVISIBLE);
					}
					else
					{
						holder.play.setVisibility(View.VISIBLE);
					}
					// A new listener is attached on every bind so that it captures this row's
					// current position rather than one left over from a recycled row.
					holder.play.setOnClickListener(new View.OnClickListener(){
						public void onClick(View arg){
							startPlay(position, 0);
						}
					});
				 convertView.setTag(holder);
				}
			}
			return convertView;
		 }
		/**
		 * Ignores position and triggers a full refresh.
		 */
		public void notifyDataSetChanged(int position)
		{
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only the first back press (repeat count 0) is handled here, with the same steps as the back
	 * button, and this path returns false without calling super. Every other key goes to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		Log.e("Event count:", String.valueOf(event.getRepeatCount()));
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			listView.setAdapter(null);
			backFlag = true;
			nPage = 0;
			TabContainer parent = (TabContainer)getParent();
			parent.DestroySubActivity();
			reset();
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Clears the ResPool images owned by this page and releases the sub-category EPG interface
	 * before the activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		ResPool.ClearOwnerBuffer("SubListCategoryPage");
		Log.e("SubListCategoryPage","OnDestroy");
		EpgFactory.ReleaseSubCategpryPageEpgInterface();
		m_ba = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		Log.e("SubListCategoryPage","onNewIntent");
		// Coming back from DetailPage (or TabContainer, which every return arrives as) keeps the
		// loaded list and scroll state. Any other source clears the list and detaches the adapter.
		if (intent.getExtras().getString("src") != null && 
			(intent.getExtras().getString("src").equals("DetailPage") || intent.getExtras().getString("src").equals("TabContainer"))){
			unchangeFlag = true;
		} 
		else{
			Log.e("SubListCategoryPage","onNewIntenttrue");
			nPage = 0;
			m_itemList = null;
			// Refreshes with the now-null list before detaching the adapter, so the view is empty
			// until onResume reattaches it.
			m_ba.notifyDataSetChanged();	
			listView.setAdapter(null);
			unchangeFlag = false;
		}		
		// Stores the new intent, so updateView reads this intent's categoryCode, parent and tag
		// extras.
		setIntent(intent);		
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.e(TAG, "onResume");
		// Reattaches the adapter that onNewIntent detached, then restores the flag and reloads
		// through updateView.
		if (!unchangeFlag){
			listView.setAdapter(m_ba);
			Log.e(TAG, "onResume:true");
		}
		unchangeFlag = true;
		this.updateView();
		// Reports the resume and pause of this page to StatService analytics.
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
