package com.garrobex.serialdevicemanager;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Waits for an NFC tag and returns the text of its first NDEF record (the scanner's Bluetooth
 * address, written by NFCBLEConnectSetup) as the "NFC_RESULT" extra with RESULT_OK.
 * DeviceManagerActivity accepts "AABBCCDDEEFF" or "AA:BB:CC:DD:EE:FF" and connects over BLE.
 */
public class NFCBLEConnect extends MainBroadcastActivity {

    public static final String EXTRA_NFC_RESULT = "NFC_RESULT";

    NfcAdapter nfcAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_ble_connect_sdm);
        ((TextView) findViewById(R.id.tvNfcMessage)).setText(R.string.nfc_tap_tag_to_connect_sdm);
        // Canceled unless a tag with text arrives.
        setResult(RESULT_CANCELED);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // No NFC hardware, or NFC switched off: the screen closes at once.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            ToastSdm.toastInfo(this, R.string.nfc_not_available_sdm, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableTagDispatch(this, nfcAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String text = readNdefText(intent);
        SdmHandler.gLogger.putt("NFCBLEConnect. tag text: %s\n", text);
        // A tag with no NDEF message gives null. The screen stays open for the next tag.
        if (text != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_NFC_RESULT, text);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /** While the activity is in front, every tag comes to it (onNewIntent) and not to other apps. */
    static void enableTagDispatch(MainBroadcastActivity activity, NfcAdapter adapter) {
        if (adapter == null) return;
        // SINGLE_TOP makes the tag intent reach this running instance through onNewIntent instead
        // of starting a new one.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system adds the tag extras to this intent, so it must stay mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Null filters and tech lists mean every tag is dispatched here.
        adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, flags), null, null);
    }

    /** Text of the first record of the tag's first NDEF message, or null when the tag holds none. */
    static String readNdefText(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) return null;
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) return null;
        NdefRecord record = records[0];
        byte[] payload = record.getPayload();
        // The length check keeps the status byte read inside an empty payload's bounds.
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // Text record: status byte (bit 7 = UTF-16, bits 0-5 = language code length), language, text.
            int start = 1 + (payload[0] & 0x3F);
            return new String(payload, start, payload.length - start,
                    (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16).trim();
        }
        // Any other record: the whole payload is read as UTF-8.
        return new String(payload, StandardCharsets.UTF_8).trim();
    }
}
