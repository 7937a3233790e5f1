/*
 * Starts the SDM's smaller screens one at a time with Robolectric, fills in their fields, presses
 * their buttons and reads back the result code and intent each one sets, or checks that bad input
 * keeps the screen open. Tests set the state these screens read, such as the ignore list, the
 * heartbeat tag, Bluetooth bonds and NFC hardware, in default shared preferences and Robolectric
 * shadows just before building the screen. Screens are built through start, which does not keep
 * the controller, so none of them is taken through pause, stop or destroy.
 */
package com.garrobex.serialdevicemanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.stubs.SppScannerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDM's small screens: what each returns to its caller, and the error paths they check. */
@RunWith(RobolectricTestRunner.class)
public class SdmScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The SDM's storage goes in the app's own files directory.
        ConstantsSdm.setFolder(app.getFilesDir().getPath());
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /**
     * These screens show androidx AlertDialogs, which are not framework AlertDialogs, so the
     * latest dialog of any kind is cast; idling then runs what the click posted.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockTagReturnsThePayloadOfTheChosenBank() {
        LockTagActivity activity = start(LockTagActivity.class, new Intent().putExtra("device_name", "Scanfob UHF"));
        ((Spinner) activity.findViewById(R.id.lock_mem_bank)).setSelection(1); // TID
        // Locking asks for confirmation; OK sets RESULT_OK and the payload for the chosen bank.
        activity.findViewById(R.id.button_lock_tag).performClick();
        clickPositive();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0303FF", shadowOf(activity).getResultIntent().getStringExtra("payload"));
    }

    /**
     * Opens the screen for an HF scanner with the Default tag type, enters data and offset,
     * presses write and hands the screen back for checks.
     */
    private WriteUserDataActivity writeUserData(String data, String offset) {
        WriteUserDataActivity activity = start(WriteUserDataActivity.class,
                new Intent().putExtra("connected_device", "Scanfob HF").putExtra("tag_type", "Default"));
        ((Spinner) activity.findViewById(R.id.spnFormat)).setSelection(0); // HEX
        ((EditText) activity.findViewById(R.id.editData)).setText(data);
        ((EditText) activity.findViewById(R.id.editOffset)).setText(offset);
        activity.findViewById(R.id.btn_write_data).performClick();
        return activity;
    }

    @Test
    public void writeUserDataReturnsTheParsedHexAndTheOffset() {
        WriteUserDataActivity activity = writeUserData("41 42 CA FE", "4");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("AB\u00CA\u00FE", shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("offset", -1));
    }

    @Test
    public void writeUserDataKeepsTheScreenOnBadHexOrAnEmptyOffset() {
        WriteUserDataActivity badHex = writeUserData("4G", "0");
        // 'G' is not a hex digit, so the screen stays and the result is still RESULT_CANCELED, an
        // activity's default.
        assertFalse(badHex.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(badHex).getResultCode());
        // An empty offset has no number, and 99999999999 exceeds the int range of 2147483647; both
        // are refused.
        assertFalse(writeUserData("41", "").isFinishing());
        assertFalse(writeUserData("41", "99999999999").isFinishing());
    }

    @Test
    public void writeUserDataCountsTheTextConvertedToUtf8() {
        WriteUserDataActivity activity = start(WriteUserDataActivity.class,
                new Intent().putExtra("connected_device", "Scanfob HF").putExtra("tag_type", "Default"));
        activity.findViewById(R.id.checkBoxConvertUTF8).performClick();
        ((EditText) activity.findViewById(R.id.editData)).setText("AB");
        // With UTF-8 conversion on, the counter follows the text: "AB" is 2 characters and 2
        // bytes.
        assertEquals("Length:2 (2) bytes", ((TextView) activity.findViewById(R.id.tvCharCounter)).getText().toString());
    }

    @Test
    public void setupBluesnapReturnsAddressAndPinAndRefusesABadPin() {
        SetupBluesnapActivity activity = start(SetupBluesnapActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.editText1)).setText("00:11:22:33:44:55");
        ((EditText) activity.findViewById(R.id.editText2)).setText("12");
        // A two-digit PIN is refused; a four-digit PIN with checkBox2 ticked returns address, PIN
        // and the authentication flag.
        activity.findViewById(R.id.button_set_filter).performClick();
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.editText2)).setText("1234");
        activity.findViewById(R.id.checkBox2).performClick();
        activity.findViewById(R.id.button_set_filter).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("00:11:22:33:44:55", result.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("1234", result.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_PIN));
        assertTrue(result.getBooleanExtra(SetupBluesnapActivity.EXTRA_AUTHEN, false));
    }

    @Test
    public void sendCommandReturnsTheTextWithCrlf() {
        SendCommandActivity activity = start(SendCommandActivity.class, new Intent().putExtra("connected_device_address", "00:11:22:33:44:55"));
        ((EditText) activity.findViewById(R.id.editTag)).setText("3000ABCD");
        // Ticking the CR LF box appends "\r\n" to the typed command.
        activity.findViewById(R.id.checkAddCRLF).performClick();
        activity.findViewById(R.id.btn_write_tag).performClick();
        assertEquals("3000ABCD\r\n", shadowOf(activity).getResultIntent().getStringExtra("com.garrobex.serialdevicemanager.bt_message_data"));
    }

    @Test
    public void ignoredDevicesListTakesATappedDeviceOffTheList() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ignore_size", 2)
                .putString("ignore_addr_0", "00:11:22:33:44:55").putString("ignore_addr_1", "66:77:88:99:AA:BB").commit();
        IgnoredDevicesListActivity activity = start(IgnoredDevicesListActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.lvDevices);
        // Tapping row 0 removes it and the list is compacted: the second address moves to
        // ignore_addr_0 and ignore_size falls from 2 to 1, in storage and in the adapter.
        list.performItemClick(null, 0, 0);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("ignore_size", -1));
        assertEquals("66:77:88:99:AA:BB", PreferenceManager.getDefaultSharedPreferences(app).getString("ignore_addr_0", ""));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void unpairRemovesTheBondOfATappedDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        new SppScannerStandIn("00:11:22:33:44:55", "Barcode SPP");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setCreatedBond(true);
        UnpairActivity activity = start(UnpairActivity.class, new Intent());
        ((ListView) activity.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
        // The tap only opens a confirmation; the bond goes after OK.
        clickPositive();
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void unpairListsNothingWhenBluetoothIsOffOrNotPermitted() throws Exception {
        new SppScannerStandIn("00:11:22:33:44:55", "Barcode SPP");
        UnpairActivity noPermission = start(UnpairActivity.class, new Intent());
        assertEquals(0, ((ListView) noPermission.findViewById(R.id.lvDevices)).getAdapter().getCount());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        UnpairActivity off = start(UnpairActivity.class, new Intent());
        assertEquals(0, ((ListView) off.findViewById(R.id.lvDevices)).getAdapter().getCount());
    }

    @Test
    public void monitorEpcMakesATappedTagTheHeartbeatTag() {
        MonitorEPCActivity activity = start(MonitorEPCActivity.class, new Intent());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("scan_data_event").putExtra("scan_data", "E2003412"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("scan_data_event").putExtra("scan_data", "E2003412"));
        // LocalBroadcastManager hands delivery to the main looper, so neither scan counts until
        // this idle; the same tag twice makes one row with count 2.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvDevices);
        assertEquals("E2003412  (2)", list.getAdapter().getItem(0));
        // The tap stores the tag without its count and closes with RESULT_OK.
        list.performItemClick(null, 0, 0);
        assertEquals("E2003412", PreferenceManager.getDefaultSharedPreferences(app).getString("heartbeat_tag", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void nfcConnectReturnsTheAddressReadFromTheTag() {
        // NFC needs the system feature, the hardware flag and an enabled adapter before setup, or
        // the screen closes at once as in the next test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ActivityController<NFCBLEConnect> controller = Robolectric.buildActivity(NFCBLEConnect.class).setup();
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "AABBCCDDEEFF"));
        // newIntent delivers an NDEF discovery to the running screen as the system would; the
        // record's text comes back unchanged under NFC_RESULT.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));
        assertEquals("AABBCCDDEEFF", shadowOf(controller.get()).getResultIntent().getStringExtra("NFC_RESULT"));
    }

    @Test
    public void nfcConnectClosesWithoutResultWhenThereIsNoNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // Only create runs: with no NFC hardware the screen finishes there and sets no result
        // intent.
        NFCBLEConnect activity = Robolectric.buildActivity(NFCBLEConnect.class).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
