/*
 * Fragment that only shows a fixed layout: onCreateView inflates welcome_fifth_fragment without a
 * parent and returns it, and the host then attaches that view.
 */
package com.eltavia.kgoal.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltavia.kgoal.R;

/**
 * Welcome page of the device's features. Its texts come from the layout, in the language that
 * the earlier pages applied.
 */
public class WelcomeFifthFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.welcome_fifth_fragment, null);
	}
}
