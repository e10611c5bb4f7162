/*
 * Fills the dashboard from the database and the preferences on every resume, so returning to the
 * tab shows fresh counts. The two weekly counts are shown against a goal derived from the
 * difficulty level. Last week is counted day by day, and the score list keeps only workouts that
 * ended within the chosen range.
 */
package com.eltavia.kgoal;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.util.Calendar;

/**
 * Dashboard tab: this week's and last week's workout days against the weekly goal, and the
 * scores of the range chosen in Settings (30 or 90 days).
 */
public class DashboardActivity extends BaseContainerFragment {

	private final String LOG_TAG = DashboardActivity.class.getSimpleName();

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_dashboard, container, false);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			DatabaseManager databaseManager = DatabaseManager.getInstance();
			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(getActivity());
			// Difficulty levels 1 to 5 stand for 3 to 7 workout days a week.
			int goalDays = prefsManager.getDifficultyLevel() + 2;

			int thisWeekDays = databaseManager.getTopScoresForUser(0).size();

			// On a Sunday the date first moves back to Saturday, so setting Monday lands on the
			// Monday of the week just ending, even where the locale starts weeks on Sunday.
			Calendar day = Calendar.getInstance();
			if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				day.add(Calendar.DAY_OF_MONTH, -1);
			}
			day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			int lastWeekDays = 0;
			// Each check comes after the step back, so the seven days checked run from the Sunday
			// before that Monday back to the Monday before it. A day with several workouts counts
			// once.
			for (int i = 0; i < 7; i++) {
				day.add(Calendar.DAY_OF_MONTH, -1);
				if (!databaseManager.loadWorkoutsForDay(day).isEmpty()) {
					lastWeekDays++;
				}
			}

			int range = prefsManager.getDataDisplay();
			// The long literal keeps the product in long: 90 days is 7,776,000,000 ms, which is
			// beyond the int range.
			long rangeStart = System.currentTimeMillis() - range * 24L * 60 * 60 * 1000;
			StringBuilder history = new StringBuilder(range + " " + getString(R.string.past_days_str));
			for (TargetWorkoutSummary workout : databaseManager.getAllScores()) {
				if (workout.getEndTime() >= rangeStart) {
					history.append('\n').append(DateFormat.format("yyyy-MM-dd", workout.getEndTime()))
							.append("  ").append(String.format("%.1f", workout.getScore()));
				}
			}

			((TextView) mView.findViewById(R.id.txt_this_week)).setText(getString(R.string.this_week_str) + ": " + thisWeekDays + " / " + goalDays);
			((TextView) mView.findViewById(R.id.txt_last_week)).setText(getString(R.string.last_week_str) + ": " + lastWeekDays + " / " + goalDays);
			((TextView) mView.findViewById(R.id.txt_post_days_title)).setText(history);
		} catch (Exception e) {
			// Any failure leaves the texts as they were shown before.
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " onResume: " + e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		getActivity().finish();
	}
}
