/*
 * Help screen with two clickable HTML text blocks. Each block is a string resource, a line break,
 * and a link resource. Every time the screen resumes, it turns off pressure notifications on the
 * Bluetooth connector. The connector is fetched in onCreateView and fetched again in onResume if
 * it is still null. Back finishes the host activity instead of replacing a fragment.
 */
package com.eltavia.kgoal;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltavia.kgoal.bluetooth.BluetoothConnector;

public class HelpFragment extends BaseContainerFragment {
	private BluetoothConnector mBluetoothConnector;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If inflation throws, null is returned, and the fragment then has no view.
		View returnView = null;
		try {
			returnView = inflater.inflate(R.layout.layout_help, container,
					false);
			init(returnView);
			mBluetoothConnector = BluetoothConnector.getInstance(
					getActivity(), null, null);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
		return returnView;
	}

	private void init(View returnView) {
		try {
			TextView helpInstructionsTxtView = (TextView) returnView
					.findViewById(R.id.help_instructions_txt_view);
			TextView emailUsTextView = (TextView) returnView
					.findViewById(R.id.email_us_txt_view);
			// LinkMovementMethod is needed for links in the HTML text to respond to taps.
			helpInstructionsTxtView.setMovementMethod(LinkMovementMethod
					.getInstance());
			helpInstructionsTxtView.setText(Html
					.fromHtml(getResources().getString(R.string.help_link_str)
							+ "<br/>"
							+ getResources().getString(R.string.help_link)));
			emailUsTextView.setMovementMethod(LinkMovementMethod.getInstance());
			emailUsTextView.setText(Html.fromHtml(getResources().getString(
					R.string.email_us_str)
					+ "<br/>"
					+ getResources().getString(R.string.email_us_url)));
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the whole host activity, without calling the base back handling.
		getActivity().finish();

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// This covers the case where the fetch in onCreateView threw or was skipped by an
			// earlier exception.
			if (mBluetoothConnector == null) {
				mBluetoothConnector = BluetoothConnector.getInstance(
						getActivity(), null, null);
			}
			// Because this runs on every resume, notifications are switched off each time this
			// screen returns to the front.
			mBluetoothConnector.setPressureNotificationState(false, 0);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
}
