/*
 * Shows one signed-number field prefilled with the reader's stored threshold and saves the entry
 * under a key built from the address extra.
 */
package com.garrobex.serialdevicemanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrobex.serialmagic.gears.MainBroadcastActivity;

/**
 * RSSI threshold (dBm) of a plain LLRP reader (extra "address"): its tags post only when read
 * with a peak RSSI at or above it. OK saves it and returns RESULT_OK.
 */
public class ThresholdLlrpRSSI extends MainBroadcastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = getIntent().getStringExtra("address");
        // This is the same key onTags reads, so the reader's next tag report uses the new value.
        final String key = SioLLRP.PREF_RSSI_THRESHOLD + address;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle("RSSI threshold, dBm: " + address);

        final EditText edit = new EditText(this);
        // The signed flag lets negative dBm values be typed.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The default, -128, matches onTags' default, so an unset threshold shows the value in
        // force.
        edit.setText(String.valueOf(sp.getInt(key, -128)));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            try {
                // An empty or non-numeric entry throws before anything is saved; the screen stays
                // open with a hint and no result is set.
                sp.edit().putInt(key, Integer.parseInt(edit.getText().toString())).apply();
                setResult(RESULT_OK);
                finish();
            } catch (NumberFormatException e) {
                edit.setError("dBm, e.g. -70");
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edit);
        layout.addView(ok);
        setContentView(layout);
    }
}
