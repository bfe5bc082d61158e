package com.lanvezo.IPTVClient.UI.Content;

import android.os.Bundle;

import com.lanvezo.IPTVClient.UI.TabContainer;

/**
 * Category tab of the TabContainer: the logo grid of CategoryLogoPage (entries of
 * R.array.categorys), whose entries open the category's CategoryListPage.
 */
public class CategoryLogoPageV3 extends CategoryLogoPage {

	@Override
	protected void openCategory(String categoryCode, String categoryName) {
		// The name is sent too, so CategoryListPage keeps its back button text and shows it as
		// the title.
		Bundle exData = new Bundle();
		exData.putString(CategoryListPage.CATEGORY_CODE, categoryCode);
		exData.putString(CategoryListPage.CATEGORY_NAME, categoryName);
		((TabContainer)getParent()).StartNewActivity(CategoryListPage.class, exData);
	}
}
