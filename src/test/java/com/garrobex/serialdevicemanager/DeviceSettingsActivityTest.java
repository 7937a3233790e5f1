package com.garrobex.serialdevicemanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.serialdevicemanager.ndef.CloneIDNDEFActivity;
import com.garrobex.stubs.SppScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    private static final String ADDR = "00:11:22:33:44:55";
    /**
     * A copy-on-write list lets the polling loop read while callbacks add entries from another
     * thread, without a ConcurrentModificationException.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private SdmHandler sdm;
    private SppScannerStandIn scanner;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Every file the SDM writes lands in the rule's folder, which JUnit deletes after each
        // test.
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        scanner = new SppScannerStandIn(ADDR, "Scanfob-UHF 1");
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        // Registers the service's binder for its component, so the bindService made during init
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
        sdm = SdmSingleton.getInstance();
        sdm.init(app, new iSdmCallbacks() {
            @Override
            public void onConnectionStatus(String address, int status) {
                states.add(address + " " + status);
            }

            @Override
            public void onReceiveData(String address, int type, int iBuiltInType, int antenna, Object data) {
            }

            @Override
            public void onDexDataResult(String address, DexStatus dexStatus, String text, byte[] bytes) {
            }
        }, "");
        // Delivers the service connection the bind queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        sdm.deinit();
    }

    // what the device database holds for a device whose settings were saved once
    private static ScannerParams params() {
        ScannerParams p = new ScannerParams();
        p.tag_type = "EPC";
        p.epc_posting_format = p.pc_posting_format = p.crc_posting_format = "HEX";
        p.tid_posting_format = p.utidu_posting_format = p.userdata_posting_format = "OFF";
        p.byteOrderPost = "Big endian";
        p.userdata_size = "64";
        p.rfid_delimiter = "Off";
        p.rfid_scanfob_nfc_mode = "ISO15693";
        p.bBeep = true;
        p.auto_off_time = 300;
        return p;
    }

    private static SioDevice addDevice(String name, String address, boolean group) {
        SioDevice dev = new SioDevice(name, address, "", 1, 0, true, -1);
        // The group flag goes on the device and is also copied into its params before the device
        // joins the shared list the settings screen looks up by address.
        dev.setScannerParams(params());
        dev.setDeviceGroup(group);
        dev.getScannerParams().bGroup = group;
        DeviceListSingleton.getInstance().addDevice(dev);
        return dev;
    }

    private static DeviceSettingsActivity open(String address) {
        // The screen finds its device by the address extra; setup brings it to resumed so the
        // settings fragment exists.
        return Robolectric.buildActivity(DeviceSettingsActivity.class, new Intent().putExtra("address", address)).setup().get();
    }

    private static <T extends Activity> T write(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void changedSettingIsSavedAndSentToTheConnectedScanner() throws Exception {
        assertEquals(SdmError.SDM_OK, sdm.connect(ADDR, "Scanfob-UHF 1", 0));
        // Gives the device entry present after connect a saved configuration to edit.
        DeviceListSingleton.getInstance().getDevice(ADDR).setScannerParams(params());
        // Up to 500 rounds of idling and a 10 ms sleep, about five seconds, ending early once
        // status 3 is recorded.
        for (int i = 0; i < 500 && !states.contains(ADDR + " 3"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure the message prints every status recorded.
        assertTrue(states.toString(), states.contains(ADDR + " 3"));
        Thread.sleep(200);
        // Drains what the scanner got while connecting, so only bytes sent by the settings change
        // are counted below.
        scanner.received(); // the configuration sent on connecting

        DeviceSettingsActivity activity = open(ADDR);
        ((CheckBoxPreference) activity.getSettingsFragment().findPreference("pref_enable_beep")).setChecked(false);
        // Back press both saves and finishes; the unchecked beep is the only change.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDR, shadowOf(activity).getResultIntent().getStringExtra("device_address"));
        assertFalse(DeviceListSingleton.getInstance().getDevice(ADDR).getScannerParams().bBeep);
        byte[] sent = new byte[0];
        // Sending happens after the screen finishes, so received is polled up to 100 times at 10
        // ms until any bytes show.
        for (int i = 0; i < 100 && sent.length == 0; i++) {
            Thread.sleep(10);
            sent = scanner.received();
        }
        assertTrue("no configuration sent", sent.length > 0);
    }

    @Test
    public void leavingUnchangedSavesNothingAndGroupGetsTheSettingsOfItsType() {
        SioDevice first = addDevice("Scanfob-UHF 2", "00:11:22:33:44:02", true);
        SioDevice sameType = addDevice("Scanfob-UHF 3", "00:11:22:33:44:03", true);
        SioDevice otherType = addDevice("Scanfob-HF 4", "00:11:22:33:44:04", true);
        // Kept to compare by reference after an unchanged visit.
        ScannerParams stored = first.getScannerParams();

        DeviceSettingsActivity activity = open(first.getDeviceAddr());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Reference equality, not equals: leaving with no change must keep the very same params
        // object, so nothing was replaced.
        assertTrue(stored == first.getScannerParams());

        activity = open(first.getDeviceAddr());
        ((CheckBoxPreference) activity.getSettingsFragment().findPreference("pref_enable_beep")).setChecked(false);
        // With the group flag on, saving spreads the change to group members of the same type: the
        // second UHF device loses its beep while the HF one keeps it.
        activity.onBackPressed();

        assertFalse(sameType.getScannerParams().bBeep);
        assertTrue(otherType.getScannerParams().bBeep);
    }

    @Test
    public void eachWriteScreenReturnsWhatSettingsFragmentReads() throws Exception {
        WriteNDEFActivity ndef = write(WriteNDEFActivity.class, new Intent());
        ((EditText) ndef.findViewById(R.id.editNdefData)).setText("hello");
        ((EditText) ndef.findViewById(R.id.editNdefOffset)).setText("4");
        // The result carries the message bytes under ndefData and the offset under offset.
        ndef.findViewById(R.id.btnWriteNdef).performClick();
        Intent result = shadowOf(ndef).getResultIntent();
        // The default of 1 differs from the typed 4, so a missing extra fails.
        assertEquals(4, result.getIntExtra("offset", 1));
        NdefMessage message = new NdefMessage(result.getByteArrayExtra("ndefData"));
        // endsWith allows for whatever precedes the text inside the record payload.
        assertTrue(new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8).endsWith("hello"));

        SioDevice dev = addDevice("idChamp RS4-1", "00:11:22:33:44:06", false);
        dev.setTagID("04A1B2C3");
        CloneIDNDEFActivity clone = write(CloneIDNDEFActivity.class, new Intent().putExtra("connected_device_address", dev.getDeviceAddr()));
        // The clone screen builds its payload from the tag ID of the device named by
        // connected_device_address.
        clone.findViewById(R.id.btnCloneId).performClick();
        message = new NdefMessage(shadowOf(clone).getResultIntent().getByteArrayExtra("ndefData"));
        assertTrue(new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8).endsWith("04A1B2C3"));

        WriteForDX1FDXHDXActivity dx1 = write(WriteForDX1FDXHDXActivity.class, new Intent());
        ((EditText) dx1.findViewById(R.id.editCountryCode)).setText("40");
        ((EditText) dx1.findViewById(R.id.editNationalId)).setText("12345");
        dx1.findViewById(R.id.btnWriteDx1).performClick();
        // Country code "40" comes back zero-padded to three digits as "040" and national ID
        // "12345" to twelve as "000000012345", joined into one 15-character string.
        assertEquals("040000000012345", shadowOf(dx1).getResultIntent().getStringExtra("com.garrobex.serialdevicemanager.bt_message_data"));

        WriteAfiActivity afi = write(WriteAfiActivity.class, new Intent().putExtra("connected_device_address", ADDR));
        ((EditText) afi.findViewById(R.id.editAfi)).setText("G1");
        // "G1" is not a hex byte, so the screen stays open; "A5" is accepted and returns
        // RESULT_OK.
        afi.findViewById(R.id.btnWriteAfi).performClick();
        assertFalse(afi.isFinishing());
        ((EditText) afi.findViewById(R.id.editAfi)).setText("A5");
        afi.findViewById(R.id.btnWriteAfi).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(afi).getResultCode());
    }

    @Test
    public void screenIsReshapedPerScannerType() {
        // Each device name gets its own layout of the same fragment; the checks cover preferences
        // that are added, removed, retitled or enabled per scanner type.
        SettingsFragment uhf = open(addDevice("Scanfob-UHF 7", "00:11:22:33:44:07", false).getDeviceAddr()).getSettingsFragment();
        assertTrue(uhf.findPreference("pref_write_epc").isEnabled());
        assertNull(uhf.findPreference("rts_line_cat"));
        assertNull(uhf.findPreference("pref_sdm_rs4_contactless_config"));

        SettingsFragment rs4 = open(addDevice("idChamp RS4-8", "00:11:22:33:44:08", false).getDeviceAddr()).getSettingsFragment();
        assertNotNull(rs4.findPreference("pref_sdm_rs4_contactless_config"));
        assertEquals(rs4.getString(R.string.rs4_csn_post_sdm), rs4.findPreference("pref_epc_post").getTitle());

        SettingsFragment nf4 = open(addDevice("idChamp NF4-9", "00:11:22:33:44:09", false).getDeviceAddr()).getSettingsFragment();
        assertNotNull(nf4.findPreference("pref_pacs_nf4"));
        assertNotNull(nf4.findPreference("pref_write_afi"));

        SioDevice power = addDevice("idChamp-1128", "00:11:22:33:44:10", false);
        power.getScannerParams().rfid_reader_power = 7;
        // A stored reader power of 7 shows on the seek bar as progress 17.
        assertEquals(17, ((PowerSeekBarPreference) open(power.getDeviceAddr()).getSettingsFragment().findPreference("pref_reader_power")).getCurrentProgress());

        SettingsFragment rts = open(addDevice("BlueSnap RTS", "00:11:22:33:44:11", false).getDeviceAddr()).getSettingsFragment();
        assertNotNull(rts.findPreference("rts_line_cat"));
        assertNull(rts.findPreference("common_cat"));

        SettingsFragment barcode = open(addDevice("Barcode SPP", "00:11:22:33:44:12", false).getDeviceAddr()).getSettingsFragment();
        assertNull(barcode.findPreference("post_format_cat"));
        assertTrue(barcode.findPreference("pref_start_flag").isEnabled());

        // DX1: the tag type decides between the animal ID write and the user data write
        DeviceSettingsActivity dx1 = open(addDevice("idChamp DX1-13", "00:11:22:33:44:13", false).getDeviceAddr());
        // The DX1 screen starts with the animal ID write and without the user data write.
        SettingsFragment fragment = dx1.getSettingsFragment();
        assertNotNull(fragment.findPreference("pref_write_ndx"));
        assertNull(fragment.findPreference("pref_write_user_data"));
        ((ListPreference) fragment.findPreference("pref_scanfob_mode")).setValue(Constants.DX1_TAG_TYPE[3]);
        // Changing the mode while the screen is open adds the user data write with a click
        // listener, with no reopening.
        assertNotNull(fragment.findPreference("pref_write_user_data").getOnPreferenceClickListener());
    }
}
