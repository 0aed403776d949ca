/*
 * Stand-in for the SlidingMenu library, which no registry serves; only the members this app calls.
 * The menu is a panel in the activity's own window, as wide as the screen less the behind offset,
 * shown by showMenu and hidden by showContent, or, in TOUCHMODE_FULLSCREEN, by a fling to the right or
 * left anywhere in the activity (see SlidingFragmentActivity). A plain stand-in: it opens and closes at
 * once, with no dragging, fading or shadow.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private int touchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		// Touches on the open menu stay in it and do not reach the content below.
		setClickable(true);
	}

	/** The panel sits at the left, the only mode the app asks for. */
	public void setMode(int mode) {
	}

	/** In TOUCHMODE_FULLSCREEN a horizontal fling anywhere opens or closes the menu; else none does. */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setBehindOffsetRes(int resID) {
		getLayoutParams().width = getResources().getDisplayMetrics().widthPixels
				- getResources().getDimensionPixelSize(resID);
		requestLayout();
	}

	/**
	 * The degree is ignored in this stub, unlike the library, which fades the menu by it as the
	 * menu slides open.
	 */
	public void setFadeDegree(float degree) {
	}

	/** The shadow beside the left menu; this stand-in draws none. */
	public void setShadowDrawable(int resID) {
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
