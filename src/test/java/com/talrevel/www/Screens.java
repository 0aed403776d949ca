package com.talrevel.www;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Helpers for the screen tests. */
final class Screens {

	private Screens() {
	}

	/** The first view under root that is a TextView showing text, or null. */
	static TextView findText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
