package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

/**
 * The NF4 preferred data type (EPC/CSN). The NF4 reader posts what the device settings' post
 * format chooses and has no separate preferred type, so the screen says so and closes.
 */
public class NF4PreferedDataTypeActivitySDM extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("NF4PreferedDataTypeActivitySDM: not supported\n");
        ToastSdm.toastInfo(this, "Choose the posted data with the device's post format", Toast.LENGTH_LONG);
        // No layout is set, and the activity finishes before it is shown, leaving the default
        // canceled result.
        finish();
    }
}
