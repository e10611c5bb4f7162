/*
 * Callback with two no-argument methods, one to connect and one to cancel.
 */
package com.eltavia.kgoal.listener;

public interface ConnectionResultListener {
	public void notifyRequestConnect();
	public void notifyRequestCancel();
}
