package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import android.content.Context;

/**
 * idChamp DX1 animal-ID reader (type 32). Tags come through the base Scanner; writeNDX is
 * RfidScanner's. No DX1 command frame is known here: writeUserData answers message 129 with 0
 * (failed) and readUserData only logs.
 */
public class idChampDX1Scanner extends RfidScanner
{
    idChampDX1Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode, Context ctx)
    {
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 32;
        gLogger.putt("idChampDX1Scanner object created\n");
    }

    /**
     * Two arguments: an overload beside ScannerCommands.writeUserData(password, data, block), not
     * an override.
     */
    public void writeUserData(String strUserData, int iBlock) {
        gLogger.putt("idChampDX1Scanner.writeUserData: Block:%d Data:%s NOT SUPPORTED\n", iBlock, strUserData);
        SendMessage(129, 0, "");
    }

    /**
     * No message goes back, so a caller waiting for the read gets no reply.
     */
    public void readUserData(int iOffset, int iLength, String strTag) {
        gLogger.putt("idChampDX1Scanner.readUserData: Tag:%s Offset:%d Length:%d NOT SUPPORTED\n", strTag, iOffset, iLength);
    }
}
