/*
 * Lets the user start a Bluetooth LE scan for a KGoal device, then moves on to the main tabs
 * screen once the connector reports a samples-state check. A click on the pair button gets the
 * BluetoothConnector on first use, passing this activity as the activity, the feedback receiver
 * and the connection listener, and then starts scanning. The same scan call runs again after the
 * user enables Bluetooth through the REQUEST_ENABLE_BT result. On a disconnect callback the
 * connector is torn down, rebuilt and optionally asked to reconnect. The remaining listener
 * callbacks have empty bodies.
 */
package com.eltavia.kgoal.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dd.processbutton.iml.SubmitProcessButton;
import com.dd.sample.utils.ProgressGenerator;
import com.eltavia.kgoal.AppFragmentActivity;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.TabsActivity;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.bluetooth.BluetoothFeedbackReceiver;
import com.eltavia.kgoal.listener.ConnectionSucceededListener;

public class PairKGoalDeviceActivity extends AppFragmentActivity implements ProgressGenerator.OnCompleteListener,
        BluetoothFeedbackReceiver, ConnectionSucceededListener {

    private final String LOG_TAG = PairKGoalDeviceActivity.class.getSimpleName();

    /**
     * Null until the first pair click assigns it; the disconnect callback replaces it only when it
     * is already set.
     */
    private BluetoothConnector mBLEConnector;

    /**
     * Built with this activity as its completion listener, so its completion reports arrive at
     * onComplete.
     */
    public final ProgressGenerator progressGenerator = new ProgressGenerator(this);
    public SubmitProcessButton pairButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Must come before setContentView, because Android rejects a window feature request
            // once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_pair_kgoal_device);
            pairButton = (SubmitProcessButton) findViewById(R.id.screen_pair_device_pair_kgoal_button_pair_kgoal);
            // Pair KGoal device button clicked action
            pairButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Keeps the existing connector on later clicks, so only the first tap
                        // calls getInstance and every tap restarts the scan.
                        if (null == mBLEConnector) {
                            mBLEConnector = BluetoothConnector.getInstance(PairKGoalDeviceActivity.this, PairKGoalDeviceActivity.this, PairKGoalDeviceActivity.this);
                        }
                        mBLEConnector.scanLeDevice(BluetoothConnector.START_SCANNING, true);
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onComplete() {
        Toast.makeText(this, "Finished Scanning", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan restarts only for REQUEST_ENABLE_BT with RESULT_OK. Other results are passed to
        // super and ignored.
        if (requestCode == BluetoothConnector.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            mBLEConnector.scanLeDevice(BluetoothConnector.START_SCANNING, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reattaches this activity and its listeners to the connector when the screen returns
            // to the foreground; any exception is logged both to the crash logger and to Logcat.
            mBLEConnector.setConnectorActivityAndListeners(this, this, this);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + " onResume: "
                    + e.toString());
        }
    }

    /**
     * Opens TabsActivity and finishes this screen, so pressing Back on the tabs does not return to
     * pairing.
     */
    private void launchApp() {
        try {
            final Intent appHomeScreen = new Intent(PairKGoalDeviceActivity.this, TabsActivity.class);
            startActivity(appHomeScreen);
            finish();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + " launchApp: "
                    + e.toString());
        }
    }


    @Override
    public void bluetoothDeviceConnected() {
    }

    @Override
    public void bluetoothDeviceDisconnected(boolean resetConnectivity) {
        try {
            if (null != mBLEConnector) {
                // Order matters here: the old connector is fully disconnected before
                // BluetoothConnector.reset discards it, and only then is a fresh instance obtained
                // with this activity's listeners.
                mBLEConnector.fullDisconnectAndBluetoothConnectorReset(
                        mBLEConnector, this, this, false, true);
                BluetoothConnector.reset();//destroy bluetooth connector
                mBLEConnector = BluetoothConnector.getInstance(this,this,this);//create bluetooth connector
                // A reconnect is scheduled only when the disconnect asks for reset connectivity;
                // otherwise nothing further happens here.
                if(resetConnectivity){
                    mBLEConnector.scheduleConnectivityRequest();
                }
            }
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    @Override
    public void bluetoothDeviceReceivedDataInIntent(Intent intent) {

    }

    @Override
    public void notifyConnectionSuccess() {
    }

    @Override
    public void notifyGainValue(String gainText) {
    }

    @Override
    public void notifyMotorValue(boolean isArmState, int stateNum,
                                 String indicationText) {

    }

    @Override
    public void notifyConnectingDismissed() {

    }

    @Override
    public void notifyRequestGainStarted() {

    }

    @Override
    public void notifyRequestGainEnded() {

    }

    @Override
    public void notifyConnectionSucceeded() {
    }

    @Override
    public void notifyDisconnect() {

    }

    @Override
    public void notifySamplesStateCheckReceived(Boolean notificationState) {
        // Navigates away whatever notificationState holds, whether true, false or null, because
        // the value is never read.
        launchApp();
    }
}
