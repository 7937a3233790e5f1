/*
 * Guides the user to turn on the keyboard service and make it the default input method. A one-time
 * activate button sets the "use_alternate_keyboard" preference. The settings button opens either
 * the system input method settings (request code 0) or, if the keyboard is already enabled, the
 * input method picker. After settings return, onActivityResult opens the picker if the keyboard
 * was enabled there. pickInput sets mState to PICKING, and onWindowFocusChanged then finishes the
 * activity once the default input method id equals Constants.SMK_PACKAGE.
 */
package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

public class EnableKeyboardActivity extends BaseActivity {

    /**
     * mState moves from NONE to PICKING only in pickInput, and onWindowFocusChanged acts only in
     * PICKING.
     */
    private int mState;
    private static final int NONE = 0;
    private static final int PICKING = 1;
    private static final int CHOSEN = 2;
    private static final int REQUEST_REGISTER_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_keyboard);

        mState = NONE;

        // Ticking or unticking the box writes "dont_show_enable_key_settings" at once with
        // commit(), which blocks until the write is done.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EnableKeyboardActivity.this);
        CheckBox dontShowCheckBox = (CheckBox)findViewById(R.id.chbDontShowAgain);
        dontShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putBoolean("dont_show_enable_key_settings", isChecked);
                prefEditor.commit();
            }
        });

        final LinearLayout activateSMK = (LinearLayout)findViewById(R.id.activateSMKLL);
        // The activate panel shows only while "use_alternate_keyboard" is false. Once the flag is
        // set, the panel stays hidden on later visits.
        if(isSMKActivated() == false) {

            Button btnAvctivate = (Button) findViewById(R.id.btnEnable);
            btnAvctivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setSMKActivated();
                    activateSMK.setVisibility(View.GONE);
                    // After the flag is set, the screen closes only if the keyboard is already the
                    // default input method. Otherwise it stays open for the settings step.
                    if(checkIfKeysIsEnabled() == true)
                        EnableKeyboardActivity.this.finish();
                }
            });
        }
        else {
            activateSMK.setVisibility(View.GONE);
        }

        // When the keyboard is already the default, the settings hint and button are hidden. That
        // leaves Close and, if the flag is still unset, the activate panel.
        if(checkIfKeysIsEnabled()) {
            findViewById(R.id.tvOpenKeyboardSettings).setVisibility(View.GONE);
            findViewById(R.id.btnOpenSettings).setVisibility(View.GONE);
        }

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnableKeyboardActivity.this.finish();
            }
        });

        Button btnRegister = (Button) findViewById(R.id.btnOpenSettings);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openKeyboardSettings();
            }
        });
    }

    private boolean isSMKActivated() {
        return PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("use_alternate_keyboard", false);
    }

    private void setSMKActivated() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("use_alternate_keyboard", true);
        edit.commit();
    }

    // Call to launch the input method picker.
    protected final void pickInput() {

        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showInputMethodPicker();
            mState = PICKING;
        }
    }

    // Call to launch the input method settings.
    private void openKeyboardSettings() {

        // If the keyboard is not yet enabled, the system input method settings open with request
        // code 0, which onActivityResult waits for. If it is already enabled, the picker opens
        // directly.
        if(isSMKActive() == false)
            startActivityForResult(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
        else
            pickInput();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0: // keyboard settings
                // On return from settings, the picker is shown only if the user enabled the
                // keyboard there. It is posted 150 ms later on this thread's looper through the
                // no-argument Handler.
                if(isSMKActive() == true) {
                    final Handler smkPickTimer = new Handler();
                    smkPickTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pickInput();
                        }
                    }, 150);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // A focus change closes the screen only after pickInput has run, and only when the chosen
        // default input method is SMK_PACKAGE. Picking another method leaves the screen open with
        // mState still PICKING.
        if(mState == PICKING) {
            if (checkIfKeysIsSetAsCurrentInput())
                finish();
        }
    }

    private boolean isSMKActive() {

        // Checks for enabled, not necessarily default: it scans the enabled list and matches the
        // service class name, ignoring case.
        InputMethodManager imMan = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> listIME = imMan.getEnabledInputMethodList();
        for (InputMethodInfo ime : listIME) {
            if (ime.getServiceName().equalsIgnoreCase("com.garrobex.serialmagickeys.SoftKeyboard"))
                return true;
        }
        return false;
    }

    private boolean checkIfKeysIsSetAsCurrentInput() {

        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();
        final int n = mInputMethodProperties.size();
        for (int i = 0; i < n; i++) {
            InputMethodInfo imeInfo = mInputMethodProperties.get(i);
            // The default input method id is read from secure settings on each pass of the loop. A
            // null setting never equals an id, so the method then returns false.
            if (imeInfo.getId().equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {

                if (imeInfo.getId().equals(Constants.SMK_PACKAGE))
                    return true;
            }
        }

        return false;
    }

    /**
     * Same test as checkIfKeysIsSetAsCurrentInput: true only when the default input method is
     * SMK_PACKAGE, not merely when it is enabled.
     */
    private boolean checkIfKeysIsEnabled() {

        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();
        final int n = mInputMethodProperties.size();
        for (int i = 0; i < n; i++) {
            InputMethodInfo imeInfo = mInputMethodProperties.get(i);
            if (imeInfo.getId().equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {

                if (imeInfo.getId().equals(Constants.SMK_PACKAGE))
                    return true;
            }
        }

        return false;
    }
}
