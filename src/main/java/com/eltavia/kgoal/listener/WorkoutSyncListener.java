package com.eltavia.kgoal.listener;

public interface WorkoutSyncListener {
	/**
	 * Reports retrieving server workouts, handing over the server's response string.
	 */
	public void notifyRetrievingServerWorkouts(String serverResponse);
}
