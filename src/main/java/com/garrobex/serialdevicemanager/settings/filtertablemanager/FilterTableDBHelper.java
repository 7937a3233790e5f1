/*
 * Keeps named filter tables and the tags that belong to them in one SQLite database file, reached
 * through a single shared handle. The filter_tables rows hold a unique name, an active flag and a
 * FilterMode code. Each filter_tables_scans row holds a tag, a sound value, an enabled flag and
 * the name of the table that owns it. Every query or write first calls openOrCreateFilterTableDB
 * when the handle is null or closed, so callers never open the database themselves. Lookups join
 * the two tables on the owning name and filter on enabled, active and mode to find the tags that
 * apply to a given mode.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialmagic.gears.SQLiteHelper;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.settings.FilterTagRow;
import com.garrobex.serialdevicemanager.utilssio.FileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The one instance from getInstance owns the database handle, and every method shares and reopens
 * that handle as needed.
 */
public class FilterTableDBHelper {
    private Context mContext;
    /**
     * Null until the first open or create, and set back to null by deleteFilterTable so the next
     * call runs the full open-or-create path again.
     */
    private SQLiteHelper m_sqlDB_FilterTables;
    private static FilterTableDBHelper instance;

    public static final String COLUMN_FILTER_TABLE_NAME = "filter_table_name";
    public static final String COLUMN_IS_ENABLES = "enabled";
    public static final String COLUMN_SOUND = "sound_uri";
    public static final String COLUMN_MODE = "mode";
    public static final String COLUMN_IS_ACTIVE = "isActive";
    public static final String COLUMN_KEY_ID = "_id";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_TABLE_NAME_FK = "table_id_fk";
    public static final String TABLE_NAME_TABLES = "filter_tables";
    public static final String TABLE_NAME_SCAN_TABLE = "filter_tables_scans";
    /**
     * The name column is UNIQUE and is what the tags' foreign key refers to, so a table is
     * identified by its name rather than by _id.
     */
    public static final String CREATE_FILTER_TABLE = "CREATE TABLE " + TABLE_NAME_TABLES +
            "(" +
            COLUMN_KEY_ID + " INTEGER PRIMARY KEY," +
            COLUMN_FILTER_TABLE_NAME + " TEXT UNIQUE," +
            COLUMN_IS_ACTIVE + " INT, " +
            COLUMN_MODE + " INT " +
            ")";
    /**
     * Tag is not unique, so the same tag may appear in several tables; removeScan and updateScan
     * match on tag alone and so touch every such row.
     */
    public static final String CREATE_SCAN_TABLE = "CREATE TABLE " + TABLE_NAME_SCAN_TABLE +
            "(" +
            COLUMN_KEY_ID + " INTEGER PRIMARY KEY, " +
            COLUMN_TAG + " TEXT, " +
            COLUMN_SOUND + " TEXT, " +
            COLUMN_IS_ENABLES + " INT, " +
            COLUMN_TABLE_NAME_FK + " TEXT, " +
            "FOREIGN KEY(" + COLUMN_TABLE_NAME_FK + ") REFERENCES " + TABLE_NAME_TABLES +
            "(" + COLUMN_FILTER_TABLE_NAME + ")" +
            " )";

