/*
 * Runs ControlTargetExercise.setControl on a background thread, then passes the same exercise
 * object and its index to the listener on the UI thread. Passing the index through unchanged lets
 * the caller match each result to its position when several tasks run. Nothing here catches
 * exceptions from setControl.
 */
package com.eltavia.kgoal;

import android.os.AsyncTask;

import com.eltavia.kgoal.listener.ControlCalculationFinishedListener;
import com.eltavia.kgoal.model.ControlTargetExercise;

public class ControlCalculationsAsyncTask extends AsyncTask<Object, Object, Void> {
	private ControlTargetExercise controlExercise;
	private ControlCalculationFinishedListener listener;
	private int exerciseIndex;
	
	public ControlCalculationsAsyncTask(ControlTargetExercise controlExercise, int exerciseIndex, ControlCalculationFinishedListener listener) {
		this.controlExercise = controlExercise;
		this.listener = listener;
		this.exerciseIndex = exerciseIndex;
	}

	@Override
	protected Void doInBackground(Object... params) {
    	controlExercise.setControl();
    	
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		listener.onControlCalculated(controlExercise, exerciseIndex);
     }

}
