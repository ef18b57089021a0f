package com.dranoren.btcontroller.connect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranoren.btcontroller.R;

import java.util.ArrayList;

/**
 * One row per found device, in list order, so a row's position is its index in the list the
 * scan screen keeps. Each row shows the name (a placeholder when the device has none) and the
 * address.
 */
public class LeDeviceListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<BluetoothDevice> mLeDevices;

    public LeDeviceListAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        inflater = LayoutInflater.from(context);
        mLeDevices = devices;
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mLeDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bt_device_row, parent, false);
        }
        BluetoothDevice device = mLeDevices.get(position);
        String name = device.getName();
        TextView tvName = convertView.findViewById(R.id.bt_device_name);
        if (name == null || name.isEmpty()) {
            tvName.setText(R.string.bt_unknown_device);
        } else {
            tvName.setText(name);
        }
        ((TextView) convertView.findViewById(R.id.bt_device_address)).setText(device.getAddress());
        return convertView;
    }
}
