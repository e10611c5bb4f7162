package com.eltavia.kgoal.listener;

public interface WorkoutSyncListener {
	/**
	 * Reports retrieving server workouts through an error message string.
	 */
	public void notifyRetrievingServerWorkouts(String errorMsg);
}
