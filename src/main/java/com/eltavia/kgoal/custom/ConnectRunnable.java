/*
 * Drives the connection to a KGoal Bluetooth device with retries and reports the outcome to a
 * listener. run asks the connector to connect to the address saved in shared preferences. Two
 * seconds later, checkStateRunnable tests the link: on failure it counts a retry and reposts this
 * runnable 3.5 s later, and on success, or once the count reaches MAX_TRIALS_NUM, it calls
 * notifyConnectionTrialsFinished. All timing goes through the supplied Handler, while progress
 * text reaches the connecting dialog on the activity's UI thread. An LE scan callback can instead
 * pick a device whose name starts with kgoal, save its address and enter the same check cycle.
 */
package com.eltavia.kgoal.custom;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.eltavia.dialog.ConnectingDialog;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.bluetooth.BluetoothFeedbackReceiver;
import com.eltavia.kgoal.listener.ConnectKgoalDeviceListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

/**
 * Thread to facilitate the bluetooth connection to achieve.
 */
public class ConnectRunnable implements Runnable {

    /**
     * Retries allowed after the first attempt; with 3, the device gets up to four connect calls
     * before failure is reported.
     */
    public static final int MAX_TRIALS_NUM = 3;
    /**
     * Retries already made; nothing in this class resets it, so reusing one instance continues the
     * count from where the last cycle stopped.
     */
    private int connectNumOfTimes = 0;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothConnector mBluetoothConnector;
    private Activity mActivity;
    /**
     * Sixty seconds in milliseconds, after which an enabled scan is stopped.
     */
    private static final long SCAN_PERIOD = 60000;
    private ConnectKgoalDeviceListener listener;
    private Context context;
    private Handler connectHandler;
    private ConnectingDialog connectingDialog;

    /**
     * A constructor for the Connect Runnable thread to create a new runnable thread.
     *
     * @param bluetoothConnector
     * @param context
     * @param connectHandler
     * @param listener
     * @param connectingDialog
     */
    public ConnectRunnable(BluetoothConnector bluetoothConnector, Context context,
                           Handler connectHandler, ConnectKgoalDeviceListener listener,
                           ConnectingDialog connectingDialog, Activity activity,
                           BluetoothFeedbackReceiver bluetoothFeedbackReceiver){
        this.context = context;
        this.connectHandler = connectHandler;
        this.mBluetoothConnector = bluetoothConnector;
        this.listener = listener;
        this.connectingDialog = connectingDialog;
        this.mActivity=activity;
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Method to scan for the KGoal device. When enabled, scanning is stopped automatically after a specified period.
     *
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The stop is scheduled before the scan starts, so scanning ends after SCAN_PERIOD
            // even if no matching device appears.
            connectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Uses the bluetooth to scan and find the KGoal device and connect to it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    try {
                        String deviceName = device.getName();
                        // Compared case-insensitively, so KGoal and KGOAL both match; a device
                        // without a name makes getName return null, the call throws, and the catch
                        // silently skips that result.
                        if(!deviceName.toLowerCase().startsWith("kgoal")) {
                            return;
                        }
                        // Stops scanning at the first match so further results do not trigger more
                        // connects.
                        scanLeDevice(false);
                    }
                    catch(Exception e) {
                        //do nothing
                        return;
                    }
                    try {
                        SharedPreferencesManager sharedMgr = SharedPreferencesManager.getInstance(mActivity);
                        // Stored first so that later retries through run target this same address.
                        sharedMgr.setDeviceAddress(device.getAddress());
                        mBluetoothConnector.connect(device.getAddress()); // Connect
                        connectHandler.postDelayed(checkStateRunnable, 2000);
                        // Zero retries means this is the first attempt, shown as connecting; later
                        // passes show reconnecting.
                        if (connectNumOfTimes == 0) {
                            setConnectingDialogMessage("Connecting, Please Wait");
                        } else {
                            setConnectingDialogMessage("Reconnecting, Please Wait");
                        }
                    }
                    catch(Exception e){
                        KGoalLogger.logHandledException(e);
                    }
                }
            };

    /**
     * This thread would check the current connection state of the KGoal device and return status to the listener.
     */
    private Runnable checkStateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean isConnected = mBluetoothConnector.checkDeviceConnectionState(false);
                String connectionMessage = "Connection Request " + (isConnected? "Succeeded" : "Failed");
                setConnectingDialogMessage(connectionMessage);

                // Trace with MAX_TRIALS_NUM 3: checks at counts 0, 1 and 2 fail and repost; the
                // check at count 3 reports false after four connect calls in total. Success at any
                // count reports true at once.
                if (isConnected || connectNumOfTimes >= MAX_TRIALS_NUM) {
                    listener.notifyConnectionTrialsFinished(isConnected);
                } else {
                    connectNumOfTimes ++;
                    // Reposting the outer instance runs connect again with the raised counter, 3.5
                    // s after this check.
                    connectHandler.postDelayed(ConnectRunnable.this, 3500);
                }
            }
            catch(Exception ex){
                KGoalLogger.logHandledException(ex);
            }
        }
    };

    /**
     * Implement the runnable thread.
     */
    @Override
    public void run() {
        try {
            SharedPreferencesManager manager = SharedPreferencesManager.getInstance(context);
            // Uses whatever address was stored last, for example by the scan callback.
            mBluetoothConnector.connect(manager.getDeviceAddress()); // Connect
            connectHandler.postDelayed(checkStateRunnable, 2000);
            if (connectNumOfTimes == 0) {
                setConnectingDialogMessage("Connecting, Please Wait");
            } else {
                setConnectingDialogMessage("Reconnecting, Please Wait");
            }
        }
        catch(Exception ex){
            KGoalLogger.logHandledException(ex);
        }
    }

    /**
     * Messages already posted read this field when they run, so they go to the newest dialog.
     */
    public void setConnectingDialog(ConnectingDialog connectingDialog) {
        this.connectingDialog = connectingDialog;
    }

    private void setConnectingDialogMessage(final String dialogMessage) {
        // Scan results and handler tasks need not arrive on the UI thread, so every dialog update
        // is moved onto it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    connectingDialog.setMessage(dialogMessage);
                } catch (Exception e) {
                    KGoalLogger.logHandledException(e);
                }
            }
        });
    }
}
