/*
 * Each run looks up the main KGoal service on the given BLE service and requests a read of its
 * device event and motor status characteristic. Errors are logged rather than thrown, and no retry
 * is made.
 */
package com.eltavia.kgoal.custom;

import android.bluetooth.BluetoothGattCharacteristic;

import com.eltavia.kgoal.KGoalGattServicesAttributes;
import com.eltavia.kgoal.KGoalLogger;
import com.nweave.bluetooth.le.BluetoothLeService;

import java.util.UUID;

public class OnCharacteristicWriteRunnable implements Runnable {

    private BluetoothGattCharacteristic characteristic;
    private BluetoothLeService mBleService;

    public OnCharacteristicWriteRunnable(BluetoothGattCharacteristic characteristic, BluetoothLeService bleService) {
        this.characteristic = characteristic;
        this.mBleService = bleService;
    }

    @Override
    public void run() {
        try {
            // Any exception from the service lookup, the characteristic lookup or the read request
            // is caught below, and that run then makes no read.
            BluetoothGattCharacteristic eventCharacteristic = mBleService.getService(UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE)).getCharacteristic(UUID.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_READ_DEVICE_EVENT_DATA_MOTOR_STATUS));
            mBleService.readCharacteristic(eventCharacteristic);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

}
