package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;

/**
 * One reader built into the handheld (a UHF module or a barcode engine), driven through the
 * handheld's reader service: commands go out as ACTION_COMMAND broadcasts (extra "type" = the
 * built-in type, "command" = scan, cmode or settings, with the settings as extras) and the service
 * answers with ACTION_REPLY (a scan's bytes in "data", or the reader's "firmware" and
 * "temperature"). The settings are kept in the default preferences under the keys of
 * BuildInReaderSettingsActivity, suffixed with the reader's index.
 */
public class BuiltInReader {
    public static final String ACTION_COMMAND = "com.garrobex.serialdevicemanager.builtinreaders.COMMAND";
    public static final String ACTION_REPLY = "com.garrobex.serialdevicemanager.builtinreaders.REPLY";

    final BuiltInScannerSettings settings = new BuiltInScannerSettings();
    int power;
    String region;
    int triggerKeyCode;
    String temperature = "";
    String firmware = "";
    private final Context mContext;
    private final String strN;

    BuiltInReader(Context context, int index, int type) {
        mContext = context;
        // The index is the key suffix: reader 0 saves its power under
        // "pref_buildin_reader_power0".
        strN = String.valueOf(index);
        settings.builtin_type = type;
        settings.name = builtInTypeToName(context, type);
        // Loaded here so the first send already carries the saved values.
        load();
    }

    /** e.g. 11 gives "idChamp® MT8-A UHF"; a type without a name gives "Built-in reader". */
    public static String builtInTypeToName(Context context, int type) {
        String[] names = context.getResources().getStringArray(R.array.builtin_reader_names_sdm);
        // A negative type, one past the array, or an empty entry all fall back to the generic
        // name.
        if (type >= 0 && type < names.length && names[type].length() > 0)
            return names[type];
        return context.getString(R.string.builtin_reader_sdm);
    }

    // takes the settings saved under this reader's keys
    void load() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults before anything is saved are power 15, constant read off and region "FCC".
        power = sp.getInt("pref_buildin_reader_power" + strN, 15);
        settings.constant_read_mode = sp.getBoolean("pref_buildin_constant_read_mode" + strN, false);
        // 139 (F9) is the scan key of handhelds with a built-in reader
        triggerKeyCode = KeyEvent.keyCodeFromString(sp.getString("pref_trigger_scan_key_sdm" + strN, "KEYCODE_F9"));
        // triggerKeyCode above is KEYCODE_UNKNOWN when the saved name is not a key the platform
        // knows.
        region = sp.getString("pref_buildin_region" + strN, "FCC");
    }

    void send(String command) {
        // Every command carries all current settings, so a "scan" sends power and region too.
        Intent intent = new Intent(ACTION_COMMAND);
        intent.putExtra("type", settings.builtin_type);
        intent.putExtra("command", command);
        intent.putExtra("enable", settings.constant_read_mode);
        intent.putExtra("power", power);
        intent.putExtra("region", region);
        intent.putExtra("trigger_key", triggerKeyCode);
        mContext.sendBroadcast(intent);
    }
}
