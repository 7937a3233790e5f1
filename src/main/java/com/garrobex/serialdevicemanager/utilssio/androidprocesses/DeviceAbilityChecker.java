package com.garrobex.serialdevicemanager.utilssio.androidprocesses;

import com.garrobex.scanners.ScannerHandler;

/**
 * What a device can write, by the scanner type its name gives: the types ScannerHandler hands each
 * write command to.
 */
public class DeviceAbilityChecker {

    /**
     * A null name gives false for every ability without asking ScannerHandler.
     */
    private static boolean typeIn(String deviceName, int... types) {
        if (deviceName == null)
            return false;
        // The type numbers below must match ScannerHandler's types. A newly supported scanner
        // needs its type added to each ability it has.
        int type = ScannerHandler.detectScannerType(deviceName, false);
        for (int t : types)
            if (t == type)
                return true;
        return false;
    }

    // Scanfob UHF, IP30, 1862, EUA, qID, EUB4
    public static boolean canWriteEpc(String deviceName) {
        return typeIn(deviceName, 6, 8, 22, 24, 20, 38);
    }

    // Scanfob UHF and HF, RS4, 1862, NF2, DX1, NF4, VWand
    public static boolean canWriteUserData(String deviceName) {
        return typeIn(deviceName, 6, 7, 23, 22, 31, 32, 37, 19);
    }

    // Scanfob UHF and HF, RS4, NF4
    public static boolean canWriteNdef(String deviceName) {
        return typeIn(deviceName, 6, 7, 23, 37);
    }

    // DX1
    public static boolean canWriteAnimalData(String deviceName) {
        return typeIn(deviceName, 32);
    }

    // Scanfob HF, NF4
    public static boolean canWriteAfi(String deviceName) {
        return typeIn(deviceName, 7, 37);
    }
}
