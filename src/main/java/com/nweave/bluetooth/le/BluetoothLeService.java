/*
 * Wraps one BluetoothGatt connection to a single device address and turns the platform's GATT
 * callbacks into app broadcasts. Callers bind through LocalBinder, call initialize to get the
 * adapter, and then call connect. The callback object reports the link coming up, starts service
 * discovery and announces the discovered services; after that, callers look up characteristics,
 * read, write and enable notifications. Every incoming value passes through broadcastUpdate, which
 * decodes streaming pressure samples into ints and packs other reads as raw bytes plus text.
 * mBluetoothGatt, mBluetoothDeviceAddress and mConnectionState are shared between the public
 * methods and the callbacks.
 */
package com.nweave.bluetooth.le;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.eltavia.kgoal.KGoalGattServicesAttributes;
import com.eltavia.kgoal.KGoalLogger;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * GATT client of the kGoal device, bound app-wide by KGoalApplication. It holds one GATT link and
 * reports it through broadcasts: ACTION_GATT_CONNECTED (String extra "DeviceAddress"),
 * ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED and ACTION_DATA_AVAILABLE.
 *
 * Device byte layout (UUIDs in KGoalGattServicesAttributes; the device stand-in uses the same):
 * - Streaming characteristic (READ + NOTIFY, notifications through the 0x2902 descriptor): 4 bytes,
 *   [0..1] absolute pressure, [2..3] relative pressure, each unsigned 16-bit big-endian. Broadcast
 *   with int extras RELATIVE_PRESSURE and ABSOLUTE_PRESSURE, and EXTRA_DATA = the relative pressure
 *   as text. Relative 1500 is 100 % at gain 500.
 * - Control characteristic (WRITE): 18 bytes, those not listed are 0. byte[1] is the command:
 *   0x01 pillow motor, 0x02 arm motor: 00 0M 07 00 SS 00 00 96 00 64 (SS = 0x05 on, 0x00 off);
 *   0x03 sampling: 00 03 01 NN (NN = samples per second, 0x0A = 10).
 * - Event / motor status characteristic (READ): 5 bytes, [0] 0x00, [1] pillow motor strength,
 *   [2] arm motor strength (0 = off), [3..4] gain, unsigned 16-bit big-endian (500 = neutral).
 * - Firmware characteristic of the device information service (READ): a UTF-8 string.
 * A read of any non-streaming characteristic is broadcast with extras "VALUE" (byte[]), "ADDRESS",
 * "UUID", "STATUS" and EXTRA_DATA (firmware: the string; others: hex).
 */
public class BluetoothLeService extends Service {

    private final static String LOG_TAG = BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "com.nweave.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.nweave.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nweave.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.nweave.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.nweave.bluetooth.le.EXTRA_DATA";
    public final static String RELATIVE_PRESSURE = "com.nweave.bluetooth.le.RELATIVE_PRESSURE";
    public final static String ABSOLUTE_PRESSURE = "com.nweave.bluetooth.le.absolute_PRESSURE";

    /**
     * Null until initialize succeeds; connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The one live GATT client. It is replaced on every fresh connect and set to null by close,
     * and every method below checks it before use.
     */
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * Moves from DISCONNECTED to CONNECTING in connect, to CONNECTED on the callback's report, and
     * back to DISCONNECTED on a disconnect report or close. connect reads it to decide whether an
     * existing link can be reused.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Binder for in-process binding: the binder returned by onBind can be cast to this class to
     * reach the service instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * One binder shared by every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Platform GATT events arrive here on a thread other than the main one, and are turned into
     * the broadcasts listed above.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A GATT closed by an earlier connect may still report; only the current one counts.
            // The current one can report before connectGatt returns, while the field is null.
            if (mBluetoothGatt != null && gatt != mBluetoothGatt) {
                return;
            }
            // The link is announced before discovery starts, so receivers know the device address
            // before any ACTION_GATT_SERVICES_DISCOVERED follows.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                Intent intent = new Intent(ACTION_GATT_CONNECTED);
                intent.putExtra("DeviceAddress", gatt.getDevice().getAddress());
                sendBroadcast(intent);
                // Discovery runs asynchronously; its outcome comes back through
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A failed attempt is no disconnect: the connector's connection checks see it.
                boolean wasConnected = (mConnectionState == BluetoothProfile.STATE_CONNECTED);
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                if (wasConnected) {
                    sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is broadcast; a failure is just logged, so listeners
            // waiting for services get no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so the STATUS extra that broadcastUpdate adds is always
            // GATT_SUCCESS.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification carries its new value in the characteristic itself and has no status,
            // so success is passed in.
            broadcastUpdate(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }
    };

