/*
 * Callback that delivers an initialized TargetWorkoutSummary to its implementer.
 */
package com.eltavia.kgoal.listener;

import com.eltavia.kgoal.model.TargetWorkoutSummary;

public interface WorkoutSummaryListener {
	public void onSummaryDataInitialized(TargetWorkoutSummary summary);
}
