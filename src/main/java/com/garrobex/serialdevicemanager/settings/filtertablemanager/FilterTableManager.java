package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import android.content.Context;

import com.garrobex.serialdevicemanager.settings.FilterTagRow;

import java.util.ArrayList;

/**
 * The filter tables as the screens edit them, kept in FilterTableDBHelper's database, which
 * DataFilterSingleton reads to filter scans.
 */
public class FilterTableManager {
    private static FilterTableManager instance;
    private final FilterTableDBHelper db;

    private FilterTableManager(Context context) {
        db = FilterTableDBHelper.getInstance(context);
    }

    /**
     * Synchronized, and the context of the first call is the one kept.
     */
    public static synchronized FilterTableManager getInstance(Context context) {
        if (instance == null)
            instance = new FilterTableManager(context);
        return instance;
    }

    public ArrayList<FilterTable> getTables() {
        return db.getAllFilterTables();
    }

    /**
     * Null when no table has this name.
     */
    public FilterTable getTable(String name) {
        return db.getFilterTable(name);
    }

    public ArrayList<FilterTagRow> getTableRows(String name) {
        return db.getTagForTable(name);
    }

    /**
     * Adds the table, or stores its mode and state when a table of that name exists.
     */
    public void saveTable(FilterTable table) {
        // The name is the key. For an existing table, only its mode and active state are written.
        if (db.isTableExist(table.getName()))
            db.updateFilterTable(table);
        else
            db.saveFilterTable(table);
    }

    /**
     * The table and its tags.
     */
    public void removeTable(String name) {
        db.removeFilterTable(name);
    }

    /**
     * Stores the row under the given table.
     */
    public void addRow(FilterTagRow row, FilterTable table) {
        db.saveScan(row, table);
    }

    public void updateRow(FilterTagRow row) {
        db.updateScan(row);
    }

    public void removeRow(FilterTagRow row) {
        db.removeScan(row);
    }

    /**
     * True when any table holds this tag.
     */
    public boolean containsTag(String tag) {
        // Searches across all tables, not just one.
        return db.isScanExist(tag);
    }
}
