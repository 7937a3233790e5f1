/*
 * Holds static predicates: one device-name test that delegates to ScannerHandler.isDeviceRS4, and
 * a set of licence-code tests by kind. Each of these tests returns false for every input, null
 * included. Any caller that branches on them therefore takes the not-matched branch.
 */
package com.garrobex.genuine;

import com.garrobex.scanners.ScannerHandler;

/**
 * Tells scanner kinds apart by device name (s), and licence codes by kind for SioGenuine. The
 * licence-code formats are not in this tree: no code is recognised as any kind, so
 * SioGenuine.checkLicense lets none pass.
 */
public class ScannerTypeDetector {

    // a reader that reports a card present (idChamp RS4 family, e.g. RS4-5127)
    public static boolean s(String deviceName) {
        // The name is passed through unchanged, so the result is exactly what
        // ScannerHandler.isDeviceRS4 returns for it.
        return ScannerHandler.isDeviceRS4(deviceName);
    }

    /**
     * Even an empty or null code is not reported as a null licence; the result is false.
     */
    public static boolean isNullLicense(String licenseCode) { return false; }
    public static boolean isMasterLicense(String licenseCode) { return false; }
    public static boolean isUnregisteredLicense(String licenseCode) { return false; }
    public static boolean isRevokedLicense(String licenseCode) { return false; }
    public static boolean isDisabledLicense(String licenseCode) { return false; }
    public static boolean isPop610License(String licenseCode) { return false; }
    /**
     * The Code and License variants of one kind (here Pop610, likewise Lynn31 and Lynn32) are
     * separate tests, and both answer false.
     */
    public static boolean isPop610Code(String licenseCode) { return false; }
    public static boolean isNls2DLicense(String licenseCode) { return false; }
    public static boolean isLynn31License(String licenseCode) { return false; }
    public static boolean isLynn31Code(String licenseCode) { return false; }
    public static boolean isLynn31Key(String licenseCode) { return false; }
    public static boolean isLynn32License(String licenseCode) { return false; }
    public static boolean isLynn32Code(String licenseCode) { return false; }
    /**
     * The input is ignored here as in the other tests; no decoding takes place.
     */
    public static boolean isEncryptedLicense(String licenseCode) { return false; }
    public static boolean isPop510License(String licenseCode) { return false; }
    public static boolean isMiniScan550License(String licenseCode) { return false; }
    public static boolean isPop530License(String licenseCode) { return false; }
    public static boolean isHsxyLicense(String licenseCode) { return false; }
    public static boolean isPop630License(String licenseCode) { return false; }
    public static boolean isMesh2DLicense(String licenseCode) { return false; }
    public static boolean isUnregisteredCode(String licenseCode) { return false; }
    public static boolean isUnregisteredKey(String licenseCode) { return false; }
    public static boolean isCustomLicense(String licenseCode) { return false; }
    public static boolean isPartnerLicense(String licenseCode) { return false; }
    public static boolean isOemLicense(String licenseCode) { return false; }
    public static boolean isKitLicense(String licenseCode) { return false; }
    public static boolean isBundleLicense(String licenseCode) { return false; }
    public static boolean isDeviceLicense(String licenseCode) { return false; }
    public static boolean isDeviceCode(String licenseCode) { return false; }
    public static boolean isSerialLicense(String licenseCode) { return false; }
    public static boolean isMacLicense(String licenseCode) { return false; }
    /**
     * An activation code is not recognised either, so no method in this group reports a code as
     * being of any kind.
     */
    public static boolean isActivationCode(String licenseCode) { return false; }
}
