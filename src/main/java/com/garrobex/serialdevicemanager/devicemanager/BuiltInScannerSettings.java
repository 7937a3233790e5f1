package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.view.KeyEvent;

/**
 * Settings of one built-in reader of the handheld: its type, its name and whether it reads
 * constantly.
 */
public class BuiltInScannerSettings {
    public int builtin_type;
    public String name = "";
    public boolean constant_read_mode = false;

    /**
     * Text of a trigger key code as stored in the built-in reader preferences, e.g. 139 gives
     * "KEYCODE_MENU"; a negative code (no key) gives "".
     */
    public static String IntKeyToStringKey(Context context, int keyCode) {
        // A negative code means no key is set, and it is stored as empty text.
        if (keyCode < 0)
            return "";
        return KeyEvent.keyCodeToString(keyCode);
    }

    @Override
    public String toString() {
        return name;
    }
}
