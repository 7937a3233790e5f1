package com.garrobex.serialdevicemanager.settings;

import android.database.Cursor;

import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableDBHelper;

/**
 * One tag of a filter table: the tag text, the sound played for it and whether the filter uses it.
 */
public class FilterTagRow {
    private String epc;
    private String sound;
    private boolean enabled;

    /**
     * The setters change the row in place, and updateRow stores it.
     */
    public FilterTagRow(String epc, String sound, boolean enabled) {
        this.epc = epc;
        this.sound = sound;
        this.enabled = enabled;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The row at the cursor's position, from the columns of filter_tables_scans (a joined row too).
     */
    public static FilterTagRow fromCursor(Cursor cursor) {
        // A missing column throws. enabled is true only when the stored value is 1; 0 or any other
        // number reads as false.
        return new FilterTagRow(cursor.getString(cursor.getColumnIndexOrThrow(FilterTableDBHelper.COLUMN_TAG)),
                cursor.getString(cursor.getColumnIndexOrThrow(FilterTableDBHelper.COLUMN_SOUND)),
                cursor.getInt(cursor.getColumnIndexOrThrow(FilterTableDBHelper.COLUMN_IS_ENABLES)) == 1);
    }

    @Override
    public String toString() {
        return String.format("tag=%s sound=%s enabled=%b", epc, sound, enabled);
    }
}
