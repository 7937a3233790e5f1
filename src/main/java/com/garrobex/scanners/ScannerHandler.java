/*
 * Picks one device driver from a device name and then forwards the ScannerCommands calls to it.
 * The static name tests each look for fixed substrings, and detectScannerType runs them in a fixed
 * order to return an integer type code. The constructor turns that code into one concrete Scanner
 * subclass held in m_Scanner, then reads the driver's own type into mScannerType. Most interface
 * methods check m_Scanner for null and forward the call. Feature-specific methods instead switch
 * on mScannerType and cast to the driver class that has the feature. StartConfig compares new
 * ScannerParams with the stored ones before overwriting them, to choose between a soft and a full
 * configuration.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import android.content.Context;

import com.garrobex.loggerlib.Logger;
import com.garrobex.sioutils.RS4ContactlessConfig;

import java.util.ArrayList;

public class ScannerHandler
    implements ScannerCommands
{
    /**
     * Shared by every instance and by the static detection methods. Each constructor call replaces
     * it with the caller's logger, so the handler built last decides where all logging goes,
     * including logging from static calls.
     */
    public static Logger gLogger = new Logger();
    /**
     * Driver this handler forwards to. Every branch of the constructor's switch assigns a new
     * instance, and unknown codes fall back to the plain Scanner class.
     */
    Scanner             m_Scanner = null;
    /**
     * Type code reported by the driver itself after construction, not the value returned by
     * detectScannerType. The feature switches below key on this field, and it stays -1 until the
     * constructor finishes.
     */
    int                 mScannerType = -1;
    /**
     * Context kept from the constructor; a few drivers also receive it directly when they are
     * created.
     */
    Context             mContext = null;

    /**
     * Each name test in this group returns false for null and otherwise searches with indexOf,
     * where >= 0 means anywhere in the name and == 0 means the name must start with the text. Here
     * '5102' anywhere is enough, so 'idChamp U5102' and 'X-5102' both match.
     */
    public static final boolean isDeviceCfRu5102(String deviceName) {
        if (deviceName == null)
            return false;
        if (deviceName.indexOf("idChamp U5102") >= 0 || deviceName.indexOf("5102") >= 0 )
            return true;
        return false;
    }

    /**
     * Matches 'idChamp Ultra-RSA' anywhere, or a name that begins with 'RSA'. 'XRSA' fails because
     * indexOf gives 1, not 0.
     */
    public static final boolean isDeviceCfRu5103(String deviceName) {
        if (deviceName == null)
            return false;
        if (deviceName.indexOf("idChamp Ultra-RSA") >= 0 || deviceName.indexOf("RSA") == 0 )
            return true;
        return false;
    }

    /**
     * Any name containing '5106' passes, so 'idChamp U5106' is already covered by the second
     * clause.
     */
    public static final boolean isDeviceCfRu5106(String deviceName) {
        if (deviceName == null)
            return false;
        if (deviceName.indexOf("idChamp U5106") >= 0 || deviceName.indexOf("5106") >= 0 )
            return true;
        return false;
    }

    /**
     * '5109' anywhere in the name is enough.
     */
    public static final boolean isDeviceCfRu5109(String deviceName) {
        if (deviceName == null)
            return false;
        if (deviceName.indexOf("idChamp U5109") >= 0 || deviceName.indexOf("5109") >= 0 )
            return true;
        return false;
    }

    /**
     * Three spellings are checked; 'RU5000-1' matches through the 'U5000' substring it contains,
     * and lower-case 'u5000' is accepted too.
     */
    public static final boolean isDeviceCfRu5000(String deviceName) {
        if (deviceName == null)
            return false;
        if (deviceName.indexOf("idChamp RU5000") >= 0 || deviceName.indexOf("U5000") >= 0 || deviceName.indexOf("u5000") >= 0 )
            return true;
        return false;
    }

    /**
     * '5202' anywhere in the name is enough.
     */
    public static final boolean isDeviceCfRu5202(String deviceName) {
        if (deviceName == null)
            return false;
        if (deviceName.indexOf("idChamp U5202") >= 0 || deviceName.indexOf("5202") >= 0 )
            return true;
        return false;
    }

    /**
     * The 'KDC20' prefix text covers names such as 'KDC200', and 'KDC300' is accepted as well;
     * both may appear anywhere in the name.
     */
    public static final boolean isDeviceKDC200(String deviceName) {
        if (deviceName != null) {
            if (deviceName.indexOf("KDC20") >= 0 ||
                deviceName.indexOf("KDC300") >= 0)
                return true;
        }
        return false;
    }

    /**
     * The name must start with 'iRunt-', so 'My iRunt-1' does not match.
     */
    public static final boolean isDeviceiRunt(String deviceName) {
        if (deviceName != null && deviceName.indexOf("iRunt-") == 0)
            return true;
        return false;
    }

    /**
     * Starts-with test only; 'Runtasaurus' later in the name is not enough.
     */
    public static final boolean isDeviceRuntasaurus(String deviceName) {
        if (deviceName != null && deviceName.indexOf("Runtasaurus") == 0)
            return true;
        return false;
    }

    /**
     * 'Restock-' may appear anywhere, but the dash is required.
     */
    public static final boolean isDeviceRestock(String deviceName) {
        if (deviceName != null && deviceName.indexOf("Restock-") >= 0 )
            return true;
        return false;
    }

    /**
     * Accepts exactly two capitalisations, 'WaveTrend' and 'Wavetrend'; a name such as 'WAVETREND'
     * fails.
     */
    public static final boolean isDeviceWaveTrend(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("WaveTrend") >= 0 || deviceName.indexOf("Wavetrend") >= 0) )
            return true;
        return false;
    }

    /**
     * The full model string must open the name.
     */
    public static final boolean isDeviceDigiweigh101(String deviceName) {
        if (deviceName != null && deviceName.indexOf("DIGIWEIGH Model DWP-101") == 0)
            return true;
        return false;
    }

    /**
     * The full model string must open the name, as in the 101 test.
     */
    public static final boolean isDeviceDigiweigh102(String deviceName) {
        if (deviceName != null && deviceName.indexOf("DIGIWEIGH Model DWP-102") == 0)
            return true;
        return false;
    }

    /**
     * Matches 'S3' or 's3' anywhere as long as 'RS3' is absent. 'Scale S3' passes and 'idChamp
     * RS3' fails; 'xrs3' passes through its 's3', since only upper-case 'RS3' is excluded.
     */
    public static final boolean isDeviceEziWeighScale(String deviceName) {
        if (deviceName != null && ((deviceName.indexOf("S3") >= 0 || deviceName.indexOf("s3") >= 0) && deviceName.indexOf("RS3") == -1))
            return true;
        return false;
    }

    /**
     * Either 'WiEx' or 'PosiTector' anywhere in the name.
     */
    public static final boolean isDevicePosiTector(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("WiEx") >= 0 || deviceName.indexOf("PosiTector") >= 0) )
            return true;
        return false;
    }

    /**
     * The full model string must open the name.
     */
    public static final boolean isDevicePrimescales101(String deviceName) {
        if (deviceName != null && deviceName.indexOf("Prime Scales Model PS-IN101") == 0)
            return true;
        return false;
    }

    /**
     * Prefix test on 'Socket CHS'.
     */
    public static final boolean isDeviceCHS7(String deviceName) {
        if (deviceName != null && deviceName.indexOf("Socket CHS") == 0)
            return true;
        return false;
    }

    /**
     * 'IP30-' anywhere; plain 'IP30' without the dash fails.
     */
    public static final boolean isDeviceIP30(String deviceName) {
        if (deviceName != null && deviceName.indexOf("IP30-") >= 0)
            return true;
        return false;
    }

    /**
     * Accepts names containing 'Scanfob' or 'OPN2006', then rejects the Scanfob sub-families that
     * have their own tests. Example: 'Scanfob-2006' passes, while 'Scanfob-HF77' fails on the
     * 'Scanfob-HF' exclusion.
     */
    public static final boolean isDeviceScanfob(String deviceName) {
        if (deviceName != null) {
            // The 25-character limit pairs with isDeviceCS3070, which accepts 'Scanfob-CS3070-'
            // only in names longer than 25 characters.
            if ((deviceName.indexOf("Scanfob") >= 0 || deviceName.indexOf("Scanfob-") >= 0 || deviceName.indexOf("OPN2006") >= 0) && deviceName.length() <= 25) {
                if (deviceName.indexOf("Scanfob-!") == -1 && deviceName.indexOf("Scanfob-q") == -1 && deviceName.indexOf("Scanfob-UHF") == -1 &&
                        deviceName.indexOf("Scanfob-HF") == -1 && deviceName.indexOf("Scanfob-i") == -1 && deviceName.indexOf("Scanfob-j") == -1 &&
                        deviceName.indexOf("Scanfob-Ni") == -1 && deviceName.indexOf("Scanfob-Ui") == -1 && deviceName.indexOf("Scanfob-CS3070") == -1 ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 'FS901_' anywhere, with the underscore required.
     */
    public static final boolean isDeviceFS900(String deviceName) {
        if (deviceName != null && deviceName.indexOf("FS901_") >= 0)
            return true;
        return false;
    }

    /**
     * 'IDBlue_' anywhere, with exact case and the underscore.
     */
    public static final boolean isDeviceIdBlue(String deviceName) {
        if (deviceName != null && deviceName.indexOf("IDBlue_") >= 0)
            return true;
        return false;
    }

    /**
     * 'SNF' and 'BBN' match anywhere in the name here, unlike isDeviceSNF, which needs them as a
     * prefix.
     */
    public static final boolean isDeviceScanfobHF(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("SNF") >= 0 ||
                deviceName.indexOf("BBN") >= 0 ||
                deviceName.indexOf("Scanfob-HF") >= 0 ||
                deviceName.indexOf("Scanfob-Ni") >= 0))
            return true;
        return false;
    }

    /**
     * 'SUH', 'TERTIUM_BB' and 'ICEKEY UHF' may sit anywhere in the name, and 'Scanfob-Ui' counts
     * as UHF as well.
     */
    public static final boolean isDeviceScanfobUHF(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("SUH") >= 0 ||
                deviceName.indexOf("Scanfob-UHF") >= 0 ||
                deviceName.indexOf("Scanfob-Ui") >= 0 ||
                deviceName.indexOf("TERTIUM_BB") >= 0 ||
            deviceName.indexOf("ICEKEY UHF") >= 0))
            return true;
        return false;
    }

    /**
     * 'Scanfob-3002i' does not contain 'Scanfob-i', which is why it has its own clause next to the
     * OPN form.
     */
    public static final boolean isDeviceScanfob2Di(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("Scanfob-i") >= 0 ||
                                   deviceName.indexOf("Scanfob-3002i") >= 0 ||
                deviceName.indexOf("OPN-3002i") >= 0))
            return true;
        return false;
    }

    /**
     * The name must start with 'Scanfob-j'.
     */
    public static boolean isDeviceScanfob4000i(String deviceName) {
        if (deviceName != null && deviceName.indexOf("Scanfob-j") == 0)
            return true;
        return false;
    }

    /**
     * The name must start with 'Scanfob-!'.
     */
    public static boolean isDeviceScanfob2002i(String deviceName) {
        if (deviceName != null && deviceName.indexOf("Scanfob-!") == 0)
            return true;
        return false;
    }

    /**
     * True for 'EUA' or 'qIDmini' anywhere, or for a 'Scanfob-q' prefix. The EUA part overlaps
     * isDeviceEUA, which detectScannerType checks first.
     */
    public static final boolean isDeviceScanfobQID(String deviceName) {
        if (deviceName != null && ((deviceName.indexOf("EUA") >= 0) ||
                                   deviceName.indexOf("qIDmini") >= 0 ||
                                   deviceName.indexOf("Scanfob-q") == 0))
            return true;
        return false;
    }

    /**
     * Prefix test on 'DEX'.
     */
    public static final boolean isDeviceDEX(String deviceName) {
        if (deviceName != null && deviceName.indexOf("DEX") == 0)
            return true;
        return false;
    }

    /**
     * Prefix test on 'DB9'.
     */
    public static final boolean isDeviceDB9(String deviceName) {
        if (deviceName != null && deviceName.indexOf("DB9") == 0)
            return true;
        return false;
    }

    /**
     * Plain 'BlueSnap' substring test with no RTS exclusion, unlike isDeviceBlueSnap.
     */
    public static boolean isDeviceSPPBridge(String deviceName) {
        if (deviceName != null && deviceName.indexOf("BlueSnap") >= 0)
            return true;
        return false;
    }

    /**
     * 'WiFly' or 'WiSnap' anywhere in the name.
     */
    public static final boolean isDeviceWiSnap(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("WiFly") >= 0 || deviceName.indexOf("WiSnap") >= 0))
            return true;
        return false;
    }

    /**
     * Returns the expression directly: 'BlueSnap' must appear anywhere, which also covers
     * 'BlueSnapSP-', and 'RTS' must be absent. 'BlueSnapSP-01' gives true and 'BlueSnap-RTS' gives
     * false.
     */
    public static final boolean isDeviceBlueSnap(String deviceName) {
        if (deviceName != null)
            return (((deviceName.indexOf("BlueSnapSP-") >= 0) || (deviceName.indexOf("BlueSnap") >= 0)) && deviceName.indexOf("RTS") == -1);
        return false;
    }

    /**
     * 'GPS-' anywhere, with no 'BlueSnap' requirement.
     */
    public static final boolean isDeviceBlueSnapGPS(String deviceName) {
        if (deviceName != null)
            return deviceName.indexOf("GPS-") >= 0;
        return false;
    }

    /**
     * True for a name with both 'BlueSnap' and 'RTS', or for one starting with 'RTS'.
     * 'BlueSnap-RTS2' and 'RTS-9' match; 'XRTS' alone does not.
     */
    public static final boolean isDeviceBlueSnapRTS(String deviceName) {
        if (deviceName != null)
            return ((deviceName.indexOf("BlueSnap") >= 0 && deviceName.indexOf("RTS") >= 0) || deviceName.indexOf("RTS") == 0);
        return false;
    }

    /**
     * '1862U' must be a prefix, while the two idChamp forms may appear anywhere.
     */
    public static final boolean isDeviceU1862(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("1862U") == 0 || deviceName.indexOf("idC-1862") >= 0 || deviceName.indexOf("idChamp-1862") >= 0 ) )
            return true;
        return false;
    }

    /**
     * && binds tighter than ||, so the last clause reads 'RS3 anywhere and idChamp anywhere'.
     * 'RS3-1' and 'idChamp RS3' match; 'Box RS3' does not.
     */
    public static final boolean isDeviceRS3(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("RS3") == 0 || deviceName.indexOf("EM-RS3") == 0 || deviceName.indexOf("RS3") >= 0 && deviceName.indexOf("idChamp") >= 0 ))
            return true;
        return false;
    }

    /**
     * Same precedence rule: 'OEM200' anywhere, or 'NF3' together with 'idChamp', as in 'idChamp
     * NF3'.
     */
    public static final boolean isDeviceOEM200(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("OEM200") >= 0 || deviceName.indexOf("NF3") >= 0 && deviceName.indexOf("idChamp") >= 0 ))
            return true;
        return false;
    }

    public static final boolean isDeviceRS3_SPP(String deviceName) {
        if (deviceName != null && deviceName.indexOf("idChamp-RS3") >= 0)
            return true;
        return false;
    }

    /**
     * 'RS420' prefixes are turned away before the RS4 tests, so 'RS420-A' gives false even though
     * it starts with 'RS4'. 'RS4-1', 'EM-RS4' and 'idChamp RS4' give true.
     */
    public static final boolean isDeviceRS4(String deviceName) {
        if (deviceName != null) {
            if (deviceName.indexOf("RS420") == 0)
                return false;
            if (deviceName.indexOf("RS4") == 0 || deviceName.indexOf("EM-RS4") == 0 || deviceName.indexOf("RS4") >= 0 && deviceName.indexOf("idChamp") >= 0 )
                return true;
        }
        return false;
    }

    /**
     * True for the prefixes 'NF2', 'idChamp NF2-5011' or 'EM-NF2', or for 'NF2' anywhere alongside
     * 'idChamp'.
     */
    public static final boolean isDeviceNF2(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("NF2") == 0 || deviceName.indexOf("idChamp NF2-5011") == 0 || deviceName.indexOf("EM-NF2") == 0 || deviceName.indexOf("NF2") >= 0 && deviceName.indexOf("idChamp") >= 0 ))
            return true;
        return false;
    }

    /**
     * Any name containing 'DX1' matches.
     */
    public static final boolean isDeviceDX1(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("DX1") >= 0 || deviceName.indexOf("DX1") >= 0 && deviceName.indexOf("idChamp") >= 0 ))
            return true;
        return false;
    }

    /**
     * 'NF4' or 'TWN4' anywhere is enough.
     */
    public static final boolean isDeviceNF4(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("NF4") >= 0 || deviceName.indexOf("NF4") >= 0 && deviceName.indexOf("idChamp") >= 0 || deviceName.indexOf("TWN4") >= 0 ))
            return true;
        return false;
    }

    /**
     * Two spellings are accepted, 'DISTO' and 'disto'.
     */
    public static final boolean isDeviceDISTO(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("DISTO") >= 0 || deviceName.indexOf("disto") >= 0 ))
            return true;
        return false;
    }

    /**
     * 'EUA' as a prefix, or 'EUA' together with 'idChamp'. 'EUA-7' and 'idChamp EUA' pass; 'xEUA'
     * fails here and is left for isDeviceScanfobQID.
     */
    public static final boolean isDeviceEUA(String deviceName) {
        if (deviceName != null && ((deviceName.indexOf("EUA") == 0) || (deviceName.indexOf("EUA") >= 0 && deviceName.indexOf("idChamp") >= 0)) )
            return true;
        return false;
    }

    /**
     * 'LaserChamp' or 'Cordless' anywhere in the name.
     */
    public static boolean isDeviceLaserchamp(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("LaserChamp") >= 0 || deviceName.indexOf("Cordless") >= 0))
            return true;
        return false;
    }

    /**
     * Any 'EUB' substring already makes this true, so every name containing 'EUB' is accepted, not
     * only 'EUB4' names.
     */
    public static final boolean isDeviceEUB4(String deviceName) {
        if (deviceName != null) {
            return (deviceName.indexOf("EUB4") == 0 || deviceName.indexOf("EUB") >= 0 || (deviceName.indexOf("EUB4") >= 0 && deviceName.indexOf("idChamp") >= 0));
        }
        return false;
    }

    /**
     * contains is the same test as indexOf >= 0.
     */
    public static final boolean isDeviceVWand(String deviceName) {
        if (deviceName == null)
            return false;
        if (deviceName.contains("vWand"))
            return true;
        return false;
    }

    /**
     * Prefix test on 'SUH' or 'BUL'.
     */
    public static final boolean isDeviceSUH(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("SUH") == 0
                                || deviceName.indexOf("BUL") == 0))
            return true;
        return false;
    }

    /**
     * Prefix test on 'SNF' or 'BBN'.
     */
    public static final boolean isDeviceSNF(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("SNF") == 0
                                || deviceName.indexOf("BBN") == 0))
            return true;
        return false;
    }

    /**
     * 'Scanfob' as a prefix or 'OPN2006' anywhere, with none of the sub-family exclusions or the
     * length limit of isDeviceScanfob.
     */
    public static final boolean isDeviceS2006(String deviceName) {
        if (deviceName != null && (deviceName.indexOf("Scanfob") == 0
                || deviceName.indexOf("OPN2006") >= 0) )
            return true;
        return false;
    }

    /**
     * Upper-cases the name first, so 'iTag', 'ITAG' and 'itag' prefixes all match.
     */
    public static final boolean isDeviceITAG(String deviceName) {
        if (deviceName != null) {
            if (deviceName.toUpperCase().indexOf("ITAG") == 0)
                return true;
        }
        return false;
    }

    /**
     * 'idChamp-1128' anywhere, or any name ending in '-1128' such as 'Reader-1128'.
     */
    public static final boolean isDeviceUhf1128(String deviceName) {
        if (deviceName != null) {
            if (deviceName.indexOf("idChamp-1128") >= 0 || deviceName.endsWith("-1128"))
                return true;
        }
        return false;
    }

    /**
     * 'idChamp-1153' anywhere, or any name ending in '-1153'.
     */
    public static final boolean isDeviceUhf1153(String deviceName) {
        if (deviceName != null) {
            if (deviceName.indexOf("idChamp-1153") >= 0 || deviceName.endsWith("-1153"))
                return true;
        }
        return false;
    }

    /**
     * 'Scanfob-CS3070-' counts only in names longer than 25 characters; a name containing
     * 'CS3070-' matches at any length.
     */
    public static boolean isDeviceCS3070(String deviceName) {
        if (deviceName != null)
            return (deviceName.indexOf("Scanfob-CS3070-") >= 0 && deviceName.length() > 25 || deviceName.indexOf("CS3070-") >= 0);
        return false;
    }

    /**
     * Builds the driver for one device. It detects the type code from the name, the serial flag
     * and the service type, creates the matching Scanner subclass, then reads back the driver's
     * own type. Some drivers (RS4, NF2, NF4, DX1, BlueSnap setup) also get the Context. Any code
     * with no case, including 0, yields a plain Scanner.
     */
    public ScannerHandler(String deviceName, String addr, String deviceAddr,
                          ScannerCallbacks callbacksHandler, int connection_type, Logger in_logger, Context ctx, int service_type)
    {
        int scanner_type;
        // Replaces the shared static logger before anything is logged, so the detection calls
        // below already write to the caller's logger.
        gLogger = in_logger;

        gLogger.putt("\nscanners lib ver: %s\n", "2.22");

        mContext = ctx;
        // Connection type 2 is taken as a serial cable, which changes how Scanfob names are
        // detected.
        boolean bSerial = connection_type == 2;

        gLogger.putt("createScanner\n");

        scanner_type = detectScannerType(deviceName, bSerial, service_type);

        gLogger.putt("***** Scanner type: %d [%s] %s ****** [service type: %d]\n", scanner_type, deviceName, addr, service_type);

        // Type codes are not contiguous and the cases are not in numeric order. Codes 100 to 108
        // cover the bridge, setup and CFRu drivers.
        switch (scanner_type) {
            case 1:
                m_Scanner = new KDC200Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 2:
                m_Scanner = new RestockScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 3:
                m_Scanner = new ScanfobScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 4:
                m_Scanner = new FS900Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 5:
                m_Scanner = new IDBlueScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 6:
                m_Scanner = new ScanfobUHFScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 7:
                m_Scanner = new ScanfobHFScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 8:
                m_Scanner = new IP30Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 9:
                m_Scanner = new WaveTrendScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 10:
                m_Scanner = new Digiweigh101Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 11:
                m_Scanner = new Digiweigh102Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 12:
                m_Scanner = new Primescales101Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 13:
                m_Scanner = new iRuntScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 14:
                m_Scanner = new RuntasaurusScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 100:
                m_Scanner = new WiSnapScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 104:
                m_Scanner = new BlueSnapSetupScanner(deviceName, addr, callbacksHandler, connection_type, ctx);
                break;
            case 15:
                m_Scanner = new CHS7Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 16:
                m_Scanner = new Scanfob2DiScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 17:
                m_Scanner = new UhfReader1128Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 18:
                m_Scanner = new UhfReader1153Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 19:
                m_Scanner = new VWandScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 20:
                m_Scanner = new ScanfobQIDScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 21:
                m_Scanner = new ScanfobBLEScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 22:
                m_Scanner = new U1862Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 23:
                m_Scanner = new RS4Scanner(deviceName, addr, callbacksHandler, connection_type, ctx);
                break;
            case 24:
                m_Scanner = new EUAScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 25:
                m_Scanner = new CS3070Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 26:
                m_Scanner = new Scanfob4000iScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 27:
                m_Scanner = new Scanfob2002iScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 28:
                m_Scanner = new LaserchampScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 29:
                m_Scanner = new DISTOLeicaScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 38:
                m_Scanner = new EUB4Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 39:
                m_Scanner = new EziWeighScalesScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 40:
                m_Scanner = new PosiTectorScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 41:
                m_Scanner = new ScanfobPX20(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 31:
                m_Scanner = new NF2Scanner(deviceName, addr, callbacksHandler, connection_type, ctx);
                break;
            case 32:
                m_Scanner = new idChampDX1Scanner(deviceName, addr, callbacksHandler, connection_type, ctx);
                break;
            case 33:
                m_Scanner = new BlueSnapRTSScanner(deviceName, addr, callbacksHandler, connection_type);
            break;
            case 30:
                m_Scanner = new BlueSnapGPSScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 35:
                m_Scanner = new iTagScanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 36:
                m_Scanner = new NF3Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 37:
                m_Scanner = new NF4Scanner(deviceName, addr, callbacksHandler, connection_type, ctx);
                break;
            case 102:
                m_Scanner = new CFRu5103Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 103:
                m_Scanner = new CFRu5106Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 105:
                m_Scanner = new CFRu5109Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 106:
                m_Scanner = new CFRu5000Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 107:
                m_Scanner = new CFRu5102Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            case 108:
                m_Scanner = new CFRu5202Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
            default:
                m_Scanner = new Scanner(deviceName, addr, callbacksHandler, connection_type);
                break;
        }
        // Takes the type from the driver rather than from scanner_type; every feature switch below
        // relies on this value.
        mScannerType = m_Scanner.getScannerType();
    }

    // an unknown name falls back on the BLE service type (10 -> HF, 11 -> UHF)
    public static int detectScannerType(String deviceName, boolean bSerialCable, int service_type) {
        // Name detection runs first, and service_type is consulted only when the name gave 0. For
        // example, an unrecognised name with service type 11 gets 6 and so a ScanfobUHFScanner.
        int scanner_type = detectScannerType(deviceName, bSerialCable);
        if (scanner_type == 0) {
            if (service_type == 10)
                scanner_type = 7;
            else if (service_type == 11)
                scanner_type = 6;
            // Logged only on the fallback path, showing the final code; it stays 0 when the
            // service type is neither 10 nor 11.
            gLogger.putt("ScannerHandler.detectScannerType[0 -> %d] ++++++++\n", scanner_type);
        }
        return  scanner_type;
    }

    /**
     * Classifies with the same detection as the constructor, including the service-type fallback,
     * and returns true only for the listed codes. For example, a serial 'Scanfob-p1' detects as 41
     * and gives false, while 'EUA-1' detects as 24 and gives true.
     */
    public static boolean isRfidScanner(String deviceName, boolean bSerialCable, int service_type) {
        switch (detectScannerType(deviceName, bSerialCable, service_type)) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 31:
            case 32:
            case 37:
            case 38:
            case 102:
            case 103:
            case 105:
            case 106:
            case 107:
            case 108:
                return true;
        }
        return false;
    }

    // the checks overlap, so their order decides the result
    public static int detectScannerType(String deviceName, boolean bSerialCable) {
        // A null name gives 0, which the three-argument overload may still turn into 6 or 7.
        if (deviceName == null)
            return 0;

        // Tested ahead of every Scanfob family test, so any name containing 'CS3070-' gives 25.
        if (isDeviceCS3070(deviceName))
            return 25;

        // The 'Scanfob-j' and 'Scanfob-!' prefixes are settled here, before the broad Scanfob
        // tests below could see them.
        if (isDeviceScanfob4000i(deviceName))
            return 26;

        if (isDeviceScanfob2002i(deviceName))
            return 27;

        if (isDeviceLaserchamp(deviceName))
            return 28;

        if (isDeviceKDC200(deviceName))
            return 1;

        if (isDeviceRestock(deviceName))
            return 2;

        // UHF is tested before HF. Trace 'Scanfob-UHF-12': the CS3070, 4000i, 2002i, Laserchamp,
        // KDC200 and Restock tests are all false, and this test returns 6.
        if (isDeviceScanfobUHF(deviceName))
            return 6;

        if (isDeviceScanfobHF(deviceName))
            return 7;

        // 'Scanfob-i' names return 16 here, before the general Scanfob test.
        if (isDeviceScanfob2Di(deviceName))
            return 16;

        // On a serial cable the plain Scanfob test is skipped, so such names can reach the
        // serial-only codes 41 and 21 further down. Trace 'Scanfob-p7': with bSerialCable false
        // this returns 3; with true it falls through to the 'Scanfob-p' check and returns 41.
        if (isDeviceScanfob(deviceName) && !bSerialCable)
            return 3;

        if (isDeviceFS900(deviceName))
            return 4;

        if (isDeviceIdBlue(deviceName))
            return 5;

        if (isDeviceIP30(deviceName))
            return 8;

        if (isDeviceCHS7(deviceName))
            return 15;

        if (isDeviceWaveTrend(deviceName))
            return 9;

        if (isDeviceDigiweigh101(deviceName))
            return 10;

        if (isDeviceDigiweigh102(deviceName))
            return 11;

        if (isDevicePrimescales101(deviceName))
            return 12;

        if (isDeviceUhf1128(deviceName))
            return 17;

        if (isDeviceUhf1153(deviceName))
            return 18;

        if (isDeviceiRunt(deviceName))
            return 13;

        if (isDeviceRuntasaurus(deviceName))
            return 14;

        if (isDeviceWiSnap(deviceName))
            return 100;

        // WiSnap is tested before BlueSnap, and BlueSnap (104) before BlueSnap RTS (33).
        // isDeviceBlueSnap keeps the two apart by rejecting names that contain 'RTS'.
        if (isDeviceBlueSnap(deviceName))
            return 104;

        if (isDeviceVWand(deviceName))
            return 19;

        // EUA precedes the QID test, which also accepts 'EUA' anywhere. 'EUA-3' returns 24 here,
        // while 'xEUA' fails isDeviceEUA and isDeviceEUB4 and returns 20 below.
        if (isDeviceEUA(deviceName))
            return 24;

        // isDeviceEUB4 accepts any 'EUB' substring, so it is checked before the QID and serial
        // Scanfob rules.
        if (isDeviceEUB4(deviceName))
            return 38;

        if (isDeviceScanfobQID(deviceName))
            return 20;

        // Serial cables only: 'Scanfob-p' is tested before the wider 'Scanfob-' rule so that it
        // keeps its own code.
        if (bSerialCable && deviceName.indexOf("Scanfob-p") >= 0)
            return 41;

        // Catch-all for serial Scanfob or OPN2006 names that no earlier family test claimed,
        // including names longer than 25 characters that isDeviceScanfob would reject.
        if (bSerialCable && (deviceName.indexOf("Scanfob-") >= 0 || deviceName.indexOf("OPN2006") >= 0) )
            return 21;

        if (isDeviceU1862(deviceName))
            return 22;

        // RS4 precedes the CFRu tests; names with an 'RS420' prefix are rejected by isDeviceRS4
        // and continue to the tests below.
        if (isDeviceRS4(deviceName))
            return 23;

        // --- start CFRu
        if (isDeviceCfRu5103(deviceName))
            return  102;

        // The CFRu tests run in the order 5103, 5106, 5109, 5000, 5102, 5202. A name such as
        // 'U5106' returns 103 before it reaches the looser '5102' and '5202' substring tests.
        if (isDeviceCfRu5106(deviceName))
            return  103;

        if (isDeviceCfRu5109(deviceName))
            return  105;

        if (isDeviceCfRu5000(deviceName))
            return  106;

        if (isDeviceCfRu5102(deviceName))
            return  107;

        if (isDeviceCfRu5202(deviceName))
            return  108;
        // --- stop CFRu

        if (isDeviceDISTO(deviceName))
            return 29;

        // 'GPS-' returns 30 only if no earlier test claimed the name; 'BlueSnap GPS-1' already
        // returned 104 at the BlueSnap test.
        if (isDeviceBlueSnapGPS(deviceName))
            return 30;

        if (isDeviceNF2(deviceName))
            return 31;

        if (isDeviceDX1(deviceName))
            return 32;

        // Reached by BlueSnap names containing 'RTS' and by names with an 'RTS' prefix.
        // 'BlueSnap-RTS' skips 104 above and returns 33 here.
        if (isDeviceBlueSnapRTS(deviceName))
            return 33;

        if (isDeviceITAG(deviceName))
            return 35;

        // Names such as 'idChamp NF3' arrive here through isDeviceOEM200 and get 36.
        if (isDeviceOEM200(deviceName))
            return 36;

        if (isDeviceNF4(deviceName))
            return 37;

        // The scale test sits near the end because its 'S3' substring is broad; any name claimed
        // earlier never reaches it.
        if (isDeviceEziWeighScale(deviceName))
            return 39;

        if (isDevicePosiTector(deviceName))
            return 40;

        // 0 means unknown. The constructor then builds a plain Scanner unless the service type
        // supplies a code.
        return 0;
    }


    //=====================================================================================================================
    // method implementation from the interface ScannerCommands
    //=====================================================================================================================
    @Override
    public int getActionByte() {
        // 0x0D is returned when no driver exists. Otherwise this returns the driver's current
        // action byte, which setActionByte or a type-0 StartConfig may have changed.
        int actionByte = 0x0D;

        if (m_Scanner != null) {
            actionByte = m_Scanner.m_iActionByte;
        }
        gLogger.putt("ScannerHandler.getActionByte[type=%d]: %d\n", m_Scanner.m_iScannerType, actionByte);
        return actionByte;
    }

    @Override
    public int getStartByte() {
        // The default start byte is 0 when no driver exists.
        int startByte = 0;
        if (m_Scanner != null) {
            startByte = m_Scanner.m_iStartByte;
        }
        gLogger.putt("ScannerHandler.getStartByte[type=%d]: %d\n", m_Scanner.m_iScannerType, startByte);
        return startByte;
    }

    @Override
    public void setActionByte(int actionByte) {
        // Writes straight to the driver field that getActionByte reads, without touching
        // scan_params.
        m_Scanner.m_iActionByte = actionByte;
        gLogger.putt("***** ScannerHandler.setActionByte[type=%d]: %d\n", m_Scanner.m_iScannerType, actionByte);
    }

    @Override
    public void setStartByte(int startByte) {
        // Writes the driver field read by getStartByte; scan_params keeps its old value.
        m_Scanner.m_iStartByte = startByte;
        gLogger.putt("***** ScannerHandler.setStartByte[type=%d]: %d\n", m_Scanner.m_iScannerType, startByte);
    }

    @Override
    public void setPostingData(boolean isPostData) {
        // Only sets the driver's posting flag; nothing is sent to the device here.
        if (m_Scanner != null) {
            m_Scanner.m_isPostData = isPostData;
            gLogger.putt("ScannerHandler.m_isPostData: %B\n", isPostData);
        }
    }

    @Override
    public int getMode() {
        // -1 signals that no driver exists.
        if (m_Scanner != null) {
            return m_Scanner.m_iMode;
        }
        return -1;
    }

    @Override
    public String getDeviceAddr() {
        // Returns the address stored by the driver.
        return m_Scanner.m_DeviceAddr;
    }

    @Override
    public ByteArrayBuffer  getDataArray() {
        // Null when no driver exists; getData and getBatchBarcodes follow the same rule.
        if (m_Scanner == null) {
            return null;
        }
        return m_Scanner.getDataArray();
    }

    @Override
    public String getData() {
        if (m_Scanner == null) {
            return null;
        }
        return m_Scanner.getData();
    }

    @Override
    public ArrayList<String> getBatchBarcodes() {
        if (m_Scanner == null)
            return null;
        return m_Scanner.getBatchBarcodes();
    }

    @Override
    public void clearCache() {
        if (m_Scanner == null)
            return;
        m_Scanner.clearCache();
    }

    @Override
    public boolean parse() {
        // Without a driver this returns false.
        if (m_Scanner != null)
            return  m_Scanner.parse();
        return false;
    }

    @Override
    public void attach(ByteArrayBuffer array){
        // Incoming bytes are handed to the driver's parser input; they are dropped when no driver
        // exists.
        if (m_Scanner == null)
            return;
        m_Scanner.attach(array);
    }

    @Override
    public void attach_with_characteristic(ByteArrayBuffer array){
        // Same path as attach, but uses the driver's characteristic-aware entry point.
        if (m_Scanner == null)
            return;
        m_Scanner.attach_with_characteristic(array);
    }

    @Override
    public void notifyConnection(int state) {
        // Passes the connection state code to the driver unchanged.
        if (m_Scanner == null)
            return;
        m_Scanner.notifyConnection(state);
    }

    @Override
    public void setShowBatt(boolean show_batt) {
        if (m_Scanner == null)
            return;
        m_Scanner.scan_params.show_batt = show_batt;
        if (m_Scanner instanceof ScanfobScanner) {
            ((ScanfobScanner) m_Scanner).setShowBatt();
        }
    }

    @Override
    public void setRawMode(boolean bRawMode) {
        if (m_Scanner == null)
            return;
        // Forwarded as is; drivers decide what raw mode means.
        m_Scanner.setRawMode(bRawMode);
    }

    @Override
    public void writeEPC(String data) {
        if (m_Scanner == null)
            return;
        switch  (mScannerType) {
            case 6:
                ((ScanfobUHFScanner) m_Scanner).writeEPC(data);
                break;
            case 8:
                ((IP30Scanner) m_Scanner).writeEPC(data);
                break;
            case 22:
                ((U1862Scanner) m_Scanner).writeEPC(data);
                break;
            case 24: // EUA, idChamp
                ((EUAScanner) m_Scanner).writeEPC(data);
                break;
            case 20:
            case 38:
                ((ScanfobQIDScanner) m_Scanner).writeEPC(data);
                break;
        }

    }

    @Override
    public void writeAFI(byte afi) {
        if (m_Scanner == null)
            return;
        switch  (mScannerType) {
            case 7:
                ((ScanfobHFScanner) m_Scanner).writeAFI(afi);
                break;
            case 37:
                ((NF4Scanner) m_Scanner).writeAFI(afi);
                break;
        }
    }

    /**
     * Dispatches on the driver type. The DX1 and vWand drivers take no password, and unsupported
     * types only log a message.
     */
    @Override
    public void writeUserData(String password, String data, int block) {
        int act_block = block;
        if (m_Scanner == null)
            return;
        switch  (mScannerType) {
            case 6:
                ((ScanfobUHFScanner) m_Scanner).writeUserData(password, data, block);
                break;
            case 7:
                ((ScanfobHFScanner) m_Scanner).writeUserData(password, data, block);
                break;
            case 23:
                ((RS4Scanner) m_Scanner).writeUserData(password, data, act_block);
                break;
            case 22:
                ((U1862Scanner) m_Scanner).writeUserData(password, data, act_block);
                break;
            case 31:
                ((NF2Scanner) m_Scanner).writeUserData(password, data, block);
                break;
            case 32:
                ((idChampDX1Scanner) m_Scanner).writeUserData(data, act_block);
                break;
            case 37:
                ((NF4Scanner) m_Scanner).writeUserData(password, data, act_block);
                break;
            case 19:
                ((VWandScanner) m_Scanner).writeUserData(data, block);
                break;
            default:
                gLogger.putt("Scanner not supported\n");
                break;
        }
    }

    @Override
    public void writeNDEFMessage(String type, byte[] ndef_data, int access_flags) {
        if (m_Scanner instanceof RfidScanner)
            ((RfidScanner) m_Scanner).writeNDEFMessage(type, ndef_data, access_flags);
    }

    @Override
    public void writeNDEFMessageWithReadCheck(String type, byte[] ndef_data, int access_flags) {
        if (m_Scanner instanceof RfidScanner)
            ((RfidScanner) m_Scanner).writeNDEFMessageWithReadCheck(type, ndef_data, access_flags);
    }

    @Override
    public void setBleName(String ble_name) {
        // Forwarded only when a driver exists.
        if (m_Scanner != null) {
            m_Scanner.setBleName(ble_name);
        }
    }

    @Override
    public void startDisconnect() {
        if (m_Scanner == null)
            return;
        // Logs the type and address before asking the driver to disconnect.
        gLogger.putt("***** ScannerHandler.startDisconnect [type:%d] Address:%s\n", mScannerType, m_Scanner.m_DeviceAddr);
        m_Scanner.startDisconnect();
    }

    @Override
    public void issueBeam(){
        if (m_Scanner == null)
            return;
        switch  (mScannerType) {
            case 3:
            case 16:
            case 21:
            case 26:
            case 27:
            case 41:
                ((ScanfobScanner) m_Scanner).issueBeam();
                break;
            case 39:
                ((EziWeighScalesScanner) m_Scanner).getWeight();
                break;
            case 20:
                ((ScanfobQIDScanner) m_Scanner).doScan();
                break;
            case 22:
                ((U1862Scanner) m_Scanner).readTag();
                break;
            case 29:
                ((DISTOLeicaScanner) m_Scanner).Measurement();
                break;
        }
    }

    @Override
    public void startRS4ContactlessConfigReading() {
        if (m_Scanner == null)
            return;
        gLogger.putt("***** ScannerHandler.startRS4ContactlessConfigReading\n");
        ((RS4Scanner) m_Scanner).startRS4ContactlessConfigReading();
    }

    @Override
    public void setupRS4ContactlessConfig(RS4ContactlessConfig rs4ContactlessConfig) {
        if (m_Scanner == null && rs4ContactlessConfig == null)
            return;
        gLogger.putt("***** ScannerHandler.setupRS4ContactlessConfig\n");
        ((RS4Scanner) m_Scanner).setupContactlesConfigSettings(rs4ContactlessConfig);
    }

    /**
     * Stores constant-read, TID format and tag type in scan_params, and pushes every posting
     * format and the delimiter into an RFID driver. It then sends whatever start command the
     * driver type needs. The other formats reach the driver only through its setters, not through
     * scan_params.
     */
    @Override
    public void StartRfidSearchTag(ScannerParams sp) {
        if (m_Scanner == null)
            return;
        m_Scanner.scan_params.rfid_constant_read = sp.rfid_constant_read;
        m_Scanner.scan_params.tid_posting_format = sp.tid_posting_format;
        m_Scanner.scan_params.tag_type = sp.tag_type;
        if (m_Scanner instanceof RfidScanner) {
            ((RfidScanner) m_Scanner).setConstantRead(sp.rfid_constant_read);
            ((RfidScanner) m_Scanner).setEpcPostingFormat(sp.epc_posting_format);
            ((RfidScanner) m_Scanner).setpcPostingFormat(sp.pc_posting_format);
            ((RfidScanner) m_Scanner).setcrcPostingFormat(sp.crc_posting_format);
            ((RfidScanner) m_Scanner).setTidPostingFormat(sp.tid_posting_format);
            ((RfidScanner) m_Scanner).setUTidUPostingFormat(sp.utidu_posting_format);
            ((RfidScanner) m_Scanner).setUserDataPostingFormat(sp.userdata_posting_format);
            ((RfidScanner) m_Scanner).setWriteIDFormat(sp.write_id_format);
            ((RfidScanner) m_Scanner).setDelimiter(sp.rfid_delimiter);
        }
        switch  (mScannerType) {
            case 6:
                ((ScanfobUHFScanner) m_Scanner).sendStartTriggerUHF();
                break;
            case 7:
                ((ScanfobHFScanner) m_Scanner).sendStartTriggerHF();
                break;
            case 4:
                // FS900 chooses the search by tag type: TAG_TYPE_LIST[1] starts a TID search,
                // TAG_TYPE_LIST[0] an EPC search, and any other tag type sends nothing.
                if (m_Scanner.scan_params.tag_type.contentEquals(Constants.TAG_TYPE_LIST[1])) {
                    ((FS900Scanner) m_Scanner).sendStartSearchTagsTID();
                } else if (m_Scanner.scan_params.tag_type.contentEquals(Constants.TAG_TYPE_LIST[0])) {
                    ((FS900Scanner) m_Scanner).sendStartSearchTagsEPC();
                }
                break;
            case 5:
                // IDBlue is started only in constant-read mode; otherwise nothing is sent.
                if (m_Scanner.scan_params.rfid_constant_read) {
                    ((IDBlueScanner) m_Scanner).sendStartScanning();
                }
                break;
            case 17:
                ((UhfReader1128Scanner) m_Scanner).sendStartTrigger();
                break;
            case 18:
                ((UhfReader1153Scanner) m_Scanner).sendStartTrigger();
                break;
            case 37:
                ((NF4Scanner) m_Scanner).startTagSearching();
                break;
        }
    }

    @Override
    public void sendStopSearchTags() {
        if (m_Scanner == null)
            return;
        // Only the FS900 driver has an explicit stop command here.
        if (mScannerType == 4)
            ((FS900Scanner) m_Scanner).sendStopSearchTags();
    }

    @Override
    public void setCurrentTime() {
        if (m_Scanner == null) return;
        gLogger.putt("ScannerHandler.setCurrentTime[scanner:%d]\n", mScannerType);
        // Only ScanfobScanner drivers are sent the time; for other drivers the call only logs.
        if (m_Scanner instanceof ScanfobScanner) {
            m_Scanner.setCurrentTime();
        }
    }

    @Override
    public void setConstantReadLocal(boolean on) {
        if (m_Scanner == null)
            return;
        // Only EUA drivers support the local constant-read switch.
        switch  (mScannerType) {
            case 24: // EUA, idChamp
                ((EUAScanner) m_Scanner).setCModeLocal(on);
                break;
        }
    }

    public boolean isConfigured(){
        if (m_Scanner == null)
            return false;
        // Asks the driver and logs the result together with the type code.
        boolean res = m_Scanner.isConfigured();
        gLogger.putt("Scanner.isConfigured [mScannerType: %d]: %B\n", mScannerType, res);
        return res;
    }

    /**
     * Applies a full ScannerParams set to the driver and starts configuration, choosing a soft
     * configuration when the compared settings are unchanged. The comparison must run before the
     * copy below, because after copying every compared field would match and bSoftConfig would
     * always be true.
     */
    @Override
    public void StartConfig(ScannerParams new_sp) {
        // Stays false on the first configuration, so a fresh driver always gets a full
        // startConfig.
        boolean bSoftConfig = false;
        if (m_Scanner == null)
            return;

        gLogger.putt("ScannerHandler.StartConfig[scanner:%d]\n", mScannerType);

        gLogger.putt("ScannerHandler.StartConfig_1: isFirstConfig=%B, bSoftConfig=%B]\n", m_Scanner.isFirstConfig, bSoftConfig);

        if (!m_Scanner.isFirstConfig) {
            // True only if every listed field equals the stored value. A change in any of them,
            // say rfid_reader_power going from 20 to 25, forces a full startConfig. Fields absent
            // from this list, such as show_batt or the posting formats, can change and still allow
            // a soft configuration.
            bSoftConfig =
                    m_Scanner.scan_params.rfid_constant_read == new_sp.rfid_constant_read &&
                            m_Scanner.scan_params.rfid_rssi_post == new_sp.rfid_rssi_post &&
                            m_Scanner.scan_params.rfid_scanning_time == new_sp.rfid_scanning_time &&
                            m_Scanner.scan_params.rfid_interval_time == new_sp.rfid_interval_time &&
                            m_Scanner.scan_params.rfid_reader_power == new_sp.rfid_reader_power &&
                            m_Scanner.scan_params.rfid_scanfob_nfc_mode == new_sp.rfid_scanfob_nfc_mode &&
                            m_Scanner.scan_params.userdata_size == new_sp.userdata_size &&
                            m_Scanner.scan_params.tag_type == new_sp.tag_type &&
                            m_Scanner.scan_params.rfid_delimiter == new_sp.rfid_delimiter &&
                            m_Scanner.scan_params.bBeep == new_sp.bBeep &&
                            m_Scanner.scan_params.batch_mode == new_sp.batch_mode &&
                            m_Scanner.scan_params.autoclear_batch == new_sp.autoclear_batch &&
                            m_Scanner.scan_params.RS4BLEMode == new_sp.RS4BLEMode &&
                            m_Scanner.scan_params.auto_off_time == new_sp.auto_off_time &&
                            m_Scanner.scan_params.RS4PACSCredentialFormat == new_sp.RS4PACSCredentialFormat &&
                            m_Scanner.scan_params.antennas == new_sp.antennas &&
                            m_Scanner.scan_params.antenna_post_type == new_sp.antenna_post_type &&
                            m_Scanner.scan_params.keyboard_mode == new_sp.keyboard_mode &&
                            m_Scanner.scan_params.nf4_search_tag_delay == new_sp.nf4_search_tag_delay
            ;
            gLogger.putt("ScannerHandler.StartConfig_2: isFirstConfig=%B, bSoftConfig=%B]\n", m_Scanner.isFirstConfig, bSoftConfig);
            // For DX1 (32), an unchanged NFC mode alone is enough for a soft configuration,
            // whatever else changed.
            if (mScannerType == 32) {
                if (m_Scanner.scan_params.rfid_scanfob_nfc_mode.equals(new_sp.rfid_scanfob_nfc_mode)) {
                    bSoftConfig = true;
                }
            }

        }

        gLogger.putt("ScannerHandler.StartConfig_3: isFirstConfig=%B, bSoftConfig=%B]\n", m_Scanner.isFirstConfig, bSoftConfig);

        // Every field, compared or not, is now copied into the driver's scan_params, so later
        // calls and the next comparison read the new settings.
        m_Scanner.scan_params.rfid_constant_read = new_sp.rfid_constant_read;
        m_Scanner.scan_params.rfid_rssi_post = new_sp.rfid_rssi_post;
        m_Scanner.scan_params.show_batt = new_sp.show_batt;
        m_Scanner.scan_params.rfid_scanning_time = new_sp.rfid_scanning_time;
        m_Scanner.scan_params.rfid_interval_time = new_sp.rfid_interval_time;
        m_Scanner.scan_params.rfid_reader_power = new_sp.rfid_reader_power;
        m_Scanner.scan_params.rfid_scanfob_nfc_mode = new_sp.rfid_scanfob_nfc_mode;
        m_Scanner.scan_params.epc_posting_format = new_sp.epc_posting_format;
        m_Scanner.scan_params.pc_posting_format = new_sp.pc_posting_format;
        m_Scanner.scan_params.crc_posting_format = new_sp.crc_posting_format;
        m_Scanner.scan_params.tid_posting_format = new_sp.tid_posting_format;
        m_Scanner.scan_params.utidu_posting_format = new_sp.utidu_posting_format;
        m_Scanner.scan_params.userdata_posting_format = new_sp.userdata_posting_format;
        m_Scanner.scan_params.userdata_size = new_sp.userdata_size;
        m_Scanner.scan_params.write_id_format = new_sp.write_id_format;
        m_Scanner.scan_params.tag_type = new_sp.tag_type;
        m_Scanner.scan_params.rfid_delimiter = new_sp.rfid_delimiter;
        m_Scanner.scan_params.bBeep = new_sp.bBeep;
        m_Scanner.scan_params.batch_mode = new_sp.batch_mode;
        m_Scanner.scan_params.autoclear_batch = new_sp.autoclear_batch;
        m_Scanner.scan_params.setup_time = new_sp.setup_time;
        m_Scanner.scan_params.packet_by_timer = new_sp.packet_by_timer;
        m_Scanner.scan_params.bRawMode = new_sp.bRawMode;
        m_Scanner.scan_params.RS4BLEMode = new_sp.RS4BLEMode;
        m_Scanner.scan_params.auto_off_time = new_sp.auto_off_time;
        m_Scanner.scan_params.RS4PACSCredentialFormat = new_sp.RS4PACSCredentialFormat;
        m_Scanner.scan_params.byteOrderPost = new_sp.byteOrderPost;
        m_Scanner.scan_params.fixed_number_digits = new_sp.fixed_number_digits;
        m_Scanner.scan_params.antennas = new_sp.antennas;
        m_Scanner.scan_params.antenna_post_type = new_sp.antenna_post_type;
        m_Scanner.scan_params.watch_dog_timer = new_sp.watch_dog_timer;
        m_Scanner.scan_params.bleServiceType = new_sp.bleServiceType;
        m_Scanner.scan_params.id_bit_count = new_sp.id_bit_count;
        m_Scanner.scan_params.nf4_fac_post = new_sp.nf4_fac_post;
        m_Scanner.scan_params.bGroup = new_sp.bGroup;
        m_Scanner.scan_params.scanner_working_mode = new_sp.scanner_working_mode;
        m_Scanner.scan_params.id_bit_count_side = new_sp.id_bit_count_side;
        m_Scanner.scan_params.show_tech_info = new_sp.show_tech_info;
        m_Scanner.scan_params.keyboard_mode = new_sp.keyboard_mode;
        m_Scanner.scan_params.nf4_search_tag_delay = new_sp.nf4_search_tag_delay;

        // RFID drivers also get the new values through their own setters, in addition to the
        // scan_params copy.
        if (m_Scanner instanceof RfidScanner) {
            ((RfidScanner) m_Scanner).setRssiPost(new_sp.rfid_rssi_post);
            ((RfidScanner) m_Scanner).setConstantRead(new_sp.rfid_constant_read);
            ((RfidScanner) m_Scanner).setScanningTime(new_sp.rfid_scanning_time);
            ((RfidScanner) m_Scanner).setIntervalTime(new_sp.rfid_interval_time);
            ((RfidScanner) m_Scanner).setEpcPostingFormat(new_sp.epc_posting_format);
            ((RfidScanner) m_Scanner).setpcPostingFormat(new_sp.pc_posting_format);
            ((RfidScanner) m_Scanner).setcrcPostingFormat(new_sp.crc_posting_format);
            ((RfidScanner) m_Scanner).setTidPostingFormat(new_sp.tid_posting_format);
            ((RfidScanner) m_Scanner).setUTidUPostingFormat(new_sp.utidu_posting_format);
            ((RfidScanner) m_Scanner).setUserDataPostingFormat(new_sp.userdata_posting_format);
            ((RfidScanner) m_Scanner).setWriteIDFormat(new_sp.write_id_format);
            ((RfidScanner) m_Scanner).setUserDataSize(new_sp.userdata_size);
            ((RfidScanner) m_Scanner).setDelimiter(new_sp.rfid_delimiter);
            ((RfidScanner) m_Scanner).setPower(new_sp.nf4_search_tag_delay);
            ((RfidScanner) m_Scanner).setPower(new_sp.rfid_reader_power);
        }
        // Scanfob drivers get batch mode, auto-clear and setup time together in one call.
        if (m_Scanner instanceof ScanfobScanner) {
            ((ScanfobScanner) m_Scanner).setBatchMode(new_sp.batch_mode, new_sp.autoclear_batch, new_sp.setup_time);
        }
        switch  (mScannerType) {
            // Drivers of unknown type (0) use the caller's framing bytes. The bytes are stored
            // both in the driver fields read by getStartByte and getActionByte and in scan_params.
            case 0:
                m_Scanner.m_iStartByte = new_sp.iStartByte;
                m_Scanner.m_iActionByte = new_sp.iActionByte;
                m_Scanner.scan_params.iStartByte = new_sp.iStartByte;
                m_Scanner.scan_params.iActionByte = new_sp.iActionByte;
                gLogger.putt("ScannerHandler.StartConfig[scanner:%d] StartByte=%d ActionByte=%d\n", mScannerType, new_sp.iStartByte, new_sp.iActionByte);
                break;
            // The HF Scanfob also receives TID formats, timing, ISO mode, beep and auto-off time.
            // The last three are read from scan_params, which already holds the new values.
            case 7:
                ((ScanfobHFScanner) m_Scanner).setTidPostingFormat(new_sp.tid_posting_format);
                ((ScanfobHFScanner) m_Scanner).setUTidUPostingFormat(new_sp.utidu_posting_format);
                ((ScanfobUHFScanner) m_Scanner).setScanningTime(new_sp.rfid_scanning_time);
                ((ScanfobUHFScanner) m_Scanner).setIntervalTime(new_sp.rfid_interval_time);
                ((ScanfobHFScanner) m_Scanner).setIsoMode(m_Scanner.scan_params.rfid_scanfob_nfc_mode);
                ((ScanfobHFScanner) m_Scanner).setBeep(m_Scanner.scan_params.bBeep);
                ((ScanfobHFScanner) m_Scanner).setAutoOffTime(m_Scanner.scan_params.auto_off_time);
                break;
            // The UHF Scanfob gets timing from new_sp, and beep and auto-off from the freshly
            // copied scan_params, which hold the same values.
            case 6:
                ((ScanfobUHFScanner) m_Scanner).setScanningTime(new_sp.rfid_scanning_time);
                ((ScanfobUHFScanner) m_Scanner).setIntervalTime(new_sp.rfid_interval_time);
                ((ScanfobUHFScanner) m_Scanner).setBeep(m_Scanner.scan_params.bBeep);
                ((ScanfobUHFScanner) m_Scanner).setAutoOffTime(m_Scanner.scan_params.auto_off_time);
                break;
            // FS900 is sent its stop-search command before configuration starts.
            case 4:
                ((FS900Scanner) m_Scanner).sendStopSearchTags();
                break;
        }
        // Soft or full configuration is chosen last, after every setting is in place.
        if (bSoftConfig) {
          m_Scanner.startSoftConfig();
        } else {
          m_Scanner.startConfig();
        }
    }

    @Override
    public void startConfig() {
        // Always runs a full configuration, with no soft-config comparison and no parameter
        // update.
        if (m_Scanner == null)
            return;
        m_Scanner.startConfig();
    }

    @Override
    public void releaseResource(){
        if (m_Scanner != null)
        {
            // Cached data is cleared before the driver releases its resources.
            m_Scanner.clearCache();
            m_Scanner.releaseResource();
        }
    }

    @Override
    public boolean sendStartTrigger() {
        switch  (mScannerType) {
            case 17:
                return ((UhfReader1128Scanner) m_Scanner).sendStartTrigger();
            case 18:
                return ((UhfReader1153Scanner) m_Scanner).sendStartTrigger();
            case 37:
                return ((NF4Scanner) m_Scanner).startTagSearching();
        }
        return false;
    }

    @Override
    public void startBatch() {
        // Forwarded only when a driver exists.
        if (m_Scanner == null)
            return;
        m_Scanner.startBatch();
    }

    @Override
    public void setIgnoreScanningMode(boolean ignored) {
        if (m_Scanner == null)
            return;
        // Forwarded to the driver's ignore-scanning flag.
        m_Scanner.setIsIgnoreScanning(ignored);
    }

    @Override
    public void readUserData(int password, int block, String data) {
        if (m_Scanner == null)
            return;
        if (m_Scanner instanceof RfidScanner)
            ((RfidScanner) m_Scanner).m_bUserDataReadCmd = true;

        switch  (mScannerType) {
            case 6:
                ((ScanfobUHFScanner) m_Scanner).readUserData(password, block, data);
                break;
            case 7:
                ((ScanfobHFScanner) m_Scanner).readUserData(password, block, data);
                break;
            case 32:
                ((idChampDX1Scanner) m_Scanner).readUserData(password, block, data);
                break;
        }
    }

    @Override
    public void lockTag(String data) {
        if (m_Scanner == null)
            return;
        switch  (mScannerType) {
            case 6:
                ((ScanfobUHFScanner) m_Scanner).lockTag(data);
                break;
            case 7:
                ((ScanfobHFScanner) m_Scanner).lockTag(data);
                break;
            case 23:
                ((RS4Scanner) m_Scanner).lockTag(data);
            break;
        }
    }

    @Override
    public void writeHDXProtocol(String limx, int password) {
        if (m_Scanner == null)
            return;
        switch  (mScannerType) {
            case 32:
                ((idChampDX1Scanner) m_Scanner).writeNDX(limx, password);
                break;
            default:
                gLogger.putt("Scanner not supported\n");
                break;
        }
    }

    @Override
    public void setKeyboardMode(int mode) {
        if (m_Scanner == null)
            return;
        // Forwarded only when a driver exists.
        m_Scanner.setKeyboardMode(mode);
    }

    /**
     * Records constant read and beep in scan_params for every type before the type-specific
     * command, so a later StartConfig compares against these values.
     */
    @Override
    public void setConstantRead(boolean on, boolean beep_on, boolean ignored)
    {
        if (m_Scanner == null)
            return;

        m_Scanner.scan_params.rfid_constant_read = on;
        m_Scanner.scan_params.bBeep = beep_on;

        switch  (mScannerType) {
            case 6:
                ((ScanfobUHFScanner) m_Scanner).setConstantRead(on, beep_on, ignored);
                break;
            case 7:
                ((ScanfobHFScanner) m_Scanner).setConstantRead(on, beep_on, ignored);
                break;
            // Drivers in the Scanfob barcode family take only the on flag; beep_on and ignored are
            // not passed on.
            case 16:
            case 21:
            case 26:
            case 27:
            case 41:
                ((ScanfobScanner) m_Scanner).setConstantRead(on);
                break;
            case 20:
                ((ScanfobQIDScanner) m_Scanner).setCMode(on);
                break;
            case 22:
                ((U1862Scanner) m_Scanner).setCMode(on);
                break;
            case 29:
                ((DISTOLeicaScanner) m_Scanner).setConstantRead(on, ignored);
                break;
        }
    }

    //--- iTag
    @Override
    public boolean setITagCmd(int CommandNumber, int Action) {
        if (m_Scanner == null)
            return false;
        switch  (mScannerType) {
            case 35:
                return ((iTagScanner) m_Scanner).setITagCmd(CommandNumber, Action);
        }
        return false;
    }
    //--- iTag stop

    @Override
    public boolean setRTSline(int TimerDelay, int TimerCount) {
        if (m_Scanner == null)
            return false;
        switch  (mScannerType) {
            case 33:
                return ((BlueSnapRTSScanner) m_Scanner).setRTSline(TimerDelay, TimerCount);
        }
        return false;
    }

    // --- utils ---
    @Override
    public void BlueSnapSetup(String remote_addr, String pin, boolean auto_connect, boolean authen) {
        if (m_Scanner == null)
            return;
        gLogger.putt("***** ScannerHandler.BlueSnapSetup [type:%d] Address:%s remote_addr=%s pin=%s auto_connect=%B authen=%B\n", mScannerType, m_Scanner.m_DeviceAddr, remote_addr, pin, auto_connect, authen);
        if (mScannerType == 104) {
            ((BlueSnapSetupScanner) m_Scanner).setRemoteAddr(remote_addr);
            ((BlueSnapSetupScanner) m_Scanner).setPin(pin);
            ((BlueSnapSetupScanner) m_Scanner).setAutoconnect(auto_connect);
            ((BlueSnapSetupScanner) m_Scanner).setAuthen(authen);
        }
    }

    @Override
    public void TimeoutWriteEPC() {
        if (m_Scanner == null)
            return;
        gLogger.putt("ScannerHandler.TimeoutWriteEPC[type=%d]: %d\n", m_Scanner.m_iScannerType);
        switch (mScannerType) {
            case 6:
            case 7:
            case 8:
                m_Scanner.setBarcodeMode();
                break;
        }
    }

    @Override
    public void Logging(boolean on, String path) {
        boolean logger_is_open = false;
        gLogger.putt("ScannerHandler:Logging: %B (%s)\n", on, path);
        if (on) {
            logger_is_open = gLogger.isOpened();

            if (!logger_is_open)
              logger_is_open = gLogger.open(path, true);
        }
        gLogger.putt("ScannerHandler:gLogger.isOpened() result=%B\n", logger_is_open);
    }

    @Override
    public void setUserDataPostingFormat(String format) {
        if (m_Scanner == null)
            return;
        if (m_Scanner instanceof RfidScanner) {
            ((RfidScanner) m_Scanner).setUserDataPostingFormat(format);
        }
    }

    /**
     * Looks up an Android resource id by reflection. It loads packageName + '.R', picks the nested
     * class whose name after '$' equals className, and reads the static int field called name.
     * Example: ('com.app', 'string', 'title') reads com.app.R$string.title. It returns 0 if the
     * class, nested class or field is missing or if access fails.
     */
    public int getResourseIdByName(String packageName, String className, String name) {
        int id = 0;
        try {
            Class rClass = Class.forName(packageName + ".R");

            Class[] classes = rClass.getClasses();
            Class desireClass = null;

            for (int i = 0; i < classes.length; i++) {
                // getName gives a binary name such as 'com.app.R$string', so element 1 of the
                // split on '$' is the simple name 'string'.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null) {
                // The field is static, so the object passed to getInt is ignored.
                id = desireClass.getField(name).getInt(desireClass);
                gLogger.putt( String.format("+++ getResourseIdByName :%d\n", id));
            }

        } catch (ClassNotFoundException e) {
        } catch (IllegalArgumentException e) {
            gLogger.putt("getResourseIdByName.IllegalArgumentException: %s\n", e.getMessage());
        } catch (SecurityException e) {
            gLogger.putt("getResourseIdByName.SecurityException: %s\n", e.getMessage());
        } catch (IllegalAccessException e) {
            gLogger.putt("getResourseIdByName.IllegalAccessException: %s\n", e.getMessage());
        } catch (NoSuchFieldException e) {
            gLogger.putt("getResourseIdByName.NoSuchFieldException: %s\n", e.getMessage());
        }
        return id;
    }
    // --- utils stop

    public void setGenuine(boolean isGenuine){
        // Forwarded only when a driver exists.
        if (m_Scanner != null) {
            m_Scanner.setGenuine(isGenuine);
        }
    }

    /**
     * Maps type codes to display names and returns 'UNDEFINED' for any code without a case. The
     * cases are not in numeric order.
     */
    public static String scannerTypeToString(int type) {
        String new_type = "UNDEFINED";
        switch (type) {
            case 1:
                new_type = "KDC200/KDC300";
                break;
            case 25:
                new_type = "Scanfob® CS3070";
                break;
            case 8:
                new_type = "IP30";
                break;
            case 5:
                new_type = "IDBLUE";
                break;
            case 7:
                new_type = "Scanfob® NFC-BB2-LE";
                break;
            case 6:
                new_type = "Scanfob® Ultra-BB2-LE";
                break;
            case 4:
                new_type = "IDBlue";
                break;
            case 3:
                new_type = "Scanfob®";
                break;
            case 21:
                new_type = "Scanfob® 2006-LE";
                break;
            case 16:
                new_type = "Scanfob® 3002i";
                break;
            case 26:
                new_type = "Scanfob® 4000i";
                break;
            case 27:
                new_type = "Scanfob® 2002i";
                break;
            case 20:
                new_type = "Scanfob® qid (aka qID-mini)";
                break;
            case 15:
                new_type = "CHS7";
                break;
            case 9:
                new_type = "WaveTrend";
                break;
            case 10:
                new_type = "Digiweigh DWP 101";
                break;
            case 11:
                new_type = "Digiweigh DWP 102";
                break;
            case 12:
                new_type = "Prime Scales PS-IN101";
                break;
            case 13:
                new_type = "iRunt";
                break;
            case 14:
                new_type = "Runtasaurus";
                break;
            case 17:
                new_type = "idChamp 1128";
                break;
            case 18:
                new_type = "idChamp 1153";
                break;
            case 100:
                new_type = "WiSnap bridge";
                break;
            case 2:
                new_type = "Restock";
                break;
            case 19:
                new_type = "vWand";
                break;
            case 41:
                new_type = "Scanfob® PX-20";
                break;
            case 24:
                new_type = "idChamp® EUA";
                break;
            case 22:
                new_type = "idChamp-1862";
                break;
            case 102:
                new_type = "idChamp® IDC-U5103";
                break;
            case 103:
                new_type = "idChamp® IDC-U5106";
                break;
            case 105:
                new_type = "idChamp® IDC-U5109";
                break;
            case 108:
                new_type = "idChamp® IDC-U5202";
                break;
            case 107:
                new_type = "idChamp® IDC-U5102";
                break;
            case 106:
                new_type = "idChamp® IDC-U5000";
                break;
            case 23:
                new_type = "idChamp® RS4";
                break;
            case 38:
                new_type = "idChamp® EUB4";
                break;
            case 28:
                new_type = "LaserChamp LC2";
                break;
            case 29:
                new_type = "Leica DISTO";
                break;
            case 104:
                new_type = "BlueSnap";
                break;
            case 37:
                new_type = "idChamp® NF4";
                break;
            case 31:
                new_type = "idChamp® NF2";
                break;
            case 39:
                new_type = "EziWeight Scales";
                break;
            case 40:
                new_type = "PosiTector(WiEx)";
                break;
            case 30:
                new_type = "BlueSnap GPS";
                break;
            case 32:
                new_type = "idChamp® DX1";
                break;
            case 33:
                new_type = "BLUESNAP RTS";
                break;
            case 35:
                new_type = "iTag beacon";
                break;
            case 34:
                new_type = "idChamp® RS3";
                break;
            case 36:
                new_type = "idChamp® EM-NF3";
                break;
            default:
                break;
        }
        return new_type;
    }
}
