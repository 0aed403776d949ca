/*
 * Robolectric test that the home screen puts MenuLeftFragment in the left menu frame, that the
 * menu starts closed, that the menu button opens it with the sale entry inside, and that
 * showContent closes it again.
 */
package com.talrevel.www;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

	@Test
	public void menuButtonOpensTheMenuAndShowContentClosesIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.id_left_menu_frame) instanceof MenuLeftFragment);
		SlidingMenu menu = activity.getSlidingMenu();
		assertFalse(menu.isMenuShowing());

		// The button is looked up by its label across the whole window, so the test does not
		// depend on its id.
		Screens.findText(activity.getWindow().getDecorView(), "菜单").performClick();
		assertTrue(menu.isMenuShowing());
		assertNotNull(Screens.findText(menu, "特卖"));
		menu.showContent();
		assertFalse(menu.isMenuShowing());
	}
}
