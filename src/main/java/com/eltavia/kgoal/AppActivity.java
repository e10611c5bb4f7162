/*
 * Base activity that records in shared preferences when the app has gone to the background, and on
 * the next resume clears that flag and calls KGoalApplication.activityResumed. The flag is set
 * either by a true "navigation_state" intent extra at creation or by onPause when CommonMethods
 * reports the app is being backgrounded.
 */
package com.eltavia.kgoal;

import android.app.Activity;
import android.os.Bundle;

import com.eltavia.kgoal.application.KGoalApplication;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

public class AppActivity extends Activity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().get("navigation_state") != null
					&& getIntent().getExtras().getBoolean("navigation_state")) {
				SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager
						.getInstance(this);
				// Setting the flag here makes the first onResume of a screen opened with this
				// extra also report a resume to the application.
				sharedPreferencesManager.saveAppBroughtBG(true);
			}
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (CommonMethods.isApplicationBroughtToBackground(this)) {
			SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager
					.getInstance(this);
			sharedPreferencesManager.saveAppBroughtBG(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager
				.getInstance(this);
		if (sharedPreferencesManager.getAppBroughtBG()) {
			// The flag is cleared before the callback, so later resumes without another trip to
			// the background do not notify again.
			sharedPreferencesManager.saveAppBroughtBG(false);
			KGoalApplication.activityResumed(this);
		}
	}
}
