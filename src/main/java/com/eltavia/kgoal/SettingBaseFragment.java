/*
 * Settings tab container: it shows its first screen through createContainerView, and Back on this
 * tab closes the whole activity instead of popping a screen.
 */
package com.eltavia.kgoal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Container of the Settings tab. Its first screen is SettingsDebugUsingConnectorActivity.
 */
public class SettingBaseFragment extends BaseContainerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createContainerView(inflater, container, new SettingsDebugUsingConnectorActivity());
	}

	@Override
	public void onBackPressed() {
		getActivity().finish();
	}
}
