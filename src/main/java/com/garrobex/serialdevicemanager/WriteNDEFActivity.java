/*
 * Builds one NDEF record from the spinner's record kind, the text encoded as UTF-8 and the MIME
 * text, then serialises it as a single-record NdefMessage. It also parses the start block from its
 * own field first. Any parse or build failure shows a toast and leaves the screen open for another
 * try. Only a fully built message ends the activity, with the bytes and offset in the result
 * intent.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.scanners.utils.NDEFRecordCreator;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.nio.charset.StandardCharsets;

/**
 * Builds a one-record NDEF message (record kind from NDEFRecordCreator, the text as its payload,
 * the MIME type for a MIME record) and returns it to SettingsFragment with RESULT_OK: the
 * message bytes as "ndefData" and the start block as "offset".
 */
public class WriteNDEFActivity extends AppCompatActivity {
    private Spinner recordTypeSpinner;
    private EditText mimeInput;
    private EditText dataInput;
    private EditText offsetInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_ndef_sdm);
        recordTypeSpinner = (Spinner) findViewById(R.id.spNdefRecordType);
        mimeInput = (EditText) findViewById(R.id.editNdefMime);
        dataInput = (EditText) findViewById(R.id.editNdefData);
        offsetInput = (EditText) findViewById(R.id.editNdefOffset);
        findViewById(R.id.btnWriteNdef).setOnClickListener(v -> writeNdef());
    }

    private void writeNdef() {
        int offset;
        try {
            // An empty or non-numeric offset shows the toast and returns before any record is
            // built. A negative number parses and is passed on as given.
            offset = Integer.parseInt(offsetInput.getText().toString());
        } catch (NumberFormatException e) {
            ToastSdm.toastInfo(this, getString(R.string.error_offset_empty_sdm), Toast.LENGTH_SHORT);
            return;
        }
        // The spinner entries are the names of NDEFMRecordType.
        NDEFRecordCreator.NDEFMRecordType type = NDEFRecordCreator.NDEFMRecordType.valueOf((String) recordTypeSpinner.getSelectedItem());
        // The payload is the UTF-8 encoding, so "héllo" gives 6 bytes, not 5.
        byte[] payload = dataInput.getText().toString().getBytes(StandardCharsets.UTF_8);
        byte[] ndefData;
        // Any exception from record creation or message serialisation lands in the catch. It is
        // logged with the chosen type and shown as a toast.
        try {
            NdefRecord record = NDEFRecordCreator.createNDEFRecord(this, type, payload, mimeInput.getText().toString());
            ndefData = new NdefMessage(record).toByteArray();
        } catch (Exception e) {
            SdmHandler.gLogger.putt("WriteNDEFActivity.writeNdef %s: %s\n", type, e.toString());
            ToastSdm.toastInfo(this, getString(R.string.error_ndef_sdm), Toast.LENGTH_SHORT);
            return;
        }
        SdmHandler.gLogger.putt("WriteNDEFActivity.writeNdef %s offset=%d\n", type, offset);
        // The caller reads the bytes under "ndefData" and the integer under "offset".
        setResult(RESULT_OK, new Intent().putExtra("ndefData", ndefData).putExtra("offset", offset));
        finish();
    }
}
