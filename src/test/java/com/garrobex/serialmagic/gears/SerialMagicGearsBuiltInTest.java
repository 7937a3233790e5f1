package com.garrobex.serialmagic.gears;

import android.content.Context;

import com.garrobex.stubs.EmModuleStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started on a device with built-in readers (an SG8108: MT8-A UHF 11 and Barcode 12), or
 * on a Nomad 5 handheld with its EM module present.
 */
public class SerialMagicGearsBuiltInTest extends AppTestBase {
    /**
     * This is the known-devices key of the module created at 436: its product id, a newline, then
     * its vendor id, in the same hex.
     */
    private static final String EM_RS4 = "PID:0x6FA1\nVID:0x403";
    @Rule
    public final TestName test = new TestName();
    private EmModuleStandIn module;

    @Override
    protected void setUpBeforeStart() {
        // Test names starting with "emModule" run as a Nomad 5 with the module attached. All other
        // tests run as an SG8108.
        if (test.getMethodName().startsWith("emModule")) {
            ShadowBuild.setModel("Nomad 5");
            module = new EmModuleStandIn(0x403, 0x6FA1);
        } else {
            ShadowBuild.setModel("SG8108");
        }
    }

    @After
    public void removeModule() {
        // A module exists only in the emModule tests, so only those tests remove it.
        if (module != null)
            module.remove();
    }

    @Test
    public void builtInReaderIsTakenAndItsKeysAreHeard() {
        // the SDM's MESSAGE_BUILTIN_READER_INITIALISED sets the reader the triggers scan with
        waitFor("built-in reader", () -> SmgForegroundService.mBuildInReader == 11);
        int keyReceivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("android.rfid.FUN_KEY")) {
                // The key receiver must be exported, since the key broadcasts come from outside
                // the app.
                assertEquals(Context.RECEIVER_EXPORTED, w.flags & Context.RECEIVER_EXPORTED);
                keyReceivers++;
            }
        // Exactly one receiver listens for the keys, so each key press is handled once.
        assertEquals(1, keyReceivers);
    }

    @Test
    public void emModulePresentAtLaunchIsListedOnceTheAppHasStarted() {
        // the SDM found the module during its init and reports it after that, to the started app
        waitFor("EM module", () -> SerialMagicGearsApp.mService.mKnownDevices.get(EM_RS4) != null);
        assertEquals("idChamp EM-RS4", SerialMagicGearsApp.mService.mKnownDevices.get(EM_RS4).getDeviceName());
    }
}
