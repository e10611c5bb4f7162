/*
 * Base exercise settings and the live list of pressure samples for one exercise, filled from JSON.
 * Timing fields are held in milliseconds and target strength as a scaled int. The type string
 * picks the localized label and rest message through the stored context. Subclasses share the
 * sample list directly and sort it in place.
 */
package com.eltavia.kgoal.model;

import android.content.Context;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TargetExercise implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String LOG_TAG = "PairKGoalDeviceActivity";
	private long id;
	private long workoutSummaryId;
	private int targetStrength;
	private float currentTarget;
	private int duration;
	private int rest;
	/**
	 * Live list returned to callers and subclasses; sorting it anywhere reorders the stored
	 * samples.
	 */
	public List<ExercisePressureSample> exerciseSamples;
	private double period;
	private String type;
	/**
	 * Needed by the text methods below; the no-argument constructor leaves it null.
	 */
	protected Context context;
	public static final String calibrationTargetExerciseClass = "KGCalibrationTargetExercise";
	public static final String controlTargetExerciseClass = "KGControlTargetExercise";
	
	/**
	 * Subclass constructors run this implicitly and then replace the list with a new one.
	 */
	public TargetExercise(){
		this.exerciseSamples = new ArrayList<ExercisePressureSample>();
	}
	
	/**
	 * Missing fields fall back to zero or the calibration type; exceptions are logged and
	 * swallowed.
	 */
	public TargetExercise(JSONObject exersieJSONObject, Context cx){
		try {
			this.exerciseSamples = new ArrayList<ExercisePressureSample>();
			// Seconds from JSON become milliseconds: 3 becomes 3000.
			this.duration = exersieJSONObject.optInt("duration", 0) * 1000;
			this.rest = exersieJSONObject.optInt("rest", 0) * 1000; 
			// Multiplied by 100 and truncated, so 0.5 becomes 50.
			this.targetStrength = (int) (exersieJSONObject.optDouble("targetStrength", 0) * 100.0);
			this.type = exersieJSONObject.optString("class", calibrationTargetExerciseClass);
			this.period = exersieJSONObject.optDouble("period", 0.0); 
			this.context = cx;
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG,"Exception TargetExercise (JSONObject exersieJSONObject):\n"+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWorkoutSummaryId() {
		return workoutSummaryId;
	}

	public void setWorkoutSummaryId(long workoutSummaryId) {
		this.workoutSummaryId = workoutSummaryId;
	}

	public int getTargetStrength() {
		return targetStrength;
	}

	public void setTargetStrength(int targetStrength) {
		this.targetStrength = targetStrength;
	}

	public float getCurrentTarget() {
		return currentTarget;
	}

	public void setCurrentTarget(float currentTarget) {
		this.currentTarget = currentTarget;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getRest() {
		return rest;
	}

	public void setRest(int rest) {
		this.rest = rest;
	}

	public void addExerciseSample(ExercisePressureSample theSample) {
		this.exerciseSamples.add(theSample);
	}

	/**
	 * Returns the stored list itself, not a copy held by this class.
	 */
	public List<ExercisePressureSample> getExerciseSamples() {
		return exerciseSamples;
	}
	
	@Override
	public String toString() {
		String toString = "";
		toString += "Duration -> " + this.duration;
		toString += "Rest -> " + this.rest;
		toString += "TargetStrength -> " + this.targetStrength;
		return toString;
	}

	/**
	 * Inclusive: 95 against target 100 with margin 5 gives true; 94.9 gives false.
	 */
	public Boolean valueWithinMarginOfTarget(double realtime_pressure_val_d, double margin,double target) {
		return (Math.abs(realtime_pressure_val_d - target)<=margin)?true:false;
	}

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getPeriod() {
        return period;
    }

	/**
	 * Requires non-null type and context; the type is matched ignoring case.
	 */
	public String getTypeText() {
		String text = "";
		if(type.equalsIgnoreCase(controlTargetExerciseClass)) {
			text = context.getResources().getString(R.string.controlled_squeeze_str);	
		} else if(type.equalsIgnoreCase("KGFastSqueezeTargetExercise")) {
			text = context.getResources().getString(R.string.fast_squeezes_str);	
		} else if(type.equalsIgnoreCase(calibrationTargetExerciseClass)) {
			text = context.getResources().getString(R.string.squeeze_hold_str);	
		} else {
			// Any unrecognised type gets the long-squeeze-and-hold label.
			text = context.getResources().getString(R.string.long_squeeze_and_hold_str);	
		}
		return text;
	}
	
	public String getRestMessage() {
		return context.getResources().getString(R.string.rest_next_str) + getRestTypeText();
	}
	
	/**
	 * Same type matching as getTypeText(); only the fallback label differs.
	 */
	public String getRestTypeText() {
		String text = "";
		if(type.equalsIgnoreCase(controlTargetExerciseClass)) {
			text = context.getResources().getString(R.string.controlled_squeeze_str);
    	} else if (type.equalsIgnoreCase("KGFastSqueezeTargetExercise")) {
    		text = context.getResources().getString(R.string.fast_squeezes_str);
    	} else if (type.equalsIgnoreCase(calibrationTargetExerciseClass)) {
    		text = context.getResources().getString(R.string.squeeze_hold_str);
    	} else {
    		text = context.getResources().getString(R.string.long_squeeze_str);
    	}
    	return text;
	}
	
    public void setPeriod(double period) {
        this.period = period;
    }
}
