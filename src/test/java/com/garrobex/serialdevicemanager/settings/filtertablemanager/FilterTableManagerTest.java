/*
 * Tests how FilterTableManager stores tables and tag rows, and how DataFilterSingleton follows
 * changes to them. setUp points ConstantsSdm at a temporary folder and clears the static instance
 * of the DB helper, the manager and the data filter by reflection, so each test starts on an empty
 * store. The first test writes, updates and removes tables and rows and reads them back; the
 * second changes the table mode, a row's enabled flag and the table's active flag, and checks
 * isScanFiltered after each save.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.settings.FilterTagRow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilterTableManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private FilterTableManager manager;

    @Before
    public void setUp() throws Exception {
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        // Each of these keeps a static instance that would otherwise carry an earlier test's store
        // into this one.
        for (Class<?> c : new Class<?>[]{FilterTableDBHelper.class, FilterTableManager.class, DataFilterSingleton.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        manager = FilterTableManager.getInstance(context);
    }

    @Test
    public void tablesAndTheirTagsAreSavedAndReadBack() {
        FilterTable table = new FilterTable("dock", FilterMode.IGNORE, true);
        manager.saveTable(table);
        manager.addRow(new FilterTagRow("E2001", "", true), table);
        manager.addRow(new FilterTagRow("E2002", "content://sound/7", true), table);

        // saving again changes the stored table, it adds none
        table.setMode(FilterMode.ALLOW_START_WITH);
        // Saving under a name that already exists updates that table; the table count checked
        // below stays 1.
        manager.saveTable(table);
        // Index 0 holds E2002, the row added later, which is the one disabled here; E2001 sits at
        // index 1.
        FilterTagRow row = manager.getTableRows("dock").get(0);
        row.setEnabled(false);
        manager.updateRow(row);

        assertEquals(1, manager.getTables().size());
        assertEquals(FilterMode.ALLOW_START_WITH, manager.getTable("dock").getMode());
        ArrayList<FilterTagRow> rows = manager.getTableRows("dock");
        assertEquals(2, rows.size());
        assertEquals("E2002", rows.get(0).getEpc());
        assertEquals("content://sound/7", rows.get(0).getSound());
        assertFalse(rows.get(0).isEnabled());
        // containsTag finds E2001 by its EPC.
        assertTrue(manager.containsTag("E2001"));

        manager.removeRow(rows.get(1));
        // Removing the row also removes its tag from containsTag.
        assertFalse(manager.containsTag("E2001"));
        manager.removeTable("dock");
        assertNull(manager.getTable("dock"));
        // Removing the table drops its remaining row E2002 as well.
        assertFalse(manager.containsTag("E2002"));
    }

    @Test
    public void aTableSetHereChangesWhichScansTheDataFilterPosts() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_tag_type_filters_enable_sdm", true).commit();
        FilterTable table = new FilterTable("gate", FilterMode.IGNORE, true);
        manager.saveTable(table);
        FilterTagRow row = new FilterTagRow("BAD1", "", true);
        manager.addRow(row, table);
        DataFilterSingleton filter = DataFilterSingleton.getInstance(context);

        // IGNORE mode: the listed tag is filtered and any other scan passes.
        assertTrue(filter.isScanFiltered("BAD1", 0));
        assertFalse(filter.isScanFiltered("OTHER", 0));

        table.setMode(FilterMode.ALLOW);
        manager.saveTable(table);
        // The same filter instance shows the new mode without being rebuilt, so a saved change
        // reaches it at once; ALLOW reverses both results.
        assertFalse(filter.isScanFiltered("BAD1", 0));
        assertTrue(filter.isScanFiltered("OTHER", 0));

        // a disabled tag or a table turned off filters nothing
        row.setEnabled(false);
        manager.updateRow(row);
        // With its only row disabled the ALLOW table has no enabled tag, and "OTHER" passes.
        assertFalse(filter.isScanFiltered("OTHER", 0));
        row.setEnabled(true);
        manager.updateRow(row);
        table.setActive(false);
        manager.saveTable(table);
        // An inactive table filters nothing, even with its row enabled again.
        assertFalse(filter.isScanFiltered("OTHER2", 0));
    }
}
