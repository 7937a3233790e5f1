/*
 * Shows SMK keyboard options from R.xml.preference_smk. The settings button checks whether an
 * input method with the service name "com.garrobex.serialmagickeys.SoftKeyboard" is among the
 * enabled ones. If it is, that keyboard's own settings activity opens; if not, a dialog offers the
 * system input method settings. The enable button opens EnableKeyboardActivity unless the app
 * reports the keyboard as already enabled, in which case it shows a toast. The
 * "use_alternate_keyboard" switch logs its new value and writes it to default shared preferences.
 */
package com.garrobex.serialmagic.gears.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garrobex.serialmagic.gears.EnableKeyboardActivity;
import com.garrobex.serialmagic.gears.R;
import com.garrobex.serialmagic.gears.SerialMagicGearsApp;
import com.garrobex.serialmagic.gears.utils.ToastApp;

import java.util.List;

public class SMKSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_smk);

        Preference myPrefOpenSMKSettings = (Preference) findPreference("btn_open_smk_settings");
        myPrefOpenSMKSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                doOpenSMKSettings();
                return true;
            }
        });


        Preference enable_smk_keybord = (Preference) findPreference("enable_smk_keybord");
        enable_smk_keybord.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEnableSMKInSettings();
                return true;
            }
        });

        SwitchPreference prefSMK = (SwitchPreference) findPreference("use_alternate_keyboard");
        prefSMK.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object isCheck) {

                // %B formats the boolean as "true" or "false".
                SerialMagicGearsApp.gLogger.putt("SMK switch changed to: %B\n",(boolean)isCheck);

                // Writes the same key the switch owns; returning true then lets the switch persist
                // the value as well.
                setSMKActivated((boolean)isCheck);

                return true;
            }
        });
    }

    private void showEnableSMKInSettings() {

        // Only a false result from the app check launches the enabling screen.
        if(!SerialMagicGearsApp.getInstance().checkIfKeysIsEnabled()){

            startActivity(new Intent(getActivity(), EnableKeyboardActivity.class));
        }else{
            ToastApp.toastInfo(getActivity(),"SMK keyboard already set as default",Toast.LENGTH_LONG);
        }

    }

    private void doOpenSMKSettings() {

        // Checks the enabled input method list, not which keyboard is currently selected.
        boolean isSMKActive = isSMKActive();

        if (isSMKActive)
            doOpenSmkSettings();
        else
            doOpenKeyboardSettings();

    }

    private void setSMKActivated(boolean iEnable){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("use_alternate_keyboard", iEnable);
        // commit stores the value synchronously before the method returns.
        edit.commit();

    }

    private boolean isSMKActive(){

        boolean btnReturn=false;
        InputMethodManager imMan= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        List < InputMethodInfo > listIME = imMan.getEnabledInputMethodList();

        // The loop does not stop at a match: the result is true if any enabled entry matches
        // ignoring case, and false for an empty list.
        for (InputMethodInfo ime : listIME){

            if (ime.getServiceName().equalsIgnoreCase("com.garrobex.serialmagickeys.SoftKeyboard")){
                btnReturn = true;
            }
        }

        return btnReturn;
    }


    private void doOpenKeyboardSettings() {

        MaterialAlertDialogBuilder alertDialog=new MaterialAlertDialogBuilder(getActivity());

        // The two string resources are joined with no separator between them.
        alertDialog.setTitle(getResources().getString(R.string.title) + getString(R.string.set_options));

        alertDialog.setMessage(getString(R.string.smk_disabled));

        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the system screen where input methods are turned on or off.
                startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));

            }
        });

        // A null listener means "no" just dismisses the dialog.
        alertDialog.setNegativeButton(getString(R.string.no), null);
        alertDialog.show();
    }

    private void doOpenSmkSettings() {

        InputMethodManager imMan= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        List < InputMethodInfo > listIME = imMan.getEnabledInputMethodList();

        for (InputMethodInfo ime : listIME){
            if (ime.getServiceName().equalsIgnoreCase("com.garrobex.serialmagickeys.SoftKeyboard")){

                // Null when the input method declares no settings activity; such an entry is
                // skipped.
                String setActivityClass= ime.getSettingsActivity();
                if (setActivityClass == null)
                    continue;

                Intent intent = new Intent(Intent.ACTION_MAIN);

                // Targets the activity by name inside the input method's own package; one launch
                // happens for each matching entry.
                intent.setComponent(new ComponentName(ime.getPackageName(), setActivityClass));

                startActivity(intent);
            }
        }

    }
}
