/*
 * Checks whether a registration or license code matches a device ID. verifyCode turns the device
 * ID's hex pairs into numbers and runs them through three keyed MD5 rounds. It then compares the
 * leading digest values with the code's bytes, and matchKeyMode tries key selectors in turn.
 * checkLicense instead classifies the code through ScannerTypeDetector and either passes it to the
 * CheckScannerLicense check for that type or decides it directly from the type and the mode.
 */
package com.garrobex.genuine;

import android.util.Log;

import com.garrobex.genuine.utils.MD5;
import com.garrobex.loggerlib.Logger;

import java.util.Arrays;

public class SioGenuine {
	
	private static final Logger log = new Logger();
	
	/**
	 * A mode of 3 makes isValidCheck false in checkLicense; the constructor replaces this default
	 * with its argument.
	 */
	int mode = 3;
	public SioGenuine(Logger log, int mode) {
		this.mode = mode;
	}
	
	// key words for the MD5 rounds, replaceable through setKey
	private static int keyOne[] = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	private static int keyTwo[] = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	
	/**
	 * Writes into the static key arrays, so the change is seen by every instance; flags other than
	 * 1 and 2 change nothing.
	 */
	public void setKey(int keyFlag, int k1, int k2, int k3, int k4) {
		if (keyFlag == 1) {
			keyOne[0] = k1;
			keyOne[1] = k2;
			keyOne[2] = k3;
			keyOne[3] = k4;
		} else if (keyFlag == 2) {
			keyTwo[0] = k1;
			keyTwo[1] = k2;
			keyTwo[2] = k3;
			keyTwo[3] = k4;
		}
	}
	
	/**
	 * Tries selector 2, then 1, then 3, and returns the first one that verifies; 0 means none
	 * matched.
	 */
	public int matchKeyMode(String devid, String genuine) {

		if (verifyCode(2, devid, genuine)) {
			return 2;
		} else if (verifyCode(1, devid, genuine)) {
			return 1;
		} else if (verifyCode(3, devid, genuine)) {
			return 3;
		} else {
			return 0;
		}
	}

	// derives the expected code from devid through three keyed MD5 rounds
	private boolean verifyCode(int keyFlag, String devid, String regCode) {
		// A 19-character code, such as four groups of four joined by hyphens, is reduced to 16
		// characters; other lengths keep any hyphens and pass the next check only if they are
		// already 16 long.
		if (regCode != null && regCode.length() == 19) {
			regCode = regCode.replace("-", "");
		}
		if ((devid == null) || (regCode == null) || (regCode.length() != 16)) {
			return false;
		}
		
		short[] digestData = null;
		
		String[] devids = SioGenuine.splitPairs(devid);
		String[] regCodes = SioGenuine.hexToPairs(regCode);
		
		// An odd trailing character of devid is dropped, and a pair that is not hex makes
		// Integer.parseInt throw NumberFormatException.
		short[] szTemp_a = new short[(devid.length() / 2)];
		// hexToPairs drops non-hex characters, so this can hold fewer than 8 values, and then only
		// that many digest values are compared.
		short[] szTemp_b = new short[regCodes.length];

		for (int i = 0; i < szTemp_a.length; i++) {
			szTemp_a[i] = ((short) Integer.parseInt(devids[i], 16));
		}

		for (int i = 0; i < szTemp_b.length; i++) {
			szTemp_b[i] = ((short) Integer.parseInt(regCodes[i], 16));
		}

		int[] keyToUse = null;
		if(keyFlag==2){
			keyToUse = keyTwo;
		} else {
			keyToUse = keyOne;
		}
		
		MD5 md5 = new MD5(keyToUse);
		// Round one hashes the devid bytes, round two hashes as many values of the first digest as
		// devid had bytes, and round three hashes 8 values of the second digest; init resets the
		// hash with the same key before each later round.
		md5.update(szTemp_a, szTemp_a.length);
		digestData = md5.digest();
		md5.init(keyToUse);
		md5.update(digestData, szTemp_a.length);
		digestData = md5.digest();
		md5.init(keyToUse);
		md5.update(digestData, 8);
		digestData = md5.digest();
		// Lowers the third digest value by 5 and wraps it back into 0..255, e.g. 3 becomes -2 and
		// then 254.
		digestData[2] = ((short) (digestData[2] - 5));
		if (digestData[2] < 0) {
			digestData[2] = ((short) (digestData[2] + 256));
		}
		
		short[] regForm = new short[szTemp_b.length];
		System.arraycopy(digestData, 0, regForm, 0, regForm.length); 

		// The code matches only if every one of its byte values equals the digest value at the
		// same position.
		boolean isOK = Arrays.equals(szTemp_b, regForm);
		Log.d("SioGenuine", "CheckRegistrationCode.Res: " + isOK);

		return isOK;
	}	
	
	/**
	 * Cuts a string into two-character pieces, e.g. "0A1B2" gives "0A" and "1B"; a trailing odd
	 * character is ignored.
	 */
	private static String[] splitPairs(String str) {
		int len = str.length() / 2;
		String[] strArray = new String[len];
		for (int i = 0; i < len; i++) {
			strArray[i] = String.format("%c%c", new Object[] { Character.valueOf(str.charAt(i * 2)),
					Character.valueOf(str.charAt(i * 2 + 1)) });
		}
		return strArray;
	}
	
