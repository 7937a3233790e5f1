package com.garrobex.blelib;

/**
 * The TruConnect module part of LIBHandler's API. Results: 0 queued, 1 bad address, 4 not
 * connected, 11 not a TruConnect device.
 */
public interface LIBHandlerAPItruconnect {
    int writeMode(String address, int mode);
    int readMode(String address);
    int setResponseHeader(String addr, boolean bOnOf);
    int setEcho(String addr, boolean bOnOf);
    int setPrompt(String addr, boolean bOnOf);
    /**
     * Returns only a result code; the name itself is reported through onTruBleName.
     */
    int getTruBleName(String addr);
    int prepareForConsole(String addr);
    int prepareForTilt(String addr);
}
