/*
 * Callback with paired methods for entering and for leaving the target.
 */
package com.eltavia.kgoal.listener;

public interface SecondWorkoutReachedTargetListener {
	public void notifyReachedTarget();
	public void notifyLeftTarget();
}
