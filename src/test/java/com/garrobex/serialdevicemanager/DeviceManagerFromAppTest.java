/*
 * Drives the serial device manager's screens from the host app: each test reaches Device Manager
 * through the navigation drawer, then opens the picker, the EPC monitor, the ignore list or the
 * settings password prompt from there, and checks lists, dialogs and the shared device list.
 * Screens are built with Robolectric controllers through start, which records each one so
 * closeScreens can take it through the rest of its lifecycle after the test. Intents a screen
 * launches are read back with started and used to build the next screen, and results go back with
 * receiveResult, so each test makes the same calls in the same order a user's taps would cause.
 */
package com.garrobex.serialdevicemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialmagic.gears.AppTestBase;
import com.garrobex.stubs.SppScannerStandIn;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Device Manager and the device picker, reached from the app's drawer with the SPP stand-in scanner. */
public class DeviceManagerFromAppTest extends AppTestBase {
    /**
     * Every controller start has built. JUnit makes a new test instance per test method, so the
     * list begins empty for each test even though nothing clears it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The SDM's screens close before the app does (their receivers outlive a test otherwise). */
    @After
    public void closeScreens() {
        // Screens a test already destroyed are skipped, so only live ones go through pause, stop
        // and destroy, in the order Android's lifecycle requires.
        for (ActivityController<?> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
    }

    /**
     * The controller is recorded before setup runs create, start and resume, so the returned
     * activity is resumed with its views inflated.
     */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** Drawer "Device manager" as the user taps it; the screen the SDM starts. */
    private DeviceManagerActivity openDeviceManager() {
        // The drawer and its menu ids belong to the host app's R class, not this module's, since
        // the drawer lives in the host activity.
        NavigationView nav = activity.findViewById(com.garrobex.serialmagic.gears.R.id.nav_view);
        // performIdentifierAction runs the item's action as a tap would; the resulting intent is
        // fished out of the host's queue so Device Manager is built with its real extras.
        nav.getMenu().performIdentifierAction(com.garrobex.serialmagic.gears.R.id.menu_device_manager, 0);
        Intent started = started(activity, DeviceManagerActivity.class.getName());
        return start(DeviceManagerActivity.class, started);
    }

    /**
     * Kept because receiveResult matches a result to its request by this intent, so delivering the
     * picker's result to Device Manager needs the same object.
     */
    private Intent pickerIntent;

    /** "+" on Device Manager; the picker it starts for its result. */
    private DeviceListActivity openPicker(DeviceManagerActivity dm) {
        dm.findViewById(R.id.add_device).performClick();
        pickerIntent = started(dm, DeviceListActivity.class.getName());
        return start(DeviceListActivity.class, pickerIntent);
    }

    /** The next screen started (for a result or not) with this class or action, skipping others. */
    private static Intent started(Activity from, String what) {
        // Each call takes one intent off the screen's queue, so intents before the match are
        // consumed and lost. A match is either the action, for system requests such as enabling
        // Bluetooth, or the component's class name.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; )
            if (what.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && what.equals(next.intent.getComponent().getClassName()))
                return next.intent;
        // Null when the queue runs dry; tests assert on that to prove a screen was not started.
        return null;
    }

    /**
     * Every adapter item is cast to SioDevice, so this only fits lists backed by SioDevice
     * entries.
     */
    private static List<String> names(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((SioDevice) list.getAdapter().getItem(i)).getDeviceName());
        return names;
    }

    /**
     * Idling after the click runs whatever the click posted before the test checks its effect.
     */
    private void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first row of Device Manager's list, laid out on the screen. */
    private static View firstRow(DeviceManagerActivity dm) {
        // Without a measure and layout pass the ListView creates no child views and getChildAt(0)
        // returns null; the decor view is sized exactly to 1080 by 1920 so rows get laid out.
        View root = dm.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return dm.deviceListView.getChildAt(0);
    }

    /**
     * -1 marks a device absent from the shared list, a value no state check in this class accepts.
     */
    private int state() {
        SioDevice device = DeviceListSingleton.getInstance().getDevice(SCANNER_ADDR);
        return device == null ? -1 : device.getDeviceState();
    }

