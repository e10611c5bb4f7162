/*
 * Callback with two no-argument methods, one to reconnect and one to dismiss.
 */
package com.eltavia.kgoal.listener;

public interface ReconnectListener {

	public void notifyRequestReconnect();
	public void notifyRequestDismiss();
}
