/*
 * Runs the device manager singleton under Robolectric against a built-in reader object, with the
 * device model set so that the manager finds built-in readers. Each onReceiveData call is stored
 * in events as one string. The main looper is idled after each step whose results the manager
 * posts there. One test takes a reader's settings from the preferences, through the settings
 * screen and back into the reader, and the other sends a scan and checks what reaches the
 * callback.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.BuildInReaderSettingsActivity;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.stubs.BuiltInReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuiltInReaderManagerTest {
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private SdmHandler sdm;
    private BuiltInReaderStandIn reader;

    @Before
    public void setUp() {
        // The asserts below show that with this model the manager finds a built-in scanner and two
        // readers.
        ShadowBuild.setModel("SG8108");
        reader = new BuiltInReaderStandIn(app);
        // The first value is what getFirmwareVersion(0) returns later.
        reader.info("FW 1.2", "31 C");
        sdm = SdmSingleton.getInstance();
        sdm.init(app, new iSdmCallbacks() {
            @Override
            public void onConnectionStatus(String address, int status) {
            }

            @Override
            public void onReceiveData(String address, int type, int iBuiltInType, int antenna, Object data) {
                // Address, type, built-in type and data are joined with spaces, so the scan test
                // can compare a single string.
                events.add(address + " " + type + " " + iBuiltInType + " " + data);
            }

            @Override
            public void onDexDataResult(String address, DexStatus dexStatus, String text, byte[] bytes) {
            }
        }, "");
        // Runs the work that init posted to the main looper before any test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The manager is a singleton shared by every test, so it is shut down after each one.
        sdm.deinit();
    }

    @Test
    public void readerRowsShowTheirTypeAndTheSettingsScreenSavesToTheReader() {
        BuiltInReaderManager manager = sdm.getBuildInReaderManager();
        assertTrue(sdm.isCurrentDeviceHasBuiltInScanner());
        assertEquals(2, manager.CountBuildInReaderPresent());
        assertEquals("idChamp® MT8-A UHF", BuiltInReader.builtInTypeToName(app, manager.getBuiltInReaderType(0)));
        assertEquals("idChamp® MT8-A Barcode", BuiltInReader.builtInTypeToName(app, manager.getBuiltInReaderType(1)));
        assertEquals("FW 1.2", manager.getFirmwareVersion(0));

        // the device manager's gear: the reader's state into the preferences, then the screen
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("pref_buildin_reader_power0", manager.getPower(0))
                .putString("pref_buildin_region0", manager.getRegion(0)).commit();
        // The settings screen edits the preferences whose keys end in the index passed as
        // scanner_index, here 0.
        Activity screen = Robolectric.buildActivity(BuildInReaderSettingsActivity.class,
                new Intent().putExtra("scanner_index", 0)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(com.garrobex.serialmagic.gears.R.id.preference_container);
        ((EditTextPreference) fragment.findPreference("pref_buildin_reader_power0")).setText("25");
        ListPreference region = (ListPreference) fragment.findPreference("pref_buildin_region0");
        // as the list's dialog sets it: the change listener first, then the value
        if (region.getOnPreferenceChangeListener().onPreferenceChange(region, "ETSI"))
            region.setValue("ETSI");
        // The list's summary shows the value that was accepted.
        assertEquals("ETSI", region.getSummary().toString());
        screen.finish();
        // Finishing returns RESULT_OK with the same index, which is the one passed to
        // updateBuiltInSettings next.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("scanner_index", -1));

        // Pushes reader 0's saved preferences into the reader. The manager applies them on the
        // main looper, so the looper is idled before the checks.
        sdm.updateBuiltInSettings(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, manager.getPower(0));
        assertEquals("ETSI", manager.getRegion(0));
        // The last intent the reader received is the settings command with the new power.
        Intent sent = reader.commands.get(reader.commands.size() - 1);
        assertEquals("settings", sent.getStringExtra("command"));
        assertEquals(25, sent.getIntExtra("power", 0));
    }

    @Test
    public void scanOfABuiltInReaderReachesTheApp() {
        reader.scan("E20034120B1B0170".getBytes());
        // 11 is the built-in type that is asked to scan, and the data queued above is what it
        // returns.
        assertEquals(SdmError.SDM_OK, sdm.sendScanCommandBuiltIn(11));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event arrives: address Built-In, type 1, built-in type 11 and the queued
        // bytes as text. Type 6 has no reader on this model, so asking it to scan fails with
        // DEVICE_NOT_FOUND.
        assertEquals(Collections.singletonList("Built-In 1 11 E20034120B1B0170"), events);

        // a type this handheld has not
        assertEquals(SdmError.SDM_ERROR_DEVICE_NOT_FOUND, sdm.sendScanCommandBuiltIn(6));
    }
}
