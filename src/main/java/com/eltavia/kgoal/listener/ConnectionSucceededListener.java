/*
 * Callback with a single no-argument method signalling a successful connection.
 */
package com.eltavia.kgoal.listener;

public interface ConnectionSucceededListener {
	public void notifyConnectionSuccess();
}
