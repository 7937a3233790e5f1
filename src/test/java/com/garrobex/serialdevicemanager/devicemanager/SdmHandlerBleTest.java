/*
 * Runs BLE scanners through SdmHandler with a BleScannerStandIn exposing two GATT services. setUp
 * grants the Bluetooth permissions, binds both BluetoothService and BLEService, reports BLE as
 * supported, registers a receiver that turns MESSAGE_ERROR broadcasts into "error N" events, and
 * initialises the SDM with SdmEvents. The tests cover discovery, connect with data and commands
 * then disconnect, and a GATT error.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.blelib.BLEService;
import com.garrobex.blelib.ConstBleLib;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.settings.SioDeviceAccessorSettings;
import com.garrobex.stubs.BleScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.garrobex.stubs.BleScannerStandIn.characteristic;
import static com.garrobex.stubs.BleScannerStandIn.service;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BLE scanners through the device manager as the app gets it, with the BLE stand-in as a scanner
 * on a Nordic serial module that also has the Link Loss service.
 */
@RunWith(RobolectricTestRunner.class)
public class SdmHandlerBleTest {
    private static final String ADDR = "00:11:22:33:AA:CC";
    /**
     * The scanner's notify characteristic; scanner.send on it delivers data to the app.
     */
    private static final String TX = ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_TX_UUID;
    private final SdmEvents sdmEvents = new SdmEvents();
    /**
     * The same list SdmEvents fills, so discovery results and error broadcasts are ordered
     * alongside the SDM callbacks.
     */
    private final List<String> events = sdmEvents.events;
    private final Application app = RuntimeEnvironment.getApplication();
    private SdmHandler sdm;
    private BleScannerStandIn scanner;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A Nordic service with TX as notify and RX as write, plus the Link Loss service with a
        // writable alert level.
        scanner = new BleScannerStandIn(ADDR, "BLE Scanner",
                service(ConstBleLib.BB2eNordicDev.SERVICE_BB2E_NORDIC_UUID,
                        characteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                        characteristic(ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE)),
                service(ConstBleLib.iTagDev.LINK_LOSS_SERVICE,
                        characteristic(ConstBleLib.iTagDev.LINK_LOSS_ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE)));
        BluetoothService bt = Robolectric.setupService(BluetoothService.class);
        // Each service is bound under its own intent, so each bindService gets the right binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothService.class), new ComponentName(app, BluetoothService.class), bt.onBind(null));
        BLEService ble = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class), new ComponentName(app, BLEService.class), ble.onBind(null));
        // The package manager reports BLE as supported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the broadcast's EXTRA_ID, or -1 if it is absent.
                events.add("error " + intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", -1));
            }
        }, new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_ERROR"));
        sdm = SdmSingleton.getInstance();
        sdm.init(app, sdmEvents, "");
        idle();
    }

    @After
    public void tearDown() {
        sdm.deinit();
    }

    @Test
    public void bleOnlyDiscoveryListsTheScannerUntilItsPeriodEnds() {
        // The 3 is the discovery period argument; the test then idles 12 s of looper time to pass
        // it.
        assertEquals(SdmError.SDM_OK, sdm.startDiscoverBluetooth(app, 3, new iSdmCallbackDiscoverBluetooth() {
            @Override
            public void onFoundBluetoothDevice(BluetoothDevice bluetoothDevice, int rssi) {
                events.add("found " + bluetoothDevice.getAddress() + " " + bluetoothDevice.getName());
            }

            @Override
            public void onScanBluetoothFinished() {
                events.add("finished");
            }

            @Override
            public void onErrorBluetoothDiscover(String message) {
                events.add("discovery error " + message);
            }
        }));
        idle();
        // Exactly one found event and nothing else before the period ends.
        assertEquals(List.of("found " + ADDR + " BLE Scanner"), events);
        assertTrue(sdm.isScanningBLE());

        // Advancing the clock runs the delayed end of the scan, which adds "finished" and stops
        // scanning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(List.of("found " + ADDR + " BLE Scanner", "finished"), events);
        assertTrue(!sdm.isScanningBLE());
    }

    @Test
    public void bleScannerConnectsScansTakesCommandsAndDisconnects() throws Exception {
        assertEquals(SdmError.SDM_OK, sdm.connect(ADDR, "BLE Scanner", 2));
        sdmEvents.waitFor("state " + ADDR + " 3");
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(ADDR);
        // After connect, the device's BLE object lists the Link Loss service from discovery.
        assertTrue(SioDeviceAccessorSettings.getDevice().getBleDevice(dev).isServicePresent(ConstBleLib.iTagDev.LINK_LOSS_SERVICE));

        scanner.send(TX, "0123456789\r".getBytes());
        // The bytes arrive as a data event of type 1, with the CR kept.
        sdmEvents.waitFor("data " + ADDR + " 1 0123456789\r");

        assertEquals(SdmError.SDM_OK, sdm.sendCommand(ADDR, "BEEP".getBytes()));
        // sendCommand returns before the write lands, so this polls up to 100 times with idle and
        // a 10 ms sleep.
        for (int i = 0; i < 100 && !Arrays.equals("BEEP".getBytes(), scanner.lastWrite()); i++) {
            idle();
            Thread.sleep(10);
        }
        assertArrayEquals("BEEP".getBytes(), scanner.lastWrite());

        sdm.disconnect(ADDR);
        sdmEvents.waitFor("state " + ADDR + " 0");
        // Once disconnected, sendCommand returns SDM_ERROR_NOT_CONNECTED.
        assertEquals(SdmError.SDM_ERROR_NOT_CONNECTED, sdm.sendCommand(ADDR, "BEEP".getBytes()));
    }

    @Test
    public void gattErrorDropsTheLinkAndIsReported() throws Exception {
        sdm.connectBLE(ADDR);
        sdmEvents.waitFor("state " + ADDR + " 3");

        // The GATT error must produce both status 4 on the callback and an error broadcast with id
        // 8.
        scanner.gattError(133);
        sdmEvents.waitFor("state " + ADDR + " 4");
        sdmEvents.waitFor("error 8");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
