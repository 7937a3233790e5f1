/*
 * Exercises DataFilterSingleton's scan filtering, configured by default SharedPreferences and by
 * an SQLite filter-table database. setUp points ConstantsSdm at a fresh temporary folder and
 * clears the singleton's static instance by reflection, so each test builds a new filter. Tests
 * write preferences with commit, call reopenDataFilter to reload them, and check
 * isScanFiltered(tag, antenna), where true means the scan is dropped.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DataFilterSingletonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences sp;
    private DataFilterSingleton filter;

    @Before
    public void setUp() throws Exception {
        // Set before the singleton is created, so each test works in its own temporary folder.
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        // Nulling the private static field makes getInstance build a new filter instead of reusing
        // a previous test's one.
        Field f = DataFilterSingleton.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        filter = DataFilterSingleton.getInstance(RuntimeEnvironment.getApplication());
    }

    // the filter tables as FilterTableDBHelper keeps them
    private void addTable(SQLiteDatabase db, String name, FilterMode mode, boolean active, String... tags) {
        db.execSQL("INSERT INTO filter_tables(filter_table_name, isActive, mode) VALUES (?, ?, ?)",
                new Object[]{name, active ? 1 : 0, mode.code});
        for (String tag : tags) {
            boolean enabled = !tag.startsWith("-");
            db.execSQL("INSERT INTO filter_tables_scans(tag, sound_uri, enabled, table_id_fk) VALUES (?, '', ?, ?)",
                    new Object[]{enabled ? tag : tag.substring(1), enabled ? 1 : 0, name});
        }
    }

    /**
     * Creates both tables if absent, with the columns addTable writes, in the database
     * ConstantsSdm names.
     */
    private SQLiteDatabase openTables() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ConstantsSdm.TABLES_WITH_TAGS_DB, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS filter_tables(_id INTEGER PRIMARY KEY, filter_table_name TEXT UNIQUE, isActive INT, mode INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS filter_tables_scans(_id INTEGER PRIMARY KEY, tag TEXT, sound_uri TEXT, enabled INT, table_id_fk TEXT)");
        return db;
    }

    @Test
    public void tagFiltersBlockAndAllowScans() {
        SQLiteDatabase db = openTables();
        addTable(db, "block", FilterMode.IGNORE, true, "BAD1", "-BAD2");
        addTable(db, "blockStart", FilterMode.IGNORE_START_WITH, true, "XX");
        addTable(db, "off", FilterMode.IGNORE, false, "GOOD1");
        // Master switch for the table filters; the tables have no effect until it is on and the
        // filter is reopened.
        sp.edit().putBoolean("pref_tag_type_filters_enable_sdm", true).commit();
        filter.reopenDataFilter();

        assertEquals(2, filter.getFilterCount(FilterMode.IGNORE));
        assertEquals(1, filter.getFilterEnabledCount(FilterMode.IGNORE));
        assertTrue(filter.isScanFiltered("BAD1", 0));
        // Matching ignores case: "bad1" is dropped like "BAD1".
        assertTrue(filter.isScanFiltered("bad1", 0));
        // A disabled tag in an active table does not block.
        assertFalse(filter.isScanFiltered("BAD2", 0));
        // A start-with filter matches only a prefix: XX123 is dropped, AXX passes.
        assertTrue(filter.isScanFiltered("XX123", 0));
        assertFalse(filter.isScanFiltered("AXX", 0));
        // Tags in an inactive table are not applied.
        assertFalse(filter.isScanFiltered("GOOD1", 0));

        // once allow filters exist, only what they allow passes
        addTable(db, "allow", FilterMode.ALLOW, true, "GOOD1");
        // No reopenDataFilter follows these inserts, so the assertions below rely on the filter
        // seeing new tables without a reload.
        addTable(db, "allowStart", FilterMode.ALLOW_START_WITH, true, "OK");
        db.close();
        assertFalse(filter.isScanFiltered("OK77", 0));
        assertTrue(filter.isScanFiltered("OTHER", 0));
        // XXOK fails the allow prefix, and the XX ignore-prefix would drop it anyway.
        assertTrue(filter.isScanFiltered("XXOK", 0));

        sp.edit().putBoolean("pref_tag_type_filters_enable_sdm", false).commit();
        filter.reopenDataFilter();
        // With the switch off and the filter reopened, a tag no allow filter matches passes again.
        assertFalse(filter.isScanFiltered("OTHER", 0));
    }

    @Test
    public void lengthFilterRejectsOtherLengths() {
        // The length is stored as a string preference; only tags of exactly 4 characters pass.
        sp.edit().putBoolean("pref_tag_enable_filter_by_length", true).putString("pref_allow_length_equals", "4").commit();
        filter.reopenDataFilter();

        assertFalse(filter.isScanFiltered("ABCD", 0));
        assertTrue(filter.isScanFiltered("ABC", 0));
    }

    @Test
    public void neverPostDuplicateCountsAntennaUnlessIgnored() {
        // See-as-new is off, so only the never-post-duplicate rule is in play.
        sp.edit().putBoolean("filter_never_post_dup_db_sdm", true).putBoolean("filter_see_as_new_sdm", false).commit();
        filter.reopenDataFilter();

        // Trace: E200 on antenna 1 passes, its repeat is dropped, E200 on antenna 2 passes because
        // the antenna is part of the key, leaving 2 entries.
        assertFalse(filter.isScanFiltered("E200", 1));
        assertTrue(filter.isScanFiltered("E200", 1));
        assertFalse(filter.isScanFiltered("E200", 2));
        assertEquals(2, filter.getFilterSize());

        // The engine is cleared first so the earlier entries don't decide the next checks.
        filter.clearDataInDataFilterEngine();
        sp.edit().putBoolean("pref_ignore_antenna_source_sdm", true).commit();
        filter.reopenDataFilter();
        assertFalse(filter.isScanFiltered("E200", 1));
        // With the antenna ignored, the same tag on antenna 2 counts as a duplicate.
        assertTrue(filter.isScanFiltered("E200", 2));
    }

    @Test
    public void seeAsNewPostsARepeatOnlyAfterItsSeconds() {
        // A 60-second window; the immediate repeat falls inside it and is dropped.
        sp.edit().putBoolean("filter_see_as_new_sdm", true).putInt("filter_see_as_new_value_sdm", 60).commit();
        filter.reopenDataFilter();
        assertFalse(filter.isScanFiltered("1234", 0));
        assertTrue(filter.isScanFiltered("1234", 0));

        sp.edit().putInt("filter_see_as_new_value_sdm", 0).commit();
        filter.reopenDataFilter();
        // With 0 seconds the repeat passes straight away, even though the engine was not cleared.
        assertFalse(filter.isScanFiltered("1234", 0));
    }
}
