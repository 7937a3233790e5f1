package com.garrobex.scanners;

import com.garrobex.blelib.ConstBleLib;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * iTag beacon (type 35). Data comes through the base Scanner. setITagCmd hands an alert level to
 * the host (183, with the alert service), which writes it to the tag through blelib.
 */
public class iTagScanner extends Scanner
{
    static final int MSG_ITAG_ALERT_LEVEL = 183;    // arg1 = alert level, the string = alert service

    iTagScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 35;
        gLogger.putt("iTagScanner object created\n");
    }

    // search (1): the immediate alert; alarm on/off (2): the link-loss alert. iParam is the level.
    public boolean setITagCmd(int iCmd, int iParam) {
        // Any other command leaves service null and is refused below.
        String service = iCmd == 1 ? ConstBleLib.iTagDev.IMMEDIATE_ALERT_SERVICE
                : iCmd == 2 ? ConstBleLib.iTagDev.LINK_LOSS_SERVICE : null;
        if (service == null) {
            gLogger.putt("iTagScanner.setITagCmd: cmd=%d param=%d NOT SUPPORTED\n", iCmd, iParam);
            // false: nothing went to the host.
            return false;
        }
        // iParam goes to the host as given, with no range check here.
        SendMessage(MSG_ITAG_ALERT_LEVEL, iParam, service);
        return true;
    }
}
