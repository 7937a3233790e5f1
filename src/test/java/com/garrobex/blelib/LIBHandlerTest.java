/*
 * Drives LIBHandler against a BLEService bound inside Robolectric, with a dynamic proxy recording
 * every callback of both callback interfaces as a "name [args]" string in events. Each
 * asynchronous call is followed by idle(), so callbacks have arrived before the assertions read
 * events. Setup binds the service and sets both recorders before init. The tests cover connect,
 * service-scoped writes, notifications, disconnect, and a scan that lists each device once and
 * stops after its period.
 */
package com.garrobex.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.os.Looper;

import com.garrobex.stubs.BleScannerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garrobex.stubs.BleScannerStandIn.characteristic;
import static com.garrobex.stubs.BleScannerStandIn.service;

/**
 * LIBHandler bound to BLEService, with the BLE stand-in as the device: an iTag (the same
 * alert-level characteristic in two services, and a notifying button).
 */
@RunWith(RobolectricTestRunner.class)
public class LIBHandlerTest {
    private static final String ADDR = "00:11:22:33:AA:BB";
    private static final String ALERT_LEVEL = ConstBleLib.iTagDev.IMMEDIATE_ALERT_LEVEL;
    private static final String BUTTON = ConstBleLib.iTagDev.BUTTON_STATE;

    /**
     * JUnit creates a new test instance for each test, so the list starts empty every time. The
     * assertions use contains or counts, so callback order is not checked.
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to LIBHandler, which fills it during a scan; the scan test reads its size to check
     * that a device is listed only once.
     */
    private final BLEDeviceList scanList = new BLEDeviceList();
    private LIBHandler lib;

    @Before
    public void bind() {
        BLEService service = Robolectric.setupService(BLEService.class);
        // Makes a bind to BLEService return this instance's binder. It must be registered before
        // init, because init is what binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(null));
        lib = new LIBHandler(scanList);
        // Both recorders are set before init so that the registration callback is captured.
        lib.SetCallbacks(recorder(LIBCallbacks.class));
        lib.SetCallbacksScanner(recorder(LIBCallbacksScanner.class));
        assertEquals(0, lib.init(app));
        // The bind result arrives through the main looper, so nothing reaches the recorders until
        // the looper is idled.
        idle();
        // A callback with no arguments gets a null args array, which Arrays.deepToString prints as
        // "null".
        assertTrue(events.contains("RegistredInService null"));
    }

    @Test
    public void connectsWritesReceivesNotificationsAndDisconnects() {
        BluetoothGattCharacteristic linkLossLevel = characteristic(ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Has the same UUID as linkLossLevel but is a separate object, so each one's value shows
        // which service a write reached.
        BluetoothGattCharacteristic immediateLevel = characteristic(ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BleScannerStandIn iTag = new BleScannerStandIn(ADDR, "iTag",
                service(ConstBleLib.iTagDev.LINK_LOSS_SERVICE, linkLossLevel),
                service(ConstBleLib.iTagDev.IMMEDIATE_ALERT_SERVICE, immediateLevel),
                service(ConstBleLib.iTagDev.BUTTON_SERVICE, characteristic(BUTTON, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));

        assertEquals(0, lib.connect(ADDR, false));
        idle();
        assertTrue(events.contains("onConnectionStatus [" + ADDR + ", iTag, 3]"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("onCharacteristics [" + ADDR)));

        // A write names its service: each alert level gets its own value.
        assertEquals(0, lib.writeData(ADDR, ConstBleLib.iTagDev.LINK_LOSS_SERVICE, ALERT_LEVEL, "1"));
        idle();
        assertEquals(0, lib.writeData(ADDR, ConstBleLib.iTagDev.IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL, "2"));
        idle();
        assertEquals("1", new String(linkLossLevel.getValue()));
        assertEquals("2", new String(immediateLevel.getValue()));
        // onDataWrite carries only the address and the characteristic UUID, so only the two
        // characteristic values tell the writes apart.
        assertTrue(events.contains("onDataWrite [" + ADDR + ", " + ALERT_LEVEL + "]"));

        assertEquals(0, lib.setNotify(ADDR, BUTTON, true));
        idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, iTag.lastWrite());
        iTag.send(BUTTON, new byte[]{1});
        idle();
        assertTrue(events.contains("onDataRead [" + ADDR + ", " + BUTTON + ", [1]]"));

        assertEquals(0, lib.disconnect(ADDR, false));
        idle();
        assertTrue(events.contains("onConnectionStatus [" + ADDR + ", iTag, 0]"));
        // The overload without a service answers 4 once the device is disconnected, where the
        // calls above answered 0.
        assertEquals(4, lib.writeData(ADDR, ALERT_LEVEL, "1"));
    }

    @Test
    public void scanReportsEachDeviceOnceAndEndsAfterItsPeriod() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, -60, 0));
        scanner.addScanResult(new ScanResult(device, null, -58, 1));
        assertTrue(lib.startBLEScan(1000));
        idle();
        long raw = events.stream().filter(e -> e.startsWith("onFoundBLEDevice [ScanResult")).count();
        assertEquals(2, raw);
        // Besides the two raw ScanResult reports, exactly one more onFoundBLEDevice call arrives,
        // three in all, which matches the single entry in scanList.
        assertEquals(raw + 1, events.stream().filter(e -> e.startsWith("onFoundBLEDevice [")).count());
        assertEquals(1, scanList.size());

        // idle() runs only tasks that are already due. Advancing the clock by the 1000 ms scan
        // period is what lets the scan end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(events.contains("onScanFinished null"));
        assertTrue(!lib.isScanning());
    }

    /** Records each callback as "name [args]". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> callbacks) {
        // The handler always returns null, so it suits only methods returning void or an object; a
        // primitive return type would throw NullPointerException.
        return (T) Proxy.newProxyInstance(callbacks.getClassLoader(), new Class<?>[]{callbacks},
                (proxy, method, args) -> {
                    events.add(method.getName() + " " + Arrays.deepToString(args));
                    return null;
                });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