    private FilterTableDBHelper(Context context) {
        // Holding only the application context keeps the singleton from retaining a shorter-lived
        // context passed by the caller.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the context of the first call is used; the contexts of later calls are ignored.
     */
    public static FilterTableDBHelper getInstance(Context context){
        if(instance == null){
            instance = new FilterTableDBHelper(context);
        }
        return instance;
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The handle object is kept after closing, so openOrCreateFilterTableDB later reopens it with
     * openDB instead of building a new helper.
     */
    public void closeFilterTableDB() {
        SdmHandler.gLogger.putt("DB closeFilterTableDB\n");
        if (m_sqlDB_FilterTables != null && m_sqlDB_FilterTables.isOpened()) {
            m_sqlDB_FilterTables.closeDB();
        }
    }

    /**
     * Drops both tables and rebuilds them empty, so calling this on an existing database loses all
     * tables and tags.
     */
    public void createDB() {
        SdmHandler.gLogger.putt("DB createDB\n");
        String createScanTable = CREATE_SCAN_TABLE;
        String createFilterTableTable = CREATE_FILTER_TABLE;

        if (m_sqlDB_FilterTables == null) {
            m_sqlDB_FilterTables = new SQLiteHelper(ConstantsSdm.TABLES_WITH_TAGS_DB, true, true);
        }

        m_sqlDB_FilterTables.deleteTable(TABLE_NAME_TABLES);
        m_sqlDB_FilterTables.deleteTable(TABLE_NAME_SCAN_TABLE);
        // The tag table is created before the table it references; foreign-key enforcement is
        // switched on only after both exist.
        m_sqlDB_FilterTables.createTableFromExecSQL(createScanTable);
        m_sqlDB_FilterTables.createTableFromExecSQL(createFilterTableTable);
        m_sqlDB_FilterTables.enableFK();
    }

    /**
     * Closes the handle before deleting the file and then clears it, so the next access finds no
     * file and goes through createDB.
     */
    public void deleteFilterTable() {
        SdmHandler.gLogger.putt("DB removeFilterTable \n");
        File file = new File(ConstantsSdm.TABLES_WITH_TAGS_DB);
        if (file.exists()) {
            closeFilterTableDB();
            file.delete();
            m_sqlDB_FilterTables = null;
        }
    }

    /**
     * Returns an empty list, never null, when there are no tables; rows are added in the order the
     * cursor gives them.
     */
    public ArrayList<FilterTable> getAllFilterTables() {
        SdmHandler.gLogger.putt("DB getAllFilterTables\n");
        ArrayList<FilterTable> prt = new ArrayList<>();
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_TABLES, "*", null, true);
        if (cursor != null && (cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                FilterTable result = FilterTable.fromCursor(cursor);
                prt.add(result);
                SdmHandler.gLogger.putt("DB foundIMDBRowByTagIDInAppDB  %s\n", result.toString());
            }
        }
        if (cursor != null)
            cursor.close();
        return prt;
    }

    public FilterTable getFilterTable(String name) {
        SdmHandler.gLogger.putt("DB getFilterTable %s\n", name);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        // The name is quoted as an SQL literal with single quotes doubled, e.g. it's becomes
        // 'it''s'.
        String whereClause = COLUMN_FILTER_TABLE_NAME + " = '" + escapeSql(name) + "'";
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_TABLES, "*", whereClause, false);
        FilterTable row = null;
        // Names are UNIQUE, so at most one row can match, and null is returned when none does.
        if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {
            row = FilterTable.fromCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return row;
    }

    /**
     * Counts the enabled tags that belong to active tables of the given mode, using an implicit
     * join on the owning name. For example, an active ALLOW table with three tags, one of them
     * disabled, adds 2 to the count for ALLOW. The mode must not be null because its code is read
     * directly.
     */
    public int getRowsCountOfActiveTagsInActiveTables(FilterMode mode) {
        SdmHandler.gLogger.putt("DB getRowsCountOfActiveTagsInActiveTables %s\n", mode);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = TABLE_NAME_SCAN_TABLE + "." + COLUMN_IS_ENABLES + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_IS_ACTIVE + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_MODE + " = " + mode.code + " AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_TABLE_NAME_FK + " = " + TABLE_NAME_TABLES + "." + COLUMN_FILTER_TABLE_NAME;
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE + " , "
                        + TABLE_NAME_TABLES,
                TABLE_NAME_SCAN_TABLE + "." + COLUMN_TAG,
                whereClause, false);
        int res = 0;
        if (cursor != null) {
            res = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();
        return res;
    }

    /**
     * Same join as the method above but without the enabled filter, so the example with three tags
     * counts 3.
     */
    public int getRowsCountOfTagsInActiveTables(FilterMode mode) {
        SdmHandler.gLogger.putt("DB getRowsCountOfTagsInActiveTables %s\n", mode);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }

        String whereClause = TABLE_NAME_TABLES + "." + COLUMN_IS_ACTIVE + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_MODE + " = " + mode.code + " AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_TABLE_NAME_FK + " = " + TABLE_NAME_TABLES + "." + COLUMN_FILTER_TABLE_NAME;

        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE + ", "
                        + TABLE_NAME_TABLES,
                TABLE_NAME_SCAN_TABLE + "." + COLUMN_TAG,
                whereClause, false);

