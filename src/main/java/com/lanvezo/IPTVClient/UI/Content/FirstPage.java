/*
 * Builds the home screen: a list whose header is a looping poster gallery with a row of radio dots
 * and a caption, followed by category rows. onCreate wires the views and adapters over empty
 * collections, then prepareData starts WatchFirstPageEpgTask, which fetches recommendations and
 * categories from the EPG interface off the UI thread. The first progress signal copies these into
 * the shared lists and reveals the gallery. Each later signal follows one category's items being
 * stored in categoryItemMap and refreshes the category adapter. Gallery selection and the radio
 * group drive each other, and the radio listener is detached while the gallery sets the radio.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Item;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.IEpgFirstPage;
import com.lanvezo.IPTVClient.UI.Adapter.FirstPageRecommendCategoryAdapter;
import com.lanvezo.IPTVClient.UI.Adapter.FirstPageRecommendItemAdapter;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.RecommendGallery;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.widgets.ResPool;
import com.lanvezo.Utilities.widgets.UIFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirstPage extends Activity
  implements RadioGroup.OnCheckedChangeListener
{
  /**
   * Number of radio dots the gallery layout provides; the unused ones are removed once the real
   * item count is known.
   */
  private final int DEFAULT_RECOM_NUM = 7;
  private String TAG = "FirstPage";
  
  /**
   * These three collections are created once in onCreate and handed to the adapters, so later
   * loads must add to them rather than replace them.
   */
  private List<BCTI_Item> recommandItemList = null;
  private List<BCTI_Category> categoryList = null;
  private HashMap<String, List<BCTI_Item>> categoryItemMap = null;
  private FirstPageRecommendItemAdapter m_fpia;
  private FirstPageRecommendCategoryAdapter m_fpca;

  private RelativeLayout gallery_layout = null;
  private RecommendGallery mPosterGallery = null;
  private RadioGroup mPosterRadioGroup = null;
  private TextView mPosterKeyword = null;
  private ListView m_videoList = null;
  private ProgressBar pbLoading = null;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.page_first_layout);
    Debug.Err(this.TAG, "onCreate");
    this.m_videoList = ((ListView)findViewById(R.id.recommend_category_list));
    this.pbLoading = ((ProgressBar)findViewById(R.id.progressBar));
    // The gallery header is inflated on its own and kept hidden until recommendations arrive; it
    // is then used as the list's header view.
    this.gallery_layout = ((RelativeLayout)getLayoutInflater().inflate(R.layout.gallery_layout, null));
    this.mPosterGallery = ((RecommendGallery)this.gallery_layout.findViewById(R.id.poster_gallery));
    this.mPosterRadioGroup = ((RadioGroup)this.gallery_layout.findViewById(R.id.poster_radios));
    this.mPosterKeyword = ((TextView)this.gallery_layout.findViewById(R.id.poster_keyword));
    this.gallery_layout.setVisibility(View.GONE);
    this.recommandItemList = new ArrayList();
    this.categoryList = new ArrayList();
    this.categoryItemMap = new HashMap();
    // The adapters must exist before prepareData runs, because the task's progress callback
    // notifies them.
    initRecommendItemList();
    initRecommendCategoryList();
    prepareData();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    Log.i(this.TAG, "keyCode" + keyCode);
    Log.i(this.TAG, "event.getRepeatCount()" + event.getRepeatCount());
    boolean bRet;
    // The first Back press asks the parent TabContainer to show the quit dialog; held-key repeats
    // are consumed so the dialog is not opened again.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (event.getRepeatCount() == 0)
      {
        TabContainer tabContainer = (TabContainer)getParent();
        UIFunc.ShowQuitDialog(this, tabContainer.getLocalActivityManager());
        bRet = true;
      }else{
          bRet = true;
      }
    } else {
      bRet = super.onKeyDown(keyCode, event);
    }

    return bRet;
  }

  private boolean initRecommendItemList()
  {
    this.m_fpia = new FirstPageRecommendItemAdapter(this, this.recommandItemList);
    this.mPosterGallery.setAdapter(this.m_fpia);
    this.mPosterGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
      {
        // The gallery reports ever-growing positions, so the index is folded into the item range,
        // e.g. position 1073741822 with 5 items gives 2.
        if ((FirstPage.this.recommandItemList != null) && (FirstPage.this.recommandItemList.size() != 0)) {
          index %= FirstPage.this.recommandItemList.size();
        }
        // Without detaching, checking the radio would call onCheckedChanged, which would move the
        // gallery again.
        FirstPage.this.mPosterRadioGroup.setOnCheckedChangeListener(null);
        // the poster radio buttons have consecutive ids
        FirstPage.this.mPosterRadioGroup.check(R.id.poster_radio_01 + index);
        FirstPage.this.mPosterRadioGroup.setOnCheckedChangeListener(FirstPage.this);

        BCTI_Item item = null;
        if ((FirstPage.this.recommandItemList != null) && (index < FirstPage.this.recommandItemList.size())) {
          item = FirstPage.this.recommandItemList.get(index);
        }
        if (item != null) {
          FirstPage.this.mPosterKeyword.setText(item.getName());
          FirstPage.this.mPosterKeyword.invalidate();
          Debug.Warn(FirstPage.this.TAG, "Recommend Selected:" + item.getName());
        } else {
          FirstPage.this.mPosterKeyword.setText("");
        }
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
    this.mPosterGallery.setOnItemClickListener(new GalleryItemClick());
    this.mPosterRadioGroup.setOnCheckedChangeListener(this);
    return true;
  }

  private void updateRecommendItemGalley() {
    this.gallery_layout.setVisibility(View.VISIBLE);
    // start in the middle of the endless gallery, aligned to the first item
    if ((this.recommandItemList != null) && (this.recommandItemList.size() > 0)) {
      // 1073741823 is Integer.MAX_VALUE / 2; with 5 items the remainder 3 is subtracted, giving
      // 1073741820, which folds to index 0.
      int pos = 1073741823;
      pos -= 1073741823 % this.recommandItemList.size();
      this.mPosterGallery.setSelection(pos);
    } else {
      this.mPosterGallery.setSelection(1073741823);
    }

    // Radios beyond the item count are removed from the end, e.g. 4 items removes children 6, 5
    // and 4, leaving 4 dots; with 7 or more items none are removed.
    int itemCount = 0;
    if (this.recommandItemList != null) {
      itemCount = DEFAULT_RECOM_NUM - this.recommandItemList.size();
    }

    if (itemCount < 0) {
      itemCount = 0;
    }

    for (int i = 0; i < itemCount; i++)
      this.mPosterRadioGroup.removeViewAt(DEFAULT_RECOM_NUM - i - 1);
  }

  private boolean initRecommendCategoryList()
  {
    this.m_fpca = new FirstPageRecommendCategoryAdapter(this, this.categoryList, this.categoryItemMap);
    this.m_videoList.setDivider(null);
    this.m_videoList.setSelector(new ColorDrawable(Color.TRANSPARENT));

    // The header is added before setAdapter, which ListView requires on older platform versions.
    this.m_videoList.addHeaderView(this.gallery_layout);
    this.m_videoList.setAdapter(this.m_fpca);
    return true;
  }

  public void prepareData()
  {
    // The spinner stays visible until onPostExecute hides it, after every category has loaded.
    this.pbLoading.setVisibility(View.VISIBLE);
    new WatchFirstPageEpgTask().execute(new Void[0]);
  }

  private class GalleryItemClick
    implements AdapterView.OnItemClickListener
  {
    private GalleryItemClick()
    {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      BCTI_Item item = null;
      // The click position is folded modulo the item count as in selection; with an empty list
      // nothing happens.
      if (FirstPage.this.recommandItemList.size() > 0) {
        item = FirstPage.this.recommandItemList.get(position % FirstPage.this.recommandItemList.size());
      }
      if (item != null)
        SwitchToView.SwitchToDetail(item.getCategoryCode(), item.getCode(), false, 0);
    }
  }

  protected void onDestroy()
  {
    // Releases what ResPool holds under the owner name "FirstPage".
    ResPool.ClearOwnerBuffer("FirstPage");
    super.onDestroy();
    Debug.Msg(this.TAG, "dd");
  }

  protected void onResume()
  {
    super.onResume();
    // Pairs with StatService.onPause below to bracket the analytics page session.
    StatService.onResume(this);
  }

  protected void onPause()
  {
    super.onPause();
    StatService.onPause(this);
  }

  private class WatchFirstPageEpgTask extends AsyncTask<Void, Boolean, Void>
  {
    // Loaded in the background and added to the adapters' lists on the UI thread.
    private List tmpRecommandItemList, tmpCategoryItemList;

    private WatchFirstPageEpgTask()
    {
    }

    /**
     * A true flag marks the first batch: the lists are copied into the adapters' collections on
     * the UI thread and the gallery is shown. A false flag means one more category's items are in
     * categoryItemMap, so only the category list refreshes.
     */
    protected void onProgressUpdate(Boolean[] progresss)
    {
      super.onProgressUpdate(progresss);
      if ((progresss == null) || (progresss.length <= 0) || (!progresss[0]))
      {
        FirstPage.this.m_fpca.notifyDataSetChanged();
      }else{
        if (tmpRecommandItemList != null) FirstPage.this.recommandItemList.addAll(tmpRecommandItemList);
        if (tmpCategoryItemList != null) FirstPage.this.categoryList.addAll(tmpCategoryItemList);
        FirstPage.this.updateRecommendItemGalley();
        FirstPage.this.m_fpia.notifyDataSetChanged();
        FirstPage.this.m_fpca.notifyDataSetChanged();
      }
    }

    protected Void doInBackground(Void[] params)
    {
      IEpgFirstPage epg = EpgFactory.GetFirstPageEpgInterface();

      // The EPG calls run here, off the UI thread; the boolean arguments are passed to the EPG
      // interface as given.
      tmpRecommandItemList = epg.GetRecommandItemList(false);
      int i;
      tmpCategoryItemList = epg.getCategoryList(true);

      // Published before the per-category loop so the gallery and category titles appear before
      // their item lists.
      publishProgress(new Boolean[] { Boolean.valueOf(true) });

      if (tmpCategoryItemList != null)
      {
        for (i = 0; i < tmpCategoryItemList.size(); i++)
        {
          // Null entries are skipped; each category's items are put into categoryItemMap from this
          // background thread, keyed by category code, and each put is followed by a refresh
          // signal.
          if (tmpCategoryItemList.get(i) != null) {
            String categoryCode = ((BCTI_Category)tmpCategoryItemList.get(i)).getCode();
            List categoryItemList = epg.GetCategoryItemList(categoryCode, false);
            FirstPage.this.categoryItemMap.put(categoryCode, categoryItemList);
            publishProgress(new Boolean[] { Boolean.valueOf(false) });
          }
        }
      }

      return null;
    }

    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      FirstPage.this.pbLoading.setVisibility(View.GONE);
    }
  }

  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    RadioButton rb = (RadioButton)findViewById(checkedId);
    if (rb == null) {
      Debug.Err(this.TAG, "RadioButton [" + checkedId + "] is null!");
      return;
    }

    // The radio's content description holds its 1-based slot; adding the list size keeps the
    // target positive, e.g. slot 3 with 5 items selects 7, which folds to index 2.
    int Position = Integer.valueOf(rb.getContentDescription() + "").intValue();
    this.mPosterGallery.setSelection(Position - 1 + this.recommandItemList.size());
  }
}
