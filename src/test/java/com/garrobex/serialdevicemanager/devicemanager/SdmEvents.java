package com.garrobex.serialdevicemanager.devicemanager;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDM's callbacks as the host gets them, kept as events ("state ADDR N", "data ADDR TYPE
 * DATA"), and a wait for one of them while the main looper runs.
 */
public class SdmEvents implements iSdmCallbacks {
    /**
     * A copy-on-write list because callbacks can be added from other threads while the test reads
     * the list through contains and toString.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onConnectionStatus(String address, int status) {
        events.add("state " + address + " " + status);
    }

    @Override
    public void onReceiveData(String address, int type, int iBuiltInType, int antenna, Object data) {
        events.add("data " + address + " " + type + " " + data);
    }

    /**
     * DEX results are not recorded, so a test that waits for one of them runs into the timeout.
     */
    @Override
    public void onDexDataResult(String address, DexStatus dexStatus, String text, byte[] bytes) {
    }

    /**
     * Needs an exact match of the whole event string. Tries 500 times with a 10 ms sleep, about 5
     * s in all. It idles the main looper on every try, because callbacks posted there run only
     * when it is idled.
     */
    public void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.contains(event)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no \"" + event + "\" in " + events);
    }
}
