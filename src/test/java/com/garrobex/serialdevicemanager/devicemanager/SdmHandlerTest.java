/*
 * Drives the SDM handler singleton through a full connect, receive, command and disconnect session
 * with a scanner object registered at a fixed address, and checks that refused requests leave no
 * trace. setUp grants the Bluetooth permissions, binds BluetoothService through Robolectric,
 * listens for the local connection-state broadcast, and only then initialises the SDM with the
 * SdmEvents listener. The callbacks and the broadcast receiver append to one shared list, so a
 * test can check both kinds of event in one place. tearDown calls deinit because getInstance hands
 * every test the same object.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.stubs.SppScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdmHandlerTest {
    /**
     * The second test gets its not-found results by using addresses other than this one.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    private final SdmEvents sdmEvents = new SdmEvents();
    /**
     * The same list the SdmEvents instance fills, so the receiver's entries and the callback
     * entries sit together in arrival order for waitFor and contains.
     */
    private final List<String> events = sdmEvents.events;
    private SdmHandler sdm;
    private SppScannerStandIn scanner;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service or the SDM is created, which both happen further down.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        scanner = new SppScannerStandIn(ADDR, "Barcode SPP");
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        // Makes a bindService call for this component receive the binder of the service built on
        // the line above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logged as "broadcast N", with -1 when the extra is missing, so these entries
                // stay apart from the "state" entries that the callbacks add.
                events.add("broadcast " + intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", -1));
            }
        }, new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE"));
        sdm = SdmSingleton.getInstance();
        sdm.init(app, sdmEvents, "");
        // Runs the work that setup posted to the main looper, such as the service binding, before
        // any test calls connect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        sdm.deinit();
    }

    @Test
    public void sppScannerConnectsScansTakesCommandsAndDisconnects() throws Exception {
        assertEquals(SdmError.SDM_OK, sdm.connect(ADDR, "Barcode SPP", 0));
        // Blocks until the callback reports state 3 for the address; the broadcast check that
        // follows relies on that broadcast having arrived by then.
        sdmEvents.waitFor("state " + ADDR + " 3");
        assertTrue(events.contains("broadcast 3"));
        assertEquals(1, sdm.getConnectedDeviceList().size());

        scanner.send("0123456789\r\n".getBytes());
        // The data entry holds the address, a 1 and the bytes exactly as sent, CR LF included, so
        // nothing is trimmed on the way.
        sdmEvents.waitFor("data " + ADDR + " 1 0123456789\r\n");

        assertEquals(SdmError.SDM_OK, sdm.sendCommand(ADDR, "BEEP".getBytes()));
        // An exact match shows that sendCommand passes the bytes through without adding a line
        // end.
        assertArrayEquals("BEEP".getBytes(), scanner.received());

        sdm.disconnect(ADDR);
        sdmEvents.waitFor("state " + ADDR + " 0");
        assertTrue(events.contains("broadcast 0"));
        assertEquals(SdmError.SDM_ERROR_NOT_CONNECTED, sdm.sendCommand(ADDR, "BEEP".getBytes()));
    }

    @Test
    public void unknownAddressIsRefused() {
        // A well-formed but unlisted address and a malformed one both give DEVICE_NOT_FOUND, with
        // 0 or 1 as the third argument.
        assertEquals(SdmError.SDM_ERROR_DEVICE_NOT_FOUND, sdm.connect("00:11:22:33:44:99", "Unknown", 0));
        assertEquals(SdmError.SDM_ERROR_DEVICE_NOT_FOUND, sdm.connect("not-an-address", "Unknown", 1));
        assertEquals(SdmError.SDM_ERROR_NOT_CONNECTED, sdm.sendCommand("00:11:22:33:44:99", new byte[]{1}));
        // Empty list: refused connects and sends raise neither a callback nor a broadcast.
        assertTrue(events.isEmpty());
    }
}
