package com.welvavex.empower.uart;

/**
 * Stand-in for the Welvavex "empower" UART SDK's listener of a device's line, modem and data
 * events (the SDK is served by no registry): only what WelvavexEM implements.
 */
public interface UartEventListener {
    void onLineStatusChanged(int status);

    void onModemStatusChanged(int status);

    void onBytesAvailable(int bytesAvailable);
}
