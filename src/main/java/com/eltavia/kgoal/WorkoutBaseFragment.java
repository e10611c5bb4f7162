/*
 * Workout tab container: createContainerView shows its first screen only once, and Back on this
 * tab finishes the hosting activity instead of popping a screen.
 */
package com.eltavia.kgoal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Container of the Workout tab. Its first screen is WorkoutActivity.
 */
public class WorkoutBaseFragment extends BaseContainerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createContainerView(inflater, container, new WorkoutActivity());
	}

	@Override
	public void onBackPressed() {
		getActivity().finish();
	}
}
