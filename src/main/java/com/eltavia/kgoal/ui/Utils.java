/*
 * Static view helpers: converting density-independent pixels to pixels, and summing a view's
 * offsets up to the content view.
 */
package com.eltavia.kgoal.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class Utils {

	/**
	 * The float result is truncated by the int cast: 10 dp at density 1.5 gives 15, while 3 dp
	 * gives 4.5 and returns 4.
	 */
	public static int dpToPx(float dp, Resources resources) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, metrics);
	}

	/**
	 * Method to get top of any view relative to the content view
	 */

	public static int getRelativeTop(View myView) {
		// Adds each ancestor's offset up to and including the view whose id is
		// android.R.id.content, so the view must sit inside that content view.
		if (myView.getId() == android.R.id.content)
			return myView.getTop();
		else
			return myView.getTop()
					+ getRelativeTop((View) myView.getParent());
	}

	public static int getRelativeLeft(View myView) {
		if (myView.getId() == android.R.id.content)
			return myView.getLeft();
		else
			return myView.getLeft()
					+ getRelativeLeft((View) myView.getParent());
	}
}
