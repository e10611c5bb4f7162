/*
 * Backs the device list of the devices dialog. The dialog adds each scanned device once, and every
 * row shows that device's name and address. A tap records the device for getSelectedDevice, which
 * stays null until a row is tapped.
 */
package com.eltavia.kgoal.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltavia.dialog.DevicesListDialog;
import com.eltavia.kgoal.R;

import java.util.ArrayList;

/**
 * The Bluetooth LE devices found by DevicesListDialog. A tap on a row selects its device.
 */
public class BLEDevicesAdapter extends BaseAdapter {

	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private final LayoutInflater inflater;
	private BluetoothDevice selectedDevice;

	public BLEDevicesAdapter(Context context, DevicesListDialog dialog) {
		this.inflater = LayoutInflater.from(context);
	}

	public void addDevice(BluetoothDevice device) {
		// contains relies on BluetoothDevice.equals, which compares hardware addresses, so a
		// device seen in several scan results gets only one row.
		if (!devices.contains(device)) {
			devices.add(device);
		}
	}

	public BluetoothDevice getSelectedDevice() {
		return selectedDevice;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.listitem_device, parent, false);
		final BluetoothDevice device = devices.get(position);
		((TextView) row.findViewById(R.id.device_name)).setText(device.getName());
		((TextView) row.findViewById(R.id.device_address)).setText(device.getAddress());
		// The listener is set on every bind, because a recycled row would otherwise still select
		// the device it showed before.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedDevice = device;
			}
		});
		return row;
	}
}
