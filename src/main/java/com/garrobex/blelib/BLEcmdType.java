package com.garrobex.blelib;

/**
 * Kinds of queued GATT commands. The ordinal travels in the result bundle ("cmd_type"), so the
 * order must stay the same on both sides.
 */
public enum BLEcmdType {
    /**
     * Values go by ordinal, so inserting a constant renumbers every later kind.
     */
    CONNECT,
    DISCONNECT,
    NOTIFY,
    READ,
    WRITE_STRING,
    WRITE_BYTES
}