        int res = 0;
        if (cursor != null) {
            res = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();
        return res;
    }

    /**
     * Counts every tag row owned by the named table, whatever its enabled flag and whatever the
     * table's active flag or mode.
     */
    public int getRowsCountOfTagsInTable(String tableName) {
        SdmHandler.gLogger.putt("DB getRowsCountOfTagsInTable %s\n", tableName);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = COLUMN_TABLE_NAME_FK + " = '" + escapeSql(tableName) + "'";
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE, COLUMN_TAG,
                whereClause, false);
        int res = 0;
        if (cursor != null) {
            res = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();
        return res;
    }

    /**
     * Takes a raw mode code rather than a FilterMode, and reads all columns of both joined tables
     * for each matching tag.
     */
    ArrayList<FilterTagRow> getTagFilterTable(int type) {
        ArrayList<FilterTagRow> result = new ArrayList<>();
        SdmHandler.gLogger.putt("DB getTagFilterTable.Begin.[type= %d] \n", type);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = TABLE_NAME_SCAN_TABLE + "." + COLUMN_IS_ENABLES + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_IS_ACTIVE + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_MODE + String.format(" = %d ", type) + "AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_TABLE_NAME_FK + " = " + TABLE_NAME_TABLES + "." + COLUMN_FILTER_TABLE_NAME;
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE + ", "
                        + TABLE_NAME_TABLES,
                "*",
                whereClause, false);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(FilterTagRow.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            SdmHandler.gLogger.putt("getTagFilterTable.Exception: %s\n", e.getMessage());
        }

