/*
 * Lets the user edit a tag ID and turns it into a serialized NDEF message that goes back to the
 * caller as the activity result. The box is prefilled from the device whose address arrives in the
 * intent. onCreate fills the box and wires the button, and cloneId checks the input, builds the
 * message and returns it.
 */
package com.garrobex.serialdevicemanager.ndef;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.scanners.utils.NDEFRecordCreator;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.nio.charset.StandardCharsets;

/**
 * Clones a tag ID onto another tag: the ID (at first the last one the device of the extra
 * "connected_device_address" holds) becomes an NDEF Text record, returned to SettingsFragment
 * with RESULT_OK as the message bytes in "ndefData".
 */
public class CloneIDNDEFActivity extends AppCompatActivity {
    private EditText idInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clone_id_ndef_sdm);
        idInput = (EditText) findViewById(R.id.editCloneId);
        SioDevice device = DeviceListSingleton.getInstance().getDevice(getIntent().getStringExtra("connected_device_address"));
        // When there is no device for the address or the device holds no tag ID, the box stays
        // empty for the user to type into.
        if (device != null && device.getTagID() != null) {
            idInput.setText(device.getTagID());
        }
        findViewById(R.id.btnCloneId).setOnClickListener(v -> cloneId());
    }

    private void cloneId() {
        // Trimmed so that an ID of only spaces counts as empty and is rejected: "  " gives length
        // 0.
        String id = idInput.getText().toString().trim();
        if (id.length() == 0) {
            ToastSdm.toastInfo(this, getString(R.string.no_tag_defined_sdm), Toast.LENGTH_SHORT);
            return;
        }
        byte[] ndefData;
        try {
            // The ID's UTF-8 bytes become the payload of a single Text record. If building the
            // record or the message throws, the error is logged and shown, no result is set, and
            // the activity stays open.
            ndefData = new NdefMessage(NDEFRecordCreator.createNDEFRecord(this,
                NDEFRecordCreator.NDEFMRecordType.TextRecord, id.getBytes(StandardCharsets.UTF_8), null)).toByteArray();
        } catch (Exception e) {
            SdmHandler.gLogger.putt("CloneIDNDEFActivity.cloneId: %s\n", e.toString());
            ToastSdm.toastInfo(this, getString(R.string.unable_to_clone_id), Toast.LENGTH_SHORT);
            return;
        }
        SdmHandler.gLogger.putt("CloneIDNDEFActivity.cloneId: %s\n", id);
        // The result carries the whole serialized message, not just the ID, and finish delivers it
        // to the caller's onActivityResult.
        setResult(RESULT_OK, new Intent().putExtra("ndefData", ndefData));
        finish();
    }
}
