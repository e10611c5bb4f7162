/*
 * Builds a settings screen that combines account options with a Bluetooth LE debug panel.
 * onCreateView binds BluetoothLeService and registers a receiver for its GATT broadcasts. Then
 * init and layoutsClickHandler wire the menu rows, switches and spinners, and a second layout adds
 * scan, read and notification controls. Picking a device connects through the bound service; the
 * receiver then stores the address, writes a sampling payload and default vibration states, and
 * passes incoming data to displayData, which counts samples per second. readPressureData reads the
 * streaming characteristic once or on a timed loop, and onDestroyView releases the binding and
 * receiver so each new view can set them up again.
 */
package com.eltavia.kgoal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.eltavia.dialog.DevicesListDialog;
import com.eltavia.dialog.LogoutConfirmationDialg;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.custom.RegularCustomTextView;
import com.eltavia.kgoal.listener.LogoutConfirmationListener;
import com.eltavia.kgoal.listener.NotifyLogoutFinished;
import com.eltavia.kgoal.listener.SelectDeviceListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.welcome.WelcomeFragmentActivity;
import com.nweave.bluetooth.le.BluetoothLeService;

import java.util.UUID;

/**
 * A fragment whose password and welcome rows navigate by calling replaceFragment on its parent
 * fragment. The view fields below are filled in by onCreateView and the methods it calls.
 */
public class SettingsDebugActivity extends BaseContainerFragment {
	private final static String LOG_TAG = SettingsDebugActivity.class
			.getSimpleName();
	/**
	 * Root of the inflated settings view. It is assigned only after the whole view, panel
	 * included, is built, and the vibration writers use it to find the switches they keep in step.
	 */
	private View mainView;
	private LinearLayout changePasswordLayout;
	private LinearLayout welcomeMenuLayout;
	private LinearLayout privacyPolicyLayout;
	private LinearLayout termsOfServiceLayout;
	private ImageView passwordArrowImg;
	private ImageView termsOfServiceArrowImg;
	private ImageView privacyPolicyImg;
	private ImageView welcomeArrowImg;
	private RegularCustomTextView versionNumTextView;

	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Public and static, and read each time the matching row is tapped, so a value assigned
	 * elsewhere takes effect on the next tap.
	 */
	public static String termsOfServiceUrl = "http://www.vendor.example/terms";
	public static String privacyPolicyUrl = "http://www.vendor.example/privacy";

	/**
	 * Set from the local binder in onServiceConnected and cleared in onServiceDisconnected. Every
	 * GATT call goes through it, and a call made while it is null throws and ends in that caller's
	 * catch block.
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * When true, readPressureData does a single read and skips the timed loop; the notification
	 * checkbox toggles it.
	 */
	private boolean mNotifyMode = false;
	/**
	 * Address of the device last picked in the scan dialog, passed to connect; the receiver
	 * separately saves the connected address in preferences.
	 */
	private String mDeviceAddress;

	private TextView mDeviceNameTextView;
	private TextView mReadDataTextView;
	private TextView mSamplesPerSecondTextView;
	private EditText mReadManualNumberOfSamplesPerSecond;
	private EditText mReadManualSeconds;

