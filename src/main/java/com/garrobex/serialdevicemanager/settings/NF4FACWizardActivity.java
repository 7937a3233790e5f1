/*
 * Reads four edit boxes and builds a FAC format from the bit count and a map of its parameters. It
 * then writes that format into the FAC profile in place of any format with the same bit count. All
 * the work happens in the add button's handler, in this order: parse, build, load the profile,
 * replace, save, return.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.facprofiles.FacBaseFormat;
import com.garrobex.serialdevicemanager.facprofiles.FacProfileEngine;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.HashMap;

/**
 * Adds a credential format ("N-bit", start bit, bit count, delimiter) to the NF4 FAC profile, or
 * replaces the format of the same bit count, and saves the profile. Returns RESULT_OK when saved.
 */
public class NF4FACWizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nf4_fac_wizard_sdm);
        EditText bits = (EditText) findViewById(R.id.et_fac_format_bits);
        EditText startBit = (EditText) findViewById(R.id.et_fac_start_bit);
        EditText bitCount = (EditText) findViewById(R.id.et_fac_bit_count);
        EditText delimiter = (EditText) findViewById(R.id.et_fac_delimiter);
        Button add = (Button) findViewById(R.id.btn_fac_add);
        add.setOnClickListener(view -> {
            int format;
            HashMap<String, String> params = new HashMap<>();
            // The three numbers are parsed in one block, so a single empty or non-numeric box
            // aborts with a toast and nothing is saved. Parsing and converting back to text
            // normalizes the input, so "007" is stored as "7".
            try {
                format = Integer.parseInt(bits.getText().toString());
                params.put(FacBaseFormat.PARAM_START_BIT, String.valueOf(Integer.parseInt(startBit.getText().toString())));
                params.put(FacBaseFormat.PARAM_BIT_COUNT, String.valueOf(Integer.parseInt(bitCount.getText().toString())));
            } catch (NumberFormatException e) {
                ToastSdm.toastInfo(this, "Please enter the format, start bit and bit count", Toast.LENGTH_SHORT);
                return;
            }
            // The delimiter is stored exactly as typed, and an empty delimiter is accepted.
            params.put(FacBaseFormat.PARAM_DELIMITER, delimiter.getText().toString());
            FacBaseFormat fbf = FacBaseFormat.createFormat(format, params);
            SdmHandler.gLogger.putt("NF4FACWizardActivity.add %s %s\n", fbf.getName(), params);

            FacProfileEngine fpe = FacProfileEngine.getInstance(this);
            // The profile is loaded before it is edited so that the save writes the loaded formats
            // plus this one.
            fpe.load();
            // formats are equal when their bit count is
            fpe.profileInfo.getFormats().remove(fbf);
            // Removing before adding keeps one format per bit count: adding a 26-bit format when
            // one already exists replaces it.
            fpe.addFormat(fbf);
            fpe.saveProfile();
            // RESULT_OK tells the opener that a format was saved. Leaving with back instead leaves
            // the default canceled result.
            setResult(RESULT_OK);
            finish();
        });
    }
}
