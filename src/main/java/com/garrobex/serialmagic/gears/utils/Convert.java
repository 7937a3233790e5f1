/*
 * Reverses the order of two-character groups, so "A1B2C3" becomes "C3B2A1"; input length must be
 * even.
 */
package com.garrobex.serialmagic.gears.utils;

public class Convert {
    public static String convertNFC(String strData) {
        String strResult = "";
        for (int i = strData.length(); i > 0; i -= 2) {
            strResult += strData.substring(i - 2, i);
        }
        return strResult;
    }
}
