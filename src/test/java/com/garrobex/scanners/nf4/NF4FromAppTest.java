package com.garrobex.scanners.nf4;

import static com.garrobex.scanners.nf4.TWN4ChipTest.CC;
import static com.garrobex.scanners.nf4.TWN4ChipTest.NTAG;
import static com.garrobex.scanners.nf4.TWN4ChipTest.PROX;
import static com.garrobex.scanners.nf4.TWN4ChipTest.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.scanners.RfidScanner;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SettingsFragment;
import com.garrobex.serialdevicemanager.WriteNDEFActivity;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.NF4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialmagic.gears.AppTestBase;
import com.garrobex.stubs.NF4ReaderStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The idChamp NF4 connected from the app through the SDM, its stand-in in place of the serial link. */
public class NF4FromAppTest extends AppTestBase {
    static final String NF4 = "idChamp NF4 1";
    /** the reader's setup: its firmware version, then the tag types set */
    static final String[] SETUP = {"000A" + RfidScanner.binToHex("TWN4/B1.64".getBytes()), "00"};
    /** SearchTag with no card in the field */
    static final String NO_CARD = "0000";
    /** SetTagTypes of the shipped profile: LF EM4102, HID Prox, ioProx, AWID, Pyramid; HF Mifare, ISO15693, iCLASS */
    static final String TAG_TYPES = "0502" + "01920200" + "15000000";
    NF4ReaderStandIn reader;

    /**
     * The stand-in takes BluetoothService's place for the reader's frames, and the reader, searching
     * for cards a second after each search (its tag search delay), connects and answers with replies.
     */
    void connectNF4(String... replies) throws Exception {
        SioDevice nf4 = new SioDevice(NF4, SCANNER_ADDR, "", 1, 0, true, -1);
        // The one-second pause between searches is what the waits in the tests rely on.
        nf4.getScannerParams().nf4_search_tag_delay = 1000;
        DeviceListSingleton.getInstance().addDevice(nf4);
        // These private fields are reached by name, so renaming them breaks the test only when it
        // runs, not when it compiles.
        BluetoothService service = ReflectionHelpers.getField(SdmSingleton.getInstance().getDeviceHandler(), "mService");
        // The reader gets the service's own callbacks before they are replaced below.
        reader = new NF4ReaderStandIn(ReflectionHelpers.getField(service, "scannerCallbacks"));
        // A method reference: getScanner is called when the reader needs it, not now.
        reader.connect(service::getScanner);
        // An inner class, hence service.new; every frame the app sends now goes to the reader.
        ReflectionHelpers.setField(service, "scannerCallbacks", service.new ScannerLibCallbacks() {
            @Override
            public void SendMessage(String addr, int msg, int arg1, Object obj) {
                reader.SendMessage(addr, msg, arg1, obj);
            }

            @Override
            public void MgapPushVariable(String addr, String name, String value) {
                reader.MgapPushVariable(addr, name, value);
            }
        });
        // Replies are queued before connecting, setup first, because the setup starts as soon as
        // the scanner connects.
        reader.reply(SETUP);
        reader.reply(replies);
        connectScanner(NF4);
    }

    /** The reader's settings screen, as the SDM opens it. */
    Activity openSettings() {
        activity.sdmHandler.showScannerSettings(SCANNER_ADDR);
        // The settings are started for a result, so the screen is built from that intent.
        return Robolectric.buildActivity(DeviceSettingsActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    static PreferenceFragment fragment(Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preference_container);
    }

    /** A tap on the preference's row. */
    static void tap(Activity screen, String key) {
        fragment(screen).findPreference(key).performClick(fragment(screen).getPreferenceScreen());
    }

    /**
     * In the contactless configuration (what its row's tap opens) the user switches the tag type and comes
     * back to the settings, which push it to the reader: the reader answers the setup and the search after it.
     */
    void switchTagType(Activity settings, String type) {
        ((SettingsFragment) fragment(settings)).startNf4ContactlessConfig(SCANNER_ADDR);
        // The configuration screen is also started for a result and has to be built by hand.
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        Activity config = Robolectric.buildActivity(NF4ContactlessConfigSettingsActivitySDM.class, started.intent).setup().get();
        PreferenceScreen types = fragment(config).getPreferenceScreen();
        for (int i = 0; i < types.getPreferenceCount(); i++)
            if (types.getPreference(i).getTitle().equals(type))
                types.getPreference(i).performClick(types);
        config.finish();
        // The replies must be queued before the result is delivered, because the tag types are
        // pushed the moment the settings get it.
        reader.reply(SETUP[0], SETUP[1], NO_CARD);
        // Even a cancelled result makes the settings push the tag types.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void cardsPresentedOneAfterTheOtherShowInTheGrid() throws Exception {
        connectNF4(NTAG[0], NTAG[1], NTAG[2], PROX[0]);
        waitFor("first card", () -> grid().findText(UID, 1) > 0);
        // the next search goes out after the tag search delay
        assertEquals(Arrays.asList("050010", "1204", "1205"), reader.frames.subList(2, reader.frames.size()));

        waitFor("second card", () -> grid().findText("4660", 1) > 0);
    }

    @Test
    public void tagTypesChosenInTheContactlessConfigurationGoToTheReaderAndAllowWriteNdef() throws Exception {
        connectNF4(NO_CARD);
        // Frame 0 asks for the firmware version; frame 1 sets the tag types.
        assertEquals(TAG_TYPES, reader.frames.get(1));
        Activity settings = openSettings();
        switchTagType(settings, "HFTAG_ISO15693");
        // The last frame is the search after the setup, so the tag types are second from the end.
        assertEquals("0502" + "01920200" + "11000000", reader.frames.get(reader.frames.size() - 2));
        tap(settings, "pref_write_ndef");
        // With this tag type off, write NDEF starts nothing and shows a toast.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_info_message);
        assertEquals(settings.getString(R.string.nf4_types_not_enabled), toast.getText().toString());

        // Clicking the same type again turns it back on and restores the shipped profile.
        switchTagType(settings, "HFTAG_ISO15693");
        assertEquals(TAG_TYPES, reader.frames.get(reader.frames.size() - 2));
        tap(settings, "pref_write_ndef");
        assertEquals(WriteNDEFActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void ndefTextWrittenFromTheSettingsGoesToTheCardOnTheReader() throws Exception {
        connectNF4(NTAG);
        waitFor("card", () -> grid().findText(UID, 1) > 0);
        Activity settings = openSettings();
        tap(settings, "pref_write_ndef");
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        Activity write = Robolectric.buildActivity(WriteNDEFActivity.class, started.intent).setup().get();
        ((EditText) write.findViewById(R.id.editNdefData)).setText("hi");
        write.findViewById(R.id.btnWriteNdef).performClick();
        // Only the frames after this count are the write's.
        int sent = reader.frames.size();
        // The write goes out only when the result reaches the settings. So replies for the
        // capability container read and three page writes can still be queued after the click.
        reader.reply(CC, "0001", "0001", "0001");
        shadowOf(settings).receiveResult(started.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());

        // the capability container, then a text record "hi" in an NDEF message TLV from page 4 on
        assertEquals(Arrays.asList("0C0003", "0C01040309D101", "0C010505540265", "0C01066E6869FE"),
                reader.frames.subList(sent, sent + 4));
    }
}
