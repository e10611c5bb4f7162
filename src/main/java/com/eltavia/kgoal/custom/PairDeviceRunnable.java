/*
 * Wraps one pairing request to the connector so it can be posted to a handler or thread; the
 * device and the connector are fixed at construction.
 */
package com.eltavia.kgoal.custom;

import android.bluetooth.BluetoothDevice;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;

public class PairDeviceRunnable implements Runnable {

    private BluetoothDevice bluetoothDevice;
    private BluetoothConnector mBluetoothConnector;

    public PairDeviceRunnable(BluetoothDevice bluetoothDevice, BluetoothConnector bluetoothConnector){
        this.bluetoothDevice = bluetoothDevice;
        this.mBluetoothConnector = bluetoothConnector;
    }

    @Override
    public void run() {
        try{
            // Exceptions from pairing are logged and swallowed, so the poster of this runnable
            // gets no failure signal.
            mBluetoothConnector.pairDevice(bluetoothDevice);
        }
        catch(Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

}
