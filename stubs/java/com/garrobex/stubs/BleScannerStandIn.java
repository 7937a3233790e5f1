package com.garrobex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth LE scanner (or another BLE peripheral, such as an iTag), played on
 * Robolectric's Bluetooth LE shadows: it advertises under the given address and name to every LE
 * scan started after it is made, accepts each GATT connection and shows its services, notifies the
 * bytes it is given (send), keeps the last bytes written to it (lastWrite) and can drop the link
 * with a GATT error. It computes nothing for the app.
 */
public class BleScannerStandIn {
    private final BluetoothDevice device;

    public BleScannerStandIn(String address, String name, BluetoothGattService... services) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Advertises no scan record, at a fixed RSSI of -60.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        // accepted once the app holds the new connection
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
    }

    public static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** The device notifies data on its characteristic (the first one of this UUID). */
    public void send(String characteristic, byte[] data) {
        BluetoothGatt gatt = gatt();
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristic));
            if (c != null) {
                c.setValue(data);
                // Notifies even if the app never enabled notifications, which a real device would
                // not, and through the two-argument callback only.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
                return;
            }
        }
    }

    /** The last bytes written to the device (a characteristic or a descriptor). */
    public byte[] lastWrite() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    /** The link drops with a GATT error status (133 is GATT_ERROR). */
    public void gattError(int status) {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }
}
