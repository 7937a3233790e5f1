/*
 * Static per-kind licence checks for this package: one generic check that takes a kind number, and
 * one check per named kind. Each returns false regardless of device id, code or kind.
 */
package com.garrobex.genuine;

/**
 * Per-kind licence verification for SioGenuine.checkLicense. The licence algorithms are not in
 * this tree: no licence verifies.
 */
class CheckScannerLicense {
    /**
     * The kind number is not inspected: every kind, known or not, gets false.
     */
    static boolean checkScannerLicense(int kind, String devId, String licenseCode) { return false; }
    static boolean checkLicenseMesh2D(String devId, String licenseCode) { return false; }
    static boolean checkCustomLicense(String devId, String licenseCode) { return false; }
    static boolean checkPartnerLicense(String devId, String licenseCode) { return false; }
    static boolean checkOemLicense(String devId, String licenseCode) { return false; }
    static boolean checkKitLicense(String devId, String licenseCode) { return false; }
    static boolean checkBundleLicense(String devId, String licenseCode) { return false; }
    static boolean checkDeviceLicense(String devId, String licenseCode) { return false; }
    static boolean checkSerialLicense(String devId, String licenseCode) { return false; }
    static boolean checkMacLicense(String devId, String licenseCode) { return false; }
}
