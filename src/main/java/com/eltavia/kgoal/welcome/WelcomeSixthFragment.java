package com.eltavia.kgoal.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.listener.WelcomeGetStartedListener;

/**
 * Final welcome page; hands the Get Started click to the listener given at construction, or else
 * to its activity.
 */
public class WelcomeSixthFragment extends Fragment {

	private WelcomeGetStartedListener getStartedListener;

	/**
	 * With this constructor, which the system also uses when it restores the page, the listener
	 * stays null and the click goes to the activity, which must then be the listener.
	 */
	public WelcomeSixthFragment() {
		// empty constructor
	}

	public WelcomeSixthFragment(WelcomeGetStartedListener welcomeGetStartedListener) {
		this.getStartedListener = welcomeGetStartedListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent, layout_ attributes on the layout's root are not applied.
		View v = inflater.inflate(R.layout.welcome_sixth_fragment, null);
		Button getStartedBtn = (Button) v.findViewById(R.id.btn_get_started);
		Log.i(getClass().getSimpleName(), "get started btn state is " + (getStartedBtn == null ? "null" : "not null"));

		getStartedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (getStartedListener == null) {
						getStartedListener = (WelcomeGetStartedListener) getActivity();
					}
					getStartedListener.onGetStartedButtonClicked();
				}
				catch (Exception e) {
					KGoalLogger.logHandledException(e);
				}
			}
		});

		return v;
	}
}
