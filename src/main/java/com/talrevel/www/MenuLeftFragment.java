/*
 * A fragment whose whole view is the menu_left layout, inflated anew each time onCreateView runs.
 */
package com.talrevel.www;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The left menu: its entries call ShowProductList, ShowTemai and ShowToutiao on the activity.
 */
public class MenuLeftFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself; attaching here as well would give the view a parent twice.
		return inflater.inflate(R.layout.menu_left, container, false);
	}
}
