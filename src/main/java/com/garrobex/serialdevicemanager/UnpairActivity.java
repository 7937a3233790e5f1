/*
 * Builds a tap-to-unpair list of bonded Bluetooth devices from two parallel lists that
 * fillBondedDevices refills together. onCreate warns when Bluetooth is off or the connect
 * permission is missing, then fills the list anyway, leaving it empty in those cases. A tap opens
 * confirmUnpair, whose OK calls removeBond through reflection, logs the outcome and refills the
 * list.
 */
package com.garrobex.serialdevicemanager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.util.ArrayList;

/**
 * Lists the devices bonded to the phone; a tap, once confirmed, unpairs the device. The caller
 * (DeviceListActivity) refills its paired list when this screen returns, whatever the result.
 */
public class UnpairActivity extends MainBroadcastActivity {

    /**
     * Kept in the same order as rows, so a list position is also the index of the tapped device.
     */
    ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();
    ArrayList<String> rows = new ArrayList<>();
    /**
     * Wraps rows directly, so refilling rows and notifying is enough to redraw the list.
     */
    ArrayAdapter<String> adapter;
    BluetoothAdapter bluetoothAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_simple_list_sdm);
        setTitle(R.string.unpair_devices_sdm);
        ((TextView) findViewById(R.id.tvListHint)).setText(R.string.tap_to_unpair_sdm);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView listView = findViewById(R.id.lvDevices);
        listView.setAdapter(adapter);
        // The position indexes bondedDevices because the adapter shows rows, which are filled in
        // the same order.
        listView.setOnItemClickListener((parent, view, position, id) -> confirmUnpair(bondedDevices.get(position)));

        bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            ToastSdm.toastInfo(this, R.string.bluetooth_is_not_available_sdm, Toast.LENGTH_SHORT);
        } else if (!CheckPermissionsBluetooth.hasBluetoothConnectPermissions(this)) {
            ToastSdm.toastInfo(this, R.string.permission_denied_sdm, Toast.LENGTH_SHORT);
        }
        // The list is filled even after a warning, in which case it stays empty.
        fillBondedDevices();
        // Set at once, so leaving with back also returns RESULT_OK.
        setResult(RESULT_OK);
    }

    @SuppressLint("MissingPermission")
    private void fillBondedDevices() {
        bondedDevices.clear();
        rows.clear();
        // The checks are repeated here because the refill after an unpair runs without onCreate's
        // checks.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && CheckPermissionsBluetooth.hasBluetoothConnectPermissions(this)) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                bondedDevices.add(device);
                // A device whose name cannot be read shows as "null" above its address.
                rows.add(device.getName() + "\n" + device.getAddress());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("MissingPermission")
    private void confirmUnpair(BluetoothDevice device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.unpair_device_sdm, device.getName(), device.getAddress()));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // removeBond is hidden from apps, so it is reached by reflection.
            try {
                // The value removeBond returns is logged as it is, and any failure of the call is
                // logged instead.
                Object removed = device.getClass().getMethod("removeBond").invoke(device);
                SdmHandler.gLogger.putt("UnpairActivity.removeBond[%s]: %s\n", device.getAddress(), removed);
            } catch (Exception e) {
                SdmHandler.gLogger.putt("UnpairActivity.removeBond[%s] failed: %s\n", device.getAddress(), e.toString());
            }
            // The list is refilled after success or failure, so it shows the bonds as they now
            // stand.
            fillBondedDevices();
        });
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
