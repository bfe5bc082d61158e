/*
 * A category screen that shows categories as logo tiles. On creation it reads the string array
 * resource `categorys`, whose entries have the form "code&name", and fills an ordered code list
 * and a code-to-name map from its first six entries. It then finds the logo view for each known
 * code and tags that view with the code. A click reads the tag back, looks up the name and asks
 * the parent `TabContainer` to open `SubListCategoryPageV3`. `prepareData` fills the same two
 * collections from the EPG category interface.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.IEpgCategoryPage;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类页面,显示图标形式
 */
public class CategoryLogoPageV2 extends Activity implements View.OnClickListener {
	
	public static final String TAG ="CategoryLogoPageV2";
	
	/**
	 * Maps category code to display name; `onClick` reads it to pass the name along with the code.
	 */
	private Map<String,String>  m_categoryList = new HashMap<String,String>();
	/**
	 * Category codes in display order, so position i holds the code of the i-th category.
	 */
	private List<String>  m_indexMap = new ArrayList<String>();
	private int m_catCount = 0;
	
	/**
	 * Handed to the EPG factory in `prepareData`; its `handleMessage` is empty, so every message
	 * it receives is dropped.
	 */
	private Handler m_handler = new Handler(){
		public void handleMessage(android.os.Message msg){
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before `setupPageV2`, because that method looks up the logo views
		// with `findViewById`.
		setContentView(R.layout.category_logo_page);
		setupPageV2();
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
		// Baidu mobstat needs `onResume` and `onPause` called in pairs to measure time on this
		// page.
		StatService.onResume(this);
	}
	
	@Override 
	protected void onPause(){
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		// The tag is the category code set in `setupPageV2`; views that were never tagged give
		// null and are ignored.
		String code = (String)v.getTag();
		// The cast assumes this activity is hosted inside a `TabContainer`; any other parent
		// throws `ClassCastException`.
		if(code != null){
			Bundle exData = new Bundle();
			exData.putString("categoryCode", code);
			exData.putString("categoryName", m_categoryList.get(code));
			Log.i(TAG, m_categoryList.get(code));
			// `src` tells the opened page which screen launched it.
			exData.putString("src", "CategoryLogoPageV2");
			((TabContainer)getParent()).StartNewActivity(SubListCategoryPageV3.class, exData);
		}
		
	}
	/**
	 * 准备分类的基本数据
	 */
	private void prepareData()
	{	
		IEpgCategoryPage page = EpgFactory.GetCategoryPageEpgInterface(m_handler);
		
		m_catCount = page.GetCategoryCount();
		
		// Only the code list is cleared; the name map keeps older entries, and a repeated code
		// just overwrites its name.
		m_indexMap.clear();
		
		for(int index =0 ;index<m_catCount;index++)
		{
			// Code and name are read with the same index, so each code is paired with its own
			// name.
			String strCode = page.GetCategoryCodeWithIndex(index);
			String strCategoryName = page.GetCategoryNameWithIndex(index);
			m_indexMap.add(strCode);
			m_categoryList.put(strCode, strCategoryName);
			
		}
		
		
	}

	/**
	 * 设置每个分类及事件
	 */
	private void setupPageV2() {
		// Each entry is split on '&' with part 0 as code and part 1 as name, so "CODE&Name" gives
		// code "CODE" and name "Name". Fewer than six entries, or an entry with no '&', throws
		// `ArrayIndexOutOfBoundsException`.
		String[] categories = this.getResources().getStringArray(R.array.categorys);
		m_indexMap.add(categories[0].split("&")[0]);
		m_indexMap.add(categories[1].split("&")[0]);
		m_indexMap.add(categories[2].split("&")[0]);
		m_indexMap.add(categories[3].split("&")[0]);
		m_indexMap.add(categories[4].split("&")[0]);
		m_indexMap.add(categories[5].split("&")[0]);
		// `get(0)` to `get(5)` return the six codes just added only because the list starts empty,
		// which holds when this runs once from `onCreate`.
		m_categoryList.put(m_indexMap.get(0), categories[0].split("&")[1]);
		m_categoryList.put(m_indexMap.get(1), categories[1].split("&")[1]);
		m_categoryList.put(m_indexMap.get(2), categories[2].split("&")[1]);
		m_categoryList.put(m_indexMap.get(3), categories[3].split("&")[1]);
		m_categoryList.put(m_indexMap.get(4), categories[4].split("&")[1]);
		m_categoryList.put(m_indexMap.get(5), categories[5].split("&")[1]);
	int catCount = m_indexMap.size();
		
		for(int index=0;index<catCount;index++){
			String strCode = m_indexMap.get(index);
			Log.d(TAG, "strCode:" + strCode);
			View v = null;
			
			// Codes must match exactly, including the trailing '#'; a code with no match leaves
			// `v` null.
			if(strCode.equals("SMG_PAD_MOVIE#")){
				//电影
				v = findViewById(R.id.cat_logo_movie);
			}
			else if(strCode.equals("SMG_PAD_SERIES#")){
				//电视剧
				v = findViewById(R.id.cat_logo_episode);
			}
			else if(strCode.equals("SMG_NEWS#")){
				//新闻
				v = findViewById(R.id.cat_logo_news);
			}
			else if(strCode.equals("SMG_KIDS#")){
				//少儿
				v = findViewById(R.id.cat_logo_child);
			}
			else if(strCode.equals("SMG_ENTERTAINMENT#")){
				//娱乐
				v = findViewById(R.id.cat_logo_ent);
			}			
			else if(strCode.equals("SMG_PAD_JS#")){
				//纪实
				v = findViewById(R.id.cat_logo_doc);
			}
			// Only views matched to a code become clickable, and each carries that code as its
			// tag.
			if(v!=null){
			v.setOnClickListener(this);
			v.setTag(strCode);
			}	
		}
		
	}

		
	
}
