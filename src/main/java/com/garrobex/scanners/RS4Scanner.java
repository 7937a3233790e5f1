package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import android.content.Context;

import com.garrobex.sioutils.RS4ContactlessConfig;

/**
 * idChamp RS4 reader (type 23). Cards come through the base Scanner. No RS4 command frame is known
 * here: the writes answer that they failed (129 for user data, 150 for lock) and the contactless
 * configuration calls only log.
 */
public class RS4Scanner extends RfidScanner
{
    RS4Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode, Context ctx)
    {
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 23;
        gLogger.putt("RS4Scanner object created\n");
    }

    public void writeUserData(String strTag, String strUserData, int iOffset) {
        gLogger.putt("RS4Scanner.writeUserData: Tag:%s Offset:%d Data:%s NOT SUPPORTED\n", strTag, iOffset, strUserData);
        // Message 129 with arg 0 reports the user-data write as failed.
        SendMessage(129, 0, "");
    }

    public void lockTag(String strPayload) {
        gLogger.putt("RS4Scanner.lockTag: %s NOT SUPPORTED\n", strPayload);
        // Message 150 with arg 0 and null data reports the lock as failed.
        SendMessage(150, 0, null);
    }

    /**
     * Only logs: no reply is sent, so no configuration is reported back.
     */
    public void startRS4ContactlessConfigReading() {
        gLogger.putt("RS4Scanner.startRS4ContactlessConfigReading: NOT SUPPORTED\n");
    }

    public void setupContactlesConfigSettings(RS4ContactlessConfig config) {
        gLogger.putt("RS4Scanner.setupContactlesConfigSettings: NOT SUPPORTED\n");
    }
}
