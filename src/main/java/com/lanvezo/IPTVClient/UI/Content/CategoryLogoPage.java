/*
 * Shows the top-level categories as a grid of logo images read from the categorys string array,
 * and opens a category through the parent TabContainer when its logo is tapped. Separately, the
 * static prepareData runs a background task that fills shared static state from the EPG
 * category-page interface: the code at each index, the name per code and the sub-category list per
 * code. The static handler also stores sub-category lists that arrive as messages, keyed through
 * the same index list. This state belongs to the class, so every instance and any caller of
 * prepareData share it.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Category;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.IEpgCategoryPage;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryLogoPage extends Activity 
{ 
    public  static final String TAG = "CategoryLogoPage"; 	

    private GridView mGridView;
    private CategoryAdapter mCategoryAdapter;

	/**
	 * Sub-category lists per category code; m_categoryList maps code to name, m_indexMap holds the
	 * code at each index, and m_catCount is the count from the last prepareData run.
	 */
	static   Map<String, ArrayList<BCTI_Category>> m_mapCategory   = new HashMap<String, ArrayList<BCTI_Category>>();   
    static   Map<String, String> 				  m_categoryList  = new HashMap<String, String>();
    static   List<String>						  m_indexMap      = new ArrayList<String>();
    static   int 								  m_catCount	  = 0;
    
    static private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{			
				// This message carries a sub-category list in obj and its position under "Index";
				// the position is looked up in m_indexMap, which must already hold a code at that
				// index or get throws.
				case 8: // 子目录列表返回
				{		
		    		Bundle bundle = msg.getData();
		    		int index = bundle.getInt("Index");
		    		
        			@SuppressWarnings("unchecked")
					ArrayList<BCTI_Category> aryCategorys = (ArrayList<BCTI_Category>)msg.obj;					    			
	            	m_mapCategory.put(m_indexMap.get(index), aryCategorys);				
					break;
				}
				default:
					break;
			}
		}
	};
   
    private class CategoryHolder {
      String categoryName;
      String categoryCode;
      int resId;
    }
    
    private class CategoryAdapter extends ArrayAdapter<CategoryHolder>
    {
        private final LayoutInflater mInflater;
    	
		public CategoryAdapter(Context context) {
			// The -1 layout id is never inflated because getView below builds each cell itself.
			super(context, -1);
			mInflater = (LayoutInflater)context.getSystemService
					  (Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ImageView img;
			// New cells keep their ImageView in the tag, so recycled cells skip findViewById.
			if(convertView == null) {
				view = mInflater.inflate(R.layout.category_logo_item, null);
				img = (ImageView)view.findViewById(R.id.cat_logo);
				view.setTag(img);
			} else {
				view = convertView;
				img = (ImageView)view.getTag();
			}

			CategoryHolder item = getItem(position);
			if(item != null) {
				img.setBackgroundResource(item.resId);
			}
			return view;
		}
    }
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) {          
    	super.onCreate(savedInstanceState); 

        setContentView(R.layout.category_page); 

        mGridView = (GridView)findViewById(R.id.category_grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CategoryHolder item = mCategoryAdapter.getItem(position);
				if(item != null) {
					openCategory(item.categoryCode, item.categoryName);
				}
			}
        });
        mCategoryAdapter = new CategoryAdapter(this);
        mGridView.setAdapter(mCategoryAdapter);
        setupCategorys();
    }

    /**
     * Opens the page of the clicked category; subclasses choose another target page.
     */
    protected void openCategory(String categoryCode, String categoryName) {
		Bundle exData = new Bundle();
		exData.putString("categoryCode", categoryCode);
		((TabContainer)getParent()).StartNewActivity(
				SubListCategoryPageV2.class, 
				exData);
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
    	
	/**
	 * Each entry is split on '&' and trimmed, entries without exactly three parts are skipped, and
	 * the third part is turned into a drawable id by name.
	 */
	private void  setupCategorys() {
    	String [] categoryArray = getResources().getStringArray(R.array.categorys);
    	for(String s : categoryArray) {
    		String [] attributes = s.split("&");
    		if(attributes.length == 3) {
    			for(int i = 0; i < attributes.length; i++) {
    				attributes[i] = attributes[i].trim();
    			}
    			CategoryHolder holder = new CategoryHolder();
    			holder.categoryCode = attributes[0];
    			holder.categoryName = attributes[1];
    			holder.resId = getResId(R.drawable.class, attributes[2]);
    			mCategoryAdapter.add(holder);
    		}
    	}
	}
	
	/**
	 * Reads the public static int field of that name from the given R class by reflection; any of
	 * the caught failures prints the stack trace and returns -1.
	 */
	private int getResId(Class<?> cls, String variableName) {
		try {
			Field field = cls.getField(variableName);
			return (Integer)field.get(null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return -1;
	}

    /**
     * Starts the loading task and returns at once; its results are seen only through the static
     * fields.
     */
    public static void prepareData() {
    	(new WatchCategoryPageEpgTask()).execute();
	}
	
	private static class WatchCategoryPageEpgTask extends AsyncTask<Void, Void, Void> {
    	@Override
        protected Void doInBackground(Void... arg0) {
    		IEpgCategoryPage page = EpgFactory.GetCategoryPageEpgInterface(m_handler);

    		// m_indexMap is cleared and rebuilt on each run, while the two maps keep entries from
    		// earlier runs; a category whose sub-category list comes back null keeps any list
    		// stored before.
    		m_catCount = page.GetCategoryCount();
    		m_indexMap.clear();
            for(int k = 0; k < m_catCount; k++) {
            	String strCode = page.GetCategoryCodeWithIndex(k);
            	String strCategoryName = page.GetCategoryNameWithIndex (k);
            	ArrayList<BCTI_Category> aryCategorys = page.getSubCategoryList(k);
            	
            	m_indexMap.add(strCode);
            	m_categoryList.put(strCode, strCategoryName);
                if(aryCategorys != null) {
                	m_mapCategory.put(strCode, aryCategorys);
                } 
            }
			return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        }
    }
}