        if (cursor != null)
            cursor.close();
        int count = result.size();
        SdmHandler.gLogger.putt("DB getTagFilterTable.End. [type= %d]: Count: %d\n", type, count);
        // Gives null instead of an empty list when nothing matched, unlike getTagForTable, so
        // callers must check for null.
        return count < 1 ? null : result;
    }

    /**
     * Returns every tag of one table, enabled or not, and an empty list when the table has none.
     */
    public ArrayList<FilterTagRow> getTagForTable(String tableTitle) {
        SdmHandler.gLogger.putt("DB getTagForTable\n");
        ArrayList<FilterTagRow> prt = new ArrayList<>();
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = COLUMN_TABLE_NAME_FK + " = '" + escapeSql(tableTitle) + "'";
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE, "*", whereClause, true);
        if (cursor != null && (cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                FilterTagRow result = FilterTagRow.fromCursor(cursor);
                prt.add(result);
                SdmHandler.gLogger.putt("DB getTagForTable  %s\n", result.toString());
            }
        }
        if (cursor != null)
            cursor.close();
        return prt;
    }

    /**
     * Prefix match in active ALLOW tables (mode code 1): the trailing % makes a stored tag match
     * when it starts with the given value, e.g. "AB" matches "ABC1". SQLite LIKE ignores ASCII
     * case, and % or _ inside the value also act as wildcards because only quotes are escaped.
     */
    public FilterTagRow getTagInAllow(String tag) {
        SdmHandler.gLogger.putt("DB getTagInAllow %s\n", tag);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = TABLE_NAME_SCAN_TABLE + "." + COLUMN_TAG + " LIKE '" + escapeSql(tag) + "%' AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_IS_ENABLES + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_IS_ACTIVE + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_MODE + " = 1 AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_TABLE_NAME_FK + " = " + TABLE_NAME_TABLES + "." + COLUMN_FILTER_TABLE_NAME;

        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE + ", "
                        + TABLE_NAME_TABLES,
                "*",
                whereClause, false);

        FilterTagRow row = null;
        // Only the first matching row is returned; the query sets no ordering.
        if (cursor != null && cursor.moveToFirst()) {
            row = FilterTagRow.fromCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return row;
    }

    /**
     * Same prefix match as getTagInAllow, but limited to active IGNORE tables (mode code 0).
     */
    public FilterTagRow getTagInIgnore(String tag) {
        SdmHandler.gLogger.putt("DB getTagInIgnore %s\n", tag);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = TABLE_NAME_SCAN_TABLE + "." + COLUMN_TAG + " LIKE '" + escapeSql(tag) + "%' AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_IS_ENABLES + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_IS_ACTIVE + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_MODE + " = 0 AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_TABLE_NAME_FK + " = " + TABLE_NAME_TABLES + "." + COLUMN_FILTER_TABLE_NAME;

        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE + ", "
                        + TABLE_NAME_TABLES,
                "*",
                whereClause, false);

        FilterTagRow row = null;
        if (cursor != null && cursor.moveToFirst()) {
            row = FilterTagRow.fromCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return row;
    }

    /**
     * LIKE without % compares the whole value, but it still ignores ASCII case and treats % or _
     * in the tag as wildcards. Type is the raw mode code.
     */
    public FilterTagRow getTagInTable(String tag, int type) {
        SdmHandler.gLogger.putt("DB getTagInTable[type= %d] %s\n", type, tag);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = TABLE_NAME_SCAN_TABLE + "." + COLUMN_TAG + " LIKE '" + escapeSql(tag) + "' AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_IS_ENABLES + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_IS_ACTIVE + " = 1 AND "
                + TABLE_NAME_TABLES + "." + COLUMN_MODE + String.format(" = %d ", type) + "AND "
                + TABLE_NAME_SCAN_TABLE + "." + COLUMN_TABLE_NAME_FK + " = " + TABLE_NAME_TABLES + "." + COLUMN_FILTER_TABLE_NAME;
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE + ", "
                        + TABLE_NAME_TABLES,
                "*",
                whereClause, false);

        FilterTagRow row = null;
        if (cursor != null && cursor.moveToFirst()) {
            row = FilterTagRow.fromCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return row;
    }

    /**
     * Exact match on the tag across all tables, ignoring the enabled and active flags.
     */
    public boolean isScanExist(String codeName) {
        SdmHandler.gLogger.putt("DB isScanExist model = %s\n", codeName);
        String whereClause = COLUMN_TAG + " = '" + escapeSql(codeName) + "'";
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_SCAN_TABLE,
                "*", whereClause, false);
        if (cursor != null && (cursor.getCount() > 0)) {
            cursor.close();
            return true;
        }
        if (cursor != null)
            cursor.close();
        return false;
    }

    /**
     * Checks only that the database file exists, not that it holds the expected tables.
     */
    public boolean isTableDBDBPresent() {
        boolean presentStatus = FileManager.isFilePresent(ConstantsSdm.TABLES_WITH_TAGS_DB);
        SdmHandler.gLogger.putt("DB isTableDBDBPresent %b\n", presentStatus);
        return presentStatus;
    }

    public boolean isTableExist(String tableName) {
        SdmHandler.gLogger.putt("DB isTableExist model = %s\n", tableName);
        String whereClause = COLUMN_FILTER_TABLE_NAME + " = '" + escapeSql(tableName) + "'";
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        Cursor cursor = m_sqlDB_FilterTables.selectCursorV2(TABLE_NAME_TABLES,
                "*", whereClause, false);
        if (cursor != null && (cursor.getCount() > 0)) {
            cursor.close();
            return true;
        }
        if (cursor != null)
            cursor.close();
        return false;
    }

    /**
     * Follows one of three paths: with no handle and an existing file it opens that file; with no
     * handle and no file it builds the empty schema through createDB; with a closed handle it
     * reopens it. It returns whether the handle ends up open.
     */
    public boolean openOrCreateFilterTableDB() {
        SdmHandler.gLogger.putt("DB openOrCreateFilterTableDB\n");
        boolean isPresent;
        if (m_sqlDB_FilterTables == null) {
            isPresent = isTableDBDBPresent();
            if (isPresent) {
                m_sqlDB_FilterTables = new SQLiteHelper(ConstantsSdm.TABLES_WITH_TAGS_DB, false, true);
            } else {
                createDB();
            }
        } else if (!m_sqlDB_FilterTables.isOpened()) {
            m_sqlDB_FilterTables.openDB(ConstantsSdm.TABLES_WITH_TAGS_DB, true);
        }
        return m_sqlDB_FilterTables.isOpened();
    }

    /**
     * Removes the tags first and the table row second (the tags' foreign key refers to the table);
     * both deletes match on the table name.
     */
    public void removeFilterTable(String tableName) {
        SdmHandler.gLogger.putt("DB removeFilterTable %s\n", tableName);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        //remove all scans in the table
        String whereClause1 = COLUMN_TABLE_NAME_FK + " = '" + escapeSql(tableName) + "'";
        m_sqlDB_FilterTables.deleteRow(TABLE_NAME_SCAN_TABLE, whereClause1);
        String whereClause = COLUMN_FILTER_TABLE_NAME + " = '" + escapeSql(tableName) + "'";
        m_sqlDB_FilterTables.deleteRow(TABLE_NAME_TABLES, whereClause);
    }

    /**
     * Deletes every tag row whose tag equals this row's value, in whichever table it sits.
     */
    public void removeScan(FilterTagRow code) {
        SdmHandler.gLogger.putt("DB removeScan %s\n", code.getEpc());
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        String whereClause = COLUMN_TAG + " = '" + escapeSql(code.getEpc()) + "'";
        m_sqlDB_FilterTables.deleteRow(TABLE_NAME_SCAN_TABLE, whereClause);

    }

    /**
     * Inserts a new table row; a null mode leaves the mode column NULL, which none of the mode
     * queries match. An existing name violates the UNIQUE constraint, so existing tables go
     * through updateFilterTable.
     */
    public void saveFilterTable(FilterTable row) {
        SdmHandler.gLogger.putt("DB saveFilterTable %s\n", row);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILTER_TABLE_NAME, row.getName());
        if (row.getMode() != null) {
            values.put(COLUMN_MODE, row.getMode().code);
        }
        values.put(COLUMN_IS_ACTIVE, row.isActive() ? 1 : 0);
        m_sqlDB_FilterTables.addRow(TABLE_NAME_TABLES, values);
    }


    /**
     * Links the tag to the table only through the table's name, which is stored in the foreign-key
     * column.
     */
    public void saveScan(FilterTagRow scan, FilterTable table) {
        SdmHandler.gLogger.putt("DB saveScan %s table %s\n", scan, table.getName());
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAG, scan.getEpc());
        values.put(COLUMN_SOUND, scan.getSound());
        values.put(COLUMN_IS_ENABLES, scan.isEnabled() ? 1 : 0);
        values.put(COLUMN_TABLE_NAME_FK, table.getName());
        m_sqlDB_FilterTables.addRow(TABLE_NAME_SCAN_TABLE, values);
    }

    /**
     * The row is found by its name and the name is written back unchanged, so a table cannot be
     * renamed here. A null mode is left out of the values, which keeps the stored mode.
     */
    public void updateFilterTable(FilterTable row) {
        SdmHandler.gLogger.putt("DB updateFilterTable %s\n", row);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILTER_TABLE_NAME, row.getName());
        if (row.getMode() != null) {
            values.put(COLUMN_MODE, row.getMode().code);
        }
        values.put(COLUMN_IS_ACTIVE, row.isActive() ? 1 : 0);
        m_sqlDB_FilterTables.updateValues(TABLE_NAME_TABLES, values, COLUMN_FILTER_TABLE_NAME + " = ?", row.getName());
    }

    /**
     * Matches on the tag value, so every row with that tag in any table gets the same sound and
     * enabled flag; the owning table is not changed.
     */
    public void updateScan(FilterTagRow row) {
        SdmHandler.gLogger.putt("DB updateScan %s\n", row);
        if (m_sqlDB_FilterTables == null || !m_sqlDB_FilterTables.isOpened()) {
            openOrCreateFilterTableDB();
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAG, row.getEpc());
        values.put(COLUMN_SOUND, row.getSound());
        values.put(COLUMN_IS_ENABLES, row.isEnabled() ? 1 : 0);
        m_sqlDB_FilterTables.updateValues(TABLE_NAME_SCAN_TABLE, values, COLUMN_TAG + " = ?", row.getEpc());
    }
}
