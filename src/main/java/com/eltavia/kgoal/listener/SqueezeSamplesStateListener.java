/*
 * Callback reporting, as a Boolean, whether the checked squeeze samples are valid.
 */
package com.eltavia.kgoal.listener;

public interface SqueezeSamplesStateListener {
	public void notifySamplesCheckReceived(Boolean isValid);
}