    /**
     * Builds one ACTION_DATA_AVAILABLE intent from the characteristic's current value. For
     * example, streaming bytes 00 64 05 DC give absolute (0x00<<8)|0x64 = 100 and relative
     * (0x05<<8)|0xDC = 1280+220 = 1500. The & 0xff masks matter because Java bytes are signed:
     * 0xDC alone would widen to -36. A value that is null or too short throws inside the try, is
     * logged, and nothing is broadcast.
     */
    private void broadcastUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            byte[] data = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            // UUID.toString yields lowercase hex, so the compared constants have to be lowercase
            // strings for a match.
            if (KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_STREAMING_DEVICE_DATA.equals(uuid)) {
                int absolutePressure = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
                int relativePressure = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                intent.putExtra(RELATIVE_PRESSURE, relativePressure);
                intent.putExtra(ABSOLUTE_PRESSURE, absolutePressure);
                intent.putExtra(EXTRA_DATA, String.valueOf(relativePressure));
            } else {
                intent.putExtra("VALUE", data);
                intent.putExtra("ADDRESS", gatt.getDevice().getAddress());
                intent.putExtra("UUID", uuid);
                intent.putExtra("STATUS", status);
                if (KGoalGattServicesAttributes.KGOAL_CHARACTERISTIC_FIRMWARE_VERSION.equals(uuid)) {
                    intent.putExtra(EXTRA_DATA, new String(data, Charset.forName("UTF-8")));
                } else {
                    // Each byte becomes two uppercase hex digits and a space; Formatter treats a
                    // negative byte as unsigned, so -1 prints FF. For example, event bytes 00 05
                    // 00 01 F4 (pillow 5, arm off, gain 0x01F4 = 500) give "00 05 00 01 F4" once
                    // trim drops the last space.
                    StringBuilder hex = new StringBuilder();
                    for (byte b : data) {
                        hex.append(String.format("%02X ", b));
                    }
                    intent.putExtra(EXTRA_DATA, hex.toString().trim());
                }
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    /**
     * Must succeed before connect. It returns false when the system has no Bluetooth manager or
     * adapter, and the service then cannot connect.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the device at the address. A link to that address that is up is kept; otherwise
     * an earlier GATT is closed first, so each retry starts a fresh connection attempt.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Only a link that is fully up to the same address is reused; a link still connecting, or
        // to another address, falls through and is replaced.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null
                && mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }
        try {
            // Closing first drops any half-open GATT, so a retry never leaves a second client
            // registered for the device.
            close();
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
            // turns that into false and resets the state.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothDeviceAddress = address;
            mConnectionState = BluetoothProfile.STATE_CONNECTING;
            // autoConnect false asks for a direct attempt now. A true result here only means the
            // attempt started; its outcome arrives through the callback's broadcasts.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            return true;
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
    }

    /**
     * Asks the device to drop the link but keeps the GATT object, so the callback still reports
     * the disconnect and ACTION_GATT_DISCONNECTED is sent if the link was up.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Frees the GATT without a broadcast. Because the state is reset here, a late disconnect
     * report from the closed GATT passes the null-field check but finds the state already
     * DISCONNECTED, so nothing is sent.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * One of BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED.
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Null without a GATT. The GATT's own service list is filled by discovery, so lookups belong
     * after ACTION_GATT_SERVICES_DISCOVERED.
     */
    public BluetoothGattService getService(UUID serviceUuid) {
        return (mBluetoothGatt == null) ? null : mBluetoothGatt.getService(serviceUuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = getService(serviceUuid);
        return (service == null) ? null : service.getCharacteristic(characteristicUuid);
    }

    /**
     * True only means the request was handed to the platform; the value arrives later, through
     * onCharacteristicRead, as an ACTION_DATA_AVAILABLE broadcast.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Sends whatever value the characteristic currently holds, so the caller sets that value
     * first. For example, 00 03 01 0A followed by 14 zero bytes is the 18-byte control frame for
     * 10 samples per second.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && characteristic != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns notifications of the characteristic on or off, locally and on the device through its
     * client characteristic configuration descriptor (0x2902).
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        // The local switch is set even when the descriptor turns out to be missing below; in that
        // case notifications are on locally but the method reports false.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(KGoalGattServicesAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The descriptor write is queued asynchronously; true only means it was accepted for
        // sending.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }
}
