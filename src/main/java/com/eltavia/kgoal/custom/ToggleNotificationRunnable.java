/*
 * Drives a timed loop that switches pressure notifications on a Bluetooth connector and waits to
 * see whether samples arrive. Each run() reads pressure data, applies the current on/off state one
 * second later, and two seconds after run() the check runnable looks at the count that
 * notificationSampleReceived() builds up. If fewer than eight samples came and no stop was asked
 * for, the state is flipped and run() is posted again while cycleStateNum and cyclesCount step
 * forward. Otherwise, or when the cycles run out, the listener gets the final state, whether
 * samples arrived, and the stop flag. Every delay goes through one Handler, and the posted
 * callbacks share these counters.
 */
package com.eltavia.kgoal.custom;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.eltavia.dialog.ConnectingDialog;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.listener.DeviceDisconnectedListener;
import com.eltavia.kgoal.listener.NotificationCyclesEndedListener;

public class ToggleNotificationRunnable implements Runnable {


	/**
	 * Holds NOTIFICATION_TURNED_ON or NOTIFICATION_TURNED_OFF, and it is only ever compared with
	 * OFF, so any nonzero value passed in counts as on.
	 */
	private int notificationTurnedOn;
	private int cyclesCount;
	public static final int NOTIFICATION_CYCLES_COUNT = 5;
	public static final int NOTIFICATION_TURNED_ON = 1;
	public static final int NOTIFICATION_TURNED_OFF = 0;
	private BluetoothConnector mBluetoothConnector;
	private Handler notificationHandler; 
	private NotificationCyclesEndedListener listener; 
	/**
	 * Step within the current cycle, from 0 to 3; at 3 the cycle ends and cyclesCount moves on.
	 */
	private int cycleStateNum; 
	private ConnectingDialog connectingDialog = null;
	private Activity mActivity;
	/**
	 * Set back to zero at each run(), so each check counts only the samples from that attempt.
	 */
	private int receivedNotificationNum;
	private Boolean stopNotification = false;
	
	private DeviceDisconnectedListener deviceDisconnectedListener = null;
	
	private Runnable notificationStateCheckRunnable = new Runnable() {
		
		public void run() {	
			try{
				mActivity.runOnUiThread(new Runnable() {
					
					public void run() {
						try{
							connectingDialog.setMessage("Change Notification State to be " + notificationTurnedOn + ", connectivity cycle number is " + (cyclesCount+1));
						} catch (Exception ex){
							KGoalLogger.logHandledException(ex);
						} 
					}
				});
				
				Log.i("", "notification received samples num is " + receivedNotificationNum);
				// Eight or more samples, or a stop request, ends the loop with the
				// samples-received flag set to true.
				if ((receivedNotificationNum < 8) && (!stopNotification)){
					
					// Starting from zero counters, steps 0, 1 and 2 flip the state and retry, step
					// 3 starts the next cycle, and once cyclesCount is 5 at step 3 the loop ends
					// with the flag false.
					if (cycleStateNum < 3){
						reverseNotificationTurnedOn();
						cycleStateNum++;
						notificationHandler.postDelayed(ToggleNotificationRunnable.this, 1000);
					} else {
						if (cyclesCount < ToggleNotificationRunnable.NOTIFICATION_CYCLES_COUNT){
							cyclesCount++;
							cycleStateNum = 0;
							reverseNotificationTurnedOn();
							notificationHandler.postDelayed(ToggleNotificationRunnable.this, 1000);
							
						} else {
							cyclesCount = 0;
							cycleStateNum = 0;
							listener.notifyCyclesEnded(notificationTurnedOn != ToggleNotificationRunnable.NOTIFICATION_TURNED_OFF, false, stopNotification); 
						}
					}
				} else {
					receivedNotificationNum = 0;
					listener.notifyCyclesEnded(notificationTurnedOn != ToggleNotificationRunnable.NOTIFICATION_TURNED_OFF, true, stopNotification); 
					
				}
			} catch (Exception ex){
				KGoalLogger.logHandledException(ex);
			}
		}
	};
	
	public ToggleNotificationRunnable(int cyclesCount, int cycleStateNum, BluetoothConnector bluetoothConnector, int notificationTurnedOn, 
			NotificationCyclesEndedListener listener, ConnectingDialog connectingDialog, Activity activity, 
			DeviceDisconnectedListener deviceDisconnectedListener) {
		super();
		this.cyclesCount = cyclesCount;
		this.cycleStateNum = cycleStateNum;
		this.mBluetoothConnector = bluetoothConnector;
		this.notificationTurnedOn = notificationTurnedOn;
		// This Handler binds to the Looper of the thread that builds this object, so that thread
		// must have one.
		this.notificationHandler = new Handler(); 
		this.listener = listener; 
		this.connectingDialog = connectingDialog;
		this.mActivity = activity;
		this.deviceDisconnectedListener = deviceDisconnectedListener;
	}
	
	private void reverseNotificationTurnedOn(){
		if (notificationTurnedOn == ToggleNotificationRunnable.NOTIFICATION_TURNED_OFF){ 
			notificationTurnedOn = ToggleNotificationRunnable.NOTIFICATION_TURNED_ON;
		} else {
			notificationTurnedOn = ToggleNotificationRunnable.NOTIFICATION_TURNED_OFF;
		}
	}
	
	public void run() {
		try{
			receivedNotificationNum = 0;
			this.switchNotificationState();
			this.notificationHandler.postDelayed(notificationStateCheckRunnable, 2000);
		} catch (Exception ex){
			KGoalLogger.logHandledException(ex);
		}
	}


	private void switchNotificationState() {
		this.mBluetoothConnector.readPressureData();			
		Runnable setNotificationStateRunnable = new Runnable() {
			public void run() {
				mBluetoothConnector.setPressureNotificationState(notificationTurnedOn != ToggleNotificationRunnable.NOTIFICATION_TURNED_OFF, cyclesCount);
			}
		};
		// The one-second delay makes the read come before the state change, and the check two
		// seconds after run() comes after both.
		this.notificationHandler.postDelayed(setNotificationStateRunnable, 1000);
	}

	

	public void resetNotificationCounters() {
		this.receivedNotificationNum = 0;
		this.cyclesCount = 0;
		this.cycleStateNum = 0;
	}


	public void notificationSampleReceived() {
		this.receivedNotificationNum++;
	}


	public void setStopNotification(Boolean stopNotification) {
		this.stopNotification = stopNotification;
	}
}
