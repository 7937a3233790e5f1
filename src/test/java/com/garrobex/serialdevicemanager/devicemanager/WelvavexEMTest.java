/*
 * Checks that a USB module attached with vendor 0x403 and product 0x6FA1 is listed under its
 * PID/VID key, opens through openWelvavexUsbEM, delivers what it receives and takes writes back.
 * The Handler built in the test stands where the service would: it forwards message 113 to
 * BtCmdProcData and gathers the payload bytes of message 112. setUp sets the build model and
 * attaches the module before init, and tearDown deinitialises the singleton and then detaches the
 * module.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrobex.stubs.EmModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelvavexEMTest {
    /**
     * Device keys take the form "PID:...\nVID:..."; RS4 matches the module attached in setUp,
     * while NF4 differs only in its PID and is never attached.
     */
    private static final String RS4 = "PID:0x6FA1\nVID:0x403";
    private static final String NF4 = "PID:0x6FA2\nVID:0x403";
    private SdmHandler sdm;
    private EmModuleStandIn module;

    @Before
    public void setUp() {
        ShadowBuild.setModel("Nomad 5");
        module = new EmModuleStandIn(0x403, 0x6FA1);
        Application app = RuntimeEnvironment.getApplication();
        sdm = SdmSingleton.getInstance();
        // No events listener is passed, so results are read from the device list and from the
        // test's handler.
        sdm.init(app, null, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        sdm.deinit();
        module.remove();
    }

    @Test
    public void emModuleFoundThroughTheUartApiDeliversItsData() throws Exception {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(RS4);
        assertEquals("idChamp EM-RS4", dev.getDeviceName());
        assertEquals(4, dev.getDeviceType());
        // Name, type 4 and isWelvavexDevice are all looked up from the same key string.
        assertTrue(sdm.isWelvavexDevice(RS4));

        // opened as BluetoothService opens a USB device: its state goes on to the SDM, its data
        // (arg1 bytes of "data") to the parser
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 113) {
                    // Message.obtain(msg) makes a copy because the looper recycles the original
                    // once handleMessage returns.
                    sdm.BtCmdProcData(Message.obtain(msg));
                } else if (msg.what == 112) {
                    // arg1 gives the valid byte count and the array may be longer, so only that
                    // many bytes are written.
                    data.write(msg.getData().getByteArray("data"), 0, msg.arg1);
                }
            }
        };
        assertTrue(sdm.openWelvavexUsbEM(service, dev.getBleName(), RS4, dev.getDeviceName()));
        // Lets the posted state message reach BtCmdProcData before the device state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, dev.getDeviceState());

        module.send("0123456789\r\n".getBytes());
        // Polls up to 200 times at 10 ms, about 2 s, and idles the main looper each round so the
        // 112 messages get handled, stopping once all 12 bytes have arrived.
        for (int i = 0; i < 200 && data.size() < 12; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0123456789\r\n", data.toString());

        // the service hands writes to an EM module back as message 184
        Message write = Message.obtain(null, 184);
        Bundle b = new Bundle();
        b.putString("address", RS4);
        b.putByteArray("data", "BEEP".getBytes());
        write.setData(b);
        // Called directly rather than posted, so the write has finished by the time received() is
        // checked on the next line.
        sdm.BtCmdProcData(write);
        assertArrayEquals("BEEP".getBytes(), module.received());

        // an NF4 module is one of them too; one that is not attached does not open (SioUSB then tries)
        assertTrue(sdm.isWelvavexDevice(NF4));
        // The BLE name is empty here and the device name is given directly, since the NF4 key is
        // not in the device list.
        assertFalse(sdm.openWelvavexUsbEM(service, "", NF4, "idChamp NF4"));
    }
}