    @Test
    public void drawerOpensDeviceManagerWithTheKnownDevices() throws Exception {
        connectScanner();
        DeviceManagerActivity dm = openDeviceManager();
        // The already connected scanner is the only entry, so the list comes from known devices,
        // not a scan.
        assertEquals(List.of(SCANNER_NAME), names(dm, R.id.list_devices));
        TextView status = firstRow(dm).findViewById(R.id.txtStatus);
        assertEquals("Connected", status.getText().toString());
    }

    @Test
    public void monitorEpcListsTheScannedTagsAndATappedOneBecomesTheHeartbeatTag() throws Exception {
        connectScanner();
        DeviceManagerActivity dm = openDeviceManager();
        shadowOf(dm).clickMenuItem(R.id.action_monitor_epc);
        MonitorEPCActivity monitor = start(MonitorEPCActivity.class, shadowOf(dm).getNextStartedActivity());
        // Idling lets the monitor register for scan data before the first scan arrives.
        idle();
        // Rows keep first-seen order, so E2002 is row 1, and "(1)" counts the one read of it.
        scan("E2001\r\n");
        scan("E2002\r\n");
        ListView list = monitor.findViewById(R.id.lvDevices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("E2002  (1)", list.getAdapter().getItem(1));
        // The tag is stored without its count suffix.
        list.performItemClick(null, 1, 1);
        assertEquals("E2002", PreferenceManager.getDefaultSharedPreferences(app).getString("heartbeat_tag", ""));
    }

    @Test
    public void thePickerShowsTheBondedScannerAndPickingItConnectsIt() throws Exception {
        new SppScannerStandIn(SCANNER_ADDR, SCANNER_NAME);
        DeviceManagerActivity dm = openDeviceManager();
        DeviceListActivity picker = openPicker(dm);
        assertEquals(List.of(SCANNER_NAME), names(picker, R.id.paired_devices));

        ((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
        // Picking a row puts the address in the result intent before Device Manager ever sees it.
        assertEquals(SCANNER_ADDR, shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.extraDeviceAddress));
        shadowOf(dm).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Connecting runs off the main thread, so waitFor polls until the scanner reports state 3
        // and the host's handler lists exactly one connected device.
        waitFor("state 3", () -> state() == 3 && activity.sdmHandler.getConnectedDeviceList().size() == 1);
        assertEquals(List.of(SCANNER_NAME), names(dm, R.id.list_devices));
    }

    @Test
    public void theDeviceTypeFilterHidesDevicesOfTypesNotChosen() throws Exception {
        new SppScannerStandIn(SCANNER_ADDR, SCANNER_NAME);
        // commit writes synchronously, so the picker reads the value when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scan_all", true).commit();
        DeviceListActivity picker = openPicker(openDeviceManager());
        found("66:77:88:99:AA:01", "OPN2006-1");  // a Scanfob 2006, chosen by default
        found("66:77:88:99:AA:02", "KDC200");     // a KDC200, not chosen by default
        assertEquals(List.of("OPN2006-1", "KDC200"), names(picker, R.id.new_devices));

        // Accepting the filter dialog's defaults hides the KDC200, whose type is not chosen by
        // default.
        shadowOf(picker).clickMenuItem(R.id.action_filter);
        clickPositive();
        assertEquals(List.of("OPN2006-1"), names(picker, R.id.new_devices));
        // A device found after the filter is set passes the same filter, so the KDC300 never joins
        // the list.
        found("66:77:88:99:AA:03", "KDC300");
        assertEquals(List.of("OPN2006-1"), names(picker, R.id.new_devices));
    }

    /** A device the classic discovery finds, as the system reports it. */
    private void found(String address, String name) {
        // The name is set on the device's shadow so the picker reads it from the device carried in
        // the broadcast.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        // RSSI goes in as a short, the type the system uses for EXTRA_RSSI; idling delivers the
        // broadcast to the picker's receiver.
        idle();
    }

    @Test
    public void theIgnoreListHidesADeviceUntilTakenOffIt() throws Exception {
        new SppScannerStandIn(SCANNER_ADDR, SCANNER_NAME);
        // The ignore list is stored as a count under ignore_size plus one address per index,
        // ignore_addr_0, ignore_addr_1 and so on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ignore_size", 1)
                .putString("ignore_addr_0", SCANNER_ADDR).commit();
        DeviceListActivity picker = openPicker(openDeviceManager());
        assertEquals(List.of(), names(picker, R.id.paired_devices));

        picker.findViewById(R.id.ignored_devices).performClick();
        Intent started = started(picker, IgnoredDevicesListActivity.class.getName());
        IgnoredDevicesListActivity ignored = start(IgnoredDevicesListActivity.class, started);
        ((ListView) ignored.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
        // Tapping the only row takes the scanner off the list; handing that result to the picker
        // makes it list the scanner again.
        shadowOf(picker).receiveResult(started, shadowOf(ignored).getResultCode(), shadowOf(ignored).getResultIntent());
        assertEquals(List.of(SCANNER_NAME), names(picker, R.id.paired_devices));
    }

    @Test
    public void longPressRemoveDeletesTheDevice() throws Exception {
        connectScanner();
        DeviceManagerActivity dm = openDeviceManager();
        firstRow(dm).performLongClick();
        clickPositive();
        // Advances the main looper clock 300 ms so delayed work posted by the removal runs before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(DeviceListSingleton.getInstance().getDevice(SCANNER_ADDR));
        assertEquals(List.of(), names(dm, R.id.list_devices));
    }

    @Test
    public void withThePasswordOnTheGearAsksForItBeforeOpeningSettings() throws Exception {
        // The phrase is stored Base64 encoded, while the user types the plain text.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sdm_settings_password_enabled", true)
                .putString("sdm_settings_phrase", Base64.encodeToString("secret".getBytes(), Base64.DEFAULT)).commit();
        connectScanner();
        DeviceManagerActivity dm = openDeviceManager();
        firstRow(dm).findViewById(R.id.btnSettings).performClick();
        // With the password on, the gear shows the prompt instead of starting settings.
        assertNull(started(dm, DeviceSettingsActivity.class.getName()));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter password to access settings", shadowOf(ask).getMessage().toString());

        ((EditText) shadowOf(ask).getView()).setText("secret");
        // The prompt's custom view is the EditText itself; the right phrase and OK let settings
        // start.
        clickPositive();
        assertNotNull(started(dm, DeviceSettingsActivity.class.getName()));
    }

    @Test
    public void withBluetoothOffThePickerAndTheConnectAskToEnableIt() throws Exception {
        new SppScannerStandIn(SCANNER_ADDR, SCANNER_NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceManagerActivity dm = openDeviceManager();
        DeviceListActivity picker = openPicker(dm);
        // The picker asks for Bluetooth as soon as it opens; started matches that request by its
        // action.
        assertNotNull(started(picker, BluetoothAdapter.ACTION_REQUEST_ENABLE));

        ((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
        // The bonded device is still listed and can be picked; with Bluetooth off, Device Manager
        // asks to enable it rather than connecting.
        shadowOf(dm).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent ask = started(dm, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertNotNull(ask);

        // the user lets Bluetooth on: the device connects
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is turned on before RESULT_OK comes back, then delayed main-thread work up
        // to 500 ms ahead runs.
        shadowOf(dm).receiveResult(ask, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("state 3", () -> state() == 3);
    }

    @Test
    public void withoutBluetoothPermissionThePickerAsksForItAndSaysWhy() throws Exception {
        new SppScannerStandIn(SCANNER_ADDR, SCANNER_NAME);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        DeviceListActivity picker = openPicker(openDeviceManager());
        // Without the permissions the picker requests one on opening and lists no paired devices.
        assertNotNull(shadowOf(picker).getLastRequestedPermission());
        assertEquals(List.of(), names(picker, R.id.paired_devices));

        picker.findViewById(R.id.button_scan).performClick();
        // The toast has a custom view, so its text is read from toast_info_message and compared
        // with the string resource.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_info_message);
        assertEquals(picker.getString(R.string.no_permission_to_discovering_ble_dev_sdm), message.getText().toString());
    }
}
