/*
 * Shows a second-level category page: a horizontal bar of sibling subcategories above a paged list
 * of items for the selected subcategory. Category data is read from static maps on
 * CategoryLogoPage; when those are not fully loaded yet (m_mapCategory size differs from
 * m_catCount), WatchListTask polls in the background before the page is built. Items are requested
 * from the interface returned by EpgFactory.GetSubCategoryPageEpgInterface(handler), and replies
 * come back to handler as message 9, which replaces m_itemList, records the total count and
 * unlocks paging. Scrolling onto the placeholder row past the loaded items advances nPage and
 * requests the next page. Other pages are started through the parent TabContainer, and onPause
 * writes the selected subcategory code back into the intent so later reads of it see the current
 * selection.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Category;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// 二级页面：列表
public class SubListCategoryPageV2 extends Activity implements View.OnClickListener {
    public final static String TAG = "SubListCategoryPageV2";

    String parentStr = null;
    String tagStr = null;
    LinearLayout.LayoutParams itemLayout1;
    LinearLayout.LayoutParams itemLayout2;
    LinearLayout.LayoutParams itemLayout3;

    private ViewGroup mNaviBar = null;

    /**
     * Code of the subcategory whose items are listed; set by getSubListByCatCode or a bar click,
     * sent to the EPG interface in updateView, saved into the intent in onPause, and set to null
     * when the category has no subcategories.
     */
    private String m_curSubCatCode = null;
    /**
     * Position of the selected subcategory within the bar's list; updateNaviBar highlights the
     * button at this position.
     */
    private int m_curSubCatIndex = 0;
    private String m_title = null;

    /**
     * Items from the latest message 9 reply; null before the first reply and after reset or a
     * reloading new intent, in which case the adapter shows no rows.
     */
    private List<BCTI_Item> m_itemList = null;
    private myAdapter m_ba = null;

    ListView mItemList = null;
    ProgressBar progressBar = null;
    /**
     * One past the index of the last visible row, as computed in onScroll.
     */
    private int lastItem = 0;

    private final int nPageSize = 10;

    private static final String CATEGORY_CODE = "categoryCode";
    /**
     * Zero-based index of the last page requested; set back to 0 on the back key and on a
     * reloading new intent.
     */
    private volatile int nPage = 0;

    /**
     * Total item count taken from the reply's "totalcount"; while fewer items than this are
     * loaded, the adapter adds one placeholder row.
     */
    private volatile int nTotalCount = 0;
    /**
     * Set when a next-page request is sent and cleared when the reply arrives, so repeated
     * onScroll calls at the same position send only one request.
     */
    private boolean nextPageLock = false;
    /**
     * Set by the back key after the adapter is detached; updateView reattaches the adapter and
     * clears it.
     */
    private boolean backFlag = false;
    /**
     * True when started with src "FirstPage"; getType then returns the FirstPage variant of the
     * page type.
     */
    private boolean m_bSrcFirstPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sub_category_page);
        TextView backButton = (TextView) findViewById(R.id.title_button_return);
        backButton.setOnClickListener(this);

        // When this page is opened from the first page, the back button shows the main title text
        // instead of its layout default.
        String src = this.getIntent().getStringExtra("src");
        if (src != null && src.equals("FirstPage")) {
            backButton.setText(getResources().getString(R.string.title_main));
            m_bSrcFirstPage = true;
        }

        mNaviBar = (ViewGroup) findViewById(R.id.sub_cat_navi_bar);

        // mNaviBar must be found before this call, because prepareView reaches updateNaviBar,
        // which reads it.
        prepareView();
    }

    /**
     * Returns the subcategory list for the bar and selects an entry in it. If catCode is a key
     * with a non-empty list, entry 0 is selected. Otherwise each list is scanned in m_indexMap
     * order; the first entry whose code contains catCode is selected, catCode stays the current
     * code, and the title is set from that list's key. For example, catCode "A#B" found at
     * position 2 in the list under "A#" selects position 2 and shows the title of "A#". Returns
     * null when nothing matches.
     */
    private ArrayList<BCTI_Category> getSubListByCatCode(String catCode) {
        // 如果catCode是非子节点显示第一个catCode;子节点显示第一个子节点
        ArrayList<BCTI_Category> subCatList = CategoryLogoPage.m_mapCategory
                .get(catCode);
        if (subCatList != null && subCatList.size() > 0) {
            m_curSubCatIndex = 0;
            m_curSubCatCode = subCatList.get(0).getCode();
            return subCatList;
        }

        // 子节点
        int count = CategoryLogoPage.m_indexMap.size();
        for (int i = 0; i < count; i++) {
            String code = CategoryLogoPage.m_indexMap.get(i);
            ArrayList<BCTI_Category> catList = CategoryLogoPage.m_mapCategory
                    .get(code);
            if (catList != null) {
                int index = 0;
                for (BCTI_Category cat : catList) {
                    // Matching is by substring, so the first entry containing catCode wins, not
                    // necessarily one equal to it.
                    if (cat.getCode().contains(catCode)) {
                        m_curSubCatIndex = index;
                        m_curSubCatCode = catCode;
                        m_title = getTitle(code);
                        TextView title = (TextView) findViewById(R.id.sub_title_classify);
                        title.setText(m_title);
                        return catList;
                    }
                    index++;
                }
            }
        }

        return null;
    }

    /**
     * Returns the full code of the first category, scanning lists in m_indexMap order, whose code
     * contains m_curSubCatCode, or null when none does.
     */
    private String getCatCode() {
        int count = CategoryLogoPage.m_indexMap.size();
        for (int i = 0; i < count; i++) {
            String indexCode = CategoryLogoPage.m_indexMap.get(i);
            ArrayList<BCTI_Category> subCatList = CategoryLogoPage.m_mapCategory
                    .get(indexCode);
            for (BCTI_Category cat : subCatList) {
                if (cat.getCode().contains(m_curSubCatCode)) {
                    return cat.getCode();
                }
            }
        }
        return null;
    }

    /**
     * Finds the title of the parent of a subcategory code by scanning lists in m_indexMap order;
     * the scan stops and returns null at the first index code that has no list.
     */
    private String getTitleBySubCatCode(String subCatCode) {
        int count = CategoryLogoPage.m_indexMap.size();
        for (int i = 0; i < count; i++) {
            String code = CategoryLogoPage.m_indexMap.get(i);
            ArrayList<BCTI_Category> subCatList = CategoryLogoPage.m_mapCategory
                    .get(code);
            if (subCatList == null) {
                break;
            }
            for (BCTI_Category cat : subCatList) {
                if (cat.getCode().contains(subCatCode)) {
                    // The parent code is everything before the first '#' with the '#' put back.
                    // For example, "X#Y" gives "X#". Its title is read from the map alone, as
                    // "X#Y" also contains "X#" and asking getTitle again would never end.
                    String parentCode = cat.getCode().split("#")[0] + "#";
                    return CategoryLogoPage.m_categoryList.get(parentCode);
                }
            }
        }
        return null;
    }

    /**
     * A code found directly in m_categoryList gives its own title; any other code is treated as a
     * subcategory and its parent's title is used.
     */
    private String getTitle(String catCode) {
        String title = CategoryLogoPage.m_categoryList.get(catCode);
        if (title == null) {
            title = getTitleBySubCatCode(catCode);
        }

        return title;
    }

    /**
     * Rebuilds the bar buttons from the list; old buttons are removed first so repeated calls do
     * not add duplicates, and a null or empty list leaves the bar empty.
     */
    private void updateNaviBar(List<BCTI_Category> subCatList) {
        LayoutInflater mInflater = LayoutInflater.from(this);

        LinearLayout channels = (LinearLayout) mNaviBar
                .findViewById(R.id.sub_cat_channels);
        channels.removeAllViews();

        if (subCatList == null || subCatList.size() < 1) {
            return;
        }

        int count = 0;
        for (final BCTI_Category cat : subCatList) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            String txt = cat.getName();
            LinearLayout v = (LinearLayout) mInflater.inflate(
                    R.layout.sub_cat_navi_bar_button, null);

            TextView tv = (TextView) v.findViewById(R.id.category_name);
            tv.setText(txt);

            ImageView img = (ImageView) v
                    .findViewById(R.id.category_selected_img);
            img.setVisibility(View.INVISIBLE);

            // Only the button at m_curSubCatIndex gets the highlight text colour and a visible
            // selection image; every other button keeps the image invisible.
            if (m_curSubCatIndex == count) {
                tv.setTextColor(0xffdee9f8);
                img.setVisibility(ImageView.VISIBLE);
            }

            // The tag stores the button's position so the click handler can index the sibling list
            // with it.
            v.setTag(new Integer(count++));
            v.setClickable(true);
            v.setLayoutParams(params);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler rebuilds the list from the intent's categoryCode instead of
                    // using the loop's list; that call also resets m_curSubCatIndex, which the
                    // next lines then set to the clicked position.
                    int index = (Integer) v.getTag();

                    // 更新NaviBar
                    String catCode = getIntent().getStringExtra("categoryCode");
                    ArrayList<BCTI_Category> subCatList = getSubListByCatCode(catCode);

                    m_curSubCatCode = subCatList.get(index).getCode();
                    m_curSubCatIndex = index;

                    // 跳转到原TAB页面
                    Bundle exData = new Bundle();
                    exData.putString("categoryCode", m_curSubCatCode);
                    exData.putString("src", "SubListCategoryPageV2");
                    ((TabContainer) SubListCategoryPageV2.this.getParent())
                            .StartNewActivity(SubListCategoryPageV2.class,
                                    exData);
                }
            });
            channels.addView(v);
        }
    }

    /**
     * When there are no subcategories the list is cleared and the progress bar hidden; m_ba and
     * progressBar must already be set, as prepareView does before calling this.
     */
    private void prepareNaviBar(String catCode) {
        // 更新NaviBar
        ArrayList<BCTI_Category> subCatList = getSubListByCatCode(catCode);
        updateNaviBar(subCatList);
        if (subCatList == null || subCatList.size() < 1) {
            m_itemList = null;
            progressBar.setVisibility(View.INVISIBLE);
            m_ba.notifyDataSetChanged();
            m_curSubCatCode = null;
        }
    }

    /**
     * Sets up the list's scroll and click listeners and the adapter, then builds the title, bar
     * and list at once when all categories are loaded, or leaves that to WatchListTask.
     */
    private void prepareView() {

        progressBar = (ProgressBar) findViewById(R.id.loading_categoryPage);
        progressBar.setVisibility(View.VISIBLE);

        // The first request after this asks for page 0.
        nPage = 0;

        mItemList = (ListView) findViewById(R.id.sub_category_list);
        mItemList.setCacheColorHint(Color.TRANSPARENT);

        mItemList.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // A next page is requested when the last visible row reaches the placeholder row.
                // For example, with nPage 0 and ten items loaded there are 11 rows; when lastItem
                // becomes (0 + 1) * 10 + 1 = 11 and nTotalCount is above 0, nPage becomes 1 and
                // page 1 is requested.
                lastItem = firstVisibleItem + visibleItemCount;

                // 滚动到已加载列表末尾时加载下一页
                if (nextPageLock == false
                        && m_itemList != null
                        && lastItem == ((nPage + 1) * nPageSize + 1)
                        && nTotalCount > (nPage * nPageSize)) {
                    Log.e("onScroll()", nTotalCount + ":" + firstVisibleItem);
                    Log.e("onScroll()", nPage + ":" + m_itemList.size());
                    // The lock is taken before the request so further scroll events at the same
                    // row do not send it again; handler clears it on reply.
                    nextPageLock = true;
                    nPage++;
                    progressBar.setVisibility(View.VISIBLE);
                    EpgFactory.GetSubCategoryPageEpgInterface(handler)
                            .GetSubCategoryItemList(nPage, nPageSize);
                }
            }
        });

        m_ba = new myAdapter(SubListCategoryPageV2.this);
        mItemList.setAdapter(m_ba);
        mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Clicks on the placeholder row, or before any items arrive, do nothing.
                if (m_itemList == null || m_itemList.size() <= position) {
                    return;
                }

                Bundle exData = new Bundle();
                exData.putString("itemCode",
                        m_itemList.get(position).getCode());
                // The news flag is passed on unchanged; for news items the clicked position is
                // also passed as "index". The launching intent is expected to carry extras.
                exData.putBoolean("news", getIntent().getExtras().getBoolean(
                        "news"));

                if(getIntent().getExtras().getBoolean(
                        "news") == true){
                    exData.putInt("index", position);
                }

                exData.putString("categoryCode", (String) getIntent()
                        .getExtras().get("categoryCode"));

                String src = getIntent().getExtras().getString("src");
                // The source is prefixed with this page's name, so src "FirstPage" becomes
                // "SubListCategoryPageV2_FirstPage".
                exData.putString("src", "SubListCategoryPageV2_" + src);
                ((TabContainer) SubListCategoryPageV2.this.getParent())
                        .StartNewActivity(DetailPage.class, exData);
            }

        });

        // Categories count as loaded when the map holds exactly m_catCount entries.
        if (CategoryLogoPage.m_mapCategory.size() == CategoryLogoPage.m_catCount) {
            // 如果已经加载，直接显示
            String catCode = getIntent().getStringExtra("categoryCode");

            m_title = getTitle(catCode);

            TextView title = (TextView) findViewById(R.id.sub_title_classify);
            title.setText(m_title);

            Log.e("SubListCategoryPage", "catCode = " + catCode);
            Log.e("SubListCategoryPage", "m_title = " + m_title);

            // 更新NaviBar
            prepareNaviBar(catCode);

            // 更新列表
            updateView();
        } else {
            // 等待加载完成，再显示
            new WatchListTask().execute();
        }
    }

    /**
     * Checks every 500 ms on a background thread until m_mapCategory holds m_catCount entries,
     * then on the UI thread builds the title, bar and list the same way prepareView does for
     * loaded data.
     */
    private class WatchListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while (CategoryLogoPage.m_mapCategory.size() != CategoryLogoPage.m_catCount) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After onDestroy the page has no adapter and shows nothing more.
            if (m_ba == null) {
                return;
            }

            // 加载完成后显示
            String catCode = getIntent().getStringExtra("categoryCode");

            m_title = getTitle(catCode);

            Log.e("SubListCategoryPage", "catCode = " + catCode);
            Log.e("SubListCategoryPage", "m_title = " + m_title);

            TextView title = (TextView) findViewById(R.id.sub_title_classify);
            title.setText(m_title);

            // 更新NaviBar
            prepareNaviBar(catCode);

            // 更新列表
            updateView();
        }
    }

    // 获取页面类型
    private String getType() {
        // Page type label that depends on whether this page was opened from the first page.
        return m_bSrcFirstPage ? "SubListCategoryPageV2_FirstPage"
                : "SubListCategoryPageV2";
    }

    @Override
    public void onClick(View v) {
        int nViewID = v.getId();
        // The return button asks the parent TabContainer to remove this sub-activity.
        if (nViewID == R.id.title_button_return) {

            ((TabContainer) getParent()).DestroySubActivity();
        }
    }

    /**
     * Drops the loaded items and frees pooled images held under the owner name
     * "SubListCategoryPageV2".
     */
    private void reset() {
        Log.e("Reset", "SubListCategoryPageV2");
        m_itemList = null;
        ResPool.ClearOwnerBuffer("SubListCategoryPageV2");
    }

    /**
     * If the back key detached the adapter, it is attached again. The subcategory code is then set
     * on the EPG interface before page nPage of size nPageSize is requested, and the reply is
     * handled in handler.
     */
    private void updateView() {
        if (backFlag == true) {
            mItemList.setAdapter(m_ba);
            backFlag = false;
        }
        progressBar = (ProgressBar) findViewById(R.id.loading_categoryPage);
        progressBar.setVisibility(View.VISIBLE);
        EpgFactory.GetSubCategoryPageEpgInterface(handler).SetSubCategoryCode(
                m_curSubCatCode);
        EpgFactory.GetSubCategoryPageEpgInterface(handler)
                .GetSubCategoryItemList(nPage, nPageSize);
    }

    /**
     * News items pass the list position and a true flag to the player; other items pass nIndex,
     * which the play button gives as 0, and a false flag.
     */
    private void startPlay(int position, int nIndex) {

        BCTI_Item item = m_itemList.get(position);
        if(getIntent().getExtras().getBoolean("news")){
            SwitchToView.SwitchToPlayer(SubListCategoryPageV2.this,
                    item.getCode(), item.getName(), position, 0, false, true,(String) getIntent()
                    .getExtras().get("categoryCode"));
        }
        else{
            SwitchToView.SwitchToPlayer(SubListCategoryPageV2.this,
                    item.getCode(), item.getName(), nIndex, 0, false,false,(String) getIntent()
                    .getExtras().get("categoryCode"));
        }
    }

    /**
     * Receives EPG replies on the UI thread; message 9 carries the item list in obj and the total
     * in the data bundle under "totalcount".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 9:
                    // A reply that arrives after onDestroy finds no adapter and is dropped.
                    if (m_ba == null) {
                        break;
                    }
                    // The delivered list replaces the old one outright. For example, a reply with
                    // 10 of 25 items makes getCount return 11, the extra row being the
                    // placeholder.
                    m_itemList = (ArrayList<BCTI_Item>) msg.obj;
                    nTotalCount = msg.getData().getInt("totalcount");
                    // Unlocks paging so the next scroll to the placeholder row can request another
                    // page.
                    nextPageLock = false;
                    if (m_itemList != null) {
                        Log.e("m_itemList", nTotalCount + ":"
                                + m_itemList.size());
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    m_ba.notifyDataSetChanged();
                    break;
            }
        }
    };

    // 用键盘的退回键时，返回上层页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("Event count:", String.valueOf(event.getRepeatCount()));
        // Only the first back press is handled here (repeat count 0); it detaches the adapter,
        // sets backFlag, resets the page, removes this sub-activity and clears the items.
        // Returning true stops the default back handling, and held-key repeats fall through to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            mItemList.setAdapter(null);
            backFlag = true;
            nPage = 0;

            ((TabContainer) getParent()).DestroySubActivity();

            reset();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = this.getIntent();
        // Saving the current code lets later reads of the intent, such as bar clicks and
        // WatchListTask, find the selected subcategory.
        intent.putExtra("categoryCode", m_curSubCatCode);
        this.setIntent(intent);
        StatService.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Frees pooled images and releases the EPG interface; clearing m_ba is what handler and
        // WatchListTask check before using the page.
        ResPool.ClearOwnerBuffer("SubListCategoryPageV2");
        Log.e("SubListCategoryPage", "OnDestroy");
        EpgFactory.ReleaseSubCategpryPageEpgInterface();
        m_ba = null;

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e("SubListCategoryPage", "onNewIntent");

        // src "DetailPage" or "TabContainer" keeps the current list as it is. Any other src, null
        // included, reloads: page 0, no items, adapter detached, then the same build as
        // prepareView. The intent is expected to carry extras.
        String src = intent.getExtras().getString("src");
        if (src != null && (src.equals("DetailPage") || src.equals("TabContainer"))) {
            unchangeFlag = true;
        } else {
            Log.e("SubListCategoryPage", "onNewIntenttrue");
            nPage = 0;
            m_itemList = null;
            m_ba.notifyDataSetChanged();

            mItemList.setAdapter(null);

            // Makes the next onResume attach the adapter again.
            unchangeFlag = false;

            HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.sub_cat_navi_list);
            // The bar is scrolled back to the left unless the new intent came from a click on this
            // page's own bar.
            if ((src == null) || (src != null && !"SubListCategoryPageV2".equals(src))) {
                scroll.fullScroll(View.FOCUS_LEFT);
            }

            if (CategoryLogoPage.m_mapCategory.size() == CategoryLogoPage.m_catCount) {
                // 如果已经加载，直接显示
                String catCode = intent.getStringExtra("categoryCode");

                m_title = getTitle(catCode);

                Log.e("SubListCategoryPage", "catCode = " + catCode);
                Log.e("SubListCategoryPage", "m_title = " + m_title);

                TextView title = (TextView) findViewById(R.id.sub_title_classify);
                title.setText(m_title);

                // 更新NaviBar
                prepareNaviBar(catCode);

                // 更新列表
                updateView();
            } else {
                // 等待加载完成，再显示
                new WatchListTask().execute();
            }
        }

        // Stored so later reads of the intent, such as item clicks, see the new extras.
        setIntent(intent);
    }

    /**
     * False only between a reloading onNewIntent and the next onResume, which attaches the adapter
     * and sets it back to true.
     */
    private boolean unchangeFlag = true;

    @Override
    protected void onResume() {
        super.onResume();

        if (unchangeFlag == false) {
            mItemList.setAdapter(m_ba);
        }
        unchangeFlag = true;
        StatService.onResume(this);
    }

    /**
     * Builds list rows from m_itemList. getCount returns 0 for no list, size + 1 while fewer than
     * nTotalCount items are loaded, and size otherwise; for example 10 of 25 gives 11 rows and 25
     * of 25 gives 25.
     */
    class myAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public myAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return m_itemList == null ? 0 : (m_itemList.size() < nTotalCount ? m_itemList
                    .size() + 1
                    : m_itemList.size());
        }

        /**
         * Both methods return the position itself rather than an item.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder = null;
            // A row marked bDiscard is the placeholder, one pixel high and invisible, so it is not
            // reused and a fresh row is inflated instead.
            if (convertView == null
                    || ((ViewHolder) convertView.getTag()).bDiscard) {
                convertView = mInflater.inflate(R.layout.sub_category_list_row,
                        null);
                holder = new ViewHolder();
                holder.view = (DelayedImageView) convertView
                        .findViewById(R.id.subcategory_view);
                holder.director = (TextView) convertView
                        .findViewById(R.id.subcategory_text);
                holder.actor = (TextView) convertView
                        .findViewById(R.id.subcategory_actor);
                holder.time_info = (TextView) convertView
                        .findViewById(R.id.subcategory_info_text);
                holder.play = (ImageView) convertView
                        .findViewById(R.id.subcategory_play);
                holder.name = (TextView) convertView
                        .findViewById(R.id.subcategory_text_name);
                holder.bDiscard = false;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is cleared first so a reused row shows nothing from its previous item
            // when the new item lacks a value, such as an actor.
            holder.view.setEnabled(false);
            holder.view.setImageURI(null);
            holder.view.setEnabled(true);
            holder.director.setText("");
            holder.actor.setText("");
            holder.time_info.setText("");
            holder.play.setOnClickListener(null);

            // The row just past the loaded items is the placeholder whose appearance triggers the
            // next page load in onScroll.
            if (position == m_itemList.size()) {
                // 下一页占位行
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                convertView.setVisibility(View.INVISIBLE);
                holder.bDiscard = true;
            } else if (m_itemList != null && position < m_itemList.size()) {
                BCTI_Item item = m_itemList.get(position);

                // A null entry shows the progress bar and leaves the row blank.
                if (item == null) {
                    progressBar.setVisibility(View.VISIBLE);

                } else {
                    holder.view.setEnabled(false);

                    // The image URL is the image server address from the EpgServer context
                    // followed directly by the item's icon path.
                    String strImgUrl = ((EpgServer) EpgServer.GetEpgServer())
                            .getContextInfo().getImagSvrAddr()
                            + item.getIcon();
                    holder.view.setImageURI(Uri.parse(strImgUrl));

                    holder.view.setEnabled(true);
                    if (m_itemList != null) {
                        holder.name.setText(item.getName());
                        holder.name.setFocusable(false);

                        BCTI_Program program = item.getProgram();
                        if (program != null) {
                            // The director line is hidden when there is no director; the actor
                            // line is only set when present and otherwise stays empty from the
                            // clearing above.
                            if (program.getDirector() != null) {
                                holder.director.setVisibility(TextView.VISIBLE);
                                holder.director.setText(GlobalVar.g_Resources
                                        .getString(R.string.director)
                                        + program.getDirector());
                            } else {
                                holder.director.setVisibility(TextView.GONE);
                            }
                            if (program.getActor() != null) {
                                holder.actor.setText(GlobalVar.g_Resources
                                        .getString(R.string.actor)
                                        + program.getActor());
                            }
                            // Any episode count other than 1 is shown between the episode_all and
                            // episode strings; exactly 1 shows the length through
                            // Debug.SecondToString instead.
                            if (program.getEpisodenNume() != 1) {
                                holder.time_info
                                        .setText(GlobalVar.g_Resources
                                                .getString(R.string.episode_all)
                                                + program.getEpisodenNume()
                                                + GlobalVar.g_Resources
                                                .getString(R.string.episode));
                            } else {
                                holder.time_info.setText(Debug
                                        .SecondToString(program.getLength()));
                            }
                        }
                    }
                    if (m_itemList == null) {
                        holder.play.setVisibility(ImageView.INVISIBLE);
                    } else {
                        holder.play.setVisibility(ImageView.VISIBLE);
                    }

                    // The play button starts playback of this row with nIndex 0.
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
     * Caches a row's child views; bDiscard marks the placeholder row so getView inflates a new row
     * rather than reusing it.
     */
    private class ViewHolder {
        DelayedImageView view;
        TextView actor;
        TextView director;
        TextView time_info;
        ImageView play;
        TextView name;
        boolean bDiscard;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 200233 with result data, an "EndPlayProgram" event is sent to
        // StatService labelled itemcode_itemname_time, the time as yyyyMMddHHmmss; for example
        // code "c1" and name "n" give "c1_n_" followed by 14 digits.
        if (requestCode == 200233) {
            if (data != null) {
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyyMMddHHmmss", Locale.CHINA);
                Date curDate = new Date(System.currentTimeMillis());
                Bundle extras = data.getExtras();

                String itemcode = extras.getString("itemcode");
                String itemname = extras.getString("itemname");
                extras.getInt("EpisodenIndex");
                String label = itemcode + "_" + itemname + "_"
                        + formatter.format(curDate);
                StatService.onEvent(SubListCategoryPageV2.this,
                        "EndPlayProgram", label, 1);
            }

        }
    }
}
