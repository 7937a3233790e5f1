/*
 * Drives the serial device manager singleton over USB against a reader played by UsbReaderStandIn,
 * whose USB manager shadow is installed through @Config. Setup binds the BluetoothService and
 * initialises the manager with an SdmEvents recorder. It also adds a USB discovery callback that
 * logs found and lost devices into the same list, then idles the main looper. Each test registers
 * the reader in the device list as the picker would, connects by its address and waits for state
 * events. The tests cover permission then connection, data in both directions, unplugging, raw
 * transfers for another chip and a refused permission; the manager is deinitialised after each
 * test.
 */
package com.garrobex.siousblib;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.SdmEvents;
import com.garrobex.stubs.UsbReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderStandIn.Manager.class)
public class SioUSBTest {
    /**
     * The device name the reader reports, carried by the found and lost events.
     */
    private static final String USB_NAME = "/dev/bus/usb/001/002";
    private final SdmEvents sdmEvents = new SdmEvents();
    /**
     * The discovery callback writes into the recorder's own list, so waitFor and the direct checks
     * read one ordered log.
     */
    private final List<String> events = sdmEvents.events;
    private SdmHandler sdm;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        // Makes a bindService for BluetoothService be answered with this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
        sdm = SdmSingleton.getInstance();
        sdm.init(app, sdmEvents, "");
        sdm.setCallbacksDiscoverUSB(new iSDMCallbackDiscoverUSB() {
            @Override
            public void onFoundUSBDevice(UsbDevice usbDevice) {
                events.add("found " + usbDevice.getDeviceName());
            }

            @Override
            public void onLostUSBDevice(UsbDevice usbDevice) {
                events.add("lost " + usbDevice.getDeviceName());
            }
        });
        // Runs anything that init and the callback setup posted to the main looper before the test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        sdm.deinit();
    }

    // what the picker keeps of the reader the user chose: its type as name, its USB name as bleName
    private String choose(UsbReaderStandIn reader, String type) {
        String address = SioUSBUtils.getUSBDeviceAddress(reader.device);
        // The type is stored as the name and the USB device name as bleName; connect later finds
        // the entry by the returned address.
        SioDevice dev = new SioDevice(type, address, "", 4, -1, true, -1);
        dev.setBleName(SioUSBUtils.getUSBDeviceName(reader.device));
        DeviceListSingleton.getInstance().addDevice(dev);
        return address;
    }

    @Test
    public void ftdiReaderIsListedConnectsScansTakesCommandsAndIsLostWhenUnplugged() throws Exception {
        UsbReaderStandIn reader = new UsbReaderStandIn(USB_NAME, 0x0403, 0x6001, true, false);
        sdm.postListOfAttachedUSBDevices();
        // Only one reader is attached, so its found event is the first in the log.
        assertEquals("found " + USB_NAME, events.get(0));

        String address = choose(reader, "Scanfob-Scanner");
        assertEquals(SdmError.SDM_OK, sdm.connect(address, "Scanfob-Scanner", 0));
        sdmEvents.waitFor("state " + address + " 2");
        // The connection stays at state 2 until the permission request is answered, and granting
        // it leads on to state 3.
        reader.answerPermission(true);
        sdmEvents.waitFor("state " + address + " 3");

        reader.send("0123456789\r\n".getBytes());
        // The event text holds the address, then 1, then the bytes exactly as sent, line ending
        // included.
        sdmEvents.waitFor("data " + address + " 1 0123456789\r\n");

        assertEquals(SdmError.SDM_OK, sdm.sendCommand(address, "BEEP".getBytes()));
        assertArrayEquals("BEEP".getBytes(), reader.received());

        reader.unplug();
        // Unplugging gives state 4 as well as the discovery callback's lost event.
        sdmEvents.waitFor("state " + address + " 4");
        assertTrue(events.contains("lost " + USB_NAME));
    }

    @Test
    public void otherChipIsReadAndWrittenWithRawBulkTransfers() throws Exception {
        UsbReaderStandIn reader = new UsbReaderStandIn(USB_NAME, 0x10C4, 0xEA60, false, true);
        String address = choose(reader, "Scanfob-Scanner");
        assertEquals(SdmError.SDM_OK, sdm.connect(address, "Scanfob-Scanner", 0));
        // Unlike the other reader, this one reaches state 3 after connect with no permission
        // answer given.
        sdmEvents.waitFor("state " + address + " 3");

        reader.send("0123456789\r\n".getBytes());
        sdmEvents.waitFor("data " + address + " 1 0123456789\r\n");
        assertEquals(SdmError.SDM_OK, sdm.sendCommand(address, "BEEP".getBytes()));
        assertArrayEquals("BEEP".getBytes(), reader.received());

        sdm.disconnect(address);
        // An explicit disconnect ends at state 0, not the 4 that follows an unplug.
        sdmEvents.waitFor("state " + address + " 0");
    }

    @Test
    public void refusedUsbPermissionFailsTheConnection() throws Exception {
        UsbReaderStandIn reader = new UsbReaderStandIn(USB_NAME, 0x0403, 0x6001, true, false);
        String address = choose(reader, "Scanfob-Scanner");
        assertEquals(SdmError.SDM_OK, sdm.connect(address, "Scanfob-Scanner", 0));
        sdmEvents.waitFor("state " + address + " 2");

        reader.answerPermission(false);
        // A refused permission gives state 1, and commands to the address then fail as not
        // connected.
        sdmEvents.waitFor("state " + address + " 1");
        assertEquals(SdmError.SDM_ERROR_NOT_CONNECTED, sdm.sendCommand(address, "BEEP".getBytes()));
    }
}
