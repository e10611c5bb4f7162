/*
 * Callback delivering a TargetExercise and a Boolean first-workout flag.
 */
package com.eltavia.kgoal.listener;

import com.eltavia.kgoal.model.TargetExercise;

public interface NotifyWorkoutCalcFinished {
	public void onCalcFinished(TargetExercise exercise, Boolean isFirstWorkout);
}
