/*
 * Callback handing over the BluetoothDevice that the user selected.
 */
package com.eltavia.kgoal.listener;

import android.bluetooth.BluetoothDevice;

public interface SelectDeviceListener {
	public void onDeviceSelected(BluetoothDevice device);
}
