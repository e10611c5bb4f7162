/*
 * Builds a scored daily summary from a finished workout. initWithWorkout merges the pressure
 * samples of every exercise to find the start and end times, and stamps today's day of year and
 * the stored user id. It then takes strength and endurance from the first exercise, treated as
 * calibration, and accuracy from the duration-weighted control of the control exercises. The score
 * is the mean of those three values. The Context given at construction is needed by
 * initWithWorkout for preferences and endurance.
 */
package com.eltavia.kgoal.model;

import android.content.Context;
import android.util.Log;

import com.eltavia.kgoal.manager.SharedPreferencesManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TargetWorkoutSummary extends WorkoutSummary implements Serializable{

	private static final long serialVersionUID = 1L;
	private long serverId, syncTime, squeeze;
	/**
	 * Pressure that maps to a strength of 10: a calibration strength of 750 gives 10 * 750 / 1500
	 * = 5.
	 */
	public static final int MAX_PRESSURE = 1500;
	private String uuid, workoutType;
	private double strength, endurance, accuracy;
	/**
	 * Needed by initWithWorkout, which reads the user id through it and passes it to the
	 * calibration endurance step.
	 */
	private Context context;
	private final String LOG_TAG = TargetWorkoutSummary.class.getSimpleName();
	
	public TargetWorkoutSummary(Context context) {
		this.context = context;
	}
	
	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}
	
	public long getSqueeze() {
		return squeeze;
	}

	public void setSqueeze(long squeeze) {
		this.squeeze = squeeze;
	}
	
	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
	
	public String getWorkoutType() {
		return workoutType;
	}

	public void setWorkoutType(String workoutType) {
		this.workoutType = workoutType;
	}
	
	public double getStrength() {
		return strength;
	}

	public void setStrength(double strength) {
		this.strength = strength;
	}

	public double getEndurance() {
		return endurance;
	}

	public void setEndurance(double endurance) {
		this.endurance = endurance;
	}
	
	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}
	
	/**
	 * Fills this summary in place and returns this for chaining. Any exception, such as one from
	 * an empty sample list, is logged and swallowed, so fields set before the failure keep their
	 * new values and later fields keep their old ones.
	 */
	public TargetWorkoutSummary initWithWorkout(WorkoutSummary workout) {
		try {
			SortingManager sortingManager = new SortingManager();
			List<TargetExercise> allExercises = workout.getWorkoutExercises();
			// If no exercise has samples, this list stays empty, the get calls below throw, and
			// the method ends through the catch.
			List<ExercisePressureSample> allSamples = new ArrayList<ExercisePressureSample>();
			
			//Add the samples from all the exercises
			//This should create the raw data for the entire workout
			if (allExercises != null && allExercises.size() > 0) {
				for (TargetExercise targetExercise : allExercises) {
					List<ExercisePressureSample> exerciseSamplesList = targetExercise
							.getExerciseSamples();
					// A null sample list makes addAll throw, which also ends in the catch.
					allSamples.addAll(exerciseSamplesList);
				}
			}
			//sort the entire raw data according to time
			List<ExercisePressureSample> samplesTimeSortedList = sortingManager
					.sort(allSamples, false);
			// set the start time and end time of the target workout summary to be the samples 
			//with  minimum time and maximum time respectively
			// The list is sorted descending by sample time, so the last element holds the earliest
			// time.
			setStartTime(samplesTimeSortedList
					.get(samplesTimeSortedList.size() - 1).getSampleTime());
			setEndTime(samplesTimeSortedList.get(0).getSampleTime());

			// The era day is today's day of year in the device time zone, not the day of the
			// samples, so a workout finished just after midnight is filed under the new day.
			Calendar nowCalendar = Calendar.getInstance(TimeZone.getDefault());
			setEraDay(nowCalendar.get(Calendar.DAY_OF_YEAR));
			
			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
			int userId = prefsManager.getUserId();
			setUserID(String.valueOf(userId));
			// The first exercise is the calibration exercise; strength and endurance come from it
			CalibrationTargetExercise calibrationExercise = (CalibrationTargetExercise) workout
					.getWorkoutExercises().get(0);
			calibrationExercise.setStrength();
			calibrationExercise.setEndurance(context);

			// The cast to long truncates: a calibration strength of 1400 gives 10 * 1400 / 1500 =
			// 9.33, stored as 9.0.
			setStrength((long) (10.0 * calibrationExercise.getStrength() / MAX_PRESSURE));
			setEndurance(calibrationExercise.getEndurance());

			List<ControlTargetExercise> controlExercisesList = new ArrayList<ControlTargetExercise>();
			for (TargetExercise exercise : allExercises) {
				// Only ControlTargetExercise entries count toward accuracy, and setControl is
				// called on each one before getControl is read below.
				if (exercise instanceof ControlTargetExercise) {
					((ControlTargetExercise) exercise).setControl();
					controlExercisesList.add((ControlTargetExercise) exercise);
				}
			}
			
			double cumulativeControl = 0;
			double cumulativeDuration = 0;
			for (ControlTargetExercise controlTargetExercise : controlExercisesList) {
				// Each control value is weighted by its exercise's duration.
				cumulativeControl += (controlTargetExercise.getControl() * controlTargetExercise.getDuration());
				cumulativeDuration += controlTargetExercise.getDuration();
			}
			// Example: control 0.8 over duration 10 and control 0.5 over duration 30 give (8 + 15)
			// / 40 = 0.575, times 10 = 5.75. With no control exercises, or only ones of zero
			// duration, accuracy is 0.
			setAccuracy((cumulativeDuration!=0) ? 10 * cumulativeControl / cumulativeDuration : 0);
			// Reads the fields just set: strength 9, endurance 6 and accuracy 5.75 give a score of
			// about 6.92.
			super.setScore((strength + endurance + accuracy) / 3);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Two summaries are equal when their day-of-year values match, whatever their times, scores or
	 * users, so day 40 of one year equals day 40 of another.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null) {
			try {
				if(o instanceof TargetWorkoutSummary){
					isEqual = (getEraDay()==((TargetWorkoutSummary)o).getEraDay());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isEqual;
	}
}
