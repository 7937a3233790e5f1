package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

/**
 * Animal ID for a DX1 to write to an FDX-B/HDX tag: the 3-digit country code and the national ID
 * of up to 12 digits, returned to SettingsFragment with RESULT_OK as the 15-digit ID in
 * "com.garrobex.serialdevicemanager.bt_message_data" (country code first, both zero-padded).
 */
public class WriteForDX1FDXHDXActivity extends AppCompatActivity {
    private EditText countryInput;
    private EditText nationalIdInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_dx1_sdm);
        countryInput = (EditText) findViewById(R.id.editCountryCode);
        nationalIdInput = (EditText) findViewById(R.id.editNationalId);
        findViewById(R.id.btnWriteDx1).setOnClickListener(v -> writeAnimalId());
    }

    private void writeAnimalId() {
        String animalId;
        try {
            // Zero-padded to 3 and 12 digits: country 40 and ID 12345 give "040000000012345".
            animalId = String.format("%03d%012d", Integer.parseInt(countryInput.getText().toString()),
                Long.parseLong(nationalIdInput.getText().toString()));
        } catch (NumberFormatException e) {
            // An empty or non-numeric field lands here. Nothing is returned and the activity stays
            // open.
            ToastSdm.toastInfo(this, getString(R.string.error_animal_id_sdm), Toast.LENGTH_SHORT);
            return;
        }
        // The device address is only logged; this activity sends nothing to a device.
        SdmHandler.gLogger.putt("WriteForDX1FDXHDXActivity [%s]: %s\n", getIntent().getStringExtra("connected_device_address"), animalId);
        setResult(RESULT_OK, new Intent().putExtra("com.garrobex.serialdevicemanager.bt_message_data", animalId));
        finish();
    }
}
