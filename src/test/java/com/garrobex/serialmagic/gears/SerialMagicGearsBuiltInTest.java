package com.garrobex.serialmagic.gears;

import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app started on a device with built-in readers (an SG8108: MT8-A UHF 11 and Barcode 12). */
public class SerialMagicGearsBuiltInTest extends AppTestBase {
    @Override
    protected void setUpBeforeStart() {
        ShadowBuild.setModel("SG8108");
    }

    @Test
    public void builtInReaderIsTakenAndItsKeysAreHeard() {
        // the SDM's MESSAGE_BUILTIN_READER_INITIALISED sets the reader the triggers scan with
        waitFor("built-in reader", () -> SmgForegroundService.mBuildInReader == 11);
        int keyReceivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("android.rfid.FUN_KEY")) {
                assertEquals(Context.RECEIVER_EXPORTED, w.flags & Context.RECEIVER_EXPORTED);
                keyReceivers++;
            }
        assertEquals(1, keyReceivers);
    }
}
