package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob barcode scanner (type 3) and base of the Scanfob 2Di, 2006-LE, 4000i, 2002i and PX-20
 * drivers. Barcodes come through the base Scanner. No Scanfob command frame is known here, so the
 * setters only log; ScannerHandler has already stored their values in scan_params.
 */
public class ScanfobScanner extends Scanner
{
    ScanfobScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Subclasses overwrite this after super(), so 3 applies only to ScanfobScanner itself.
        m_iScannerType = 3;
        gLogger.putt("ScanfobScanner object created\n");
    }

    public void setShowBatt() {
        // Only logs the stored flag; nothing is sent to the scanner.
        gLogger.putt("ScanfobScanner.setShowBatt: %B\n", scan_params.show_batt);
    }

    public void issueBeam() {
        gLogger.putt("ScanfobScanner.issueBeam\n");
    }

    public void setConstantRead(boolean on) {
        gLogger.putt("ScanfobScanner.setConstantRead: %B\n", on);
    }

    /**
     * Only logs; the batch list is not cleared here, startBatch does that.
     */
    public void setBatchMode(boolean batch_mode, boolean autoclear_batch, boolean setup_time) {
        gLogger.putt("ScanfobScanner.setBatchMode: %B %B %B\n", batch_mode, autoclear_batch, setup_time);
    }
}
