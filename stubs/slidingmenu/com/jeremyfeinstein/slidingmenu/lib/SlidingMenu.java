/*
 * Stand-in for the SlidingMenu library, which no registry serves; only the members this app calls.
 * The menu is a panel in the activity's own window, as wide as the screen less the behind offset,
 * shown by showMenu and hidden by showContent. A plain stand-in: no dragging, fading or shadow.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		// Touches on the open menu stay in it and do not reach the content below.
		setClickable(true);
	}

	/** The panel sits at the left, the only mode the app asks for. */
	public void setMode(int mode) {
	}

	/** The stand-in opens by showMenu alone; there is no touch to drag it. */
	public void setTouchModeAbove(int mode) {
	}

	public void setBehindOffsetRes(int resID) {
		getLayoutParams().width = getResources().getDisplayMetrics().widthPixels
				- getResources().getDimensionPixelSize(resID);
		requestLayout();
	}

	public void setFadeDegree(float degree) {
	}

	/** The secondary shadow belongs to a right-hand menu, which the app does not have. */
	public void setSecondaryShadowDrawable(int resID) {
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	public void showMenu() {
		setVisibility(VISIBLE);
	}

	public void showContent() {
		setVisibility(GONE);
	}
}
