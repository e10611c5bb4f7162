/*
 * Callback with a single no-argument method for the get-started button click.
 */
package com.eltavia.kgoal.listener;

public interface WelcomeGetStartedListener {
	public void onGetStartedButtonClicked();
}
