/*
 * Callback contract for reporting Bluetooth connection changes, received data, and gain and motor
 * values to an implementing receiver.
 */
package com.eltavia.kgoal.bluetooth;

import android.content.Intent;

public interface BluetoothFeedbackReceiver 
{
	public void notifyConnectingDismissed();
	public void notifyDisconnect();
	public void notifyConnectionSucceeded();
	public void bluetoothDeviceConnected();
	public void bluetoothDeviceDisconnected(boolean resetConnectivity);

	public void bluetoothDeviceReceivedDataInIntent(Intent dataIntent);
	/**
	 * The flag is a boxed Boolean, so implementations may be handed null as well as true or false.
	 */
	public void notifySamplesStateCheckReceived(Boolean samplesArePresent);
	public void notifyRequestGainStarted();
	public void notifyRequestGainEnded();
	
	public void notifyGainValue(String gainValue);
	public void notifyMotorValue(boolean isArm, int motorState, String indicationText);
}
