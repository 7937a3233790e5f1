/*
 * Lists the stored ignore list of device addresses and lets a tap drop one. loadIgnoredDevices
 * reads the addresses into ignoredAddresses, and fillRows builds a display row for each address at
 * the same index. A tap removes that index, writes the whole list back and rebuilds the rows.
 */
package com.garrobex.serialdevicemanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.util.ArrayList;

/**
 * Shows DeviceListActivity's ignore list (default prefs "ignore_size" and "ignore_addr_N"); a tap
 * takes a device off the list. DeviceListActivity reloads the list when this screen returns,
 * whatever the result.
 */
public class IgnoredDevicesListActivity extends MainBroadcastActivity {

    /**
     * This list keeps the same order as rows, so a row's position in the list view is also its
     * address's index here.
     */
    ArrayList<String> ignoredAddresses = new ArrayList<>();
    ArrayList<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_simple_list_sdm);
        setTitle(R.string.title_ignored_devices_list_sdm);
        ((TextView) findViewById(R.id.tvListHint)).setText(R.string.tap_to_remove_from_ignore_list_sdm);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView listView = findViewById(R.id.lvDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SdmHandler.gLogger.putt("IgnoredDevicesListActivity. remove %s from ignore list\n", ignoredAddresses.get(position));
            // Removing by position relies on rows mirroring this list, and the list is saved
            // before the rows are rebuilt so the preferences and the screen agree.
            ignoredAddresses.remove(position);
            saveIgnoredDevices();
            fillRows();
        });

        loadIgnoredDevices();
        fillRows();
        // The result is OK from the start, whether or not any address is removed.
        setResult(RESULT_OK);
    }

    // Same keys and layout as DeviceListActivity.loadIgnoredDevices/saveIgnoredDevices.
    private void loadIgnoredDevices() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no stored size the list is empty.
        int size = settings.getInt("ignore_size", 0);
        ignoredAddresses.clear();
        for (int i = 0; i < size; i++) {
            ignoredAddresses.add(settings.getString("ignore_addr_" + i, ""));
        }
    }

    private void saveIgnoredDevices() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt("ignore_size", ignoredAddresses.size());
        // Entries past the new size stay in the preferences but are never read, because loading
        // stops at ignore_size.
        for (int i = 0; i < ignoredAddresses.size(); i++) {
            editor.putString("ignore_addr_" + i, ignoredAddresses.get(i));
        }
        editor.apply();
    }

    /** One row per address, with the stored name when the SDM knows the device. */
    private void fillRows() {
        rows.clear();
        for (String address : ignoredAddresses) {
            SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
            // A known device with a name shows as two lines, the name and then the address; any
            // other entry shows the address alone.
            rows.add(device != null && device.getDeviceName() != null ? device.getDeviceName() + "\n" + address : address);
        }
        adapter.notifyDataSetChanged();
    }
}
