/*
 * Adapts a list of DeviceSerializable to two-line list rows, with the name on top and the address
 * below.
 */
package com.garrobex.blelib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * NotifController's list rows: the device name over its address.
 */
class DeviceAdapter extends ArrayAdapter<DeviceSerializable> {

    DeviceAdapter(Context context, ArrayList<DeviceSerializable> devices) {
        // text1 is passed so the base class binds each item's toString there; getView then
        // overwrites both lines.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class reuses convertView when one is given, so only the two texts change per
        // row.
        View view = super.getView(position, convertView, parent);
        DeviceSerializable device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
