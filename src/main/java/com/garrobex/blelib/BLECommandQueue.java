package com.garrobex.blelib;

import java.util.LinkedList;

/**
 * FIFO of BLE commands. remove() and element() throw NoSuchElementException when it is empty,
 * which BLEQueueHandler relies on.
 */
public class BLECommandQueue extends LinkedList<BLECommand> {

    /**
     * Drops every queued command of one device.
     */
    public void clear(String addr) {
        // Exact, case-sensitive address match; the other devices' commands keep their order.
        removeIf(cmd -> cmd.getAddr().equals(addr));
    }
}
