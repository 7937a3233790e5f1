package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import android.database.Cursor;

/**
 * A named filter table: its mode (how DataFilterSingleton uses its tags) and whether it is active.
 */
public class FilterTable {
    /**
     * The name identifies the table in the database, so a table is renamed by creating a new one.
     */
    private final String name;
    private FilterMode mode;
    private boolean active;

    public FilterTable(String name, FilterMode mode, boolean active) {
        this.name = name;
        this.mode = mode;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public FilterMode getMode() {
        return mode;
    }

    public void setMode(FilterMode mode) {
        this.mode = mode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The table at the cursor's position, from the columns of filter_tables.
     */
    public static FilterTable fromCursor(Cursor cursor) {
        // Mode is read from its stored code. active is true only when the stored value is 1.
        return new FilterTable(cursor.getString(cursor.getColumnIndexOrThrow(FilterTableDBHelper.COLUMN_FILTER_TABLE_NAME)),
                FilterMode.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow(FilterTableDBHelper.COLUMN_MODE))),
                cursor.getInt(cursor.getColumnIndexOrThrow(FilterTableDBHelper.COLUMN_IS_ACTIVE)) == 1);
    }

    @Override
    public String toString() {
        return String.format("%s mode=%s active=%b", name, mode, active);
    }
}
