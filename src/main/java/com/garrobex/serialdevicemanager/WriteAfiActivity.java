/*
 * Reads a hex byte from a text field when the write button is pressed and checks that it fits in
 * 0..0xFF. It then puts the byte in a bundle and hands it to the shared DeviceHandler. An invalid
 * entry shows a toast and keeps the screen open; a valid one always closes it with RESULT_OK.
 */
package com.garrobex.serialdevicemanager;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

/**
 * Writes the AFI byte (2 hex digits) of an ISO15693 tag with the device of the extra
 * "connected_device_address" (Scanfob HF, NF4): it sends BluetoothService command 209 itself,
 * so SettingsFragment gets no data back.
 */
public class WriteAfiActivity extends AppCompatActivity {
    private EditText afiInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_afi_sdm);
        afiInput = (EditText) findViewById(R.id.editAfi);
        findViewById(R.id.btnWriteAfi).setOnClickListener(v -> writeAfi());
    }

    private void writeAfi() {
        int afi;
        try {
            // Parses with radix 16, so "1A" gives 26. Empty or non-hex text throws, and the -1 set
            // in the catch then fails the range check below.
            afi = Integer.parseInt(afiInput.getText().toString(), 16);
        } catch (NumberFormatException e) {
            afi = -1;
        }
        // Also rejects input that parses but falls outside one byte: "-5" gives -5 and "100" gives
        // 256, and both show the toast.
        if (afi < 0 || afi > 0xFF) {
            ToastSdm.toastInfo(this, getString(R.string.error_afi_sdm), Toast.LENGTH_SHORT);
            return;
        }
        String address = getIntent().getStringExtra("connected_device_address");
        SdmHandler.gLogger.putt("WriteAfiActivity [%s]: 0x%02X\n", address, afi);
        DeviceHandler deviceHandler = SdmSingleton.getInstance().getDeviceHandler();
        // With no handler, nothing is sent, yet the activity still finishes with RESULT_OK below.
        if (deviceHandler != null) {
            Bundle b = new Bundle();
            // The narrowing cast keeps the low eight bits, so 0xC2 is stored as the signed byte
            // -62.
            b.putByte("afi", (byte) afi);
            deviceHandler.command(209, 0, 0, address, b);
        }
        setResult(RESULT_OK);
        finish();
    }
}
