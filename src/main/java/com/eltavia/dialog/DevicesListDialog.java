/*
 * Scans for Bluetooth Low Energy devices and hands one to a SelectDeviceListener. The constructor
 * fetches the adapter and, only when one exists, creates the Handler, inflates the list and starts
 * a scan that a posted Runnable stops after SCAN_PERIOD. The scan callback keeps devices whose
 * name starts with "KGoal" in any letter case; a match stops scanning and, on the UI thread, is
 * added to the list and passed to onDeviceSelected, which notifies the listener and dismisses. The
 * OK button forwards the list adapter's selected device the same way; cancel stops scanning and
 * dismisses.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eltavia.kgoal.AppFragmentActivity;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.adapter.BLEDevicesAdapter;
import com.eltavia.kgoal.listener.SelectDeviceListener;

/**
 * opens a dialog that lists available BLE devices 
 */
public class DevicesListDialog extends Dialog {

	private BluetoothAdapter mBluetoothAdapter;
	private BLEDevicesAdapter mLeDeviceListAdapter;
	private Handler mHandler;
	
	// Stops scanning after 60 seconds.
	private static final long SCAN_PERIOD = 60000;

	private SelectDeviceListener listener;

	/**
	 * Must be an AppFragmentActivity, because the scan callback casts it to post work to the UI
	 * thread; any other context makes the cast throw into the callback's empty catch.
	 */
	private Context context;
	
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			try{
				//BLE Device Names that start with "KGoal" are relevant
				
				final String filterDeviceName = "KGoal"; 
				
				// getName can return null; the call below then throws and the empty catch drops
				// the device without notice.
				final String deviceName = device.getName();
				//check if the name starts with keyword "KGoal", ignoring case
				if (!deviceName.toLowerCase().startsWith(filterDeviceName.toLowerCase()))
				{
					return;
				}
				
				// Scanning stops as soon as a name matches; the timed stop posted at start still
				// runs later and calls stopLeScan again.
				scanLeDevice(false);
				
				// The lock covers only posting the Runnable; the list update itself runs later on
				// the UI thread, outside it.
				synchronized (mLeDeviceListAdapter){
					((AppFragmentActivity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLeDeviceListAdapter.addDevice(device);
							// Selecting here dismisses the dialog, so the notifyDataSetChanged on
							// the next line refreshes a list that is already closing.
							onDeviceSelected(device);
							mLeDeviceListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
			catch(Exception e){
			}
		}
	};

	
	public DevicesListDialog(Context context, SelectDeviceListener listener) {
		super(context, R.style.customDialog);
		try{
			this.context = context;
			this.listener = listener;
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			//if the bluetooth adapter is not available, skip the initialization
            if (mBluetoothAdapter != null) {

                //create a handler instance to be used in callback 
                mHandler = new Handler();

                inflateContentView();

                // Needs mHandler, which is created just above and only in this branch.
                scanLeDevice(true);
            }
		}
		catch(Exception e){
			KGoalLogger.logHandledException(e);
		}
	}

	/**inflate content view of this dialog
	 *
	 */
	private void inflateContentView(){
		try{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_devices_list, null, true);

			ListView devicesListView = (ListView) layout.findViewById(R.id.list_devices_list);
			mLeDeviceListAdapter = new BLEDevicesAdapter(context, this);
			devicesListView.setAdapter(mLeDeviceListAdapter);

			Button cancelBtn = (Button) layout.findViewById(R.id.no_button);

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						scanLeDevice(false);
						dismiss();
					}
					catch(Exception e){
						KGoalLogger.logHandledException(e);	
					}
				}
			});

			Button okBtn = (Button) layout.findViewById(R.id.yes_button);

			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes through onDeviceSelected, so the listener is notified and the dialog
					// dismissed, but the scan is not stopped here as it is in the cancel handler.
					BluetoothDevice device = mLeDeviceListAdapter.getSelectedDevice();
					onDeviceSelected(device);
				}
			});
			
			setContentView(layout);
		}
		catch(Exception e){
			KGoalLogger.logHandledException(e);			
		}
	}
	
	/**device selected callback
	 * @param device
	 */
	public void onDeviceSelected(BluetoothDevice device){
		try{
			//notify listener with the selected device object
			listener.onDeviceSelected(device);
			dismiss();
		}
		catch(Exception e){
			KGoalLogger.logHandledException(e);
		}
	}
	
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// A stop Runnable is posted on every enabling call and never removed, so it fires
			// SCAN_PERIOD (60000 ms) later even if scanning already ended.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);

			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}
	
	

}
