/*
 * Reuses CFRu5103Scanner behaviour unchanged except for setting scanner type 107 and its own
 * constructor log line.
 */
package com.garrobex.scanners;

public class CFRu5102Scanner extends CFRu5103Scanner
{

    CFRu5102Scanner(String devAddress, String address, ScannerCallbacks cb, int mode)
    {
        super(devAddress, address, cb, mode);
        m_iScannerType = 107;
        ScannerHandler.gLogger.putt("CFRu5102Scanner.constructor\n");
    }

}
