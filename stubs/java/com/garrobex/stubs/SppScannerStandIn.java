package com.garrobex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth SPP barcode scanner, played on Robolectric's Bluetooth shadows: a
 * bonded device of the given address and name whose RFCOMM socket delivers the bytes the scanner
 * sends (send) and keeps what the app writes to it (received). It computes nothing for the app.
 */
public class SppScannerStandIn {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothSocket socket;

    public SppScannerStandIn(String address, String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands this one socket to every RFCOMM connect
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    /** The scanner sends bytes (a scan) over the link. */
    public void send(byte[] data) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(data);
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** What the app has written to the scanner so far. */
    public byte[] received() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        int n = sink.read(data, 0, data.length);
        return n == data.length ? data : new byte[0];
    }
}
