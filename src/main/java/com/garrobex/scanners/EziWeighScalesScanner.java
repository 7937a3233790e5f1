/*
 * Turns weight-scale notifications into text and sends short commands to the scale. Each
 * notification arrives with the 36-character characteristic UUID in front of the payload.
 * parseWeithScale splits off that prefix and decodes the payload with parseWeightScale, but only
 * for the weight-measure characteristic. It leaves the resulting text, or an empty string, in
 * m_baTrueData. parsePacket and processCommandResponse both route to that same parser, and
 * sendCommand writes the CMD_DATA row selected by a CMD_ constant.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import static com.garrobex.scanners.ScannerHandler.gLogger;

public class EziWeighScalesScanner extends Scanner {
    /**
     * Both UUIDs are 36 characters long, the exact length parseWeithScale cuts from the front of
     * each notification and compares against these strings.
     */
    static final String CHARACTERISTIC_WEIGHT_SCALE_MEASURE = "00002a9d-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC_UART_TX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Rows are indexed by the CMD_ constants below, so their order must match those values. Row 0
     * is an empty placeholder for no command.
     */
    private static final byte[][] CMD_DATA = {
            {}, //CMD_NONE
            {0x7b, 0x5a, 0x41, 0x31, 0x7d}, //CMD_ASCII_MODE_ON
            {0x7b, 0x56, 0x41, 0x7d}, //CMD_GET_SW
            {0x7b, 0x56, 0x53, 0x7d}, //CMD_GET_SN
            {0x7b, 0x42, 0x56, 0x7d}, //CMD_GET_BATTERY
            {0x7b, 0x5a, 0x5a, 0x7d}, //CMD_SOFT_RESET
            {0x7b, 0x52, 0x57, 0x7d}  //CMD_GET_WEIGHT
    };

    private static final byte CMD_ASCII_MODE_ON = 1;
    private static final byte CMD_GET_SW        = CMD_ASCII_MODE_ON+1;
    private static final byte CMD_GET_SN        = CMD_GET_SW+1;
    private static final byte CMD_GET_BATTERY   = CMD_GET_SN+1;
    private static final byte CMD_SOFT_RESET    = CMD_GET_BATTERY+1;
    private static final byte CMD_GET_WEIGHT    = CMD_SOFT_RESET+1;

    EziWeighScalesScanner(String sName, String sAddress,
                        ScannerCallbacks activity, int iMode) {
        super(sName, sAddress, activity, iMode);
        m_iScannerType = 39;
        m_iStartByte = 0;   //no start byte
        m_iActionByte = 0;  //no action byte
        gLogger.putt("EziWeighScalesScanner object created\n");
    }

    /**
     * Builds a 32-bit int from the first four bytes, least significant first: E8 03 00 00 gives
     * 1000. Bytes past index 3 are ignored, and a set top bit in bytes[3] yields a negative
     * result.
     */
    int fromByteArray1(byte[] bytes) {
         return     ((bytes[3] & 0xFF) << 24) |
                    ((bytes[2] & 0xFF) << 16) |
                    ((bytes[1] & 0xFF) << 8) |
                    ((bytes[0] & 0xFF) << 0);
    }

    public void getWeight() {
        gLogger.putt("EziWeighScalesScanner.getWeight\n");
        sendCommand(CMD_GET_WEIGHT);
    }

    @Override
    public void attach_with_characteristic(ByteArrayBuffer data) {
        // parseWeithScale reads the characteristic's UUID in front of each notification
        m_strSavedData.clear();
        attach(data);
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer data) {
        gLogger.putt("EziWeighScalesScanner.parsePacket\n");
        return parseWeithScale(data);
    }

    private static boolean isBitSet(byte b, int bit)
    {
        return (b & (1 << bit)) != 0;
    }

    String parseWeightScale(byte[] data) {
        StringBuilder strTest = new StringBuilder(data.length);
        for (byte byteChar : data) {
            strTest.append(String.format("%02X ", (byte) (byteChar & 0xFF)));
        }
        // The hex dump is logged only when isCurGenuine is set; otherwise a fixed text replaces
        // it. The logged length counts hex characters, three per byte, not payload bytes.
        if(!isCurGenuine)
            gLogger.putt("parseWeightScale:\n[L:%d] %s\n", strTest.length(), "Unlicensed SDM.");
        else
            gLogger.putt("parseWeightScale:\n[L:%d] %s\n", strTest.length(), strTest.toString());

        String strRet = "";
        //byte 0 bit 0: unit (lb/kg), bytes 1-4: raw weight, byte 10: unstable flag
        if (data.length >= 15) {
            boolean bIsLbs = isBitSet(data[0], 0);
            String unit = bIsLbs ? "lb" : "kg";
            // strRet briefly holds only the stability suffix, which is appended to the formatted
            // weight below.
            strRet = data[10] != 0 ? " (unstable)" : "";
            byte[] sub = new byte[4];
            System.arraycopy(data, 1, sub, 0, 4);
            double weight = (double)fromByteArray1(sub);
            // Raw counts are scaled by 0.1 for pounds and by 0.05 for kilograms.
            double fGood = 0.1;

            if (!bIsLbs) {
                fGood = 0.05;
            }
            weight *= fGood;
            strRet = String.format("%.2f %s%s",
                    weight, unit, strRet);
        }
        return strRet;
    }

    /**
     * Expects the UUID text in the first 36 bytes, followed by the payload. If nothing follows the
     * prefix, it clears both buffers and returns false. A weight-measure payload under 15 bytes
     * returns false and leaves the buffers as they were. Otherwise it returns true, with the
     * formatted weight in m_baTrueData, or an empty string for the UART characteristic and any
     * other UUID.
     */
    boolean parseWeithScale(ByteArrayBuffer data) {
        byte[] bData = data.toByteArray();
        String tData = "";
        String strResult = "";
        int realLength = data.length();

        if(data.length() > 36) {
            // The prefix is decoded with the platform default charset and compared as text against
            // the UUID constants.
            tData = new String(bData);
            tData = tData.substring(0, 36);

            int newLength = realLength - 36;
            byte[] bNewData = new byte[newLength];
            System.arraycopy(bData, 36, bNewData, 0, newLength);

            gLogger.putt("EziWeighScalesScanner.parseWeithScale. L=%d UUID=%s data[%d]:\n",
                    realLength, tData, newLength);
            if(isCurGenuine)
                gLogger.putHex(bNewData);

            if(tData.equals(CHARACTERISTIC_WEIGHT_SCALE_MEASURE)) {
                if (newLength < 15)
                    return false;
                strResult = parseWeightScale(bNewData);
            }
            else if(tData.equals(CHARACTERISTIC_UART_TX)) {
                //just skip
            }
        }
        else {
            gLogger.putt("EziWeighScalesScanner.parseWeithScale. L=%d  return\n", realLength);
            m_baTrueData.clear();
            m_strSavedData.clear();
            return false;
        }
        if(!isCurGenuine)
            gLogger.putt("EziWeighScalesScanner.parseWeithScale. Result:\n%s\n", "Unlicensed SDM.");
        else
            gLogger.putt("EziWeighScalesScanner.parseWeithScale. Result:\n%s\n", strResult);

        // Both buffers are reset so that each handled notification leaves only its own result
        // behind.
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_baTrueData.append(strResult.getBytes(), 0, strResult.length());
        return true;
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer data) {
        gLogger.putt("EziWeighScalesScanner.processCommandResponse\n");
        return parseWeithScale(data);
    }

    @Override
    protected void sendCommand(int iCommand) {
        gLogger.putt("EziWeighScalesScanner.sendCommand[%d]\n", iCommand);
        // iCommand indexes CMD_DATA directly, so it must lie in 0-6; 0 sends an empty array.
        gLogger.put(CMD_DATA[iCommand]);
        sendData(CMD_DATA[iCommand]);
    }

    @Override
    public void startConfig() {
        gLogger.putt("EziWeighScalesScanner.startConfig\n");
        // No setup commands are sent here; finishMode follows the base setup at once.
        super.startConfig();

        finishMode();

    }

}
