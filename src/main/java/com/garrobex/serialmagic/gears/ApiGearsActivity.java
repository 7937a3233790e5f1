/*
 * Shows a single toggle and stores its state as the boolean send_bcast_scans in the default shared
 * preferences. onCreate loads the value, sets the toggle from it and reports RESULT_OK. Every
 * click saves the new state, and onDestroy saves it again.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

public class ApiGearsActivity extends BaseActivity {
    /**
     * Mirrors the stored preference and is never null after loadPreferences.
     */
    private Boolean send_bcast_scans = false;

    public void savePreferences() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putBoolean("send_bcast_scans", send_bcast_scans);
        // commit() writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public void loadPreferences() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        send_bcast_scans = mySharedPrefs.getBoolean("send_bcast_scans", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.api_gears);
        loadPreferences();
        // The result is set up front, so any way of leaving this screen reports RESULT_OK.
        setResult(Activity.RESULT_OK);
        final ToggleButton bcast = (ToggleButton) findViewById(R.id.send_bcast_scans);
        if (bcast != null) {
            if(send_bcast_scans){
                bcast.setChecked(true);
            } else {
                bcast.setChecked(false);
            }
            bcast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bcast.isChecked())
                        send_bcast_scans = true;
                    else
                        send_bcast_scans = false;
                    // Saving on each click keeps the choice even when onDestroy does not run.
                    savePreferences();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        savePreferences();
        super.onDestroy();
    }

}
