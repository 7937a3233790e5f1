/*
 * Runs the app's SDM settings screens as a user would and checks what the device manager then
 * posts or sends: the duplicate and length rules of the data filter, clipping and collecting, tag
 * tables, EPC writing, reconnecting the last device, and iTag alert writes. Each test builds
 * screens with Robolectric from the intents the app starts, clicks rows through click, and reads
 * posted scans from the SCAN broadcasts through posted. Singletons that keep a context or a file
 * are reset by reflection before and after each test, and the SDM is deinitialised and its log
 * path cleared. setUpBeforeStart makes a silent notification channel and turns on BLE support
 * before the app starts.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.ScannerHandlerTest;
import com.garrobex.blelib.ConstBleLib;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTable;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableDBHelper;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;
import com.garrobex.serialmagic.gears.AppTestBase;
import com.garrobex.serialmagic.gears.R;
import com.garrobex.stubs.BleScannerStandIn;
import com.garrobex.stubs.SppScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.garrobex.stubs.BleScannerStandIn.characteristic;
import static com.garrobex.stubs.BleScannerStandIn.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDM settings screens, opened from the app, change what the app and its device manager do. */
public class SdmSettingsFromAppTest extends AppTestBase {

    /** The data filter and the filter tables keep the context and file they were made with: each test's app gets its own. */
    @Before
    public void forgetDataFilter() {
        // Nulled so the next getInstance builds each one on the current test's app.
        ReflectionHelpers.setStaticField(DataFilterSingleton.class, "instance", null);
        ReflectionHelpers.setStaticField(FilterTableDBHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(FilterTableManager.class, "instance", null);
    }

    /** The SDM singleton outlives the app here: the next test gets neither its log folder nor its data filter. */
    @After
    public void forgetSdm() {
        // deinit comes before the field is cleared and the filters are reset, so the SDM is
        // stopped before its state is dropped.
        SdmSingleton.getInstance().deinit();
        ReflectionHelpers.setField(SdmSingleton.getInstance(), "mLogPath", null);
        forgetDataFilter();
    }

    @Override
    protected void setUpBeforeStart() {
        // Robolectric has no ringtones to name: the SDM's alarm channel is silent
        NotificationChannel alarm = new NotificationChannel("SDM_Channel_out_of_range", "out of range", NotificationManager.IMPORTANCE_DEFAULT);
        alarm.setSound(null, null);
        app.getSystemService(NotificationManager.class).createNotificationChannel(alarm);
        // BLE devices (the iTag) through blelib
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Clicks the preference's row as a user would. */
    private static void click(Activity screen, String key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preference_container);
        PreferenceScreen root = fragment.getPreferenceScreen();
        // The row is found by matching the adapter item to this exact preference object, so the
        // click goes through the ListView and the preference's own click handling; a key with no
        // row in the root adapter raises AssertionError.
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == pref) {
                // performItemClick needs the row's view, its position and its id, all taken from
                // the same adapter.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                return;
            }
        throw new AssertionError("no row " + key);
    }

    /**
     * The "scan" extra of every SCAN broadcast so far, in order and with line ends kept.
     */
    private List<String> posted() {
        List<String> scans = new ArrayList<>();
        for (Intent i : broadcasts("com.garrobex.serialmagic.gears.action.SCAN"))
            scans.add(i.getStringExtra("scan"));
        return scans;
    }

