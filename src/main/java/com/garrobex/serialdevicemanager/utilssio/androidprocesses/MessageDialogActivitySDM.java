/*
 * Dialog-style screen that shows the "dialog_message" text from its intent with an OK button that
 * closes it. A later intent delivered to the same instance either replaces the message or closes
 * the screen when "is_finish" is true. The public static isActive flag is true from onStart until
 * onStop.
 */
package com.garrobex.serialdevicemanager.utilssio.androidprocesses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.serialmagic.gears.MainBroadcastActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class MessageDialogActivitySDM extends MainBroadcastActivity {
    /**
     * Static, so it is shared by all instances; any instance's onStop sets it false.
     */
    public static boolean isActive = false;

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_conformation_dialog);

        SdmHandler.gLogger.putt("MessageDialogActivitySDM.onCreate\n");

        setupActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdmHandler.gLogger.putt("MessageDialogActivitySDM.onNewIntent\n");

        // Runs the same setup as onCreate, so a reused instance shows the new message or closes.
        setupActivity(intent);
    }

    private void setupActivity(Intent intent) {
        final boolean isFinish = intent.getBooleanExtra("is_finish", false);
        // When "is_finish" is true, the screen closes without touching the views.
        if (isFinish == true) {
            SdmHandler.gLogger.putt("MessageDialogActivitySDM.finish1\n");
            finish();
        } else {
            updateUI(intent);
        }
    }

    // get custom message string, add it to dialog, and set up onCLick to finish
    private void updateUI(Intent intent) {
        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        Button button = (Button) findViewById(R.id.btnOk);
        // The listener is set again on each update; OK only closes the screen.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String message = intent.getStringExtra("dialog_message");
        // With no message extra, the screen closes rather than showing an empty dialog.
        if (message != null) {
            tvMessage.setText(message);
        } else {
            SdmHandler.gLogger.putt("MessageDialogActivitySDM.finish2\n");
            finish();
        }
    }
}
