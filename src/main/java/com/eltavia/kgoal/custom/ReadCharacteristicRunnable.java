/*
 * Wraps a single characteristic read on a BluetoothLeService as a Runnable so it can be queued or
 * posted for later.
 */
package com.eltavia.kgoal.custom;

import android.bluetooth.BluetoothGattCharacteristic;

import com.eltavia.kgoal.KGoalLogger;
import com.nweave.bluetooth.le.BluetoothLeService;

public class ReadCharacteristicRunnable implements Runnable {

	private BluetoothGattCharacteristic characteristic;
	private BluetoothLeService mBluetoothLeService;
	
	public ReadCharacteristicRunnable(BluetoothGattCharacteristic characteristic, BluetoothLeService bluetoothLeService) {
		this.characteristic = characteristic;
		this.mBluetoothLeService = bluetoothLeService;
	}
	
	public void run() {
		try{
			this.mBluetoothLeService.readCharacteristic(characteristic);
		} catch (Exception ex){
			// Any failure of the read is logged and swallowed, so the thread running this never
			// sees it.
			KGoalLogger.logHandledException(ex);
		}
	}

}
