/*
 * Stand-in for the SlidingMenu library's activity, which no registry serves; only the members this
 * app calls. The behind layout is put in the activity's own window, over the content, hidden until
 * the menu is shown, so findViewById and fragment transactions find the views inside it. While the
 * menu's touch mode is TOUCHMODE_FULLSCREEN, a fling to the right anywhere in the window shows the
 * menu and one to the left hides it; every touch still goes on to the views as before.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;
	private GestureDetector flings;

	public void setBehindContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, getSlidingMenu(), true);
		addContentView(getSlidingMenu(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (flings == null) {
			flings = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					if (getSlidingMenu().getTouchModeAbove() != SlidingMenu.TOUCHMODE_FULLSCREEN
							|| Math.abs(velocityX) <= Math.abs(velocityY)) {
						return false;
					}
					if (velocityX > 0) {
						getSlidingMenu().showMenu();
					} else {
						getSlidingMenu().showContent();
					}
					return true;
				}
			});
		}
		flings.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
