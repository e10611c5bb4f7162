/*
 * Callback with a single no-argument method for cancelling the connectivity flow.
 */
package com.eltavia.kgoal.listener;

public interface ConnectingDialogCancelListener {
	public void notifyCancelConnectivityFlow();
}