	/**
	 * Count of data broadcasts since the last rate update; it is reset on connect, on disconnect
	 * and each time the rate label is refreshed.
	 */
	private int numberOfSamplesPerSecond = 0;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is the service's LocalBinder, so the service instance is reached
			// directly; the cast holds only while the service runs in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// Writes the sampling payload as soon as the service is reached; if the service has no
			// main GATT service yet, setDeviceSamplesPerSecond throws inside its own try and only
			// logs it.
			setDeviceSamplesPerSecond();
			if (!mBluetoothLeService.initialize()) {
				Log.e(LOG_TAG, "Unable to initialize Bluetooth");
				return;
			}
		}

		// Runs when the connection to the service is lost, not on unbindService.
		// mDeviceNameTextView is only assigned after a device is picked, so before that the last
		// reset throws and is caught, after the other two labels are already cleared.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			try {
				mBluetoothLeService = null;
				mReadDataTextView.setText("Disconnected!");
				mSamplesPerSecondTextView.setText(R.string.settings_debug_samples_per_second);
				mDeviceNameTextView.setText("");
			} catch (Exception e) {
				KGoalLogger.logHandledException(e);
			}
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Dispatches on the action string; only actions added in makeGattUpdateIntentFilter ever
		// reach this receiver.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mReadDataTextView.setText("CONNECTED!");
				mSamplesPerSecondTextView.setText(R.string.settings_debug_samples_per_second);
				// The connected address arrives in the DeviceAddress extra and is saved in
				// preferences, where the switch listeners and setDefaultArmAndPillowState read it
				// later.
				String deviceAddress = intent.getStringExtra("DeviceAddress");
				SharedPreferencesManager prefsManager = SharedPreferencesManager
						.getInstance(getActivity());
				prefsManager.setDeviceAddress(deviceAddress);
				// Restarts the sample count so the rate label reflects this connection, then
				// writes the sampling payload and the default arm-off, pillow-on state.
				numberOfSamplesPerSecond = 0;
				setDeviceSamplesPerSecond();
				setDefaultArmAndPillowState();
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				try {
					// The service stays bound and kept, so picking a device again connects
					// through it; onServiceConnected does not run again.
					mReadDataTextView.setText("Disconnected!");
					mDeviceNameTextView.setText("");
					mSamplesPerSecondTextView.setText(R.string.settings_debug_samples_per_second);
					numberOfSamplesPerSecond = 0;
				} catch (Exception e) {
					KGoalLogger.logHandledException(e);
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// Nothing to do when services are discovered.
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE
					.equals(action)) {
				// EXTRA_DATA may be absent; displayData ignores a null string, so such a broadcast
				// neither updates the label nor counts as a sample.
				displayData(intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	};
	/**
	 * Start of the current counting window; it is 0 at first, so the first data string always
	 * closes a window at once.
	 */
	private long samplesPerSecondStartTime = 0;

	/**
	 * Shows each data string and counts it; once more than 1000 ms have passed since the window
	 * start, it shows the count and opens a new window. For example, the first string after launch
	 * shows 1 because the start time is 0; after that, 25 strings arriving over just over a second
	 * show 25, including the string that closes the window.
	 */
	private void displayData(String data) {
		if (data != null) {
			mReadDataTextView.setText(data);
			numberOfSamplesPerSecond++;
			if (System.currentTimeMillis() - samplesPerSecondStartTime > 1000) {
				samplesPerSecondStartTime = System.currentTimeMillis();
				mSamplesPerSecondTextView.setText("" + numberOfSamplesPerSecond);
				numberOfSamplesPerSecond = 0;
			}
		}
	}

	/**
	 * Writes arm off, then pillow on, but only when a non-empty device address is stored. Each
	 * writer also sets its switch, which runs that switch's listener when the state changes.
	 */
	protected void setDefaultArmAndPillowState() {
		try {
			SharedPreferencesManager prefsManager = SharedPreferencesManager
					.getInstance(getActivity());
			String deviceAddress = prefsManager.getDeviceAddress();
			if (deviceAddress != null && !"".equals(deviceAddress)) {
				setArmVibration(false, deviceAddress);
				setPillowVibration(true, deviceAddress);
			}
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Builds an 18-byte control payload, writes it to the vibration-and-samples characteristic,
	 * then sets the pillow switch to match. Only the first ten bytes are assigned and Java
	 * zero-fills the rest; byte 4 is the only one that depends on the flag, and the payload
	 * differs from setArmVibration's only at index 1. If the service is unbound, the
	 * characteristic is missing or the flag is null, the exception is logged and the switch is
	 * left as it was.
	 */
	public void setPillowVibration(Boolean setVibrationOn,
			String peripheralAddress) {
		try {
			Log.e(LOG_TAG, "setPillowVibration(" + setVibrationOn + ")");
			BluetoothGattService mainService = mBluetoothLeService
					.getService(UUID
							.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE));
			if (mainService == null) {
				SharedPreferencesManager prefsManager = SharedPreferencesManager
						.getInstance(getActivity());
				peripheralAddress = prefsManager.getDeviceAddress();
			}
			BluetoothGattCharacteristic characteristic = mBluetoothLeService
					.getCharacteristic(
							UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE),
							UUID.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_CONTROL_DEVICE_VIBRATION_AND_SAMPLES));

			byte[] newValue = new byte[18];
			newValue[0] = 0x00;
			newValue[1] = 0x01;
			newValue[2] = 0x07;
			newValue[3] = 0x00;
			if (setVibrationOn) {
				newValue[4] = 0x05;
			} else {
				newValue[4] = 0x00;
			}
			newValue[5] = 0x00;
			newValue[6] = 0x00;
			newValue[7] = (byte) 0x96;
			newValue[8] = 0x00;
			newValue[9] = 0x64;

			characteristic.setValue(newValue);
			mBluetoothLeService.writeCharacteristic(characteristic);
			// When the state changes, setChecked fires the pillow listener, which calls this
			// method again with the same value. The nested setChecked then sees no change, so the
			// write repeats once and stops.
			Switch pillowSwitch = (Switch) mainView
					.findViewById(R.id.settingsScreenSwitchButtonPillow);
			pillowSwitch.setChecked(setVibrationOn);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " setMotorVibration: "
					+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same payload and flow as setPillowVibration except for index 1, and it keeps the arm switch
	 * in step instead.
	 */
	public void setArmVibration(Boolean setVibrationOn,
			String peripheralAddress) {
		try {
			Log.e(LOG_TAG, "setArmVibration(" + setVibrationOn + ")");
			BluetoothGattService mainService = mBluetoothLeService
					.getService(UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE));
			if (mainService == null) {
				SharedPreferencesManager prefsManager = SharedPreferencesManager
						.getInstance(getActivity());
				peripheralAddress = prefsManager.getDeviceAddress();
			}
			BluetoothGattCharacteristic characteristic = mBluetoothLeService
					.getCharacteristic(
							UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE),
							UUID.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_CONTROL_DEVICE_VIBRATION_AND_SAMPLES));

			byte[] newValue = new byte[18];
			newValue[0] = 0x00;
			newValue[1] = 0x02;
			newValue[2] = 0x07;
			newValue[3] = 0x00;
			if (setVibrationOn) {
				newValue[4] = 0x05;
			} else {
				newValue[4] = 0x00;
			}
			newValue[5] = 0x00;
			newValue[6] = 0x00;
			newValue[7] = (byte) 0x96;
			newValue[8] = 0x00;
			newValue[9] = 0x64;

			characteristic.setValue(newValue);
			mBluetoothLeService.writeCharacteristic(characteristic);
			Switch armSwitch = (Switch) mainView
					.findViewById(R.id.settingsScreenSwitchButtonArm);
			armSwitch.setChecked(setVibrationOn);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " setArmVibration: "
					+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes a fixed 18-byte sampling payload to the same control characteristic. Unlike the
	 * vibration writers, it looks the characteristic up on the returned service, so when
	 * getService returns null the call throws, the exception is logged and nothing is written.
	 */
	private void setDeviceSamplesPerSecond() {
		try {
			Log.e(LOG_TAG, "setDeviceSamplesPerSecond()");
			BluetoothGattService mainService = mBluetoothLeService
					.getService(UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE));
			BluetoothGattCharacteristic characteristic = mainService
					.getCharacteristic(UUID
							.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_CONTROL_DEVICE_VIBRATION_AND_SAMPLES));

			byte[] newValue = new byte[18];
			newValue[0] = 0x00;
			newValue[1] = 0x03;
			newValue[2] = 0x01;
			newValue[3] = 0x0A;
			newValue[4] = 0x00;
			newValue[5] = 0x00;
			newValue[6] = 0x00;
			newValue[7] = 0x00;
			newValue[8] = 0x00;
			newValue[9] = 0x00;

			characteristic.setValue(newValue);
			mBluetoothLeService.writeCharacteristic(characteristic);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG,
					"Exception in " + LOG_TAG + " setDeviceSamplesPerSecond: "
							+ e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView = inflater.inflate(
				R.layout.layout_settings_common, container, false);
		try {
			RelativeLayout parent = (RelativeLayout) returnView
					.findViewById(R.id.ble_view);

			// BIND_AUTO_CREATE starts the service if it is not running; onDestroyView releases
			// this binding and the receiver registered next.
			final Intent gattServiceIntent = new Intent(getActivity(),
					BluetoothLeService.class);
			getActivity().bindService(gattServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
			// From API 33 the registration passes an export flag, and RECEIVER_NOT_EXPORTED keeps
			// broadcasts from other apps out of this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter(),
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter());
			}
			// init must run before layoutsClickHandler, which attaches listeners to the layout
			// fields that init assigns.
			init(returnView);
			layoutsClickHandler(returnView);
			// The panel is inflated with no parent, so its XML layout params are dropped and must
			// be set explicitly before it is added to ble_view.
			final LinearLayout child = (LinearLayout) getActivity()
					.getLayoutInflater().inflate(
							R.layout.layout_settings_ble, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(params);

			mReadDataTextView = (TextView) child.findViewById(R.id.txt_data);
			mSamplesPerSecondTextView = (TextView) child.findViewById(R.id.screen_settings_debug_number_of_samples_per_second_textview);
			
			mReadManualNumberOfSamplesPerSecond = (EditText) child.findViewById(R.id.screen_settings_debug_manual_read_number_of_samples_per_second_edittext);
			mReadManualSeconds = (EditText) child.findViewById(R.id.screen_settings_debug_manual_read_number_seconds_edittext);

			final TextView scanBtn = (TextView) child.findViewById(R.id.btn_scan);
			final TextView readButton = (TextView) child
					.findViewById(R.id.btn_read);
			CheckBox notificationCheckbox = (CheckBox) child
					.findViewById(R.id.checkbox_notification);

			
			// Ticking the box stores the mode and clicks the read button, so a single or timed
			// read starts at once.
			notificationCheckbox
					.setChecked(mNotifyMode);
			notificationCheckbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							mNotifyMode = isChecked;
							readButton.performClick();
						};
					});

			scanBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The dialog reports the chosen device, and a null choice changes nothing.
						// A real choice shows the device controls and connects only if the service
						// is bound; otherwise only the labels change.
						new DevicesListDialog(getActivity(),
								new SelectDeviceListener() {

									@Override
									public void onDeviceSelected(
											BluetoothDevice selectedBLEDevice) {
										if (selectedBLEDevice != null) {
											try {
												LinearLayout deviceControlsLayout = (LinearLayout) child
														.findViewById(R.id.layout_device_controls);
												deviceControlsLayout
														.setVisibility(View.VISIBLE);
												mDeviceNameTextView = (TextView) deviceControlsLayout
														.findViewById(R.id.txt_selected_device_name);
												mDeviceNameTextView
														.setText(selectedBLEDevice
																.getName()
																+ " - "
																+ selectedBLEDevice
																		.getAddress());
												mDeviceAddress = selectedBLEDevice
														.getAddress();
												if (mBluetoothLeService != null) {
													final boolean result = mBluetoothLeService
															.connect(mDeviceAddress);
													Log.d(LOG_TAG,
															"Connect request result="
																	+ result);
												}
											} catch (Exception e) {
												KGoalLogger
														.logHandledException(e);
											}
										}
									}
								}).show();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				};
			});
			readButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						readPressureData();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				};
			});
			// mainView is assigned only here, after the panel is attached; if anything above
			// throws, it is not updated and the vibration writers cannot reach their switches.
			parent.addView(child);
			mainView = returnView;

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
		return returnView;
	}

	/**
	 * Start of the latest timed read run; it is 0 at first, so the first press always starts a
	 * run.
	 */
	private long manualReadStartTime = 0;
	/**
	 * Reads the streaming characteristic once; with mNotifyMode off it also starts a timed run
	 * from the two text fields. A new run starts only after the previous run's window has passed:
	 * with seconds set to 5, a press 3 s into a run does only the single read. An empty or
	 * non-numeric field, or a sample count of 0, throws after the first read and is only logged.
	 */
	private void readPressureData() {
		try {
			BluetoothGattService mainService = mBluetoothLeService
					.getService(UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE));
			if (mainService != null) {
				final BluetoothGattCharacteristic characteristic = mainService
						.getCharacteristic(UUID
								.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_STREAMING_DEVICE_DATA));
				mBluetoothLeService.readCharacteristic(characteristic);
				if (!mNotifyMode) {
					//Schedule a read
					final int numberOfSamples = Integer.parseInt(mReadManualNumberOfSamplesPerSecond.getText().toString());
					final int numberOfSeconds = Integer.parseInt(mReadManualSeconds.getText().toString());
					// Integer division: 10 samples gives 100 ms, 3 gives 333 ms, and any count
					// above 1000 gives 0, so reads are posted back to back.
					final int readIntervalMillis = 1000 / numberOfSamples;
					if (System.currentTimeMillis() - manualReadStartTime > numberOfSeconds * 1000){
						Log.e(LOG_TAG, "Wow... will start manual read");
						manualReadStartTime = System.currentTimeMillis();
						// The Handler binds to the calling thread's looper, which is the UI thread
						// when called from the click listeners, so each read and field update runs
						// there.
						final Handler totalTimerHandler = new Handler();
						// Each pass reads, then reposts itself while the elapsed time is under the
						// window; with 10 samples and 2 seconds, passes run about every 100 ms for
						// two seconds. The duration is the value parsed at the start, so editing
						// the field mid-run does not change it.
						final Runnable totalTimerRunnable = new Runnable() {
							@Override
							public void run() {
								mBluetoothLeService.readCharacteristic(characteristic);
								long millis = System.currentTimeMillis() - manualReadStartTime;
								Log.e(LOG_TAG, "Did read first time");
								if (millis < numberOfSeconds * 1000){
									// Shows the 1-based second now running, so 2300 ms elapsed
									// shows 3. This overwrites the seconds field, so the next
									// press parses the last value shown.
									int currentReadSecond = (((int)millis) / 1000) + 1;
									mReadManualSeconds.setText(""+currentReadSecond);
									Log.e(LOG_TAG, "will read again in:" + readIntervalMillis);
									totalTimerHandler.postDelayed(this, readIntervalMillis); 
								}
							}
						};
						// The first pass runs synchronously, so a press that starts a run issues
						// two reads in a row: the one above and this one.
						totalTimerRunnable.run();
						
					}
				} 
			}

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Releases the binding and the receiver that onCreateView set up, since each new view sets
	 * them up again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adds the four actions the receiver branches on; a new branch there needs its action added
	 * here, or it never fires.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * Logs the address, UUID, status and first five bytes from an indication intent's extras.
	 * Missing extras or a value array shorter than five bytes throw and are only logged.
	 */
	private void updateVibrationSwitchesStatus(Intent intentIndication) {
		try {
			Bundle extras = intentIndication.getExtras();
			byte[] value = extras.getByteArray("VALUE");

			String address = extras.getString("ADDRESS");
			String uuid = extras.getString("UUID");
			int status = extras.getInt("STATUS");
			Log.e(LOG_TAG, "INDICATION Address ->" + address);
			Log.e(LOG_TAG, "INDICATION UUID ->" + uuid);
			Log.e(LOG_TAG, "INDICATION Status ->" + status);
			Log.e(LOG_TAG, "INDICATION integrers ->" + value[0] + ","
					+ value[1] + "," + value[2] + "," + value[3]
					+ "," + value[4]);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG
					+ " updateVibrationSwitchesStatus:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * After the base handling, also finishes the host activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		getActivity().finish();
	}

	/**
	 * Attaches the menu-row and switch listeners to views found by init. All of them share one
	 * try, so a null view stops setup at that point and the later listeners are never attached.
	 */
	private void layoutsClickHandler(final View view) {
		try {
			changePasswordLayout.setClickable(true);
			// The row hands navigation to the parent fragment, which must be a
			// BaseContainerFragment; otherwise the cast throws and the tap is only logged.
			changePasswordLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						ChangePasswordFragment changePasswordFrag = new ChangePasswordFragment();
						((BaseContainerFragment) getParentFragment())
								.replaceFragment(changePasswordFrag, false);
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :"
								+ e.toString());
						e.printStackTrace();
					}
				}
			});

			welcomeMenuLayout.setClickable(true);
			welcomeMenuLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						WelcomeMainFragment welcomeFragment = new WelcomeMainFragment();
						((BaseContainerFragment) getParentFragment())
								.replaceFragment(welcomeFragment, false);
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :"
								+ e.toString());
						e.printStackTrace();
					}
				}
			});

			privacyPolicyLayout.setClickable(true);
			privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Opens the static address with ACTION_VIEW; if no app can handle it,
						// startActivity throws and the tap is only logged.
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
						startActivity(browserIntent);
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :"
								+ e.toString());
						e.printStackTrace();
					}
				}
			});

			termsOfServiceLayout.setClickable(true);
			termsOfServiceLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(termsOfServiceUrl));
						startActivity(browserIntent);
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :"
								+ e.toString());
						e.printStackTrace();
					}
				}
			});

			Switch armSwitch = (Switch) view
					.findViewById(R.id.settingsScreenSwitchButtonArm);

			Switch pillowSwitch = (Switch) view
					.findViewById(R.id.settingsScreenSwitchButtonPillow);

			// The switch listeners read the address from preferences rather than mDeviceAddress
			// and pass the new state to the writer, whose own setChecked call then sees no change.
			armSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					try {
						Log.e(LOG_TAG, "Arm Switch is now:"
								+ (isChecked ? "ON" : "OFF"));
						SharedPreferencesManager prefsManager = SharedPreferencesManager
								.getInstance(getActivity());
						String deviceAddress = prefsManager.getDeviceAddress();
						setArmVibration(isChecked, deviceAddress);
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG
								+ " Arm Switch:" + e.toString());
						e.printStackTrace();
					}
				}
			});

			pillowSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							try {
								Log.e(LOG_TAG, "Pillow Switch is now:"
										+ (isChecked ? "ON" : "OFF"));
								SharedPreferencesManager prefsManager = SharedPreferencesManager
										.getInstance(getActivity());
								String deviceAddress = prefsManager
										.getDeviceAddress();
								setPillowVibration(isChecked, deviceAddress);
							} catch (Exception e) {
								KGoalLogger.logHandledException(e);
								Log.e(LOG_TAG, "Exception in " + LOG_TAG
										+ " Pillow Switch:" + e.toString());
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :" + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Finds the menu views and rotates the shared down-arrow image by -90 for each row. It then
	 * wires logout, fills in the login email and sets up the two spinners last; an exception
	 * anywhere skips everything after it.
	 */
	private void init(View view) {
		try {
			welcomeMenuLayout = (LinearLayout) view
					.findViewById(R.id.welcome_menu_layout);
			passwordArrowImg = (ImageView) view
					.findViewById(R.id.change_password_arrow_img);
			termsOfServiceArrowImg = (ImageView) view
					.findViewById(R.id.terms_of_service_arrow_img);
			privacyPolicyImg = (ImageView) view
					.findViewById(R.id.privacy_policy_arrow_img);
			welcomeArrowImg = (ImageView) view
					.findViewById(R.id.welcome_arrow_img);
			changePasswordLayout = (LinearLayout) view
					.findViewById(R.id.change_password_layout);
			ImageView logoutArrowImg = (ImageView) view
					.findViewById(R.id.logout_arrow_img);
			LinearLayout logoutLayout = (LinearLayout) view
					.findViewById(R.id.logout_layout);
			termsOfServiceLayout = (LinearLayout) view
					.findViewById(R.id.terms_of_service_layout);
			privacyPolicyLayout = (LinearLayout) view
					.findViewById(R.id.privacy_policy_layout);

			passwordArrowImg.setImageBitmap(CommonMethods.rotateImage(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			termsOfServiceArrowImg.setImageBitmap(CommonMethods
					.rotateImage(BitmapFactory.decodeResource(getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			privacyPolicyImg.setImageBitmap(CommonMethods.rotateImage(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			welcomeArrowImg.setImageBitmap(CommonMethods.rotateImage(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			logoutArrowImg.setImageBitmap(CommonMethods.rotateImage(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			versionNumTextView = (RegularCustomTextView) view
					.findViewById(R.id.version_num_txt_view);
			versionNumTextView.setText("Feb 14th 2015 - 05:30pm");


			// Logout runs only after the dialog is confirmed; when LogoutAsyncTask reports that it
			// has finished, the welcome activity starts and the host activity is finished.
			logoutLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						new LogoutConfirmationDialg(getActivity(),
								new LogoutConfirmationListener() {

									@Override
									public void logoutConfirmed() {
										try {
											new LogoutAsyncTask(getActivity(),
													new NotifyLogoutFinished() {

														@Override
														public void notifyLogoutFinished() {
															startActivity(new Intent(
																	getActivity(),
																	WelcomeFragmentActivity.class));
															getActivity()
																	.finish();
														}
													}).execute(new Void[] { null });
										} catch (Exception e) {
											KGoalLogger.logHandledException(e);
										}
									}
								}).show();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :"
								+ e.toString());
						e.printStackTrace();
					}
				}
			});

			SharedPreferencesManager prefsManager = SharedPreferencesManager
					.getInstance(getActivity());
			RegularCustomTextView loginMailTextView = (RegularCustomTextView) view
					.findViewById(R.id.txt_login_mail);
			loginMailTextView.setText(prefsManager.getLoginUserEmail());

			initGoalsSpinnerAdapter(view);
			initLanguageSpinnerAdapter(view);

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :" + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * The spinner position and the stored language share one index, so the order of the options
	 * array must match the saved values.
	 */
	private void initLanguageSpinnerAdapter(View view) {
		try {
			final SharedPreferencesManager prefsManager = SharedPreferencesManager
					.getInstance(getActivity());
			final Spinner languageSpinner = (Spinner) view
					.findViewById(R.id.language_spinner);
			String[] languageList = CommonMethods.getLanguageOptionsArray();
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.goals_spinner_item,
					languageList);
			languageSpinner.setAdapter(spinnerAdapter);
			languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int itemPosition, long id) {
					try {
						// The spinner position is saved as the language index (0 en to 5 de).
						prefsManager.saveLanguage(itemPosition);
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			int savedLanguage = prefsManager.getLanguage();
			languageSpinner.setSelection(savedLanguage);

			RelativeLayout spinnerLayout = (RelativeLayout) view
					.findViewById(R.id.spinner_layout_language);
			// Lets a tap anywhere on the surrounding row open the dropdown, not only a tap on the
			// spinner itself.
			spinnerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						languageSpinner.performClick();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Difficulty levels are stored 1-based while spinner positions are 0-based: choosing position
	 * 2 saves 3, and a saved 3 restores position 2.
	 */
	private void initGoalsSpinnerAdapter(View view) {
		try {
			final SharedPreferencesManager prefsManager = SharedPreferencesManager
					.getInstance(getActivity());
			final Spinner goalsSpinner = (Spinner) view
					.findViewById(R.id.goal_spinner);
			String[] goalsList = CommonMethods.getSpinnerOptionsArray();
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.goals_spinner_item,
					goalsList);
			goalsSpinner.setAdapter(spinnerAdapter);
			goalsSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int itemPosition, long id) {
							try {
								prefsManager
										.saveDifficultyLevel(itemPosition + 1);
							} catch (Exception e) {
								KGoalLogger.logHandledException(e);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			int savedGoal = prefsManager.getDifficultyLevel();
			goalsSpinner.setSelection(savedGoal - 1);

			// Same row-to-spinner forwarding as the language row.
			RelativeLayout spinnerLayout = (RelativeLayout) view
					.findViewById(R.id.spinner_layout);
			spinnerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						goalsSpinner.performClick();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