    @Test
    public void neverPostDuplicateSetInTheDataFilterScreenDropsARepeatedScan() throws Exception {
        connectScanner();
        // Opening the screen from the drawer produces the intent that the screen is then built
        // from.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_data_filter_option_menu));
        ActivityController<DataFilterSettingsActivitySDM> screen = Robolectric.buildActivity(
                DataFilterSettingsActivitySDM.class, shadowOf(activity).getNextStartedActivity()).setup();
        click(screen.get(), "pref_data_filter_no_dup_post_db_sdm");
        screen.get().onBackPressed(); // saves and closes
        screen.pause().stop().destroy();

        List<String> filtered = new ArrayList<>();
        // Collects the data of every filtered-data broadcast, so the test can wait until the
        // repeated scan has been handled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                filtered.add(intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_DATA"));
            }
        }, new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED"));

        scan("0123456789\r\n");
        // Sent raw rather than through scan because it is expected not to be posted.
        scanner.send("0123456789\r\n".getBytes());
        // Waiting for the filtered broadcast makes sure the repeat has been processed before the
        // next scan, so posted holds only the two distinct scans.
        waitFor("filtered scan", () -> filtered.size() == 1);
        scan("9876543210\r\n");
        assertEquals(Arrays.asList("0123456789\r\n", "9876543210\r\n"), posted());
    }

    @Test
    public void dataFilterComparesTheScanWithoutItsLineEnd() throws Exception {
        // Length 7 allowed: "ABCDEFG\r\n" passes only if the CR LF is left out of the count, and
        // "BADTAG1" is also 7 characters, so only the IGNORE table can stop it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tag_enable_filter_by_length", true)
                .putString("pref_allow_length_equals", "7").putBoolean("pref_tag_type_filters_enable_sdm", true).commit();
        FilterTable block = new FilterTable("block", FilterMode.IGNORE, true);
        FilterTableManager.getInstance(app).saveTable(block);
        // The tag is stored without a line end, while the blocked scan arrives with "\r\n", so it
        // matches only if the filter compares it stripped.
        FilterTableManager.getInstance(app).addRow(new FilterTagRow("BADTAG1", "", true), block);
        connectScanner();
        scan("ABCDEFG\r\n");
        scanner.send("BADTAG1\r\n".getBytes());
        scan("1234567\r\n");
        // BADTAG1 is missing between the two scans that were posted.
        assertEquals(Arrays.asList("ABCDEFG\r\n", "1234567\r\n"), posted());
    }

    /**
     * How many commands this test has answered so far; answer raises it before it waits.
     */
    private int answered;

    /** The reader answers the next command the app sends it (a line each). */
    private void answer(String reply) throws Exception {
        int sent = ++answered;
        // With limit -1 split keeps the trailing empty part, so n commands each ending in CR LF
        // give n+1 parts; for example "A\r\nB\r\n" gives 3 parts, letting the second answer go
        // ahead.
        waitFor("command " + sent, () -> written().split("\r\n", -1).length > sent);
        scanner.send(reply.getBytes());
    }

    @Test
    public void writeEpcInDeviceSettingsWritesTheEpcOnTheNextTag() throws Exception {
        connectScanner("Scanfob-UHF 1");
        // One reply per setup command, answered in order.
        for (String reply : ScannerHandlerTest.SCANFOB_SETUP_REPLIES)
            answer(reply);
        // The settings screen is started on the app context, so its intent is taken from the app's
        // shadow.
        activity.sdmHandler.showScannerSettings(SCANNER_ADDR);
        ActivityController<DeviceSettingsActivity> screen = Robolectric.buildActivity(
                DeviceSettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Write EPC's screen returns the new EPC: constant read goes on, waiting for a tag
        screen.get().getFragmentManager().findFragmentById(R.id.preference_container).onActivityResult(45, Activity.RESULT_OK,
                new Intent().putExtra("com.garrobex.serialdevicemanager.bt_message_data", "E2001122"));
        answer("$:06000000\r\n");
        scan("E20000000000000000000001\r\n");
        answer("$:06000000\r\n"); // the EPC-only read mode, then the write
        // Waits until the written commands contain this frame, which carries the EPC E2001122 from
        // the result intent.
        waitFor("write-ID frame", () -> written().contains("00120AE20011220000\r\n"));
        screen.pause().stop().destroy();
    }

    @Test
    public void scanAndConnectLastDeviceSetInCommonSettingsMakesTheSdmConnectIt() throws Exception {
        // a bonded scanner that the SDM connected last time
        scanner = new SppScannerStandIn(SCANNER_ADDR, SCANNER_NAME);
        // Listed in the device list and stored as the last connected address, so the SDM has
        // something to reconnect.
        DeviceListSingleton.getInstance().addDevice(new SioDevice(SCANNER_NAME, SCANNER_ADDR, "", 1, 0, true, -1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sdm_last_connected", SCANNER_ADDR).commit();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.menu_device_manager));
        ActivityController<DeviceManagerActivity> managerScreen = Robolectric.buildActivity(DeviceManagerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        DeviceManagerActivity manager = managerScreen.get();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.common_option));
        // Started for result; started.intent is used both to build the screen and to hand the
        // result back to the manager below.
        IntentForResult started = shadowOf(manager).getNextStartedActivityForResult();
        ActivityController<CommonSettingsActivitySDM> screen = Robolectric.buildActivity(
                CommonSettingsActivitySDM.class, started.intent).setup();
        click(screen.get(), "pref_scan_and_connect_last_device");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Returns the screen's own result code to the manager, with no data.
        shadowOf(manager).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), null);
        // No connection yet at this point, because the connect is delayed.
        assertEquals(0, SdmSingleton.getInstance().getConnectedDeviceList().size());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the SDM connects it after 1 s
        // Advancing the clock only starts the connect, so waitFor covers the connection finishing.
        waitFor("connection", () -> SdmSingleton.getInstance().getConnectedDeviceList().size() == 1);
        screen.pause().stop().destroy();
        managerScreen.pause().stop().destroy();
    }

    @Test
    public void dataModificationScreenOpensFromTheDrawer() {
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_data_modification_option_menu));
        ActivityController<ScanModificationSettingsActivitySDM> screen = Robolectric.buildActivity(
                ScanModificationSettingsActivitySDM.class, shadowOf(activity).getNextStartedActivity()).setup();
        click(screen.get(), "pref_clip_scan_data_btn");
        screen.pause().stop().destroy();
        // The click stored true under this key in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_clip_scan_data_btn", false));
    }

    @Test
    public void clipAndCollectShapeTheScansTheSdmPosts() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Clip "AB" at the start and "C" at the end: "AB12345C\r\n" is posted as "12345\r\n", with
        // the line end kept.
        sp.edit().putBoolean("pref_clip_scan_data_btn", true).putString("clip_at_start_sdm", "AB")
                .putString("clip_at_end_sdm", "C").commit();
        connectScanner();
        scan("AB12345C\r\n");

        sp.edit().putBoolean("pref_clip_scan_data_btn", false).putBoolean("collect_scan_data_sdm", true)
                .putInt("pref_collect_time", 5).commit();
        for (String data : new String[] {"111\r\n", "222\r\n"}) { // each read on its own, held by the SDM
            scanner.send(data.getBytes());
            // mCollected is read by reflection; each read waits until its data ends the collected
            // text, so both reads are held in order. Casting to Object makes a null field read as
            // "null".
            waitFor("scan " + data + " collected", () -> String.valueOf((Object) ReflectionHelpers.getField(
                    SdmSingleton.getInstance(), "mCollected")).endsWith(data));
        }
        // Only the clipped scan so far, since collected reads are not posted yet.
        assertEquals(Arrays.asList("12345\r\n"), posted());
        // Advancing 5 s matches pref_collect_time 5, after which the two reads are posted as one
        // scan, "111\r\n222\r\n".
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor("collected scans", () -> posted().size() == 2);

        sp.edit().putBoolean("collect_scan_data_sdm", false).commit();
        scan("AB333C\r\n");
        // With collecting off and clipping already off, "AB333C\r\n" passes unchanged.
        assertEquals(Arrays.asList("12345\r\n", "111\r\n222\r\n", "AB333C\r\n"), posted());
    }

    @Test
    public void aTableCollectingTagsOffersAScannedTagForAdding() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tag_type_filters_enable_sdm", true).commit();
        connectScanner();
        ActivityController<TableFiltersSettingsActivity> screen = Robolectric.buildActivity(TableFiltersSettingsActivity.class,
                new Intent(app, TableFiltersSettingsActivity.class).putExtra("create_table", true)).setup();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("dock");
        // Confirms the name "dock" typed into the dialog that the create_table extra opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ((Spinner) screen.get().findViewById(R.id.spinner_tag_filter)).setSelection(FilterMode.ALLOW.code);
        screen.get().findViewById(R.id.chBoxTagCollect).performClick();
        // Runs the work posted by the mode change and the collect checkbox before the scan.
        idle();

        scan("E2001\r\n");
        // While collecting, a scan opens a dialog filled in with the tag without its CR LF.
        EditText tag = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_tag_value);
        assertEquals("E2001", tag.getText().toString());
        // Confirming adds E2001 to the ALLOW table "dock".
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        screen.pause().stop().destroy();

        // Sent raw because the ALLOW table should drop it.
        scanner.send("OTHER-1\r\n".getBytes()); // not in the ALLOW table
        scan("E2001\r\n");
        // The first E2001 was posted even though the dialog was also offering it.
        assertEquals(Arrays.asList("E2001\r\n", "E2001\r\n"), posted());
    }

    @Test
    public void iTagSearchAndAlarmWriteTheirAlertLevelsToTheTag() throws Exception {
        String addr = "00:11:22:33:AA:DD";
        // Two writable characteristics whose values the test reads back after the clicks.
        BluetoothGattCharacteristic immediate = characteristic(ConstBleLib.iTagDev.IMMEDIATE_ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic linkLoss = characteristic(ConstBleLib.iTagDev.LINK_LOSS_ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        new BleScannerStandIn(addr, "iTag", service(ConstBleLib.iTagDev.IMMEDIATE_ALERT_SERVICE, immediate),
                service(ConstBleLib.iTagDev.LINK_LOSS_SERVICE, linkLoss));
        // Connected directly through the app's handler, without going through any screen.
        assertEquals(SdmError.SDM_OK, activity.sdmHandler.connect(addr, "iTag", 2));
        waitFor("iTag connection", () -> DeviceListSingleton.getInstance().getDevice(addr).getDeviceState() == 3);
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.menu_device_manager));
        ActivityController<DeviceManagerActivity> managerScreen = Robolectric.buildActivity(DeviceManagerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        managerScreen.get().openSettings(addr); // the gear of its row
        ActivityController<ITagSettingActivitySDM> screen = Robolectric.buildActivity(ITagSettingActivitySDM.class,
                shadowOf(managerScreen.get()).getNextStartedActivity()).setup();

        click(screen.get(), "pref_itag_search_sdm");
        // Each click writes level 1 to its own characteristic; waitFor is needed because the GATT
        // write finishes later.
        waitFor("immediate alert", () -> Arrays.equals(new byte[]{1}, immediate.getValue()));
        click(screen.get(), "pref_itag_alarm_switch_sdm");
        waitFor("link loss alert", () -> Arrays.equals(new byte[]{1}, linkLoss.getValue()));
        screen.pause().stop().destroy();
        managerScreen.pause().stop().destroy();
    }
}
