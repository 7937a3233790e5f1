/*
 * Asks the user to confirm a tag lock and returns the chosen command to the caller in the result
 * intent under "payload". For devices that ScannerHandler reports as RS4 (from the device_name
 * extra), the memory-bank spinner is hidden, a warning is shown and an empty payload is returned.
 * For other devices, the selected bank, EPC, TID or USER, picks a fixed hex payload. The result
 * stays RESULT_CANCELED unless the user confirms a lock. Opening and closing are reported through
 * CallbacksSender.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

public class LockTagActivity extends MainBroadcastActivity {

    Spinner memBankSpinner;
    TextView messageView;

    /**
     * The result is set before finish so the caller receives RESULT_OK together with the payload.
     */
    private void finishWithPayload(String cstItem) {
        Intent intent = new Intent();
        intent.putExtra("payload", cstItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void confirmLockMemBank(final String memBank) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle(getString(R.string.lock_cmd_protect_from_writting_mem_bank_sdm) + memBank);
        b.setMessage(getString(R.string.are_you_sure_sdm));
        b.setPositiveButton(getString(R.string.lock_sdm), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("Lock pressed\n");
                // Only these three bank names produce a result; any other spinner text closes the
                // dialog and leaves the activity open with RESULT_CANCELED.
                switch (memBank) {
                    case "EPC":
                        finishWithPayload("0C03FF");
                        break;
                    case "TID":
                        finishWithPayload("0303FF");
                        break;
                    case "USER":
                        finishWithPayload("00C3FF");
                        break;
                }
            }
        });
        // Cancel only dismisses the dialog; the activity stays open for another choice.
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("Cancel pressed\n");
            }
        });
        AlertDialog dial = b.create();

        dial.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_tag_sdm);

        memBankSpinner = (Spinner)findViewById(R.id.lock_mem_bank);
        messageView = (TextView)findViewById(R.id.tvMsg);
        final String deviceName = getIntent().getStringExtra("device_name");

        Button button = (Button) findViewById(R.id.button_lock_tag);
        if(deviceName != null && ScannerHandler.isDeviceRS4(deviceName)){
            messageView.setText("LOCK tag command will prevent future writing of tags user memory");
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The RS4 check runs again on each click, using the device name captured in
                // onCreate.
                if(deviceName != null && ScannerHandler.isDeviceRS4(deviceName)){
                    confirmRs4Lock();
                }else {
                    String memBank = (String) memBankSpinner.getSelectedItem();
                    confirmLockMemBank(memBank);
                }
            }
        });

        // Default result, so leaving without confirming returns RESULT_CANCELED; only
        // finishWithPayload replaces it.
        setResult(Activity.RESULT_CANCELED);

        // Paired with onShowActivity(6, 0) in onDestroy; the second argument is 1 while the
        // activity is shown.
        CallbacksSender.getInstance().onShowActivity(6, 1);

        if(deviceName != null && ScannerHandler.isDeviceRS4(deviceName)) {
            memBankSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbacksSender.getInstance().onShowActivity(6, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void confirmRs4Lock() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle("After LOCK, user memory of the chip can't be written");
        b.setMessage(getString(R.string.are_you_sure_sdm));
        b.setPositiveButton(getString(R.string.lock_sdm), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("showRS4Prompt Lock pressed\n");
                // The RS4 lock returns an empty payload, with no memory-bank code.
                finishWithPayload("");
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("showRS4Prompt Cancel pressed\n");
            }
        });
        AlertDialog dial = b.create();

        dial.show();
    }
}
