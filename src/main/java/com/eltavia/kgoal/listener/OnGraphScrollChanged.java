/*
 * Callback receiving a graph's scroll difference and its current horizontal offset.
 */
package com.eltavia.kgoal.listener;

public interface OnGraphScrollChanged {

	public void onScrollChanged(int scrollDiff, int scrollX);
}
