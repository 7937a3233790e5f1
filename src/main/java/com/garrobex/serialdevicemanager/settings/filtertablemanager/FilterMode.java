/*
 * Maps each filter mode to the integer code stored in the database and back, and gives a display
 * label for a code.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

public enum FilterMode {

    IGNORE(0),
    ALLOW(1),
    IGNORE_START_WITH(2),
    ALLOW_START_WITH(3);

    public final int code;

    FilterMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Does a linear scan over the four constants and returns null for any code outside 0 to 3, so
     * callers must check for null.
     */
    public static FilterMode fromCode(int code) {
        for (FilterMode mode : FilterMode.values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Works on the raw code: codes 0 and 2 give labels with the word "BLOCK", while their
     * constants are named IGNORE; any other code gives null.
     */
    public static String labelOf(int motionCode) {
        switch (motionCode) {
            case 0:
                return "BLOCK";
            case 1:
                return "ALLOW";
            case 2:
                return "BLOCK start with";
            case 3:
                return "ALLOW start with";
            default:
                return null;
        }
    }
}
