/*
 * Callback with a single no-argument method invoked when logout is confirmed.
 */
package com.eltavia.kgoal.listener;

public interface LogoutConfirmationListener {
	public void logoutConfirmed();
}
