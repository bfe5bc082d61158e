/*
 * Shows one category as a horizontal bar of sub-category labels above a paged list of programs.
 * updatePage takes the category code and name from the Intent, looks the title up in the categorys
 * string array when no name is given, and starts WatchSubCategorysTask. When that task finishes,
 * the labels are added and one is selected, which starts WatchProgramsTask for that sub-category.
 * Scrolling to the end of the loaded rows raises mPageCount and queries again from the first page
 * with a larger page size. reset clears the views and counters and cancels both tasks, whose
 * references change only inside synchronized (this); the page must be hosted in a TabContainer,
 * which it asks to open details and to close it.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_VideoClip;
import com.eltelin.QueryParam;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.Adapter.ProgramsAdapter;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CategoryListPage extends Activity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private static final String TAG = "CategoryListPage";  
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_CODE = "category_code";
    public static final String SUB_CATEGORY_CODE = "sub_category_code";

    private Button mBackBtn;
    private TextView mTitleText;
    private HorizontalScrollView mNaviBarScroll;
    private LinearLayout mNaviBarLayout;
    private ListView mProgramList;
    private ProgramsAdapter mAdapter;
    private ProgressBar mProgress;

    private static final int PAGE_SIZE = 10;    // 每页大小
    private int       mPageCount    = 1;    	// 当前页数, 即需要抓取的条目数 = PAGE_SIZE * mPageCount
    /**
     * Written by WatchProgramsTask on its background thread and read on the UI thread in onScroll,
     * hence volatile; it holds the largest total seen since the last reset or sub-category change.
     */
    private volatile int mTotalCount = 0;    	// 返回的总记录数
    /**
     * Set in onScroll and cleared only in WatchProgramsTask.onPostExecute or in reset, so onScroll
     * starts no further page while one is in flight.
     */
    private boolean   mNextPageLock = false;	// 下页异步操作锁
    private boolean	  mIsNews = false;			// 标识当前查看的是不是新闻
    private View mCurSubCategoryLabel;			// 当前选中的子目录标签,用于标识列表NAVI标签
    private String mCurSubCategoryCode;			// 当前选中的子目录Code
    
    /**
     * The current tasks; they are replaced and cancelled under synchronized (this), and each task
     * clears its own reference on completion only if it is still the current one.
     */
    private WatchProgramsTask mCurProgramsTask;
    private WatchSubCategorysTask mCurSubCategorysTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置布局
        setContentView(R.layout.category_list_page);
        
        // 准备界面
        prepareView();

        // 设置监听控件
        setupView();


        // 按Intent载入显示内容
        updatePage(getIntent());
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
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 200233 are handled, and their extras are read for
		// "itemname" and "itemcode".
		if(200233 == requestCode)
	    {
			if(data!=null)
			{
			    // The time is taken here, when the result arrives and before the worker thread
			    // starts, so the label carries that moment as a 14-digit yyyyMMddHHmmss string.
			    final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA); 					
	        	final Date currendTime = new Date(System.currentTimeMillis());
	        	Bundle extras = data.getExtras();
	        	final String itemname =  extras.getString("itemname");
	        	final String itemcode=  extras.getString("itemcode");
	        	// The detail may have to come from the server, so it is asked for off the UI thread;
	        	// without it no event is sent.
	        	new Thread() {
	        		@Override
	        		public void run() {
	        			BCTI_Item item = EpgServer.GetEpgServer().QueryItemDetail(itemcode); 
	        			if(item == null)
	        				return;
	        			// Only the first video clip of the item's program is used; the event label
	        			// joins its video code, the item name and the timestamp with underscores.
	        			BCTI_VideoClip vc=item.getProgram().getVideoClipList().get(0);
	        			String label = vc.getVideoCode()+"_"+itemname+ "_" +df.format(currendTime);		        	
	        			StatService.onEvent(CategoryListPage.this,"EndPlayProgram", label, 1);
	        		}
	        	}.start();
			}		        	 
	    }  
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // 如果是从详细页或TabContainer返回的,无需重设Intent,否则需要
        String src = intent.getStringExtra("src");
        // Any other source replaces the Intent first because WatchSubCategorysTask later reads
        // SUB_CATEGORY_CODE from getIntent(), and then the page is reset and reloaded; returns
        // keep the loaded lists and scroll position.
        if(!"DetailPage".equals(src) && !"TabContainer".equals(src)) {
            setIntent(intent);
            reset();
            updatePage(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and never reaches super; back() resets the page and closes
        // it through the parent TabContainer.
        boolean ret = true;
        switch (keyCode) {
            
            case KeyEvent.KEYCODE_BACK:
                back();
                break;
            
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * onCreate calls this before setupView and updatePage because both use these fields.
     */
    private void prepareView() {
        // 准备控件
        mBackBtn = (Button)findViewById(R.id.title_return_btn);
        mTitleText = (TextView)findViewById(R.id.title_text);
        mNaviBarScroll = (HorizontalScrollView)findViewById(R.id.sub_cat_navi_scroll);
        mNaviBarLayout = (LinearLayout)findViewById(R.id.sub_cat_navi_layout);
        mProgramList = (ListView)findViewById(R.id.program_list);
        mProgramList.setOnScrollListener(this);
        mProgramList.setOnItemClickListener(this);
        mProgress = (ProgressBar)findViewById(R.id.progress);
    }

    private void setupView() {
        // 设置标题栏
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        
        // 设置节目列表适配器
        mAdapter = new ProgramsAdapter(this);
        mProgramList.setAdapter(mAdapter);
        
        // 第一次默认重置一下,确保状态
        reset();
    }

    private void updatePage(Intent intent) {
        // 获取分类Code
    	String categoryCode = intent.getStringExtra(CATEGORY_CODE);
    	String title = intent.getStringExtra(CATEGORY_NAME);
    	// With no name passed, the back button shows the main title and the title is looked up by
    	// code in the categorys array, whose entries are split on '&' into exactly three trimmed
    	// parts (others are skipped, the third is unused here); an unmatched code leaves the title
    	// null or empty, which shows no text.
    	if(TextUtils.isEmpty(title)){
    		mBackBtn.setText(R.string.title_main);
    		String [] categoryArray = getResources().getStringArray(R.array.categorys);
    		for(String s : categoryArray) {
    			String [] attributes = s.split("&");
    			if(attributes.length == 3) {
    				for(int i = 0; i < attributes.length; i++) {
    					attributes[i] = attributes[i].trim();
    				}
        			String code = attributes[0];
        			String name = attributes[1];
        			if(code.equals(categoryCode)) {
        				title = name;
        				break;
        			}
    			}
    		}
    	}

        mTitleText.setText(title);
        
        // 提交查询
        synchronized (this) {
            if(mCurSubCategorysTask != null) {
                mCurSubCategorysTask.cancel(true);
                mCurSubCategorysTask = null;
            }
            mCurSubCategorysTask = new WatchSubCategorysTask(categoryCode);
            mCurSubCategorysTask.execute();
        }
    }
    
    /**
     * Returns the page to its empty state: title, labels, list and news flag cleared, paging back
     * to one page with no known total, and both tasks cancelled; it runs on setup, on a new Intent
     * and on back.
     */
    private void reset() {
        // 清除标题
        mTitleText.setText("");
        
        // 清除子目录列表
        mNaviBarScroll.scrollTo(0, 0);
        mNaviBarLayout.removeAllViews();
        
        // 清除节目列表
        mAdapter.setData(null);
        mAdapter.setNews(false, null);
        
        // 隐藏进度条
        mProgress.setVisibility(View.GONE);
        
        // 重置一些内部状态
        mCurSubCategoryLabel = null;
        mCurSubCategoryCode = null;
        mPageCount = 1;
        mTotalCount = 0;
        mNextPageLock = false;
        
        synchronized (this) {
            // 取消所有下载
            if(mCurSubCategorysTask != null) {
                mCurSubCategorysTask.cancel(true);
                mCurSubCategorysTask = null;
            }
            if(mCurProgramsTask != null) {
                mCurProgramsTask.cancel(true);
                mCurProgramsTask = null;
            }
        }
    }
    
    /**
     * Resetting first cancels both tasks, so neither updates the page after it is closed; the cast
     * requires the parent activity to be a TabContainer.
     */
    private void back() {
        // 重置
        reset();
        
        // 返回
        ((TabContainer)CategoryListPage.this.getParent()).DestroySubActivity();
    }
    
    /**
     * Null categories are skipped. The id is the child count before adding, which equals the
     * label's position in the bar; the click handler passes that id as the index, and the category
     * goes in the tag for seleteSubCategory to read.
     */
    private void addSubCategoryItem(BCTI_Category category) {
        if(category != null) {
            LayoutInflater inflater = LayoutInflater.from(CategoryListPage.this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Inflated without a parent, so the wrap-width, full-height params are set explicitly
            // before the label is added.
            View subcategoryLable = inflater.inflate(R.layout.sub_cat_navi_bar_button, null);
            setupSubCategoryLabel(subcategoryLable, false);
            TextView tv = (TextView)subcategoryLable.findViewById(R.id.category_name);
            tv.setText(category.getName());
            subcategoryLable.setTag(category);
            subcategoryLable.setId(mNaviBarLayout.getChildCount());
            subcategoryLable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seleteSubCategory(v, v.getId());
                }
            });
            subcategoryLable.setLayoutParams(params);
            mNaviBarLayout.addView(subcategoryLable);
        }
    }
    
    private void seleteSubCategory(View subCategoryLabel, int index) {
        // Tapping the label already selected does nothing; otherwise the old label is
        // unhighlighted (null on the first selection, which setupSubCategoryLabel ignores), the
        // list emptied and the new label highlighted.
        if(subCategoryLabel != mCurSubCategoryLabel) {
            setupSubCategoryLabel(mCurSubCategoryLabel, false);
            mAdapter.setData(null);
            mCurSubCategoryLabel = subCategoryLabel;
            setupSubCategoryLabel(mCurSubCategoryLabel, true);
            // The scroll offset sums the measured widths of the labels before index - 1, leaving
            // the label just before the selected one at the left edge: index 3 adds labels 0 and
            // 1, while index 0 or 1 scrolls to 0.
            int width = 0;
            for(int i = 0; (i < index - 1) && (i < mNaviBarLayout.getChildCount()); i++) {
            	View child = mNaviBarLayout.getChildAt(i);
            	if(child != null) {
            		width += child.getMeasuredWidth();
            	}
            }
            mNaviBarScroll.smoothScrollTo(width, 0);
            BCTI_Category category = (BCTI_Category)subCategoryLabel.getTag();
            if(category != null) {
            	// 如果与原来选择的不同,则根据子目录更新节目列表
                String subCategoryCode = category.getCode();
                // A new code restarts paging at one page with an unknown total, and the news flag
                // follows the template code "NEWS"; the adapter gets both before the query starts.
                if(!subCategoryCode.equals(mCurSubCategoryCode)) {
                	mCurSubCategoryCode = subCategoryCode;
                	mPageCount = 1;
                	mTotalCount = 0;
                	mIsNews = false;
                	if("NEWS".equals(category.getTemplateCode())) {
                		mIsNews = true;
                	}
                	mAdapter.setNews(mIsNews, subCategoryCode);
                	updateProgramsList();
                }
            }
        }
    }
    
    private void setupSubCategoryLabel(View subCategoryLabel, boolean selected) {
        if(subCategoryLabel != null) {
            TextView tv = (TextView)subCategoryLabel.findViewById(R.id.category_name);
            ImageView img = (ImageView)subCategoryLabel.findViewById(R.id.category_selected_img);
            tv.setTextColor(selected ? 0xffdee9f8 : 0xff5d6775);
            img.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Each call replaces any running program query with one for mCurSubCategoryCode covering
     * mPageCount pages.
     */
    private void updateProgramsList() {
        synchronized (this) {
            if(mCurProgramsTask != null) {
                mCurProgramsTask.cancel(true);
                mCurProgramsTask = null;
            }
            mCurProgramsTask = new WatchProgramsTask(mCurSubCategoryCode, mPageCount);
            mCurProgramsTask.execute();
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        BCTI_Item item = mAdapter.getItem(position);
        if(item != null) {
            Bundle exData = new Bundle();
            exData.putString("itemCode", item.getCode());
            exData.putString("categoryCode", mCurSubCategoryCode);
            exData.putBoolean("news", mIsNews);
            // Only news items pass their list position as "index"; every other item passes 0.
            exData.putInt("index",  mIsNews ? position : 0);
            exData.putString("src", "CategoryListPage");
            ((TabContainer)CategoryListPage.this.getParent()).StartNewActivity(
                    DetailPage.class,
                    exData);
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // A next page is requested only when the last visible row is exactly the last loaded row,
        // the lock is free and the server reported more rows: with mPageCount 1, first 3 and
        // visible 7 give 10 = 1 * 10, and a total of 25 exceeds 10, so mPageCount becomes 2 and 20
        // rows are requested.
        int lastItems = firstVisibleItem + visibleItemCount;
        if(!mNextPageLock && (lastItems == (mPageCount * PAGE_SIZE)) && (mTotalCount > mPageCount * PAGE_SIZE)) {
        	mNextPageLock = true;
            mPageCount++;
            updateProgramsList();
        }	
	}
    
    /**
     * Loads the sub-categories of one category into its own list off the UI thread, showing the
     * progress bar meanwhile.
     */
    private class WatchSubCategorysTask extends AsyncTask<Void, Void, Boolean> {
    	private String categoryCode;
        private List<BCTI_Category> subCategoryList;
        
        public WatchSubCategorysTask(String categoryCode) { 
        	this.categoryCode = categoryCode;
            subCategoryList = new ArrayList<BCTI_Category>();
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgress.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean ok;
            if(isCancelled())
                ok = false;
            else {
                try {
                    // QueryCategoryList fills subCategoryList and returns whether it succeeded; a
                    // NullPointerException from the server layer counts as failure.
                    ok = EpgServer.GetEpgServer().QueryCategoryList(categoryCode, subCategoryList);
                } catch (NullPointerException e) {
                    ok = false;
                }                
            }
            return ok;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if(!isCancelled()) {
                mProgress.setVisibility(View.GONE);
                if(result) {
                	String selectSubCatCode = getIntent().getStringExtra(SUB_CATEGORY_CODE);
                	// The label whose code matches SUB_CATEGORY_CODE is selected, the last one if
                	// several match; with no match the first label is, and with no sub-categories
                	// the check below fails and nothing is selected.
                	int selectedIndex = 0;
                    for(BCTI_Category category : subCategoryList) {
                       addSubCategoryItem(category);
                       if(category.getCode().equals(selectSubCatCode)) {
                    	   selectedIndex = mNaviBarLayout.getChildCount() - 1;
                       }
                    }
                    if(selectedIndex < mNaviBarLayout.getChildCount()) {
                    	seleteSubCategory(mNaviBarLayout.getChildAt(selectedIndex), selectedIndex);
                    }
                }
                
                // The reference is cleared only if no newer task has replaced this one.
                synchronized (CategoryListPage.this) {
                	if(mCurSubCategorysTask == this) {
                		mCurSubCategorysTask = null;
                	}
                }
            }
        }
    }

    /**
     * Fetches one sub-category's programs as page 1 with a page size of nPage * PAGE_SIZE, so each
     * call returns every row from the start, not just the new page.
     */
    private class WatchProgramsTask extends AsyncTask<Void, Void, Boolean> {
        private String subCategoryCode;
    	private QueryParam param = new QueryParam();
        private List<BCTI_Item> programList;
        private int nPage;
        
        public WatchProgramsTask(String subCategoryCode, int page) { 
            this.subCategoryCode = subCategoryCode;
            nPage = page;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            mProgress.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean ok;
            if(isCancelled())
            	ok = false;
            else {
            	// For example nPage 3 asks for the first 30 rows; totalCnt is read back from param
            	// after the query.
            	param.pageIndex = 1;
            	param.pageSize = nPage * PAGE_SIZE;
                try {  
                    programList = EpgServer.GetEpgServer().QueryCategoryItemList(subCategoryCode, param, true);
                	// Taking the maximum keeps a smaller reported total from lowering mTotalCount.
                	mTotalCount = Math.max(param.totalCnt, mTotalCount);
                    ok = true;
                } catch (NullPointerException e) {
                	ok = false;
                }               
            }
            return ok;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if(!isCancelled()) {
                mProgress.setVisibility(View.GONE);
                mNextPageLock = false;
                // A next page that came back short of what the total allows, or not at all, is asked
                // for again when the list next reaches the end of the rows it holds.
                if(nPage > 1 && (!result || programList.size() < Math.min(nPage * PAGE_SIZE, mTotalCount))) {
                	mPageCount = nPage - 1;
                } else if(result) {
                	mAdapter.setData(programList);
                }
                synchronized (CategoryListPage.this) {
                	if(mCurProgramsTask == this) {
                		mCurProgramsTask = null;
                	}
                }
            }
        }
    }
}
