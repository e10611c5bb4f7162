/*
 * Callback delivering a ControlTargetExercise together with an int ramp duration.
 */
package com.eltavia.kgoal.listener;

import com.eltavia.kgoal.model.ControlTargetExercise;

public interface ControlCalculationFinishedListener {
	public void onControlCalculated(ControlTargetExercise exercise, int rampDuration);
}