	/**
	 * Keeps only hex digits of either case before pairing, e.g. "12-zz-34" becomes "1234" and then
	 * "12" and "34".
	 */
	private static String[] hexToPairs(String hexStr) {
		int len = hexStr.length();
		String newHex = "";
		for (int i = 0; i < len; i++) {
			char c = hexStr.charAt(i);
			boolean isHex = Character.isDigit(c);
			isHex = (('A' <= c) && (c <= 'F')) || (isHex);
			isHex = (('a' <= c) && (c <= 'f')) || (isHex);
			if (isHex) {
				newHex = newHex + c;
			}
		}
		len = newHex.length() / 2;
		String[] strArray = new String[len];
		for (int i = 0; i < len; i++) {
			strArray[i] =  String.format("%c%c", newHex.charAt(i * 2), newHex.charAt(i * 2 + 1));
		}
		return strArray;
	}	
	
	public boolean checkLicense(String devId, String licenseCode, int projectId, String specialMac) {
		// True unless mode is 3; the null, unregistered and projectId 4 cases return this value
		// instead of running a real check.
		boolean isValidCheck = mode!=3;
		
		if (projectId == 4) {
			return isValidCheck;
		}
		
		// a missing or empty license code is not valid
		if (licenseCode != null && licenseCode.length() != 0) {
			// Detectors are tried in this order and the first match decides, so a code that fits
			// several types is handled by the earliest branch.
			if (ScannerTypeDetector.isNullLicense(licenseCode)) {
				return isValidCheck;	
			} else if (ScannerTypeDetector.isMasterLicense(licenseCode)) {
				return true;
			} else if (ScannerTypeDetector.isUnregisteredLicense(licenseCode)) {
				return isValidCheck;
			} else if (ScannerTypeDetector.isRevokedLicense(licenseCode) || ScannerTypeDetector.isDisabledLicense(licenseCode)) {
				return false;
			}else if (ScannerTypeDetector.isPop610License(licenseCode)) {
				// The first argument to checkScannerLicense differs by detected type: 0 here, then
				// 1, 2, 3, 4, 5, 6, 7, 10 and 11 in the branches below.
				return CheckScannerLicense.checkScannerLicense(0, devId, licenseCode);
			} else if (ScannerTypeDetector.isPop610Code(licenseCode)) {
				
				return CheckScannerLicense.checkScannerLicense(0, devId, licenseCode);
			} else if (ScannerTypeDetector.isNls2DLicense(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(1, devId, licenseCode);
			} else if (ScannerTypeDetector.isLynn31License(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(2, devId, licenseCode);
			} else if (ScannerTypeDetector.isLynn31Code(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(2, devId, licenseCode);
			}  else if (ScannerTypeDetector.isLynn31Key(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(2, devId, licenseCode);
			}else if (ScannerTypeDetector.isLynn32License(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(3, devId, licenseCode); 
			} else if (ScannerTypeDetector.isLynn32Code(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(3, devId, licenseCode); 
			} else if (ScannerTypeDetector.isEncryptedLicense(licenseCode)) {
				// in mode 3 this license type is reported as invalid
				if(mode==3)
					return isValidCheck;
				return CheckScannerLicense.checkScannerLicense(4, devId,licenseCode);
			} else if (ScannerTypeDetector.isPop510License(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(5, devId, licenseCode);
			} else if (ScannerTypeDetector.isMiniScan550License(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(6, devId, licenseCode);
			} else if (ScannerTypeDetector.isPop530License(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(7, devId, licenseCode);
			} else if (ScannerTypeDetector.isHsxyLicense(licenseCode)) {
				return CheckScannerLicense.checkScannerLicense(10, devId, licenseCode);
			} else if(ScannerTypeDetector.isPop630License(licenseCode)){
				return CheckScannerLicense.checkScannerLicense(11, devId, licenseCode);
			} else if(ScannerTypeDetector.isMesh2DLicense(licenseCode)){
				// Mesh2D codes and the types from here on go to dedicated CheckScannerLicense
				// methods instead of the numbered check.
				return CheckScannerLicense.checkLicenseMesh2D(devId, licenseCode);
			}
			else if (ScannerTypeDetector.isUnregisteredCode(licenseCode)) {
				return isValidCheck;
			} else if (ScannerTypeDetector.isUnregisteredKey(licenseCode)) {
				return isValidCheck;
			} else if (ScannerTypeDetector.isCustomLicense(licenseCode)) {
				return CheckScannerLicense.checkCustomLicense(devId, licenseCode);
			} else if (ScannerTypeDetector.isPartnerLicense(licenseCode)){
				return CheckScannerLicense.checkPartnerLicense(devId, licenseCode);
			} else if(ScannerTypeDetector.isOemLicense(licenseCode)){
				return CheckScannerLicense.checkOemLicense(devId, licenseCode);
			}  else if(ScannerTypeDetector.isKitLicense(licenseCode)){
				return CheckScannerLicense.checkKitLicense(devId, licenseCode);
			} else if (ScannerTypeDetector.isBundleLicense(licenseCode)){
				return CheckScannerLicense.checkBundleLicense(devId, licenseCode);
			}
			else if(ScannerTypeDetector.isDeviceLicense(licenseCode) || ScannerTypeDetector.isDeviceCode(licenseCode)){
				return CheckScannerLicense.checkDeviceLicense(devId, licenseCode);
			}
			else if(ScannerTypeDetector.isSerialLicense(licenseCode)){
				return CheckScannerLicense.checkSerialLicense(devId, licenseCode);
			}else if(ScannerTypeDetector.isMacLicense(licenseCode)){
				// Mac licenses are checked against specialMac, not against the license code.
				return CheckScannerLicense.checkMacLicense(devId, specialMac);
			}
			else if(ScannerTypeDetector.isActivationCode(licenseCode)){
				return true;// always valid
			}

		}

		// Reached for null or empty codes and for codes that no detector recognises.
		return false;
	}
}
