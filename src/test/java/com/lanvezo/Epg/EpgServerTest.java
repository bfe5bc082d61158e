package com.lanvezo.Epg;

import static org.junit.Assert.*;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Item;
import com.eltelin.QueryParam;
import com.lanvezo.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The EPG jobs through EpgServer as the app uses it, against the content stand-in.
 */
public class EpgServerTest extends AppTest {

	@Test
	public void logsInAndListsCategories() {
		IEpgServer epg = EpgServer.GetEpgServer();
		assertNotNull(epg);
		List<BCTI_Category> categories = new ArrayList<BCTI_Category>();
		assertTrue(epg.QueryCategoryList(EpgServer.C_USERGROUP_ROOTCATEGORY, categories));
		assertEquals(6, categories.size());
		assertEquals("SMG_PAD_MOVIE#", categories.get(0).getCode());
	}
}
