package com.welvavex.empower.uart;

/**
 * Stand-in for the Welvavex "empower" UART SDK's callback of the UART API service (which no
 * registry serves): only what WelvavexEM implements.
 */
public interface UartApiStatusCallback {
    void onUartApiConnected(UartManager uartManager);

    void onUartApiDisconnected();
}
