package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import android.content.Context;

/**
 * idChamp NF2 NFC reader (type 31). Cards come through the base Scanner; no write frame is known
 * here, so writeUserData answers message 129 with 0 (failed).
 */
public class NF2Scanner extends RfidScanner
{
    NF2Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode, Context ctx)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, replacing the parents' type.
        m_iScannerType = 31;
        gLogger.putt("NF2Scanner object created\n");
    }

    public void writeUserData(String strTag, String strUserData, int iOffset) {
        gLogger.putt("NF2Scanner.writeUserData: Tag:%s Offset:%d Data:%s NOT SUPPORTED\n", strTag, iOffset, strUserData);
        // Message 129 with arg 0 reports the user-data write as failed; nothing is written to the
        // card.
        SendMessage(129, 0, "");
    }
}
