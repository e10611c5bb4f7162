/*
 * Callback with a single no-argument method invoked once logout has finished.
 */
package com.eltavia.kgoal.listener;

public interface NotifyLogoutFinished {

	public void notifyLogoutFinished();
}
