/*
 * Callback with a single no-argument method for the connect button click.
 */
package com.eltavia.kgoal.listener;

public interface WarningDialogSettingsListener {
	public void notifyConnectButtonClicked();
}
