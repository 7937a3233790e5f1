package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob qID (qID-mini) UHF reader (type 20), also the base of the idChamp EUA and EUB4, whose
 * names the qID check also accepts. Tags come through the base Scanner. No qID command frame is
 * known here: writeEPC answers that it failed, doScan only logs, and setCMode keeps the constant
 * read flag.
 */
public class ScanfobQIDScanner extends RfidScanner
{
    ScanfobQIDScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // EUAScanner and EUB4Scanner overwrite this with 24 and 38 after calling this constructor.
        m_iScannerType = 20;
        gLogger.putt("ScanfobQIDScanner object created\n");
    }

    public void writeEPC(String strNewId) {
        gLogger.putt("ScanfobQIDScanner.writeEPC[type=%d]: %s NOT SUPPORTED\n", m_iScannerType, strNewId);
        // Status 0 reports failure; the log names the subtype through m_iScannerType.
        sendWriteEPCResponse(0, "Write EPC is not supported");
    }

    public void doScan() {
        gLogger.putt("ScanfobQIDScanner.doScan\n");
    }

    public void setCMode(boolean on) {
        setConstantRead(on);
    }
}
