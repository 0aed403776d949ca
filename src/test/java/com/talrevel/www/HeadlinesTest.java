/*
 * Robolectric tests of the headlines screen: its list fills from the local product API, shows each
 * item's end date and opens its link on a tap, pages on at the bottom until the server has no
 * more, and with the server cut off stays empty with the failure toast while its left menu still
 * leads to the sale screen.
 */
package com.talrevel.www;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeadlinesTest {

	private ToutiaoActivity headlines;
	private ListView list;

	@Before
	public void startServer() throws Exception {
		Screens.startServer();
	}

	/**
	 * Built inside each test, after any cutOffServer that test makes, so the very first load
	 * already sees the server down.
	 */
	private void startHeadlines() {
		headlines = Robolectric.buildActivity(ToutiaoActivity.class).setup().get();
		list = (ListView) headlines.findViewById(R.id.toutiaoListView);
	}

	@Test
	public void showsHeadlinesWithTheirEndDateAndOpensTheirLink() throws Exception {
		startHeadlines();
		Screens.waitUntil(() -> Screens.shows(list, "今日头条好价 1"));
		// The end date shares its text view with its label, so the whole string is matched.
		assertTrue(Screens.shows(list, "截止日期:2026-12-31"));

		list.performItemClick(list, 0, 0);
		Intent opened = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost:18090/item/3001", opened.getDataString());
	}

	@Test
	public void bottomLoadsTheNextPageThenSaysThereIsNoMore() throws Exception {
		startHeadlines();
		// 20 items on the first page and 22 once the bottom fetched the next, so that page holds
		// 2; the bottom after it finds none and toasts instead of adding.
		Screens.waitUntil(() -> list.getAdapter().getCount() == 20);
		Screens.scrollToBottom(list);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 22);
		Screens.scrollToBottom(list);
		assertEquals("没有最新的商品了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverDownSaysSoAndTheScreenStillWorks() throws Exception {
		Screens.cutOffServer();
		startHeadlines();
		Screens.settle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(ShadowToast.showedToast("加载失败，请稍后再试"));

		// A failed load must not leave the screen stuck: the menu still opens and its sale entry
		// starts TemaiActivity.
		headlines.showLeftMenu(null);
		assertTrue(headlines.getSlidingMenu().isMenuShowing());
		Screens.findText(headlines.getSlidingMenu(), "特卖").performClick();
		assertEquals(TemaiActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}
}
