package com.welvavex.empower.uart;

/**
 * Stand-in for the checked exception of the Welvavex "empower" UART SDK (the vendor's library for
 * the USB-UART modules built into its handhelds, which no registry serves).
 */
public class UartException extends Exception {
    public UartException(String message) {
        super(message);
    }
}
