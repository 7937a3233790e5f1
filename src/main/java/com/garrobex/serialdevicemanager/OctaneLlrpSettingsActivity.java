package com.garrobex.serialdevicemanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dordavo.octane.DirectionEngine;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

/**
 * Settings of the Octane readers' (xArray, xSpan; extra "address") direction engine: the exit
 * time, seconds without a read after which a tag is reported as gone. OK saves it and returns
 * RESULT_OK (the caller then has the engine reload it).
 */
public class OctaneLlrpSettingsActivity extends MainBroadcastActivity {

    /**
     * Shows and saves one setting: the direction engine's exit time in seconds, for the reader
     * named by the "address" extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle("Direction exit time, s: " + getIntent().getStringExtra("address"));

        final EditText edit = new EditText(this);
        // No signed flag, so the keyboard offers no minus sign.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field shows 3 when no exit time has been saved yet.
        edit.setText(String.valueOf(sp.getInt(DirectionEngine.PREF_EXIT_TIME, 3)));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            try {
                // Empty text or a number beyond int range throws, so nothing is saved and the
                // screen stays open. apply() updates the in-memory value at once, so the caller
                // can reload it right after RESULT_OK.
                sp.edit().putInt(DirectionEngine.PREF_EXIT_TIME, Integer.parseInt(edit.getText().toString())).apply();
                setResult(RESULT_OK);
                finish();
            } catch (NumberFormatException e) {
                edit.setError("seconds");
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edit);
        layout.addView(ok);
        setContentView(layout);
    }
}
