/*
 * Shows the second workout startup screen. It sets a base layout with no title bar, inflates a
 * second layout, sizes it to fill, and adds it to the container view. Any exception during setup
 * or resume is reported and swallowed, so the activity stays open even if part of its view is
 * missing.
 */
package com.eltavia.kgoal;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SecondWorkoutActivity extends AppFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The no-title feature must be requested before setContentView, which Android
			// requires.
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.layout_workout2_startup);

			// Inflated with no parent, so the XML root gets no layout params; they are set just
			// below to fill both width and height before the view is added.
			RelativeLayout child = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.layout_second_wrkout_startup, null);
			child.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));

			RelativeLayout containerLayout = (RelativeLayout) this
					.findViewById(R.id.layout_second_workout_container);
			containerLayout.addView(child);

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

}
