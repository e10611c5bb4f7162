/*
 * Holds one calibration exercise parsed from JSON and turns its recorded pressure samples into a
 * strength score and an endurance time. The constructor fills the base exercise settings and keeps
 * the activity for later gain conversions. setStrength() averages the gain-adjusted readings in a
 * one-second window around the highest-pressure sample. setEndurance(Context) measures how long
 * readings stay within 20 percent of that peak, before and after it. Both methods sort the base
 * class's own sample list in place through SortingManager, so they reorder the samples that the
 * exercise stores.
 */
package com.eltavia.kgoal.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CalibrationTargetExercise extends TargetExercise {

	private static final long serialVersionUID = 1L;
	private final String LOG_TAG = CalibrationTargetExercise.class.getSimpleName();

    /**
     * Seconds between the first and last in-range sample around the peak, written by
     * setEndurance(Context); zero when there are fewer than two samples.
     */
    private double endurance;
    /**
     * Averaged gain-adjusted peak reading divided by 10 and capped at 10, written by
     * setStrength().
     */
    private double strength;
    /**
     * Context passed to the gain conversion in setStrength(); set last in the constructor, so it
     * stays null if an earlier step throws.
     */
    private Activity activity;

    private SortingManager sortingManager;

    public static float ENDURANCE_MARGIN = 0.2f;
    public static float STRENGTH_WINDOW = 1.0f;
    public static float STRENGTH_WINOW_MIN = 0.5f;

	/**
	 * JSON fields that are absent fall back to zero or the calibration type; any exception is
	 * logged and swallowed, leaving the object partly filled.
	 */
	public CalibrationTargetExercise(JSONObject exersieJSONObject, Activity activity, Context cx) {
        try {
            this.context = cx;
            sortingManager = new SortingManager();
            this.exerciseSamples = new ArrayList<ExercisePressureSample>();
            // JSON gives seconds; stored as milliseconds, so a duration of 5 becomes 5000.
            super.setDuration(exersieJSONObject.optInt("duration", 0) * 1000);
            super.setRest(exersieJSONObject.optInt("rest", 0) * 1000);
            // Scaled by 100 and truncated to int, so 0.75 becomes 75.
            super.setTargetStrength((int)(exersieJSONObject.optDouble("targetStrength", 0) * 100.0));
            super.setType(exersieJSONObject.optString("class", TargetExercise.calibrationTargetExerciseClass));
            super.setPeriod(exersieJSONObject.optDouble("period", 0.0));
            this.activity = activity;
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG,"Exception in "+LOG_TAG+"\n"+e.toString());
            e.printStackTrace();
        }
	}

    /**
     * Returns early on an empty list and leaves strength unchanged; exceptions are logged and also
     * leave the previous value.
     */
    public void setStrength() {
        try {
            Log.i("", "samples size "+super.getExerciseSamples().size());
            List<ExercisePressureSample> valueSortedSamples = super.getExerciseSamples();
            // Locks the shared sample list so other code that locks the same list cannot change it
            // during the two in-place sorts.
            synchronized(valueSortedSamples) {
                if (valueSortedSamples.size() <= 0)
                    return;
                // Descending by pressure, so index 0 is the peak; on ties the later-sorted sample
                // wins.
                sortingManager.sort(valueSortedSamples, true);
                ExercisePressureSample highestValSample = valueSortedSamples.get(0);

                Log.i("", "samples size value sorted "+valueSortedSamples.size());

                // Same list object as valueSortedSamples, now reordered newest first, so the
                // peak's index in this order also picks it out of valueSortedSamples below.
                List<ExercisePressureSample> timeSortedSamples = super.getExerciseSamples();
                sortingManager.sort(timeSortedSamples, false);
                Log.i("", "samples size time sorted " + valueSortedSamples.size());

                int sampleIndex = 0;
                if (timeSortedSamples.contains(highestValSample)) {
                    sampleIndex = timeSortedSamples.indexOf(highestValSample);
                }

                // Collect the samples within half a second on either side of the peak
                ExercisePressureSample sampleObj = valueSortedSamples.get(sampleIndex);
                long time = sampleObj.getSampleTime();
                // Window bounds in milliseconds: a peak at 3000 ms keeps samples from 2500 to 3500
                // ms inclusive.
                long sTime = (long)(time - 500.0);
                long eTime = (long)(time + 500.0);
                List<ExercisePressureSample> samplesWithinOneSecInterval = new ArrayList<ExercisePressureSample>();
                for (ExercisePressureSample exercisePressureSampleObj: timeSortedSamples) {
                     if ((exercisePressureSampleObj.getSampleTime() >= sTime) &&
                         (exercisePressureSampleObj.getSampleTime() <= eTime)) {
                        samplesWithinOneSecInterval.add(exercisePressureSampleObj);
                     }
                }

                // includes the sample with highest value
                if (!samplesWithinOneSecInterval.contains(sampleObj)) {
                    samplesWithinOneSecInterval.add(sampleObj);
                }

                // Adjusting with data from gain characteristics
                double numOfSamples = 0;
                double samplesSum = 0;
                for (ExercisePressureSample sample: samplesWithinOneSecInterval) {
                    // Converts each raw reading through the device gain characteristics before
                    // averaging.
                    double val = BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics((int)sample.getPressureValue(), this.activity);
                    // Divides by 10 and takes the absolute value, so gain results 80 and 90 become
                    // 8 and 9 and average to 8.5.
                    val /= 10.0;
                    if (val < 0) {
                        val *= -1.0;
                    }
                    samplesSum += val;
                    numOfSamples += 1.0;
                }
                // numOfSamples is at least 1 because the peak is always in the window.
                double avgVal = samplesSum / numOfSamples;
                if (avgVal > 10) { // We are going to have 10 as a highest value for strength
                    avgVal = 10;
                }
                this.strength = avgVal;
                Log.i("", "samples size");
            }

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG,"Exception in "+LOG_TAG+"\n"+e.toString());
        }
    }

    /**
     * Needs at least two samples; otherwise endurance is set to 0 and the method returns.
     */
    public void setEndurance(Context applicationContext) {
        try {
            if ((super.getExerciseSamples().size() == 0) ||
                    (super.getExerciseSamples().size() == 1)) {
                this.endurance = 0;
                return;
            }

            // Sort the items by value
            List<ExercisePressureSample> valueSortedSamples = super.getExerciseSamples();
            // Descending by pressure, so the peak is element 0.
            sortingManager.sort(valueSortedSamples, true);

            // Find the sample with highest value
            ExercisePressureSample maxPressureSample = valueSortedSamples.get(0);

            // Sort the samples according to time
            List<ExercisePressureSample> timeSortedSamples = super.getExerciseSamples();
            sortingManager.sort(timeSortedSamples, false);
            // Sort gives newest first; reversing leaves the list oldest first, which the
            // leading/trailing split needs.
            Collections.reverse(timeSortedSamples);

            int maxPressureSampleIndex = 0;
            if (timeSortedSamples.contains(maxPressureSample)) {
                // Find the index of the sample with highest val
                maxPressureSampleIndex = timeSortedSamples.indexOf(maxPressureSample);
            }

            // Both are views of the same list. Leading holds the samples before the peak. Trailing
            // starts at the peak and runs to the last sample.
            List<ExercisePressureSample> leadingSamplesList = timeSortedSamples.subList(0, maxPressureSampleIndex);
            List<ExercisePressureSample> trailingSamplesList = timeSortedSamples.subList(maxPressureSampleIndex, timeSortedSamples.size());
            // Reversing the view reorders that part of the stored sample list in place, so the
            // loop walks backward in time from the sample just before the peak.
            Collections.reverse(leadingSamplesList);

            // Calculate the range to check accuracy of each samples strength value
            double minRangeVal = BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics((int)maxPressureSample.getPressureValue(),applicationContext) - (0.2 * BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics((int)maxPressureSample.getPressureValue(),applicationContext));
            // The band is the peak's gain value plus or minus 20 percent: a peak of 50 gives 40 to
            // 60, and both bounds are capped at 100, so a peak of 90 gives 72 to 100.
            double maxRangeVal = BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics((int)maxPressureSample.getPressureValue(),applicationContext) + (0.2 * BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics((int)maxPressureSample.getPressureValue(),applicationContext));

            // Sample strengths are also capped at 100 below, so a peak over 100 still falls inside
            // its own band.
            if (minRangeVal > 100) {
                minRangeVal = 100;
            }
            if (maxRangeVal > 100) {
                maxRangeVal = 100;
            }

            // iterate through the lesser time to find out the endurance, starting from the peak
            double lastSuccessTime = maxPressureSample.getSampleTime();
            // Moves the start earlier while samples stay in the band and stops at the first that
            // does not.
            for (ExercisePressureSample exercisePressureSample: leadingSamplesList) {
                int sampleStrength = BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics((int)exercisePressureSample.getPressureValue(),applicationContext);
                if (sampleStrength > 100) {
                    sampleStrength = 100;
                }
                // If the sample strength is not in range, we break
                if ((sampleStrength < minRangeVal) ||
                   (sampleStrength > maxRangeVal)) {
                   break;
                } else {
                   lastSuccessTime = exercisePressureSample.getSampleTime();
                }
            }

            // The loop overwrites this starting value, beginning with the peak itself.
            double trailingLastSuccessTime = timeSortedSamples.get(timeSortedSamples.size() - 1).getSampleTime();
            // Moves the end later from the peak onward while samples stay in the band, stopping at
            // the first miss.
            for (ExercisePressureSample exercisePressureSample: trailingSamplesList) {
                int sampleStrength = BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics((int)exercisePressureSample.getPressureValue(),applicationContext);
                if (sampleStrength > 100) {
                    sampleStrength = 100;
                }
                if ((sampleStrength < minRangeVal) ||
                    (sampleStrength > maxRangeVal)) {
                    break;
                }
                else {
                    trailingLastSuccessTime = exercisePressureSample.getSampleTime();
                }
            }

            double enduranceEndSeconds = trailingLastSuccessTime / 1000.0;
            double enduranceStartSeconds = lastSuccessTime / 1000.0;

            // Example: peak at 3000 ms; 2000 ms in band but 1000 ms out, so the start is 2000;
            // 4000 ms in band, 5000 ms out, so the end is 4000; endurance is 4.0 - 2.0 = 2.0
            // seconds.
            this.endurance = enduranceEndSeconds -
                                    enduranceStartSeconds;

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG,"Exception in "+LOG_TAG+"\n"+e.toString());
            e.printStackTrace();
        }
    }

    public double getEndurance() {
        return endurance;
    }

    public void setEndurance(double endurance) {
        this.endurance = endurance;
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double strength) {
        this.strength = strength;
    }
}
