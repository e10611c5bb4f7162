/*
 * Callback with one no-argument method signalling a request to connect.
 */
package com.eltavia.kgoal.listener;

public interface ConnectionFailedListener {
	public void notifyRequestConnect();
}
