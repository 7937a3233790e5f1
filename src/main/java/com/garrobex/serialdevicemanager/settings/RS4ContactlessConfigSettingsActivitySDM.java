package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

/**
 * The RS4 contactless configuration of the device in the extra "deviceAddress". The RS4 driver
 * neither reads nor writes that configuration (RS4Scanner: not supported), so the screen says so
 * and closes.
 */
public class RS4ContactlessConfigSettingsActivitySDM extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device address is only logged.
        SdmHandler.gLogger.putt("RS4ContactlessConfigSettingsActivitySDM[%s]: not supported\n",
                getIntent().getStringExtra("deviceAddress"));
        ToastSdm.toastInfo(this, "RS4 contactless configuration is not supported by this reader", Toast.LENGTH_LONG);
        // The activity closes at once without a layout, so the caller gets the default canceled
        // result.
        finish();
    }
}
