package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.utilssio.FileManager;

import java.util.HashMap;

/**
 * The data filter: decides whether a scan is posted. It reads the data filter settings (default
 * preferences, as the data filter screen saves them) and the tag filter tables of
 * ConstantsSdm.TABLES_WITH_TAGS_DB (FilterTableDBHelper's schema: filter_tables and
 * filter_tables_scans), and keeps the posted scans for the duplicate rules.
 */
public class DataFilterSingleton {

    private static DataFilterSingleton instance;
    private static final Logger gLogger = LoggerSinglton.getInstance();

    // enabled tags of active tables, joined by the table name
    private static final String ACTIVE_TAGS = "SELECT filter_tables_scans.tag FROM filter_tables_scans, filter_tables"
            + " WHERE filter_tables.isActive = 1 AND filter_tables.filter_table_name = filter_tables_scans.table_id_fk"
            + " AND filter_tables.mode = ?";

    private final Context context;
    private SQLiteDatabase db;
    private final HashMap<String, Long> postedScans = new HashMap<>();

    private boolean neverPostDuplicate;
    private boolean seeAsNew;
    private int seeAsNewSec;
    private boolean ignoreAntennaSource;
    private boolean tagFiltersEnabled;
    private int allowedLength;

    private DataFilterSingleton(Context context) {
        this.context = context.getApplicationContext();
        reopenDataFilter();
    }

    public static synchronized DataFilterSingleton getInstance(Context context) {
        if (instance == null)
            instance = new DataFilterSingleton(context);
        return instance;
    }

    /**
     * Reads the settings again and reopens the filter tables; the posted scans are kept.
     */
    public synchronized void reopenDataFilter() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        neverPostDuplicate = sp.getBoolean("filter_never_post_dup_db_sdm", false);
        seeAsNew = sp.getBoolean("filter_see_as_new_sdm", true);
        seeAsNewSec = sp.getInt("filter_see_as_new_value_sdm", 0);
        ignoreAntennaSource = sp.getBoolean("pref_ignore_antenna_source_sdm", false);
        tagFiltersEnabled = sp.getBoolean("pref_tag_type_filters_enable_sdm", false);
        allowedLength = 0;
        if (sp.getBoolean("pref_tag_enable_filter_by_length", false)) {
            try {
                allowedLength = Integer.parseInt(sp.getString("pref_allow_length_equals", "0").trim());
            } catch (NumberFormatException e) {
                allowedLength = 0;
            }
        }
        if (db != null)
            db.close();
        db = null;
        gLogger.putt("DataFilterSingleton.reopenDataFilter: noDup=%B seeAsNew=%B(%d s) tags=%B length=%d\n",
                neverPostDuplicate, seeAsNew, seeAsNewSec, tagFiltersEnabled, allowedLength);
    }

    /**
     * True when the scan must not be posted: its length is not the allowed one (values below 1 are
     * off), a block filter matches it, allow filters exist and none matches it, or it repeats a
     * posted scan ("never post duplicate", or within the "see as new" seconds). The antenna counts
     * in the repeat test unless the antenna source is ignored.
     */
    public synchronized boolean isScanFiltered(String scan, int antenna) {
        if (scan == null)
            return true;
        scan = scan.replaceAll("[\r\n]+$", ""); // compared without its line ending
        if (allowedLength > 0 && scan.length() != allowedLength)
            return true;
        if (tagFiltersEnabled && isBlockedByTables(scan))
            return true;

        String key = ignoreAntennaSource ? scan : scan + "\u0000" + antenna;
        long now = System.currentTimeMillis();
        Long posted = postedScans.get(key);
        if (neverPostDuplicate) {
            if (posted != null)
                return true;
        } else if (seeAsNew && posted != null && now - posted < seeAsNewSec * 1000L) {
            return true;
        }
        postedScans.put(key, now);
        return false;
    }

    public synchronized void clearDataInDataFilterEngine() {
        postedScans.clear();
    }

    public synchronized int getFilterSize() {
        return postedScans.size();
    }

    /**
     * Tags of active tables in this mode.
     */
    public synchronized long getFilterCount(FilterMode mode) {
        return count(ACTIVE_TAGS, mode, null);
    }

    /**
     * Enabled tags of active tables in this mode.
     */
    public synchronized long getFilterEnabledCount(FilterMode mode) {
        return count(ACTIVE_TAGS + " AND filter_tables_scans.enabled = 1", mode, null);
    }

    private boolean isBlockedByTables(String scan) {
        String enabled = ACTIVE_TAGS + " AND filter_tables_scans.enabled = 1";
        String exact = enabled + " AND filter_tables_scans.tag = ? COLLATE NOCASE";
        String prefix = enabled + " AND substr(?, 1, length(filter_tables_scans.tag)) = filter_tables_scans.tag";

        if (count(exact, FilterMode.IGNORE, scan) > 0 || count(prefix, FilterMode.IGNORE_START_WITH, scan) > 0)
            return true;
        long allowFilters = count(enabled, FilterMode.ALLOW, null) + count(enabled, FilterMode.ALLOW_START_WITH, null);
        return allowFilters > 0
                && count(exact, FilterMode.ALLOW, scan) == 0
                && count(prefix, FilterMode.ALLOW_START_WITH, scan) == 0;
    }

    private long count(String query, FilterMode mode, String scan) {
        if (!openDB())
            return 0;
        String[] args = scan == null ? new String[]{String.valueOf(mode.code)}
                : new String[]{String.valueOf(mode.code), scan};
        try {
            return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM (" + query + ")", args);
        } catch (SQLiteException e) {
            gLogger.putt("DataFilterSingleton.count: %s\n", e.toString());
            return 0;
        }
    }

    // No filter table database yet means no tag filters
    private boolean openDB() {
        if (db != null && db.isOpen())
            return true;
        if (!FileManager.isFilePresent(ConstantsSdm.TABLES_WITH_TAGS_DB))
            return false;
        try {
            db = SQLiteDatabase.openDatabase(ConstantsSdm.TABLES_WITH_TAGS_DB, null, SQLiteDatabase.OPEN_READONLY);
            return true;
        } catch (SQLiteException e) {
            gLogger.putt("DataFilterSingleton.openDB: %s\n", e.toString());
            return false;
        }
    }
}
