/*
 * Holds all kGoal Bluetooth state behind one instance. A main-thread Handler runs every delayed
 * step: the scan timeout, pairing, connect trials, the samples check and the motor read-back. A
 * broadcast receiver on the application context turns service and adapter broadcasts into calls on
 * the bound receiver and listener. Shared flags live in SharedPreferencesManager. Because
 * removeDataHandlerCallbacks clears that Handler, a new attempt or a reset cancels everything
 * pending. Event replies carry no request id, so mEventReadRequest records what the latest read
 * asked for.
 */
package com.eltavia.kgoal.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eltavia.dialog.ConnectingDialog;
import com.eltavia.dialog.ConnectionFailedDialog;
import com.eltavia.kgoal.KGoalGattServicesAttributes;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.application.KGoalApplication;
import com.eltavia.kgoal.custom.ConnectRunnable;
import com.eltavia.kgoal.custom.OnCharacteristicWriteRunnable;
import com.eltavia.kgoal.custom.PairDeviceRunnable;
import com.eltavia.kgoal.custom.ReadCharacteristicRunnable;
import com.eltavia.kgoal.custom.ToggleNotificationRunnable;
import com.eltavia.kgoal.listener.ConnectKgoalDeviceListener;
import com.eltavia.kgoal.listener.ConnectingDialogCancelListener;
import com.eltavia.kgoal.listener.ConnectionFailedListener;
import com.eltavia.kgoal.listener.ConnectionSucceededListener;
import com.eltavia.kgoal.listener.DeviceDisconnectedListener;
import com.eltavia.kgoal.listener.NotificationCyclesEndedListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.nweave.bluetooth.le.BluetoothLeService;

import java.util.UUID;

/**
 * App-wide link to the kGoal device. Screens take the single instance with getInstance and bind
 * themselves with setConnectorActivityAndListeners. The device is reached only through the
 * BluetoothLeService that KGoalApplication binds, whose broadcasts come back here.
 *
 * Connecting: a scan that finds the device pairs it (PairDeviceRunnable) and schedules a
 * connectivity request: ConnectRunnable connects and checks the link, then ToggleNotificationRunnable
 * turns pressure notifications on until 8 samples arrive, and the screens hear of the success.
 */
