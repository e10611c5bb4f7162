/*
 * Plays the pressure device on Robolectric's Bluetooth shadows. Each connectGatt becomes a Link
 * that sees the shadow's callbacks first, updates the device state, then hands them on to the app.
 * A repeating radio tick advertises and follows the adapter, while a stream runnable reads the
 * profile against the clock and notifies every notifying link at the sampling rate written through
 * the control characteristic.
 */
package com.eltavia.kgoal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.eltavia.kgoal.KGoalGattServicesAttributes;
import com.eltavia.kgoal.MotorCommand;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the pressure device itself (the Bluetooth LE peripheral the app pairs with) and for the phone's
 * Bluetooth radio around it, which are not rebuilt. It plays them on Robolectric's Bluetooth shadows with the byte
 * layout written at the top of BluetoothLeService: it advertises as "kGoal" to LE scans, accepts connectGatt, offers
 * the main and device-information services, answers reads (firmware, motor state and gain) and control writes
 * (motors, samples per second), and streams the pressures of a squeeze profile while the streaming characteristic's
 * notifications are on (CCCD). Everything runs on the main looper: ShadowLooper.idleFor moves it on.
 *
 * Use, from a test or a run, on the main thread, before the app's screens start:
 *   KGoalDeviceStandIn device = new KGoalDeviceStandIn(); // Bluetooth on, the device in range and advertising
 *   device.setSqueezeProfile(500, 0, 750, 1500, 750);    // relative pressure for each 500 ms, repeated
 *   device.dropLink(); ... device.comeBack();            // the device is lost, then back in range
 *   device.setStalled(true);                             // the link stays, the stream stops
 *   device.setBluetoothOn(false);                        // the phone's Bluetooth is switched off
 */
public class KGoalDeviceStandIn {

	public static final String ADDRESS = "0A:00:00:00:00:01";
	public static final String FIRMWARE = "1.0.0";
	private static final long RADIO_TICK_MS = 500;
	private static final int BASE_ABSOLUTE_PRESSURE = 1000;
	private static final byte[] SCAN_RECORD = {6, 0x09, 'k', 'G', 'o', 'a', 'l'};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<>();
	private final BluetoothGattCharacteristic streaming;
	private final BluetoothGattCharacteristic control;
	private final BluetoothGattCharacteristic motorStatus;
	private final List<Link> links = new ArrayList<>();
	private boolean present = true;
	private boolean radioOn = true;
	private boolean streamScheduled, stalled;
	private int pillow, arm, gain = 500, samplesPerSecond = 10;
	private int[] profile;
	private long profileStepMillis, profileStart;

	public KGoalDeviceStandIn() {
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(MotorCommand.kGoalPeripheralName);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);

		BluetoothGattService main = service(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE);
		streaming = characteristic(main, KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_STREAMING_DEVICE_DATA,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(
				UUID.fromString(KGoalGattServicesAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		streaming.addDescriptor(cccd);
		control = characteristic(main, KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_CONTROL_DEVICE_VIBRATION_AND_SAMPLES,
				BluetoothGattCharacteristic.PROPERTY_WRITE);
		motorStatus = characteristic(main, KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_READ_DEVICE_EVENT_DATA_MOTOR_STATUS,
				BluetoothGattCharacteristic.PROPERTY_READ);
		BluetoothGattService information = service(KGoalGattServicesAttributes.KGOAL_SERVICE_DEVICE_INFORMATION);
		characteristic(information, KGoalGattServicesAttributes.KGOAL_CHARACTERISTIC_FIRMWARE_VERSION,
				BluetoothGattCharacteristic.PROPERTY_READ).setValue(FIRMWARE);
		updateMotorStatus();
		setSqueezeProfile(500, 0, 500, 1000, 1500, 1000, 500);
		handler.post(radioTick);
	}

	/** Relative pressures (1500 = 100 % at gain 500), each held for stepMillis from now, repeated. */
	public void setSqueezeProfile(long stepMillis, int... relativePressures) {
		profile = relativePressures;
		profileStepMillis = stepMillis;
		profileStart = SystemClock.uptimeMillis();
	}

	/** The gain the device reports in its motor status (500 = neutral). */
	public void setGain(int gain) {
		this.gain = gain;
		updateMotorStatus();
	}

	/** The device's stream stalls, or goes on: the link stays up, but no pressure is sent while it stalls. */
	public void setStalled(boolean stalled) {
		this.stalled = stalled;
	}

	/** The device is lost: every link drops and it stops advertising until comeBack(). */
	public void dropLink() {
		present = false;
		disconnectAll();
	}

	/** The device is back in range: it advertises again and connections still pending complete. */
	public void comeBack() {
		present = true;
		connectPending();
	}

	/** Switches the phone's Bluetooth on or off, as the system does (ACTION_STATE_CHANGED, links dropped). */
	public void setBluetoothOn(boolean on) {
		shadowOf(adapter).setEnabled(on);
		checkRadio();
	}

	private BluetoothGattService service(String uuid) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	/** device.connectGatt: the device answers through a Link that wraps the app's callback. */
	private void onNewGatt(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		Link link = new Link(gatt, shadow.getGattCallback());
		shadow.setGattCallback(link);
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
		}
		shadow.allowCharacteristicNotification(streaming);
		link.pending = true;
		links.add(link);
		handler.post(this::connectPending);
	}

	private void connectPending() {
		for (Link link : new ArrayList<>(links)) {
			if (present && radioOn && link.pending && !link.closed()) {
				shadowOf(link.gatt).notifyConnection(ADDRESS);
			}
		}
	}

	private void disconnectAll() {
		for (Link link : new ArrayList<>(links)) {
			if (link.connected) {
				shadowOf(link.gatt).notifyDisconnection(ADDRESS);
			}
		}
	}

	/** Notices the adapter switched (by the app or by setBluetoothOn) and advertises to LE scans. */
	private final Runnable radioTick = new Runnable() {
		@Override
		public void run() {
			checkRadio();
			links.removeIf(Link::closed);
			if (radioOn && present) {
				for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					// Every scan result carries a fixed RSSI of -50, whereas a real radio reports
					// the measured signal strength of each advertisement.
					callback.onLeScan(device, -50, SCAN_RECORD);
				}
			}
			handler.postDelayed(this, RADIO_TICK_MS);
		}
	};

