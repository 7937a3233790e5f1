/*
 * Lets the user bind hardware keys to six triggers (camera, two scan triggers and three command
 * triggers) and edit the text and hex flag of the three commands. loadPreferences copies the saved
 * values into string and boolean fields before the preference screen is built. Key-picking dialogs
 * write the user's choices into those fields, and only savePreferences, called from doBack after
 * the hex commands pass validation, writes them back. Key names come from the application-wide key
 * map of code to display name, and a name held by any trigger is left out of the picker. On
 * devices with a built-in scanner, choosing a key for a scan trigger is followed by a prompt for
 * the trigger type, and a separate capture flow can add new key codes with names to the map.
 */
package com.garrobex.serialmagic.gears.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.R;
import com.garrobex.serialmagic.gears.SerialMagicGears;
import com.garrobex.serialmagic.gears.SerialMagicGearsApp;
import com.garrobex.serialmagic.gears.utils.ToastApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


/**
 * Registers itself as the activity's back handler so that leaving the screen goes through
 * validation and saving. It also listens for shared preference changes while resumed, to keep
 * summaries current.
 */
public class TriggerSettingFragment extends PreferenceFragment
        implements TriggerSettingActivity.OnBackPressedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Display labels for the trigger-type prompt. The chosen label is stored as-is under the
     * triggerScanType keys, so changing any text here stops it matching values saved earlier.
     */
    public static final String TYPE_TRIGGER_BLUETOOTH = "Bluetooth";
    public static final String TYPE_TRIGGER_R1102_UHF = "idChamp® MP5 UHF";
    public static final String TYPE_TRIGGER_R1102_BARCODE = "idChamp® MP5 Barcode";
    public static final String TYPE_TRIGGER_R1115_UHF = "idChamp® MT8-A UHF";
    public static final String TYPE_TRIGGER_R1115_BARCODE = "idChamp® MT8-A Barcode";
    public static final String TYPE_TRIGGER_A9_UHF = "idChamp® A9 UHF";
    public static final String TYPE_TRIGGER_NB801_BARCODE = "dChamp® MT8-B Barcode";
    public static final String TYPE_TRIGGER_A9_BARCODE = "idChamp® A9 Barcode";
    public static final String TYPE_TRIGGER_C5100_UHF = "idChamp® C5100 UHF";
    public static final String TYPE_TRIGGER_C5100_BARCODE = "idChamp® C5100 Barcode";

    /**
     * Picker entries equal to these two names or to DISABLE cannot be deleted by long-press.
     */
    public static final String VOLUME_DOWN = "Volume Down";
    public static final String VOLUME_UP = "Volume UP";
    public static final String TYPE_TRIGGER_NB801_UHF = "idChamp® MT8-B UHF";
    /**
     * Text of the three commands. It is refreshed from the edit-text preferences on back and again
     * on save.
     */
    private String strCommand1 = "";
    private String strCommand2 = "";
    private String strCommand3 = "";
    /**
     * These hold display names from the key map, not key codes. They are loaded from the trigger
     * key entries and compared by content in isKeyFree.
     */
    private String strTriggerCamera = "";
    private String strTriggerScan1 = "";
    private String strTriggerScan2 = "";
    /**
     * Labels of the chosen trigger type for the two scan triggers. They come from TriggerTypes or
     * from the model-based defaults in loadPreferences.
     */
    private String strTriggerScanType1 = "";
    private String strTriggerScanType2 = "";
    /**
     * Command triggers are numbered one higher than their preferences: pref_trigger_cmd1 maps to
     * strTrigger2, cmd2 to strTrigger3, and cmd3 to strTrigger4.
     */
    private String strTrigger2= "";
    private String strTrigger3 = "";
    private String strTrigger4 = "";
    /**
     * Mirror the hex switches as soon as they change, so doBack validates against the current
     * switch state even before anything is saved.
     */
    private boolean bTrigger2Hex = false;
    private boolean bTrigger3Hex = false;
    private boolean bTrigger4Hex = false;
    EditTextPreference prefValueCmd1;
    EditTextPreference prefValueCmd2;
    EditTextPreference prefValueCmd3;
    SwitchPreference prefSrLf1;
    SwitchPreference prefSrLf2;
    SwitchPreference prefSrLf3;
    SwitchPreference prefIsHexCmd1;
    SwitchPreference prefIsHexCmd2;
    SwitchPreference prefIsHexCmd3;

    /**
     * Armed when a key other than Disable is picked. It is cleared by showTriggerTypeDialog as
     * soon as that dialog runs, and by a long-press that opens the delete prompt.
     */
    boolean bNeedToShowDialogTypeOfTrigger;
    Preference triggerScan1;
    Preference triggerScan2;
    ListPreferenceShowValueInSummary ListDoTriggerWhilePress;

    /**
     * Starts as the singleton handler and is replaced in onCreate by the main activity's handler
     * when that activity exists.
     */
    iSdmHandler sdmHandler;
    AlertDialog alert;
    /**
     * Filled only in onCreate, on devices reporting a built-in scanner; it supplies the entries of
     * the trigger-type prompt.
     */
    String [] TriggerTypes ;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading comes before the XML is inflated so that the fields already hold saved values
        // when the summaries and switch states below are set from them.
        loadPreferences();

        Activity settingActivity = this.getActivity();
        // The caller sees a cancel result by default; doBack finishes the activity without setting
        // another.
        settingActivity.setResult(Activity.RESULT_CANCELED);

        addPreferencesFromResource(R.xml.preference_trigger);

        // Each trigger preference shows its stored key name as summary and sends clicks to
        // onClick. Returning true marks the click as handled.
        triggerScan1 = findPreference("pref_trigger_scan1");
        triggerScan1.setSummary(strTriggerScan1);
        triggerScan1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference){

                onClick(preference);

                return true;
            }
        });

        triggerScan2 = findPreference("pref_trigger_scan2");
        triggerScan2.setSummary(strTriggerScan2);
        triggerScan2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference){

                onClick(preference);

                return true;
            }
        });

        Preference triggerCamera = findPreference("pref_trigger_camera");
        triggerCamera.setSummary(strTriggerCamera);
        triggerCamera.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference){

                onClick(preference);

                return true;
            }
        });

        // The summary comes from strTrigger2, following the off-by-one numbering between command
        // preferences and trigger fields.
        Preference triggerCmd1 = findPreference("pref_trigger_cmd1");
        triggerCmd1.setSummary(strTrigger2);
        triggerCmd1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference){

                onClick(preference);

                return true;
            }
        });

        Preference triggerCmd2 = findPreference("pref_trigger_cmd2");
        triggerCmd2.setSummary(strTrigger3);
        triggerCmd2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference){

                onClick(preference);

                return true;
            }
        });

        Preference triggerCmd3 = findPreference("pref_trigger_cmd3");
        triggerCmd3.setSummary(strTrigger4);
        triggerCmd3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference){

                onClick(preference);

                return true;
            }
        });

        // The CR/LF switches are only looked up. Their values are kept by the preference framework
        // itself, with no field in this class.
        prefSrLf1 = (SwitchPreference)findPreference("pref_cmd1_cr_lf");
        prefSrLf2 = (SwitchPreference)findPreference("pref_cmd2_cr_lf");
        prefSrLf3 = (SwitchPreference)findPreference("pref_cmd3_cr_lf");

        // Each hex switch starts from the loaded flag, and its change listener copies the new
        // value straight into the matching field.
        prefIsHexCmd1 = (SwitchPreference)findPreference("pref_cmd1_as_hex");
        prefIsHexCmd1.setChecked(bTrigger2Hex);
        prefIsHexCmd1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object isCheck) {
                bTrigger2Hex = (boolean)isCheck;
                return true;
            }
        });

        prefIsHexCmd2 = (SwitchPreference)findPreference("pref_cmd2_as_hex");
        prefIsHexCmd2.setChecked(bTrigger3Hex);
        prefIsHexCmd2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object isCheck) {
                bTrigger3Hex = (boolean)isCheck;
                return true;
            }
        });

        prefIsHexCmd3 = (SwitchPreference)findPreference("pref_cmd3_as_hex");
        prefIsHexCmd3.setChecked(bTrigger4Hex);
        prefIsHexCmd3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object isCheck) {
                bTrigger4Hex = (boolean)isCheck;
                return true;
            }
        });

        // The command summaries start from the loaded text; onSharedPreferenceChanged keeps them
        // in step after edits.
        prefValueCmd1 = (EditTextPreference)findPreference("pref_cmd1_value");
        prefValueCmd1.setSummary(strCommand1);
        prefValueCmd2 = (EditTextPreference)findPreference("pref_cmd2_value");
        prefValueCmd2.setSummary(strCommand2);
        prefValueCmd3 = (EditTextPreference)findPreference("pref_cmd3_value");
        prefValueCmd3.setSummary(strCommand3);

        ListDoTriggerWhilePress = (ListPreferenceShowValueInSummary) findPreference("cmode_trigger_mode");

        String ss=ListDoTriggerWhilePress.getValue();

        // If the trigger mode list has no value yet, the first entry of the const_read_mode_value
        // array is selected so the summary has an entry to show.
        if ( ( ss == null) || (ss.length() == 0) ) {
            List<String> Lines = Arrays.asList(getResources().getStringArray(R.array.const_read_mode_value));

            ListDoTriggerWhilePress.setValue(Lines.get(0));
        }
        updatePrefSummary(ListDoTriggerWhilePress);

        sdmHandler = SdmSingleton.getInstance();
        // The handler is reconfigured only when the main activity exists and the singleton is
        // non-null. Otherwise TriggerTypes stays unset and the second scan trigger stays on
        // screen.
        if ( (SerialMagicGearsApp.getInstance().mainActivity != null) &&
                (sdmHandler != null) )

            {
                sdmHandler = SerialMagicGearsApp.getInstance().mainActivity.sdmHandler;
                // With a built-in scanner, both scan titles show the current type. Without one,
                // the second scan trigger is removed from the trigger_settings category, leaving a
                // single scan trigger.
                if (sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                    TriggerTypes = prepareItemsTriggerType();
                    triggerScan1.setTitle(String.format("Trigger Scan[Type: %s]", strTriggerScanType1));
                    triggerScan2.setTitle(String.format("Trigger Scan[Type: %s]", strTriggerScanType2));
                } else {
                    PreferenceCategory main_pref = (PreferenceCategory) this.findPreference("trigger_settings");
                    main_pref.removePreference(triggerScan2);
                }
            }
    }

    /**
     * Only list preferences of this class get their summary set to the selected entry. Other
     * types, and a null preference, fall through the instanceof check and are left unchanged.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) p;
            p.setSummary(listPref.getEntry());
        }
    }

    public void onClick(final Preference pref) {

        // A hint toast appears for every trigger except the camera, and is skipped on one model
        // detected through Build.MODEL; the key picker opens in every case.
        if (!pref.getKey().equals("pref_trigger_camera") && !Build.MODEL.contains("PDT-90P")) {
            ToastApp.toastInfo(getActivity(), "Trigger key will trigger first connected device", 1);
        }
        openDialog(pref);
    }

    /**
     * Builds the key picker for one trigger. A pick is written to the matching field and to the
     * summary right away, but it is not persisted until savePreferences runs.
     */
    private void openDialog(final Preference preferef) {


        // Because isKeyFree checks all six fields, the key this trigger already holds is also left
        // out of the list, unless that key is Disable.
        final String[] listOfKeys = prepareItems();
        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.getActivity());
        dialogBuilder.setTitle("Choose a key");
        dialogBuilder.setItems(listOfKeys,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item){
                final String selectedText = listOfKeys[item].toString();

                // Choosing Disable does not arm the type prompt, so clearing a scan trigger does
                // not ask for a type.
                if (!selectedText.equals("Disable")) {
                    bNeedToShowDialogTypeOfTrigger = true;
                }

                if ( preferef.getKey().equals("pref_trigger_camera")) {
                    strTriggerCamera = selectedText;
                } else if ( preferef.getKey().equals("pref_trigger_scan1")){
                    strTriggerScan1 = selectedText;
                } else if ( preferef.getKey().equals("pref_trigger_scan2")){
                    strTriggerScan2 = selectedText;
                } else if (preferef.getKey().equals("pref_trigger_cmd1")) {
                    strTrigger2 = selectedText;
                } else if (preferef.getKey().equals("pref_trigger_cmd2")) {
                    strTrigger3 = selectedText;
                } else if (preferef.getKey().equals("pref_trigger_cmd3")) {
                    strTrigger4 = selectedText;
                }

                preferef.setSummary(selectedText);
            }
        });

        // For scan triggers on built-in scanner devices, both dismiss and cancel lead to the type
        // prompt. A cancelled dialog also dismisses, so both listeners fire, and the flag cleared
        // on the first call stops the prompt appearing twice.
        if ( sdmHandler.isCurrentDeviceHasBuiltInScanner() &&
                (preferef.getKey().equals("pref_trigger_scan1") ||
                        (preferef.getKey().equals("pref_trigger_scan2")) )) {

            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showTriggerTypeDialog(preferef.getKey());
                }
            });

            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showTriggerTypeDialog(preferef.getKey());
                }
            });
        }
        final AlertDialog ad = dialogBuilder.create();
        // The long-press listener is attached in onShow, when the dialog has built its list view.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ListView lv = ad.getListView();
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Disable and the two volume keys cannot be deleted. Disarming the flag
                        // stops the picker's dismiss from opening the type prompt after a delete.
                        // Returning true consumes the long-press so no item click follows.
                        if (!listOfKeys[position].equals("Disable") && !listOfKeys[position].equals(VOLUME_DOWN) && !listOfKeys[position].equals(VOLUME_UP)) {
                            bNeedToShowDialogTypeOfTrigger = false;
                            showRemoveKeyDialog(listOfKeys[position], ad);
                        }
                        return true;
                    }
                });
            }
        });

        ad.show();
    }

    /**
     * Asks for confirmation before deleting a key. Delete removes the key from the application map
     * by its code and closes both this dialog and the picker; Cancel leaves the picker open.
     */
    private void showRemoveKeyDialog(final String key, final AlertDialog ad) {
        final String[] listOfKeys = prepareItems();
        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.getActivity());
        dialogBuilder.setTitle("Do you want to delete this key ( " + key + " )");
        dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean result = removeTriggerKey(key);
                dialogInterface.dismiss();
                ad.dismiss();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", null);
        final AlertDialog deleteDialog = dialogBuilder.create();
        deleteDialog.show();
    }

    @Override
    public void onResume() {
        // The listener is registered only between onResume and onPause, so summary updates happen
        // only while the screen is active.
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Turns the display name into its key code by reverse lookup and lets the application remove
     * that code; the application's result is returned.
     */
    private boolean removeTriggerKey( String keyName) {
        String key = getKeyCodeByName(keyName);
        return ((SerialMagicGearsApp)getActivity().getApplication()).removeTriggerKey(key);
    }

    private String[] prepareItems() {
        HashMap<String, String> triggerMap = ((SerialMagicGearsApp) getActivity().getApplication()).loadTriggerKeyMap();
        ArrayList<String> menu = new ArrayList<>();
        for (HashMap.Entry<String, String> entry : triggerMap.entrySet()) {
            String value = entry.getValue();
            //offer only keys not yet used by another trigger
            //Disable is always offered
            if ( isKeyFree(value) ) {
                menu.add(value);
            }
        }
        // The menu follows the HashMap's iteration order, so item order is not fixed between
        // builds of the map.
        return menu.toArray(new String[menu.size()]);
    }

    /**
     * Bluetooth is always the first choice. Devices without a built-in scanner get only that.
     * Recognised models get a built-in label or a three-entry menu, and the first matching model
     * substring wins. A built-in scanner device whose model matches none of the checks gets null.
     */
    private String[] prepareItemsTriggerType() {
        if ( !sdmHandler.isCurrentDeviceHasBuiltInScanner() ) {
            String [] menu = { TYPE_TRIGGER_BLUETOOTH };
            return menu;
        }

        String [] menu = { TYPE_TRIGGER_BLUETOOTH, "" };

        if (Build.MODEL.contains("CipherLab RS30")) {
            menu[1] = "Built-in RS30";
        } else    if (Build.MODEL.contains("Juno_T41")) {
            menu[1] = "Built-in T41";
        } else if (Build.MODEL.contains("XC1003")) {
            menu[1] = "Built-in XC1003";
        } else if (Build.MODEL.contains("H450")) {
            menu[1] = "Built-in H450";
        } else if (Build.MODEL.contains("XG200")) {
            menu[1] = "Built-in XG200";
        } else if (Build.MODEL.contains("PDT-90P")) {
            menu = new String[] { TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_A9_BARCODE, TYPE_TRIGGER_A9_UHF };
        } else if (Build.MODEL.contains("SG7100")) {
            menu = new String[] { TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_R1102_UHF, TYPE_TRIGGER_R1102_BARCODE };
        } else if (android.os.Build.MODEL.contains("SG8108")) {
            menu = new String[] { TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_R1115_UHF, TYPE_TRIGGER_R1115_BARCODE };
        } else if (android.os.Build.MODEL.contains("C5100")) {
            menu = new String[] { TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_C5100_UHF, TYPE_TRIGGER_C5100_BARCODE };
        } else if (android.os.Build.MODEL.contains("ax6753_66_sh_n")) {
            menu = new String[] { TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_NB801_UHF, TYPE_TRIGGER_NB801_BARCODE };
        } else
            return null;

        return menu;
    }

    /**
     * Runs only when a key pick armed the flag, and clears the flag at once. The chosen label goes
     * into the scan type field and the scan preference's title; Cancel leaves the type unchanged.
     */
    void showTriggerTypeDialog( final String strKey ) {
        if ( !bNeedToShowDialogTypeOfTrigger )
            return;

        bNeedToShowDialogTypeOfTrigger = false;

        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.getActivity());
        dialogBuilder.setTitle("Choose a type of Trigger");
        dialogBuilder.setItems(TriggerTypes,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item){
                final String selectedText = TriggerTypes[item].toString();

                if ( strKey.equals("pref_trigger_scan1")) {
                    strTriggerScanType1 = selectedText;
                    triggerScan1.setTitle( String.format("Trigger Scan\n[Type: %s]", strTriggerScanType1));
                } else if ( strKey.equals("pref_trigger_scan2")){
                    strTriggerScanType2 = selectedText;
                    triggerScan2.setTitle(String.format("Trigger Scan\n[Type: %s]", strTriggerScanType2));
                }
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", null);
        final AlertDialog ad = dialogBuilder.create();
        ad.show();
    }

    /**
     * Linear reverse lookup from name to code that returns the first entry whose value matches, or
     * null when none does. openEnterNameForKeyDialog refuses duplicate names, which keeps this
     * lookup unambiguous.
     */
    private String getKeyCodeByName(String name) {
        HashMap<String, String> triggerMap = ((SerialMagicGearsApp) getActivity().getApplication()).loadTriggerKeyMap();
        for (HashMap.Entry<String, String> trigger : triggerMap.entrySet()) {
            if (name.equals(trigger.getValue())) {
                return trigger.getKey();
            }
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The back listener is set once the view exists, so the activity's back press is routed
        // into doBack.
        super.onViewCreated(view, savedInstanceState);

        ((TriggerSettingActivity)getActivity()).setOnBackPressedListener(this);
    }

    /**
     * Validates before saving. For each command with its hex switch on and non-empty text,
     * commandAsHex must return non-null. The first failure shows a toast and returns, leaving the
     * screen open and nothing saved. Empty commands skip the check, and the activity finishes only
     * after all checks pass and the save completes.
     */
    @Override
    public void doBack() {
        strCommand1 = prefValueCmd1.getText();
        strCommand2 = prefValueCmd2.getText();
        strCommand3 = prefValueCmd3.getText();

        if ( bTrigger2Hex && (strCommand1.length() > 0) ) {
            if ( SerialMagicGears.commandAsHex(strCommand1) == null) {
                ToastApp.toastInfo(getActivity(), "Command 1 has wrong symbols.\nPlease check it.", 1);
                return;
            }
        }

        if ( bTrigger3Hex && (strCommand2.length() > 0) ) {
            if ( SerialMagicGears.commandAsHex(strCommand2) == null) {
                ToastApp.toastInfo(getActivity(), "Command 2 has wrong symbols.\nPlease check it.", 1);
                return;
            }
        }

        if ( bTrigger4Hex  && (strCommand3.length() > 0) )  {
            if ( SerialMagicGears.commandAsHex(strCommand3) == null) {
                ToastApp.toastInfo(getActivity(), "Command 3 has wrong symbols.\nPlease check it.", 1);
                return;
            }
        }

        this.savePreferences();
        getActivity().finish();
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Keys written by savePreferences that have no preference on this screen, such as
        // trigger2_key, give null here. Both instanceof checks then fail, so nothing happens.
        Preference pref = findPreference(key);

        // Edit-text preferences show their current text as summary; list preferences get their
        // entry through updatePrefSummary.
        if (pref instanceof EditTextPreference) {
            EditTextPreference listPref = (EditTextPreference) pref;
            pref.setSummary(listPref.getText());
        }
        updatePrefSummary(pref);
    }

    /**
     * Shows a titled message with the launcher icon and a single OK button that only closes it.
     */
    private void showAlert( String strTitle, String strContent) {
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
        alertDialog.setTitle(strTitle);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage( strContent );
        alertDialog.setPositiveButton("OK", null);
        alertDialog.show();
    }

    /**
     * Disable is always free. Any other name is free only when none of the six trigger fields
     * holds it. For example, if strTriggerScan1 is "F1", then "F1" is missing from the picker of
     * every trigger, scan 1 included.
     */
    private boolean isKeyFree(String strKey) {
        return (strKey.equals(DISABLE) ||
                (!strTriggerScan1.contentEquals(strKey) && !strTriggerScan2.contentEquals(strKey) &&
                        !strTrigger2.contentEquals(strKey) &&
                        !strTrigger3.contentEquals(strKey) && !strTrigger4.contentEquals(strKey) &&
                        !strTriggerCamera.contentEquals(strKey)));
    }

    /**
     * Key fields default to the map's name stored under the code -1, or null if the map has no
     * such entry. Command text and hex flags default to the current field values, empty and false
     * on a fresh fragment.
     */
    public void loadPreferences() {
        final SharedPreferences mySharedPrefs = getPreferenceManager().getSharedPreferences();

        //load local device keyMaps
        HashMap<String, String> map = ((SerialMagicGearsApp) getActivity().getApplication()).loadTriggerKeyMap();
        //get all preferences for local device
        //trigger 1 is for camera
        //trigger 2, 3, 4 - is for commands
        strTriggerCamera = mySharedPrefs.getString("triggerCam_key", map.get(String.valueOf(DISABLE_KEY_CODE)));
        strTriggerScan1 = mySharedPrefs.getString("triggerScan1_key", map.get(String.valueOf(DISABLE_KEY_CODE)));
        strTriggerScan2 = mySharedPrefs.getString("triggerScan2_key", map.get(String.valueOf(DISABLE_KEY_CODE)));
        strTrigger2 = mySharedPrefs.getString("trigger2_key", map.get(String.valueOf(DISABLE_KEY_CODE)));
        strTrigger3 = mySharedPrefs.getString("trigger3_key", map.get(String.valueOf(DISABLE_KEY_CODE)));
        strTrigger4 = mySharedPrefs.getString("trigger4_key", map.get(String.valueOf(DISABLE_KEY_CODE)));
        strCommand1 =  mySharedPrefs.getString("trigger2_command", strCommand1 );
        strCommand2 =  mySharedPrefs.getString("trigger3_command", strCommand2 );
        strCommand3 =  mySharedPrefs.getString("trigger4_command", strCommand3 );

        bTrigger2Hex = mySharedPrefs.getBoolean("trigger2_hex", bTrigger2Hex);
        bTrigger3Hex = mySharedPrefs.getBoolean("trigger3_hex", bTrigger3Hex);
        bTrigger4Hex = mySharedPrefs.getBoolean("trigger4_hex", bTrigger4Hex);

        // The default type for scan trigger 1 depends on the model. These are separate ifs, so the
        // last matching substring wins, unlike the first-match chain in prepareItemsTriggerType.
        String TrigType1 = TYPE_TRIGGER_BLUETOOTH;
        if (android.os.Build.MODEL.contains("PDT-90P")) {
            TrigType1 = TYPE_TRIGGER_A9_BARCODE;
        }
        if (android.os.Build.MODEL.contains("SG7100")) {
            TrigType1 = TYPE_TRIGGER_R1102_UHF;
        }
        if (android.os.Build.MODEL.contains("SG8108")) {
            TrigType1 = TYPE_TRIGGER_R1115_UHF;
        }
        if (android.os.Build.MODEL.contains("Juno_T41")) {
            TrigType1 = "Built-in T41";
        }
        if (android.os.Build.MODEL.contains("XC1003")) {
            TrigType1 = "Built-in XC1003";
        }
        if (android.os.Build.MODEL.contains("CipherLab RS30")) {
            TrigType1 = "Built-in RS30";
        }
        if (android.os.Build.MODEL.contains("H450")) {
            TrigType1 = "Built-in H450";
        }
        if (android.os.Build.MODEL.contains("XG200")) {
            TrigType1 = "Built-in XG200";
        }
        if (android.os.Build.MODEL.contains("ax6753_66_sh_n")) {
            TrigType1 = TYPE_TRIGGER_NB801_UHF;
        }
        if (android.os.Build.MODEL.contains("C5100")) {
            TrigType1 = TYPE_TRIGGER_C5100_UHF;
        }

        strTriggerScanType1 = mySharedPrefs.getString("triggerScanType1_key", TrigType1);
        // The second scan trigger defaults to Bluetooth on every model.
        strTriggerScanType2 = mySharedPrefs.getString("triggerScanType2_key", TYPE_TRIGGER_BLUETOOTH);
    }

    /**
     * Writes all fields in one editor. Command text is re-read from the preferences so edits not
     * yet copied are included, and commit writes synchronously so the data is stored before doBack
     * finishes the activity.
     */
    public void savePreferences() {
        final SharedPreferences mySharedPrefs = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putString("triggerCam_key", strTriggerCamera);
        editor.putString("triggerScan1_key", strTriggerScan1);
        editor.putString("triggerScan2_key", strTriggerScan2);
        editor.putString("trigger2_key", strTrigger2);
        editor.putString("trigger3_key", strTrigger3);
        editor.putString("trigger4_key", strTrigger4);
        strCommand1 = prefValueCmd1.getText();
        strCommand2 = prefValueCmd2.getText();
        strCommand3 = prefValueCmd3.getText();
        editor.putString("trigger2_command", strCommand1);
        editor.putString("trigger3_command", strCommand2);
        editor.putString("trigger4_command", strCommand3);

        editor.putBoolean("trigger2_hex", bTrigger2Hex);
        editor.putBoolean("trigger3_hex", bTrigger3Hex);
        editor.putBoolean("trigger4_hex", bTrigger4Hex);

        editor.putString("triggerScanType1_key", strTriggerScanType1);
        editor.putString("triggerScanType2_key", strTriggerScanType2);

        editor.commit();
    }

    /**
     * DISABLE must equal the name the picker shows for disabling, and DISABLE_KEY_CODE, as a
     * string, is the key-map entry whose name is the default for every trigger.
     */
    public  static final String DISABLE = "Disable";
    public static final int DISABLE_KEY_CODE = -1;
    /**
     * Non-null only while the key capture dialog is open. Both the key listener and the broadcast
     * receiver write captured codes into it.
     */
    EditText keyCodeEdit = null;

    /**
     * Captures a new key code from key events on the dialog or from EVENT_R1102_KEY broadcasts.
     * The receiver is registered when the dialog opens and unregistered when it closes. Codes
     * already in the map are refused with a toast. OK with a captured code moves on to naming it.
     */
    void showGetCustomKeyCode(){
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
        alertDialog.setTitle("Assign new key code");
        alertDialog.setMessage("Please press desired key");
        keyCodeEdit = new EditText(getActivity());
        // The field is not focusable, so its text changes only through the setText calls in this
        // flow.
        keyCodeEdit.setFocusable(false);

        alertDialog.setView(keyCodeEdit);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(R1102_KeyReceiver,
                new IntentFilter("EVENT_R1102_KEY"));

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!TextUtils.isEmpty(keyCodeEdit.getText())) {
                    openEnterNameForKeyDialog(keyCodeEdit.getText().toString());
                }
                keyCodeEdit = null;
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        // Every key event is consumed by returning true, so keys do not reach the dialog's default
        // handling and the dialog is closed through its buttons.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                HashMap<String, String> keyMap = ((SerialMagicGearsApp) getActivity().getApplication()).loadTriggerKeyMap();
                if (!keyMap.containsKey(String.valueOf(keyCode))) {
                    keyCodeEdit.setText(String.valueOf(keyCode));
                }else {
                    ToastApp.toastInfo(getActivity(), "This key already in the list", 1);
                }
                return true;
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissal follows OK, Cancel and cancel alike, so the receiver registered above
                // is always released with the dialog.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(R1102_KeyReceiver);
            }
        });

        alert = alertDialog.create();
        alertDialog.show();
    }

    /**
     * Names the captured code. The name must be non-empty and unused, because getKeyCodeByName
     * relies on unique names. On success the pair, such as code "131" with name "F1", is added and
     * the whole map is saved through the application.
     */
    private void openEnterNameForKeyDialog(final String keyCode) {
        final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
        alertDialogBuilder.setMessage("Please type name for this key");
        final EditText keyCodeName = new EditText(getActivity());
        alertDialogBuilder.setView(keyCodeName);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!TextUtils.isEmpty(keyCodeName.getText())) {
                    HashMap<String, String> keyMap = ((SerialMagicGearsApp) getActivity().getApplication()).loadTriggerKeyMap();
                    if (!keyMap.containsValue(keyCodeName.getText().toString())) {
                        keyMap.put(String.valueOf(keyCode), keyCodeName.getText().toString());
                        ((SerialMagicGearsApp) getActivity().getApplication()).saveTriggerKeyMap(keyMap);
                    }else {
                        ToastApp.toastInfo(getActivity(), "This key name match another name. Please enter new name", 1);
                    }
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.show();
    }

    /**
     * Reads the int extra "key" with 0 as its default, and treats 0 as no key. A code is accepted
     * only while the capture dialog's field exists and only if the map does not already hold it.
     */
    private BroadcastReceiver R1102_KeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            int keyCode = intent.getIntExtra("key", 0);
            SerialMagicGearsApp.gLogger.putt("R1102_KeyReceiver: keyCode=%d\n", Integer.valueOf(keyCode));

            if ( (keyCodeEdit != null) && (keyCode != 0)) {
                HashMap<String, String> keyMap = ((SerialMagicGearsApp) getActivity().getApplication()).loadTriggerKeyMap();
                if (!keyMap.containsKey(String.valueOf(keyCode))) {
                    keyCodeEdit.setText(String.valueOf(keyCode));
                } else {
                    ToastApp.toastInfo(getActivity(), "This key already in the list", 1);
                }
            }
        }
    };
}
