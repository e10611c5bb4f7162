/*
 * Callback with a single no-argument method signalling that the device disconnected.
 */
package com.eltavia.kgoal.listener;

public interface DeviceDisconnectedListener {
	public void notifyDeviceDisconnected();
}