	private void checkRadio() {
		boolean on = adapter.isEnabled();
		if (on == radioOn) {
			return;
		}
		radioOn = on;
		if (on) {
			connectPending();
		} else {
			disconnectAll();
		}
		// This broadcast goes straight between ON and OFF, while Android first passes through
		// STATE_TURNING_ON or STATE_TURNING_OFF.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
	}

	/** Control write: byte[1] 0x01 pillow / 0x02 arm with strength byte[4]; 0x03 sampling, byte[3] per second. */
	private void command(byte[] value) {
		if (value == null || value.length < 5) {
			return;
		}
		if (value[1] == 0x01) {
			pillow = value[4] & 0xff;
		} else if (value[1] == 0x02) {
			arm = value[4] & 0xff;
		} else if (value[1] == 0x03 && value[3] != 0) {
			samplesPerSecond = value[3] & 0xff;
		}
		updateMotorStatus();
	}

	private void updateMotorStatus() {
		motorStatus.setValue(new byte[] {0, (byte) pillow, (byte) arm, (byte) (gain >> 8), (byte) gain});
	}

	/** The pressure now: [0..1] absolute, [2..3] relative, unsigned 16-bit big-endian. */
	private byte[] sample() {
		int relative = profile[(int) ((SystemClock.uptimeMillis() - profileStart) / profileStepMillis % profile.length)];
		int absolute = BASE_ABSOLUTE_PRESSURE + relative;
		byte[] value = {(byte) (absolute >> 8), (byte) absolute, (byte) (relative >> 8), (byte) relative};
		streaming.setValue(value);
		return value;
	}

	private void scheduleStream() {
		if (!streamScheduled) {
			streamScheduled = true;
			handler.postDelayed(stream, 1000 / samplesPerSecond);
		}
	}

	private final Runnable stream = new Runnable() {
		@Override
		public void run() {
			streamScheduled = false;
			byte[] value = sample();
			boolean anyNotifying = false;
			for (Link link : new ArrayList<>(links)) {
				if (link.notifying && link.connected && !link.closed()) {
					anyNotifying = true;
					if (!stalled) {
						link.app.onCharacteristicChanged(link.gatt, streaming, value);
					}
				}
			}
			if (anyNotifying) {
				scheduleStream();
			}
		}
	};

	/** One client connection: sees what ShadowBluetoothGatt reports, acts as the device, then hands it on to the app. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		boolean pending, connected, notifying;

		Link(BluetoothGatt gatt, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.app = app;
		}

		boolean closed() {
			return shadowOf(gatt).isClosed();
		}

		/** The app's callbacks come later on the main looper, as the stack's do, and not once the GATT is closed. */
		private void deliver(Runnable callback) {
			// Callbacks here reach the app on the main looper, whereas Android itself calls a
			// BluetoothGattCallback on a binder thread unless a Handler was passed to connectGatt.
			handler.post(() -> {
				if (!closed()) {
					callback.run();
				}
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && !(present && radioOn)) {
				pending = true; // gatt.connect() out of range: it completes when the device is back
				return;
			}
			pending = false;
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			notifying &= connected;
			deliver(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			deliver(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c == streaming ? sample() : c.getValue();
			deliver(() -> app.onCharacteristicRead(g, c, value, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (c == control) {
				command(c.getValue());
			}
			deliver(() -> app.onCharacteristicWrite(g, c, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (d.getCharacteristic() == streaming) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (notifying) {
					scheduleStream();
				}
			}
			deliver(() -> app.onDescriptorWrite(g, d, status));
		}
	}
}
