/*
 * Robolectric tests of browsing one category: a menu entry on the home screen closes the menu and
 * starts ProductListActivity with that category's catId, whose grid fills from the local product
 * API and opens an item's link on a tap. A category with no items leaves the grid empty without
 * the failure toast, and a cut-off server brings that toast.
 */
package com.talrevel.www;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

	@Before
	public void startServer() throws Exception {
		Screens.startServer();
	}

	@Test
	public void menuCategoryOpensItsListWithItsProducts() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.showLeftMenu(null);
		Screens.findText(home.getSlidingMenu(), "女装").performClick();
		assertFalse(home.getSlidingMenu().isMenuShowing());
		Intent started = Screens.nextStarted();
		assertEquals(ProductListActivity.class.getName(), started.getComponent().getClassName());
		// 0 is only the fallback for a missing extra, so reading 2 proves the menu entry set it.
		assertEquals(2, started.getIntExtra("catId", 0));

		// Robolectric records a start without running it, so the recorded intent is fed to a fresh
		// activity by hand.
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, started).setup().get();
		assertEquals("女装", ((TextView) list.findViewById(R.id.productlist_title)).getText().toString());
		GridView grid = (GridView) list.findViewById(R.id.gridview);
		// The grid fills from a loader thread, so the count is polled while the main looper runs;
		// the test expects 3 items for this category.
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 3);
		assertTrue(Screens.shows(grid, "女装连衣裙 1"));

		// Position 2 is the third item; its click shows up as a started intent whose data is the
		// item's link.
		grid.performItemClick(grid, 2, 0);
		assertEquals("http://localhost:18090/item/203", Screens.nextStarted().getDataString());
	}

	@Test
	public void emptyCategoryShowsAnEmptyGrid() throws Exception {
		Intent intent = new Intent().putExtra("catId", 99).putExtra("catName", "空分类");
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.gridview);
		// settle rather than waitUntil, since nothing should appear: it runs the looper half a
		// second so a late reply or toast would still show.
		Screens.settle();
		assertEquals(0, grid.getAdapter().getCount());
		assertFalse(ShadowToast.showedToast("加载失败，请稍后再试"));
		assertEquals("空分类", ((TextView) list.findViewById(R.id.productlist_title)).getText().toString());
	}

	@Test
	public void serverDownSaysSo() throws Exception {
		Screens.cutOffServer();
		// No intent at all, so the list starts without catId or catName; only the failure toast is
		// checked.
		Robolectric.buildActivity(ProductListActivity.class).setup();
		Screens.settle();
		assertTrue(ShadowToast.showedToast("加载失败，请稍后再试"));
	}
}
