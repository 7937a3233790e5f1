/*
 * Checks that DeviceListSingleton keeps device records across a reload. setUp points ConstantsSdm
 * at a fresh temporary folder and loads the list from it; each test then changes devices through
 * the list's methods, calls loadDevices again and asserts on what comes back.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.SioDeviceAccessorMain;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListSingletonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceListSingleton list;

    @Before
    public void setUp() {
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        list = DeviceListSingleton.getInstance();
        list.loadDevices();
    }

    @Test
    public void addedChangedAndRemovedDevicesSurviveReload() throws Exception {
        // The third argument is read back as the serial and the fourth as the device type.
        list.addDevice(new SioDevice("Scanfob-UHF", "00:11:22:33:44:01", "SN1", 1, -1, true, -50));
        list.addDevice(new SioDevice("idChamp RS4-LE", "00:11:22:33:44:02", "", 2, 7, true, -60));
        list.addDevice(new SioDevice("NF4", "USB:1234", "", 4, -1, true, -1));

        // the picker's way: change a copy and store it; the iTag screen's rename; remove; deactivate
        SioDevice copy = list.getDevice("00:11:22:33:44:02").clone();
        // Changes the BLE type from 7 to 6 through the accessor.
        SioDeviceAccessorMain.getDevice().setBLEtype(copy, 6);
        copy.setBleName("RS4-5127");
        list.updateDeviceMainValue(copy);
        list.updateName("00:11:22:33:44:01", "My scanner");
        list.deleteDevice("USB:1234");
        list.setActiveDevice("00:11:22:33:44:01", false);

        // Reloading means the assertions below see only what was stored.
        list.loadDevices();

        // Three were added and one deleted, leaving 2.
        assertEquals(2, list.size());
        assertNull(list.getDevice("USB:1234"));
        // Index 0 is the first device added, now renamed and inactive.
        SioDevice first = list.getDevice(0);
        assertEquals("My scanner", first.getDeviceName());
        assertEquals("SN1", first.getDeviceSN());
        assertFalse(list.isDeviceActive("00:11:22:33:44:01"));
        SioDevice ble = list.getDevice("00:11:22:33:44:02");
        // The device type stays 2 while the BLE type and name change.
        assertEquals(2, ble.getDeviceType());
        assertEquals(6, ble.getBLEtype());
        assertEquals("RS4-5127", ble.getBleName());
        SearchableList<SioDevice> active = new SearchableList<>();
        // The deactivated :01 is left out, so only :02 is listed.
        list.FillActiveList(active);
        assertEquals(1, active.size());
        assertEquals("00:11:22:33:44:02", active.get(0).getDeviceAddr());
    }

    @Test
    public void scannerSettingsSavedThroughAccessorAreReadBack() {
        String addr = "00:11:22:33:44:05";
        list.addDevice(new SioDevice("idChamp-EUA", addr, "", 2, 6, true, -1));
        SioDevice device = list.getDevice(addr);
        ScannerParams params = device.getScannerParams();
        params.rfid_reader_power = 27;
        params.rfid_constant_read = true;
        params.tag_type = "EPC Gen2";
        SioDeviceAccessorMain.getDevice().setScannerParams(device, params);
        // Params are set on the device through the accessor, then saved for the address.
        list.UpdateScannerParameters(addr, params);

        ScannerCommonParams common = new ScannerCommonParams();
        common.bSowBatt = true;
        // The common flag bSowBatt is stored on the list, then applied to this address; after
        // reload it reads back as show_batt.
        list.setCommonScanParams(common);
        list.updateCommonScanParams(addr);

        list.loadDevices();

        ScannerParams read = list.getDevice(addr).getScannerParams();
        assertEquals(27, read.rfid_reader_power);
        assertTrue(read.rfid_constant_read);
        assertEquals("EPC Gen2", read.tag_type);
        assertTrue(read.show_batt);
        // This test never sets the posting format; HEX is the value it reads back after reload.
        assertEquals("HEX", read.epc_posting_format);
    }
}
