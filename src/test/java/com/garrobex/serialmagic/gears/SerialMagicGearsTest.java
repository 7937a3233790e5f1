package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.devicemanager.DEXDB9AuditDownloadHandlerTest;
import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import com.garrobex.serialmagic.gears.settings.MainPreferenceActivity;
import com.garrobex.stubs.DexMachineStandIn;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SerialMagicGearsTest extends AppTestBase {
    private static final String ACTION = "com.garrobex.serialmagic.gears.action.";

    private Intent started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private String startedClass() {
        return started().getComponent().getClassName();
    }

    private Intent last(String action) {
        List<Intent> sent = broadcasts(action);
        assertFalse("no " + action, sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    @Test
    public void drawerAndOptionsMenuItemsOpenTheirScreens() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        String[] modes = activity.getResources().getStringArray(R.array.navigation_settings);
        nav.getMenu().performIdentifierAction(R.id.menu_device_manager, 0);
        assertEquals(DeviceManagerActivity.class.getName(), startedClass());
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settings = started();
        assertEquals(MainPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(modes[0], settings.getStringExtra("settings_open_mode"));
        nav.getMenu().performIdentifierAction(R.id.nav_trigger_option_menu, 0);
        assertEquals(modes[1], started().getStringExtra("settings_open_mode"));
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(SplashActivity.class.getName(), startedClass());
        nav.getMenu().performIdentifierAction(R.id.nav_registration, 0);
        Intent register = started();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(0, register.getIntExtra("com.garrobex.serialmagic.gears.reg_type", -1));
        nav.getMenu().performIdentifierAction(R.id.nav_data_filter_option_menu, 0);
        assertEquals(DataFilterSettingsActivitySDM.class.getName(), startedClass());
        nav.getMenu().performIdentifierAction(R.id.nav_data_modification_option_menu, 0);
        assertEquals(ScanModificationSettingsActivitySDM.class.getName(), startedClass());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.apigears));
        assertEquals(ApiGearsActivity.class.getName(), startedClass());
        shadowOf(activity).clickMenuItem(R.id.btscan);
        assertEquals(DeviceManagerActivity.class.getName(), startedClass());
        shadowOf(activity).clickMenuItem(R.id.btnMsg);
        assertEquals(SendMessageActivity.class.getName(), startedClass());
        shadowOf(activity).clickMenuItem(R.id.btnSettings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
        shadowOf(activity).clickMenuItem(R.id.btnMakeConnectBarcode);
        assertEquals(DeviceListActivity.class.getName(), startedClass());
    }

    @Test
    public void mainScreenShowsConnectionStateAndReconnects() throws Exception {
        assertEquals("BT:  No Connected", activity.getSupportActionBar().getSubtitle().toString());
        View bar = activity.findViewById(R.id.RR2);
        View reconnect = activity.findViewById(R.id.btnReconnect);
        assertFalse(reconnect.isEnabled());

        connectScanner();
        assertEquals("BT:  1 Connected ", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) bar.getBackground()).getColor());
        Intent state = last(ACTION + "STATE_STATUS_LISTENER");
        assertEquals(SCANNER_ADDR, state.getStringExtra("address"));
        assertEquals("Connected", state.getStringExtra("state"));

        activity.sdmHandler.disconnect(SCANNER_ADDR);
        waitFor("disconnection", () -> activity.getSupportActionBar().getSubtitle().toString().contains("No Connected"));
        assertEquals(Color.YELLOW, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals("Disconnected", last(ACTION + "STATE_STATUS_LISTENER").getStringExtra("state"));
        assertTrue(reconnect.isEnabled());

        scannerOn(SCANNER_NAME);
        reconnect.performClick();
        waitFor("reconnection", () -> activity.getSupportActionBar().getSubtitle().toString().contains("1 Connected"));
    }

    @Test
    public void scanAppearsInTheGridAndGoesToTheKeyboardAndTheBroadcastApi() throws Exception {
        // the user chose the app's keyboard (SMK) and made it the default input method
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_alternate_keyboard", true).commit();
        InputMethodInfo smk = new InputMethodInfo(app.getPackageName(), "com.garrobex.serialmagickeys.SoftKeyboard", "SMK", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(smk));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, smk.getId());
        connectScanner();

        scan("0123456789\r\n");
        assertEquals("0123456789\r\n", grid().getText(1, 1));
        assertEquals("1", grid().getText(1, 0));
        Intent api = last(ACTION + "SCAN");
        assertEquals(SCANNER_ADDR, api.getStringExtra("address"));
        assertEquals("0123456789\r\n", api.getStringExtra("scan"));
        // in front, the app keeps the scan on its screen
        assertTrue(broadcasts("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING").isEmpty());

        controller.pause();
        scan("ABC\r\n");
        assertEquals("ABC\r\n", grid().getText(2, 1));
        assertEquals("ABC\r\n", last("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING")
                .getStringExtra("com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA"));
        assertEquals(1, SerialMagicGearsApp.iSMKpost);
        controller.resume();
    }

    @Test
    public void aPlainScannersLinesAreFramedByTheirCarriageReturn() throws Exception {
        connectScanner();
        scanner.send("A1\r\nA2\r\nA".getBytes()); // two lines and the start of a third in one read
        waitFor("two scans", () -> activity.currentScanIndexRow == 2);
        scan("3\r\n");
        assertEquals("A1\r\n", grid().getText(1, 1));
        assertEquals("A2\r\n", grid().getText(2, 1));
        assertEquals("A3\r\n", grid().getText(3, 1));
    }

    @Test
    public void auditDownloadedFromADexMachineReachesTheGrid() throws Exception {
        DexMachineStandIn machine = DEXDB9AuditDownloadHandlerTest.machine(scannerOn("DEX-01"), DEXDB9AuditDownloadHandlerTest.AUDIT,
                DEXDB9AuditDownloadHandlerTest.AUDIT_CRC);
        activity.sdmHandler.connect(SCANNER_ADDR, "DEX-01", 0);
        waitFor("audit", 20, () -> {
            machine.poll();
            return activity.currentScanIndexRow > 0;
        });
        assertEquals(DEXDB9AuditDownloadHandlerTest.AUDIT, grid().getText(1, 1));
    }

    @Test
    public void broadcastApiConnectsAnswersStateQueriesAndDisconnects() throws Exception {
        scannerOn(SCANNER_NAME);
        send(new Intent(ACTION + "CONNECT_DISCONNECT").putExtra("address", SCANNER_ADDR)
                .putExtra("name", SCANNER_NAME).putExtra("action", "connect"));
        waitFor("connection", () -> SerialMagicGearsApp.mService.mConnectedDevices.size() == 1);

        send(new Intent(ACTION + "SCANNER_STATE_QUERY").putExtra("address", SCANNER_ADDR));
        Intent state = last(ACTION + "STATE_STATUS_LISTENER");
        assertEquals(SCANNER_NAME, state.getStringExtra("name"));
        assertEquals("Connected", state.getStringExtra("state"));
        send(new Intent(ACTION + "GET_SCANNER_LIST"));
        Intent listed = last(ACTION + "STATE_STATUS_REPLY");
        assertEquals(SCANNER_ADDR, listed.getStringExtra("address"));
        assertEquals("Connected", listed.getStringExtra("state"));

        send(new Intent(ACTION + "CONNECT_DISCONNECT").putExtra("address", SCANNER_ADDR).putExtra("action", "disconnect"));
        waitFor("disconnection", () -> SerialMagicGearsApp.mService.mConnectedDevices.size() == 0);
        send(new Intent(ACTION + "SCANNER_STATE_QUERY"));
        assertEquals("Disconnected", last(ACTION + "STATE_STATUS_LISTENER").getStringExtra("state"));
    }

    @Test
    public void broadcastApiSendsDataTriggersScansAndSetsConstantRead() throws Exception {
        connectScanner("EziWeigh S3");
        send(new Intent(ACTION + "SENDDATA").putExtra("address", SCANNER_ADDR).putExtra("data", "BEEP".getBytes()));
        waitFor("data", () -> written().contains("BEEP"));
        // no address: to the first connected device
        send(new Intent(ACTION + "SENDDATA").putExtra("data", "HELLO".getBytes()));
        waitFor("data", () -> written().contains("HELLO"));

        // reading a tag's user data is for RFID readers; a scale ignores it
        send(new Intent(ACTION + "READTAG").putExtra("epc", "E2001"));
        send(new Intent(ACTION + "TRIGGERSCAN"));
        waitFor("scan command", () -> written().contains("{RW}"));

        send(new Intent(ACTION + "SETCONSTANTREAD").putExtra("value", true));
        send(new Intent(ACTION + "GETCONSTANTREAD"));
        assertTrue(last(ACTION + "GETCONSTANTREAD_RESPONSE").getBooleanExtra("value", false));
    }

    @Test
    public void triggerKeySendsTheScanCommand() throws Exception {
        connectScanner("EziWeigh S3");
        // the user makes Volume Up the scan trigger in the trigger settings
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_trigger_option_menu, 0);
        Intent settings = started();
        // and Volume Down the trigger of F2, a hex command with a byte above 0x7F
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("triggerScan1_key", "Volume UP")
                .putString("triggerScanType1_key", "Bluetooth").putString("trigger2_key", "Volume Down")
                .putBoolean("trigger2_hex", true).putString("trigger2_command", "0x7E 0xA5").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
        assertFalse(written().contains("{RW}"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor("scan command", () -> written().contains("{RW}"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitFor("hex command", () -> written().endsWith("\u007E\u00A5"));

        // a hex command with an odd number of digits is not sent
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("trigger2_command", "0x7E 0xA").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
        String before = written();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(before, written());
    }

    @Test
    public void substituteCharactersAndRawModeShapeThePostedScan() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sustitute_chars", true)
                .putString("sustitute_char_from", "Space").putString("sustitute_char_to", "_").commit();
        connectScanner();
        scan("A B C\r\n");
        assertEquals("A_B_C\r\n", grid().getText(1, 1));
        assertEquals("A_B_C\r\n", last(ACTION + "SCAN").getStringExtra("scan"));

        // a raw session passes the scanner's bytes on as they come, without waiting for a line end
        send(new Intent(ACTION + "STARTRAWSESSION"));
        scan("\u0002AB");
        assertEquals("\u0002AB", grid().getText(2, 1));
        // with the device's raw-mode setting, the bytes that are not text are shown as hex
        SerialMagicGearsApp.mService.mActiveDevices.get(SCANNER_ADDR).getScannerParams().bRawMode = true;
        scan("\u0002CD");
        assertEquals("<02>CD", grid().getText(3, 1));
        assertArrayEquals("<02>CD".getBytes(), last(ACTION + "RAWDATA").getByteArrayExtra("data"));
    }

    @Test
    public void foregroundServiceRunsWithItsNotification() throws Exception {
        SmgForegroundService service = SerialMagicGearsApp.mService;
        assertEquals("Connection time: 00:00",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
        connectScanner();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> nm.getActiveNotifications().length == 1 && "Connected:1 SMK posted:0".equals(
                shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString()));
        assertEquals(1, nm.getActiveNotifications()[0].getId());
    }

    @Test
    public void exitEndsItAll() throws Exception {
        connectScanner();
        shadowOf(activity).clickMenuItem(R.id.btnExit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("finish", () -> activity.isFinishing());
        assertEquals("Disconnected", last(ACTION + "STATE_STATUS_LISTENER").getStringExtra("state"));
        assertEquals(0, last("com.garrobex.init_deinit").getIntExtra("action", -1));
        assertFalse(broadcasts("com.garrobex.serialmagickeys.action.IME_BROADCAST_STOPPED").isEmpty());
        assertFalse(SerialMagicGearsApp.getInstance().mBound);
        waitFor("service gone", () -> SerialMagicGearsApp.mService.sdm == null);
    }

    @Test
    public void clearAndHideButtons() throws Exception {
        connectScanner();
        scan("1\r\n");
        scan("2\r\n");
        activity.findViewById(R.id.btnClearScans).performClick();
        assertEquals(1, grid().getRowCount());
        scan("3\r\n");
        assertEquals("1", grid().getText(1, 0));
        activity.findViewById(R.id.btnHide).performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void receiversForOtherAppsAreExported() {
        int exported = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("com.garrobex.nfccontact.action.SCAN")) {
                assertEquals(Context.RECEIVER_EXPORTED, w.flags & Context.RECEIVER_EXPORTED);
                exported++;
            }
        assertEquals(2, exported); // the app's NFC receiver and the main screen's API receiver
    }
}
