/*
 * Writes the address typed into the screen's text field to whichever NFC tag reaches it through
 * foreground dispatch, which is on only between onResume and onPause. Each tag delivered to
 * onNewIntent starts a fresh attempt: the address is validated, written as one NDEF text record,
 * and the outcome is logged and shown in a toast. The screen stays open for another try.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

/**
 * Writes a scanner's Bluetooth address, typed by the user, as an NDEF text record to the next NFC
 * tag held to the phone, so that NFCBLEConnect can later connect the scanner from that tag.
 */
public class NFCBLEConnectSetup extends MainBroadcastActivity {

    NfcAdapter nfcAdapter;
    EditText macEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_ble_connect_sdm);
        ((TextView) findViewById(R.id.tvNfcMessage)).setText(R.string.nfc_tap_tag_to_write_sdm);
        macEdit = findViewById(R.id.etNfcMac);
        macEdit.setVisibility(android.view.View.VISIBLE);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            ToastSdm.toastInfo(this, R.string.nfc_not_available_sdm, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NFCBLEConnect.enableTagDispatch(this, nfcAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The address is upper-cased and checked before the tag is touched, so with an invalid
        // address nothing is written and the screen keeps waiting for the next tag.
        String mac = macEdit.getText().toString().trim().toUpperCase();
        if (!UtilsSDM.validateMAC(mac)) {
            ToastSdm.toastInfo(this, R.string.enter_correct_bluetooth_addr, Toast.LENGTH_LONG);
            return;
        }
        boolean written = false;
        // A tag without NDEF support, or an intent with no tag extra, skips the write and is
        // reported as not written.
        Ndef ndef = tag != null ? Ndef.get(tag) : null;
        if (ndef != null) {
            try {
                ndef.connect();
                // One text record with language "en" replaces the tag's message; NFCBLEConnect
                // reads it back as the address by skipping the status byte and the language code.
                ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord("en", mac)));
                written = true;
            } catch (Exception e) {
                SdmHandler.gLogger.putt("NFCBLEConnectSetup. write failed: %s\n", e.toString());
            } finally {
                // The tag is closed whether or not the write succeeded, and errors from close are
                // dropped so the result toast still shows.
                try { ndef.close(); } catch (Exception ignored) { }
            }
        }
        SdmHandler.gLogger.putt("NFCBLEConnectSetup. write %s: %B\n", mac, written);
        ToastSdm.toastInfo(this, written ? R.string.nfc_tag_written_sdm : R.string.nfc_tag_not_written_sdm, Toast.LENGTH_LONG);
    }
}
