/*
 * Callback reporting, as a Boolean, whether connection trials succeeded.
 */
package com.eltavia.kgoal.listener;

public interface ConnectKgoalDeviceListener {
	public void notifyConnectionTrialsFinished(Boolean isConnectionSuccessful);
}