public class BluetoothConnector implements ConnectKgoalDeviceListener, NotificationCyclesEndedListener,
        DeviceDisconnectedListener, ConnectingDialogCancelListener, ConnectionFailedListener {

    private static final String LOG_TAG = BluetoothConnector.class.getSimpleName();

    public static final boolean START_SCANNING = true;
    public static final boolean DO_NOT_RESET_BLE_CONNECTIVITY = false;

    /**
     * Request code of the enable-Bluetooth dialog; the bound activity's onActivityResult receives
     * it with the user's answer.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * A scan ends after 60 s even when no kGoal device shows up.
     */
    private static final long SCAN_PERIOD = 60000;
    /**
     * A 5 s window with no pressure sample counts as a stalled stream.
     */
    private static final long SAMPLES_CHECK_PERIOD = 5000;
    /**
     * Pause between a motor command and the read of the motor state.
     */
    private static final long MOTOR_STATE_READ_DELAY = 500;
    private static final float PRESSURE_SCALING_FACTOR = 15;

    private static final UUID MAIN_SERVICE = UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_MAIN_DEVICE);
    private static final UUID STREAMING = UUID.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_STREAMING_DEVICE_DATA);
    private static final UUID CONTROL = UUID.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_CONTROL_DEVICE_VIBRATION_AND_SAMPLES);
    private static final UUID EVENT = UUID.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERSTIC_READ_DEVICE_EVENT_DATA_MOTOR_STATUS);
    private static final UUID DEVICE_INFORMATION = UUID.fromString(KGoalGattServicesAttributes.KGOAL_SERVICE_DEVICE_INFORMATION);
    private static final UUID FIRMWARE = UUID.fromString(KGoalGattServicesAttributes.KGOAL_CHARACTERISTIC_FIRMWARE_VERSION);

    // What the pending read of the event characteristic is for. A motor id is both the command byte
    // of the control characteristic and the index of that motor's strength in the event data.
    private static final int EVENT_READ_NONE = 0;
    private static final int MOTOR_PILLOW = 1;
    private static final int MOTOR_ARM = 2;
    private static final int EVENT_READ_GAIN = 3;

    /**
     * Set only by getInstance and cleared by reset or destroySingleton; pairDevice compares
     * against it to tell a dropped connector from the live one.
     */
    private static BluetoothConnector instance;

    /** Texts of the connecting dialog; null keeps the layout's own. */
    public String title, message, cancelMessage;

    private final KGoalApplication mApplication;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Main-looper Handler: work posted here runs on the UI thread whatever thread posts it, and
     * that is where the dialogs and receivers are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Owner of the dialogs and of the enable-Bluetooth request; setConnectorActivityAndListeners
     * never replaces it with null.
     */
    private Activity mActivity;
    private BluetoothFeedbackReceiver mBluetoothFeedbackReceiver;
    private ConnectionSucceededListener mConnectionSucceededListener;
    private ConnectingDialog mConnectingDialog;
    /**
     * Non-null only while a notification run started by notifyConnectionTrialsFinished is going;
     * sample broadcasts are forwarded to it.
     */
    private ToggleNotificationRunnable mToggleNotificationRunnable;
    /**
     * Guards against double registration and lets onReceive drop late broadcasts.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Set by scanLeDevice and consumed once by pairDevice.
     */
    private boolean mConnectFoundDevice = false;
    /**
     * Samples counted by onReceive since the last samples check; a zero at a check means the
     * stream stalled.
     */
    private int mSamplesSinceCheck = 0;
    private int mEventReadRequest = EVENT_READ_NONE;

    private BluetoothConnector(Activity activity, BluetoothFeedbackReceiver receiver, ConnectionSucceededListener listener) {
        // The cast requires the app's Application class to be KGoalApplication.
        mApplication = (KGoalApplication) activity.getApplication();
        BluetoothManager bluetoothManager = (BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        setConnectorActivityAndListeners(activity, receiver, listener);
        // Registered last, so broadcasts only reach a fully built instance.
        registerReceiver();
    }

    /**
     * The arguments are used only when the instance is created; callers bind themselves afterwards
     * with setConnectorActivityAndListeners.
     */
    public static BluetoothConnector getInstance(Activity activity, BluetoothFeedbackReceiver receiver,
                                                 ConnectionSucceededListener listener) {
        if (instance == null) {
            instance = new BluetoothConnector(activity, receiver, listener);
        } else {
            // TabsActivity unregisters the receiver on Back and on destroy while the instance stays.
            instance.registerReceiver();
        }
        return instance;
    }

    /**
     * Stops this instance's work and drops it, so the next getInstance builds a new one. The link
     * itself stays: it belongs to the app-wide service.
     */
    public static void reset() {
        if (instance != null) {
            // Pending callbacks go first, so a scan timeout or a connect trial cannot fire on the
            // dropped instance. The dialog goes last, and its dismissal still reaches the bound
            // receiver.
            instance.removeDataHandlerCallbacks();
            instance.scanLeDevice(false, false);
            instance.unregisterReceiver();
            instance.dismissConnectingDialog();
        }
        destroySingleton();
    }

    public static void destroySingleton() {
        // Only drops the reference. Unlike reset, it stops no scan, callback or receiver of the
        // old instance.
        instance = null;
    }

    /**
     * Percentage of the relative pressure: 1500 gives 100 at the neutral gain 500. A non-zero gain
     * stored for the saved device scales the divisor by gain / 500.
     */
    public static int evaluateDevicePressureAccordingToDeviceGainCharacteristics(int relativePressureVal, Context context) {
        // The integer result truncates toward zero; without a stored gain, 750 gives 50.
        int pressureValue = (int) (relativePressureVal / PRESSURE_SCALING_FACTOR);
        try {
            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
            String prefsConnectedDeviceGainStr = prefsManager.getFromPrefsKnowingKey("Gain" + prefsManager.getDeviceAddress());
            if (!"".equals(prefsConnectedDeviceGainStr)) {
                // A stored value that does not parse throws into the catch below, and the unscaled
                // result stands.
                float connectedDeviceGainValue = Float.parseFloat(prefsConnectedDeviceGainStr);
                // A zero gain keeps the unscaled value, since the divisor would be zero. Example:
                // gain 750 gives 15 * 1.5 = 22.5, so 1500 becomes 66; gain 250 gives 7.5, so 1500
                // becomes 200.
                if (connectedDeviceGainValue != 0) {
                    float divideByVal = PRESSURE_SCALING_FACTOR * (connectedDeviceGainValue / 500f);
                    pressureValue = (int) (relativePressureVal / divideByVal);
                }
            }
        } catch (Exception ex) {
            KGoalLogger.logHandledException(ex);
        }
        return pressureValue;
    }

    public void setConnectorActivityAndListeners(Activity activity, BluetoothFeedbackReceiver receiver,
                                                 ConnectionSucceededListener listener) {
        // A null activity keeps the previous one, so the dialogs keep an owner; the receiver and
        // listener are replaced even by null.
        if (activity != null) {
            mActivity = activity;
        }
        mBluetoothFeedbackReceiver = receiver;
        mConnectionSucceededListener = listener;
    }

    public void setFeedbackReceiver(BluetoothFeedbackReceiver receiver) {
        mBluetoothFeedbackReceiver = receiver;
    }

    /**
     * The bound receiver, or null while none is bound or while it is a screen that is finishing
     * (the pairing screen once it opened the tabs), so that such a screen hears nothing more.
     */
    private BluetoothFeedbackReceiver receiver() {
        if (mBluetoothFeedbackReceiver instanceof Activity && ((Activity) mBluetoothFeedbackReceiver).isFinishing()) {
            return null;
        }
        return mBluetoothFeedbackReceiver;
    }

    private BluetoothLeService getBleService() {
        return mApplication.getBluetoothLeService();
    }

    private SharedPreferencesManager prefs() {
        return SharedPreferencesManager.getInstance(mApplication);
    }

    // ============= Scanning, pairing and connecting ======================================

    /**
     * Scans for a device whose name starts with "kgoal" for up to 60 s. When Bluetooth is off the
     * user is asked to turn it on (request code 1). scanDevice: connect to the device found.
     */
    public void scanLeDevice(boolean enable, boolean scanDevice) {
        try {
            // Removing the pending stop first gives a restarted scan its full 60 s, and lets a
            // stop cancel the timeout.
            mHandler.removeCallbacks(mStopScanRunnable);
            if (!enable) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                return;
            }
            // With Bluetooth off the scan is not started here; it resumes only through the
            // BleTurnedOn flag that onBluetoothStateChanged handles.
            if (!checkBluetoothOnOffState(true)) {
                return;
            }
            mConnectFoundDevice = scanDevice;
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false, false);
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            // Devices without an advertised name are skipped. The prefix test is case-insensitive,
            // so names such as "KGoal 1" also match.
            if (name == null || !name.toLowerCase().startsWith("kgoal")) {
                return;
            }
            // Stopping at the first match means only that device is saved and paired.
            scanLeDevice(false, false);
            prefs().setDeviceName(name);
            // Pairing is posted to the main-thread Handler rather than run inside the scan
            // callback.
            mHandler.post(new PairDeviceRunnable(device, BluetoothConnector.this));
        }
    };

    /**
     * Saves the device and connects to it through the app-wide service, so the link outlives a
     * reset() of this connector (TabsActivity at start). After a scan of the live instance the
     * connectivity flow connects instead; a connector already dropped by reset() (the workouts scan
     * on it while the new one reconnects) only connects.
     */
    public void pairDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // The address is saved before either branch, because the connectivity flow connects to the
        // saved device and not to this object.
        prefs().setDeviceAddress(device.getAddress());
        if (mConnectFoundDevice && this == instance) {
            mConnectFoundDevice = false;
            scheduleConnectivityRequest();
        } else {
            connect(device.getAddress());
        }
    }

    public BluetoothDevice getSavedPrefsDevice() {
        String address = prefs().getDeviceAddress();
        // Builds the device from the stored address without scanning.
        return (address == null) ? null : mBluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Shows the connecting dialog and connects to the saved device: ConnectRunnable connects, checks
     * after 2 s and retries, then reports to notifyConnectionTrialsFinished.
     */
    public void scheduleConnectivityRequest() {
        try {
            // Clears earlier connect trials, toggling and samples checks, so two attempts never
            // run at once.
            removeDataHandlerCallbacks();
            // The dialog is created before the post, so ConnectRunnable gets the new dialog and
            // not an earlier, dismissed one.
            showConnectingDialog();
            mHandler.post(new ConnectRunnable(this, mApplication, mHandler, this, mConnectingDialog,
                    mActivity, mBluetoothFeedbackReceiver));
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    @Override
    public void notifyConnectionTrialsFinished(Boolean isConnectionSuccessful) {
        // A null result counts as failure.
        if (Boolean.TRUE.equals(isConnectionSuccessful)) {
            // Any earlier run is stopped, so only one toggler receives the sample broadcasts.
            stopNotificationCycles();
            mToggleNotificationRunnable = new ToggleNotificationRunnable(0, 0, this,
                    ToggleNotificationRunnable.NOTIFICATION_TURNED_ON, this, mConnectingDialog, mActivity, this);
            mHandler.post(mToggleNotificationRunnable);
        } else {
            // Gives the attempt up, so the next request starts a fresh connection.
            BluetoothLeService service = getBleService();
            if (service != null) {
                service.close();
            }
            dismissConnectingDialog();
            showConnectionFailedDialog();
        }
    }

    @Override
    public void notifyCyclesEnded(boolean notificationOn, boolean enoughSamples, boolean stopRequested) {
        // A stopped run also reports enough samples, so the stop is tested first.
        if (stopRequested) {
            return;
        }
        // Cleared so later samples are no longer forwarded to the finished run.
        mToggleNotificationRunnable = null;
        dismissConnectingDialog();
        // Both the screen receiver and the success listener are told, each one only when bound.
        if (enoughSamples) {
            BluetoothFeedbackReceiver receiver = receiver();
            if (receiver != null) {
                receiver.notifyConnectionSucceeded();
            }
            if (mConnectionSucceededListener != null) {
                mConnectionSucceededListener.notifyConnectionSuccess();
            }
        } else {
            showConnectionFailedDialog();
        }
    }

    private void stopNotificationCycles() {
        if (mToggleNotificationRunnable != null) {
            // The flag asks the running toggler to end. The field is cleared at once, so new
            // sample broadcasts no longer reach it.
            mToggleNotificationRunnable.setStopNotification(true);
            mToggleNotificationRunnable = null;
        }
    }

    @Override
    public void notifyCancelConnectivityFlow() {
        removeDataHandlerCallbacks();
        // Ends the attempt as failed trials do, so the link asked for does not come up later; a
        // link that is up already is reported as dropped by the user.
        boolean linkUp = checkDeviceConnectionState(false);
        // linkUp is read before close, because the close itself ends the link.
        BluetoothLeService service = getBleService();
        if (service != null) {
            service.close();
        }
        if (linkUp) {
            // Setting the manual flag first makes notifyDeviceDisconnected pass false, so the
            // screen does not ask to reconnect.
            prefs().setBleDisconnectedMannually(true);
            notifyDeviceDisconnected();
        }
        BluetoothFeedbackReceiver receiver = receiver();
        if (receiver != null) {
            receiver.notifyConnectingDismissed();
        }
    }

    @Override
    public void notifyRequestConnect() {
        scheduleConnectivityRequest();
    }

    private void showConnectingDialog() {
        try {
            // Dismissing first keeps one dialog at a time; the old dialog's dismissal also
            // notifies the receiver.
            dismissConnectingDialog();
            mConnectingDialog = new ConnectingDialog(mActivity, this);
            if (title != null) {
                mConnectingDialog.setTitleText(title);
            }
            if (message != null) {
                mConnectingDialog.setMessage(message);
            }
            if (cancelMessage != null) {
                mConnectingDialog.setCancelText(cancelMessage);
            }
            mConnectingDialog.show();
        } catch (Exception e) {
            // A dialog that cannot be shown is only logged, and the connection attempt still goes
            // ahead.
            KGoalLogger.logHandledException(e);
        }
    }

    private void dismissConnectingDialog() {
        try {
            // The receiver hears notifyConnectingDismissed only when a dialog was really showing,
            // so repeated calls notify it once.
            if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                mConnectingDialog.dismiss();
                BluetoothFeedbackReceiver receiver = receiver();
                if (receiver != null) {
                    receiver.notifyConnectingDismissed();
                }
            }
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    private void showConnectionFailedDialog() {
        try {
            new ConnectionFailedDialog(mActivity, this).show();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    public boolean connect(String address) {
        BluetoothLeService service = getBleService();
        // False when the service is not bound yet or when its connect call returns false.
        return service != null && service.connect(address);
    }

    public void disconnect() {
        BluetoothLeService service = getBleService();
        if (service != null) {
            service.disconnect();
        }
        // The receiver is told of the disconnect even when no service is bound.
        BluetoothFeedbackReceiver receiver = receiver();
        if (receiver != null) {
            receiver.notifyDisconnect();
        }
    }

    /**
     * True while the link is up. With performDisconnectCycle, a link that went down unheard (the
     * services flag is cleared on every disconnect heard) is reported as a disconnect now.
     */
    public boolean checkDeviceConnectionState(boolean performDisconnectCycle) {
        BluetoothLeService service = getBleService();
        // An unbound service counts as disconnected.
        int state = (service == null) ? BluetoothProfile.STATE_DISCONNECTED : service.getConnectionState();
        // Example: the link dropped while broadcasts were unregistered, so the flag is still true.
        // This call reports the drop, and notifyDeviceDisconnected clears the flag, so a second
        // call stays silent.
        if (performDisconnectCycle && state == BluetoothProfile.STATE_DISCONNECTED && prefs().getIsServicesDiscovered()) {
            notifyDeviceDisconnected();
        }
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Link lost: true asks the screen to reconnect, false follows a disconnect by the user.
     */
    @Override
    public void notifyDeviceDisconnected() {
        // Cleared first, so checkDeviceConnectionState(true) does not report this drop a second
        // time.
        prefs().setIsServicesDiscovered(false);
        // No samples come without a link, so a running toggler is stopped.
        stopNotificationCycles();
        BluetoothFeedbackReceiver receiver = receiver();
        if (receiver != null) {
            receiver.bluetoothDeviceDisconnected(!prefs().getBleDisconnectedMannually());
        }
    }

    /**
     * Turns notifications off first when asked, stops all pending work and closes the link. Callers
     * pass this connector as the first argument. keepConnectorBound: go on with the given activity
     * and receiver (false at the final teardown).
     */
    public void fullDisconnectAndBluetoothConnectorReset(BluetoothConnector bluetoothConnector, Activity activity,
                                                         BluetoothFeedbackReceiver receiver,
                                                         boolean switchNotificationState, boolean keepConnectorBound) {
        try {
            // Notifications are turned off while the service still has the link, that is, before
            // disconnect and close.
            if (switchNotificationState) {
                setPressureNotificationState(false, 0);
            }
            removeDataHandlerCallbacks();
            scanLeDevice(false, false);
            dismissConnectingDialog();
            BluetoothLeService service = getBleService();
            if (service != null) {
                service.disconnect();
                service.close();
            }
            // Cleared here so that a later checkDeviceConnectionState(true) does not report this
            // intended disconnect.
            prefs().setIsServicesDiscovered(false);
            if (keepConnectorBound) {
                setConnectorActivityAndListeners(activity, receiver, mConnectionSucceededListener);
            }
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    /**
     * Removes pending connect, read, scan-timeout and samples-check callbacks and stops the
     * notification toggling.
     */
    public void removeDataHandlerCallbacks() {
        // A null token removes everything on this Handler, including any work posted through
        // getSamplesCheckHandler.
        mHandler.removeCallbacksAndMessages(null);
        stopNotificationCycles();
    }

    // ============= Bluetooth radio ======================================

    public boolean checkBluetoothOnOffState(boolean requestEnable) {
        // A missing adapter counts as off.
        boolean enabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        if (!enabled && requestEnable) {
            // The user's answer comes back to mActivity's onActivityResult with REQUEST_ENABLE_BT.
            mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        return enabled;
    }

    /**
     * The state receiver finishes the cycle from the flags the caller saved: off with BleTurnedOff
     * turns it on again, on with BleTurnedOn scans. The second argument is always true.
     */
    public void turnBluetoothOnOff(boolean on, boolean cycle) {
        if (on) {
            mBluetoothAdapter.enable();
        } else {
            mBluetoothAdapter.disable();
        }
    }

    private void onBluetoothStateChanged(int state) {
        SharedPreferencesManager prefsManager = prefs();
        // Each flag is cleared before acting, so one state change triggers its step only once.
        // Example: with both flags saved, STATE_OFF turns Bluetooth on again, and the following
        // STATE_ON starts the scan saved in BleEnableScan and BleScanDevice.
        if (state == BluetoothAdapter.STATE_OFF && prefsManager.getBleTurnedOff()) {
            prefsManager.setBleTurnedOff(false);
            turnBluetoothOnOff(true, true);
        } else if (state == BluetoothAdapter.STATE_ON && prefsManager.getBleTurnedOn()) {
            prefsManager.setBleTurnedOn(false);
            scanLeDevice(prefsManager.getBleEnableScan(), prefsManager.getBleScanDevice());
        }
    }

    // ============= Pressure stream ======================================

    /**
     * Turns the pressure notifications on or off and keeps the state in the prefs. While they are
     * on, the samples check runs.
     */
    public void setPressureNotificationState(boolean on, int cycleNum) {
        Log.i(LOG_TAG, "pressure notifications " + on + ", cycle " + cycleNum);
        // The state is saved first, so the services-discovered broadcast can apply it to a link
        // that comes up later.
        prefs().saveReadNotificationState(on);
        enableNotification(on);
        // Removing the pending check before posting keeps a single check chain; cycleNum is only
        // logged.
        mHandler.removeCallbacks(mSamplesCheckRunnable);
        if (on) {
            // Counting restarts, so the first check measures only the time since notifications
            // went on.
            mSamplesSinceCheck = 0;
            mHandler.postDelayed(mSamplesCheckRunnable, SAMPLES_CHECK_PERIOD);
        }
    }

    public void enableNotification(boolean on) {
        BluetoothLeService service = getBleService();
        if (service != null) {
            service.setCharacteristicNotification(service.getCharacteristic(MAIN_SERVICE, STREAMING), on);
        }
    }

    /**
     * Reports a stalled stream: no sample in a whole period while notifications are on and the link
     * is up. Stops once they are off or the link is down.
     */
    private final Runnable mSamplesCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the chain.
            if (!prefs().getReadNotificationState() || !checkDeviceConnectionState(false)) {
                return;
            }
            BluetoothFeedbackReceiver receiver = receiver();
            // Example: at 10 samples a second about 50 arrive per window, so zero means the stream
            // stalled. The counter is reset even when no receiver is bound.
            if (mSamplesSinceCheck == 0 && receiver != null) {
                receiver.notifySamplesStateCheckReceived(false);
            }
            mSamplesSinceCheck = 0;
            mHandler.postDelayed(this, SAMPLES_CHECK_PERIOD);
        }
    };

    /**
     * Exposes the shared Handler and the check, so callers can post or remove the check
     * themselves.
     */
    public Handler getSamplesCheckHandler() {
        return mHandler;
    }

    public Runnable getSamplesCheckRunnable() {
        return mSamplesCheckRunnable;
    }

    public void readPressureData() {
        BluetoothLeService service = getBleService();
        if (service != null) {
            // The read is posted to the main-thread Handler, like the other characteristic work.
            mHandler.post(new ReadCharacteristicRunnable(service.getCharacteristic(MAIN_SERVICE, STREAMING), service));
        }
    }

    // ============= Control and event characteristics ======================================

    private BluetoothGattCharacteristic writeControl(byte[] value) {
        BluetoothLeService service = getBleService();
        // Null when no service is bound or the characteristic is not known; nothing is written
        // then.
        BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(MAIN_SERVICE, CONTROL);
        if (characteristic == null) {
            return null;
        }
        // The value is set on the characteristic before the write. Returning the characteristic
        // lets callers schedule a read-back only when a write went out.
        characteristic.setValue(value);
        service.writeCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Sampling command 00 03 01 0A: 10 samples per second.
     */
    public void setDeviceSamplesPerSecond() {
        // Bytes left unset stay zero, so only bytes 1 to 3 carry the command.
        byte[] newValue = new byte[18];
        newValue[1] = 0x03;
        newValue[2] = 0x01;
        newValue[3] = 0x0A;
        writeControl(newValue);
    }

    public void setArmVibration(boolean setVibrationOn, String peripheralAddress) {
        writeMotorCommand(MOTOR_ARM, setVibrationOn);
    }

    public void setPillowVibration(boolean setVibrationOn, String peripheralAddress) {
        writeMotorCommand(MOTOR_PILLOW, setVibrationOn);
    }

    /**
     * Motor command 00 0M 07 00 SS 00 00 96 00 64 (SS 05 on, 00 off), then the motor state is read
     * back from the event characteristic.
     */
    private void writeMotorCommand(int motor, boolean setVibrationOn) {
        byte[] newValue = new byte[18];
        newValue[1] = (byte) motor;
        newValue[2] = 0x07;
        newValue[4] = (byte) (setVibrationOn ? 0x05 : 0x00);
        newValue[7] = (byte) 0x96;
        newValue[9] = 0x64;
        BluetoothGattCharacteristic characteristic = writeControl(newValue);
        if (characteristic != null) {
            // The tag is set only after a write went out, so the read-back data goes to this
            // motor's index.
            mEventReadRequest = motor;
            mHandler.postDelayed(new OnCharacteristicWriteRunnable(characteristic, getBleService()), MOTOR_STATE_READ_DELAY);
        }
    }

    public void requestArmStateIndication(String peripheralAddress) {
        // The tag must be set before the read, so that the reply is routed as this motor's state.
        mEventReadRequest = MOTOR_ARM;
        readCharacteristic(MAIN_SERVICE, EVENT);
    }

    public void requestPillowStateIndication(String peripheralAddress) {
        mEventReadRequest = MOTOR_PILLOW;
        readCharacteristic(MAIN_SERVICE, EVENT);
    }

    /**
     * Reads the gain from the event characteristic; handleEventData stores and reports it.
     */
    public void requestKGoalHardwareGain() {
        // The flag and the started notice come before the read. If the read cannot start,
        // endGainRequest closes the request at once, so the screen does not wait.
        prefs().setIsRequestingGain(true);
        BluetoothFeedbackReceiver receiver = receiver();
        if (receiver != null) {
            receiver.notifyRequestGainStarted();
        }
        mEventReadRequest = EVENT_READ_GAIN;
        if (!readCharacteristic(MAIN_SERVICE, EVENT)) {
            endGainRequest();
        }
    }

    private void endGainRequest() {
        // Also clears the tag, so a reply that arrives later is ignored.
        mEventReadRequest = EVENT_READ_NONE;
        prefs().setIsRequestingGain(false);
        BluetoothFeedbackReceiver receiver = receiver();
        if (receiver != null) {
            receiver.notifyRequestGainEnded();
        }
    }

    public void requestFirmWareVersion() {
        readCharacteristic(DEVICE_INFORMATION, FIRMWARE);
    }

    private boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothLeService service = getBleService();
        // False when no service is bound or the read could not be started.
        return service != null && service.readCharacteristic(service.getCharacteristic(serviceUuid, characteristicUuid));
    }

    /**
     * Event data: [1] pillow and [2] arm motor strength, [3..4] gain (big-endian).
     */
    private void handleEventData(byte[] value) {
        int request = mEventReadRequest;
        // The tag is taken and cleared first, so each reply is handled once and event data that
        // nobody asked for is ignored.
        mEventReadRequest = EVENT_READ_NONE;
        BluetoothFeedbackReceiver receiver = receiver();
        if (request == EVENT_READ_GAIN) {
            // Masking with 0xff stops sign extension: bytes 0x01 and 0xF4 give 256 + 244 = 500,
            // while 0xF4 unmasked would be -12.
            String gain = String.valueOf(((value[3] & 0xff) << 8) | (value[4] & 0xff));
            // The gain is stored even with no receiver bound, under the same key that
            // evaluateDevicePressureAccordingToDeviceGainCharacteristics reads.
            prefs().saveToPrefsGivenKey("Gain" + prefs().getDeviceAddress(), gain);
            if (receiver != null) {
                receiver.notifyGainValue(gain);
            }
            endGainRequest();
        } else if (request != EVENT_READ_NONE && receiver != null) {
            boolean isArm = (request == MOTOR_ARM);
            // The state is the signed byte at the motor's index, passed on unmasked.
            int state = value[request];
            receiver.notifyMotorValue(isArm, state, (isArm ? "Arm" : "Pillow") + " motor: " + state);
        }
    }

    // ============= Broadcasts of the service and the adapter ======================================

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast already under way when the receiver was unregistered may still come.
            if (!mReceiverRegistered) {
                return;
            }
            try {
                String action = intent.getAction();
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    // A fresh link clears the manual flag, so a later drop asks the screen to
                    // reconnect.
                    prefs().setBleDisconnectedMannually(false);
                    if (receiver() != null) {
                        receiver().bluetoothDeviceConnected();
                    }
                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    notifyDeviceDisconnected();
                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    prefs().setIsServicesDiscovered(true);
                    // The sampling rate is written on every discovery, before the notification
                    // state is applied again.
                    setDeviceSamplesPerSecond();
                    // Notifications asked for before the link was up start now.
                    enableNotification(prefs().getReadNotificationState());
                } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                    // Only pressure samples count toward the samples check and the running
                    // toggler.
                    boolean isSample = intent.hasExtra(BluetoothLeService.RELATIVE_PRESSURE);
                    if (isSample) {
                        mSamplesSinceCheck++;
                        if (mToggleNotificationRunnable != null) {
                            mToggleNotificationRunnable.notificationSampleReceived();
                        }
                    } else if (EVENT.toString().equals(intent.getStringExtra("UUID"))) {
                        // Reached only for data whose UUID extra names the event characteristic;
                        // firmware and other reads skip handleEventData.
                        handleEventData(intent.getByteArrayExtra("VALUE"));
                    }
                    BluetoothFeedbackReceiver receiver = receiver();
                    if (receiver != null) {
                        // Every data broadcast, sample or not, also goes to the receiver.
                        receiver.bluetoothDeviceReceivedDataInIntent(intent);
                        if (isSample) {
                            receiver.notifySamplesStateCheckReceived(true);
                        }
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing state extra gives ERROR, which matches neither branch of
                    // onBluetoothStateChanged.
                    onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                }
            } catch (Exception e) {
                KGoalLogger.logHandledException(e);
            }
        }
    };

    private void registerReceiver() {
        if (mReceiverRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, so it keeps working across activity changes until
        // unregisterReceiver.
        mApplication.registerReceiver(mGattUpdateReceiver, intentFilter);
        mReceiverRegistered = true;
    }

    public void unregisterReceiver() {
        if (!mReceiverRegistered) {
            return;
        }
        // The flag is cleared before unregistering, so late broadcasts are dropped even if
        // unregistering throws.
        mReceiverRegistered = false;
        try {
            mApplication.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }
}
