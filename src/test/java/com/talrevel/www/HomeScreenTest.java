/*
 * Robolectric tests of the home screen, whose grid keeps a header row in its first two cells ahead
 * of the products: it shows the first page of category one with struck-through reserve prices,
 * pages on at the bottom until there is no more, opens an item's link past the header, answers
 * back with a toast only while the menu is closed, and toasts when the server is down. startHome
 * waits for the first product before every test, so each starts from a loaded page.
 */
package com.talrevel.www;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private MainActivity home;
	private GridViewWithHeaderAndFooter grid;

	@Before
	public void startHome() throws Exception {
		Screens.startServer();
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		grid = (GridViewWithHeaderAndFooter) home.findViewById(R.id.mainGridView);
		Screens.waitUntil(() -> Screens.shows(grid, "精选好物 1"));
	}

	/**
	 * item(0) is adapter position 2; getView builds a fresh cell on each call since no convertView
	 * is passed.
	 */
	private View item(int product) {
		// The header row takes the grid's first two cells.
		return grid.getAdapter().getView(product + 2, null, grid);
	}

	@Test
	public void showsTheFirstPageOfCategoryOne() {
		assertEquals("精选好货", ((TextView) home.findViewById(R.id.productlist_title)).getText().toString());
		// 2 header cells plus a page of 20 products.
		assertEquals(2 + 20, grid.getAdapter().getCount());
		View first = item(0);
		assertEquals("精选好物 1", ((TextView) first.findViewById(R.id.product_title)).getText().toString());
		assertEquals("13.9", ((TextView) first.findViewById(R.id.product_zkPrice)).getText().toString());
		TextView reserve = (TextView) first.findViewById(R.id.product_reservePrice);
		assertEquals("26.0", reserve.getText().toString());
		// Strike-through is a paint flag, not part of the text, so it is read from the paint.
		assertTrue((reserve.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("精选好物 20", ((TextView) item(19).findViewById(R.id.product_title)).getText().toString());
	}

	@Test
	public void bottomLoadsTheNextPageThenSaysThereIsNoMore() throws Exception {
		Screens.scrollToBottom(grid);
		// Waits only for the count to grow; the second page is then checked through items 21 and
		// 25.
		Screens.waitUntil(() -> grid.getAdapter().getCount() > 2 + 20);
		assertEquals("精选好物 21", ((TextView) item(20).findViewById(R.id.product_title)).getText().toString());
		assertEquals("精选好物 25", ((TextView) item(24).findViewById(R.id.product_title)).getText().toString());
		int count = grid.getAdapter().getCount();

		// A second bottom finds no further page: it toasts, and the count stays as it was.
		Screens.scrollToBottom(grid);
		assertEquals("没有最新的商品了", ShadowToast.getTextOfLatestToast());
		assertEquals(count, grid.getAdapter().getCount());
	}

	@Test
	public void tapOpensTheItemsLinkPastTheHeaderRow() {
		// Position 3 lies past the 2 header cells, so it is product 1, the second item.
		grid.performItemClick(grid, 2 + 1, 0);
		Intent opened = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost:18090/item/102", opened.getDataString());
	}

	@Test
	public void backAsksAgainAndDoesNothingWhileTheMenuIsOpen() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With the menu open, back neither toasts nor finishes the activity.
		home.getSlidingMenu().showMenu();
		int toasts = ShadowToast.shownToastCount();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(home.isFinishing());

		home.getSlidingMenu().showContent();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// The first back with the menu closed only toasts; no activity is started.
		assertNull(Screens.nextStarted());
	}

	@Test
	public void serverDownSaysSoAndAsksNoMore() throws Exception {
		Screens.cutOffServer();
		Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle();
		assertTrue(ShadowToast.showedToast("加载失败，请稍后再试"));
		// The loading toast must not show after the failure, the sign that no further page was
		// asked for.
		assertFalse(ShadowToast.showedToast("正在加载商品..."));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void headerKeepsItsShapeAndPricesKeepTheirPaint() {
		// 1080 px wide: the header is 1070 px by 1070 * 29 / 72.
		View header = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
		assertEquals(1070, header.getLayoutParams().width);
		// 1070 * 29 = 31030 and 31030 / 72 = 430.97, so 430 means the height is cut off by integer
		// division, not rounded.
		assertEquals(430, header.getLayoutParams().height);

		int flags = ((TextView) item(0).findViewById(R.id.product_reservePrice)).getPaint().getFlags();
		// Both flags must be set, so the strike-through has to be added to the paint's flags
		// rather than replace them.
		assertTrue((flags & Paint.ANTI_ALIAS_FLAG) != 0);
		assertTrue((flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}
}
