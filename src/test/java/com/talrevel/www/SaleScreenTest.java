/*
 * Robolectric tests of the sale screen, a ViewPager of three pages, each a child activity in the
 * screen's LocalActivityManager with its own grid: the tags switch pages and colour the chosen
 * one, each tab loads its own sale from the local product API, a "False" flag hides the free-post
 * badge or the discount price, the first tab pages on at the bottom, and a screen built after the
 * server is cut off toasts and keeps an empty grid. goBack starts MainActivity.
 */
package com.talrevel.www;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaleScreenTest {

	private TemaiActivity sale;

	@Before
	public void startSale() throws Exception {
		Screens.startServer();
		sale = Robolectric.buildActivity(TemaiActivity.class).setup().get();
	}

	/**
	 * The tab's activity is found by its id in sale's LocalActivityManager, so once sale is
	 * reassigned this reads the new screen's tabs.
	 */
	private GridView tabGrid(String tab) {
		Activity activity = sale.getLocalActivityManager().getActivity(tab);
		return (GridView) activity.findViewById(R.id.temaigridview);
	}

	private int color(int id) {
		// Holds only while a tag's background is a ColorDrawable; any other drawable fails the
		// cast.
		return ((ColorDrawable) sale.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void tagsSwitchTheThreePagesAndBackGoesHome() {
		ViewPager pager = (ViewPager) sale.findViewById(R.id.id_viewpager);
		assertEquals(3, pager.getAdapter().getCount());

		// temai50tag leads to the third page, index 2, and temai20tag to the second, index 1; the
		// chosen tag turns darkpink and the others go back to pink.
		sale.findViewById(R.id.temai50tag).performClick();
		assertEquals(2, pager.getCurrentItem());
		int pink = sale.getResources().getColor(R.color.pink);
		int darkpink = sale.getResources().getColor(R.color.darkpink);
		assertEquals(darkpink, color(R.id.temai50tag));
		assertEquals(pink, color(R.id.temai99tag));
		assertEquals(pink, color(R.id.temai20tag));

		sale.findViewById(R.id.temai20tag).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(darkpink, color(R.id.temai20tag));
		assertEquals(pink, color(R.id.temai50tag));

		// goBack is called with a null view, and the activity it starts is read back from
		// Robolectric's record of starts.
		sale.goBack(null);
		assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}

	@Test
	public void eachTabShowsItsOwnSaleAndFalseHidesBadgeAndPrice() throws Exception {
		GridView grid = tabGrid("TemaiTab1");
		Screens.waitUntil(() -> Screens.shows(grid, "九块九特卖 1"));
		// The pager lays out only the pages beside the current one, so the other tabs are read through their adapters.
		Screens.waitUntil(() -> tabGrid("TemaiTab2").getAdapter().getCount() == 3);
		Screens.waitUntil(() -> tabGrid("TemaiTab3").getAdapter().getCount() == 3);
		GridView tab2 = tabGrid("TemaiTab2");
		GridView tab3 = tabGrid("TemaiTab3");
		// getView with no convertView builds a cell straight from the adapter, which works for a
		// page the pager has not laid out.
		assertTrue(Screens.shows(tab2.getAdapter().getView(0, null, tab2), "二十元特卖 1"));
		assertTrue(Screens.shows(tab3.getAdapter().getView(0, null, tab3), "五十元特卖 1"));

		// Items 1 to 3: both shown, postfree "False", showZkPrice "False".
		View shown = grid.getAdapter().getView(0, null, grid);
		View noBadge = grid.getAdapter().getView(1, null, grid);
		View noPrice = grid.getAdapter().getView(2, null, grid);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.product_postfree).getVisibility());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.product_zkPrice).getVisibility());
		assertEquals(View.GONE, noBadge.findViewById(R.id.product_postfree).getVisibility());
		assertEquals(View.VISIBLE, noBadge.findViewById(R.id.product_zkPrice).getVisibility());
		assertEquals(View.GONE, noPrice.findViewById(R.id.product_zkPrice).getVisibility());
		assertEquals(View.VISIBLE, noPrice.findViewById(R.id.product_postfree).getVisibility());
		// A recycled cell shows again what the item before it hid.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, noBadge, grid).findViewById(R.id.product_postfree).getVisibility());

		// Position 1 is the second item, the one whose badge is hidden.
		grid.performItemClick(grid, 1, 0);
		assertEquals("http://localhost:18090/item/1102", Screens.nextStarted().getDataString());
	}

	@Test
	public void saleTabPagesOnToTheEnd() throws Exception {
		GridView grid = tabGrid("TemaiTab1");
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 20);
		Screens.scrollToBottom(grid);
		// 20 on the first page, 25 once the bottom fetched the next one.
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 25);
	}

	@Test
	public void serverDownSaysSo() throws Exception {
		// The tabs opened before cutting off must have their pages, or they too would fail.
		Screens.waitUntil(() -> tabGrid("TemaiTab1").getAdapter().getCount() == 20
				&& tabGrid("TemaiTab2").getAdapter().getCount() == 3 && tabGrid("TemaiTab3").getAdapter().getCount() == 3);
		// Cut off only after those loads, so from here on only the new screen's requests fail.
		Screens.cutOffServer();
		sale = Robolectric.buildActivity(TemaiActivity.class).setup().get();
		Screens.settle();
		assertTrue(ShadowToast.showedToast("加载失败，请稍后再试"));
		// tabGrid now reads the new screen's first tab, whose load failed and left it empty.
		assertEquals(0, tabGrid("TemaiTab1").getAdapter().getCount());
	}
}
