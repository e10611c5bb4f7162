/*
 * Orders exercise samples by pressure or time, and workout summaries by era day. Both sort methods
 * reorder the list they are given in place, which is what callers in the exercise classes rely on,
 * since they ignore the returned list.
 */
package com.eltavia.kgoal.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortingManager {
	
	public SortingManager() {}
	
	// Sorts in descending order of pressure value or sample time
	public List<ExercisePressureSample> sort(List<ExercisePressureSample> samplesList, boolean isPressureSort) {
		// The wrapper forwards to the given list, so sorting and reversing through it reorder the
		// caller's list.
		List<ExercisePressureSample> synchronizedSamples = Collections.synchronizedList(samplesList);
		if (isPressureSort) Collections.sort(synchronizedSamples, new SampleValueComparator());
		else Collections.sort(synchronizedSamples, new SampleTimeComparator());
		// Sorting is ascending and stable; reversing makes it descending, and samples with equal
		// keys end up in reverse of their prior order.
		Collections.reverse(synchronizedSamples);
		return synchronizedSamples;
	}
	
	/**
	 * Ascending by pressure; equal values compare as 0.
	 */
	private class SampleValueComparator implements Comparator<ExercisePressureSample> {

		@Override
		public int compare(ExercisePressureSample sample1, ExercisePressureSample sample2) {
			int ret_val = 0;
			try {
				// A NaN pressure fails both comparisons and so compares equal to every sample.
				if (sample1.getPressureValue() > sample2.getPressureValue()) {
					ret_val = 1;
				} else if (sample1.getPressureValue() < sample2.getPressureValue()) {
					ret_val = -1;
				}
			} catch (Exception _exception) {

			}
			return ret_val;
		}

	}
	
	private class SampleTimeComparator implements Comparator<ExercisePressureSample> {

		@Override
		public int compare(ExercisePressureSample sample1, ExercisePressureSample sample2) {
			int ret_val = 0;
			try {
				if (sample1.getSampleTime() > sample2.getSampleTime()) {
					ret_val = 1;
				} else if (sample1.getSampleTime() < sample2.getSampleTime()) {
					ret_val = -1;
				}
			} catch (Exception _exception) {

			}
			return ret_val;
		}

	}

	/**
	 * Sorts in place, newest era day first, with no reversal step.
	 */
	public List<TargetWorkoutSummary> sort(List<TargetWorkoutSummary> summaryList) {
		Collections.sort(summaryList, new workoutComparator());
		return summaryList;
	}

	private class workoutComparator implements Comparator<TargetWorkoutSummary> {

		@Override
		public int compare(TargetWorkoutSummary lhs, TargetWorkoutSummary rhs) {
			// Larger era day sorts first, so days 5, 9 and 7 come out as 9, 7, 5.
			if (lhs.getEraDay() > rhs.getEraDay()) {
				return -1;
			} else if (lhs.getEraDay() < rhs.getEraDay()) {
				return 1;
			}
			return 0;
		}
	}
}
