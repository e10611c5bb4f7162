/*
 * Holds one controlled-squeeze exercise parsed from JSON and measures how long its raw pressure
 * samples stay near a fixed target. setControl() sorts the stored samples oldest first in place,
 * then writes the total span and the in-range time, both in seconds. The target is MAX_PRESSURE
 * with a 20 percent margin either side.
 */
package com.eltavia.kgoal.model;

import android.content.Context;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ControlTargetExercise extends TargetExercise {

	private static final long serialVersionUID = 1L;
	private final String LOG_TAG = ControlTargetExercise.class.getSimpleName();

    private float control;
    /**
     * Seconds from the first to the last sample, written by setControl().
     */
    private float totalTimeDuration;
    /**
     * Seconds spent in the accuracy band, written by setControl().
     */
    private float accurateTimeDuration;

    private SortingManager sortingManager;

    public static final float ACCURACY_MARGIN = 0.2f;
    /**
     * Target compared against raw pressure values, without gain conversion.
     */
    public static final int MAX_PRESSURE = 2000;

	/**
	 * Same parsing as the base JSON constructor; exceptions are logged and swallowed.
	 */
	public ControlTargetExercise(JSONObject exersieJSONObject, Context cx) {
        try {
            this.context = cx;
            sortingManager = new SortingManager();
            this.exerciseSamples = new ArrayList<ExercisePressureSample>();
            super.setDuration(exersieJSONObject.optInt("duration", 0) * 1000);
            super.setRest(exersieJSONObject.optInt("rest", 0) * 1000);
            super.setTargetStrength((int)(exersieJSONObject.optDouble("targetStrength", 0) * 100.0));
            super.setType(exersieJSONObject.optString("class", TargetExercise.calibrationTargetExerciseClass));
            super.setPeriod(exersieJSONObject.optDouble("period", 0.0));
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG,"Exception in "+LOG_TAG+"\n"+e.toString());
            e.printStackTrace();
        }
	}

    /**
     * An empty list sets both durations to 0; a single sample also yields 0 for both.
     */
    public void setControl() {
        try {
            List<ExercisePressureSample> samplesList = super.getExerciseSamples();
            if (samplesList.size() == 0) {
                this.setTotalTimeDuration(0);
                this.setAccurateTimeDuration(0);
                return;
            }

            float totalTimeDuration = 0;
            float accurateTimeDuration = 0;

            // Arranging according to time in ascending order
            sortingManager.sort(samplesList, false);
            // The sort leaves newest first; reversing gives oldest first, so each time gap below
            // is positive.
            Collections.reverse(samplesList);

            float targetVal = ControlTargetExercise.MAX_PRESSURE;
            // Band for a target of 2000 is 1600 to 2400 inclusive.
            float minVal = targetVal - (ACCURACY_MARGIN * targetVal);
            float maxVal = targetVal + (ACCURACY_MARGIN * targetVal);

            // accurate time will be calcuated as the difference of current and
            // previous samples time, if the current sample value is in the accuracy range
            long prevSampleTime = samplesList.get(0).getSampleTime();
            // Each in-range sample adds the gap back to the one before it; the first sample adds 0
            // because prevSampleTime starts at its own time.
            for (ExercisePressureSample s: samplesList) {

                if ((s.getPressureValue() >= minVal) &&
                    (s.getPressureValue() <= maxVal)) {

                    accurateTimeDuration += (float) (s.getSampleTime() - prevSampleTime);
                }

                // Updated for every sample, so an out-of-range sample's gap is skipped and not
                // carried forward.
                prevSampleTime = s.getSampleTime();
            }

            // Example: samples at 0 (1500), 100 (1700), 200 (2100) and 300 (2500) ms give 200 ms
            // in band, stored as 0.2 s, and a span of 300 ms, stored as 0.3 s.
            float totalTime = (float)(samplesList.get(samplesList.size() - 1).getSampleTime() - samplesList.get(0).getSampleTime());
            totalTimeDuration = (float) (totalTime / 1000.0);
            accurateTimeDuration = (float) (accurateTimeDuration / 1000.0);

            this.setTotalTimeDuration(totalTimeDuration);
            this.setAccurateTimeDuration(accurateTimeDuration);

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG,"Exception in "+LOG_TAG+"\n"+e.toString());
            e.printStackTrace();
        }
    }

    public float getControl() {
        return control;
    }

    public void setControl(float control) {
        this.control = control;
    }

    public float getTotalTimeDuration() {
        return totalTimeDuration;
    }

    public void setTotalTimeDuration(float totalTimeDuration) {
        this.totalTimeDuration = totalTimeDuration;
    }

    public float getAccurateTimeDuration() {
        return accurateTimeDuration;
    }

    public void setAccurateTimeDuration(float accurateTimeDuration) {
        this.accurateTimeDuration = accurateTimeDuration;
    }
}
