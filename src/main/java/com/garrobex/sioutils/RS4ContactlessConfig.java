package com.garrobex.sioutils;

import java.io.Serializable;

/**
 * An RS4 reader's contactless configuration, carried between the RS4 driver, BluetoothService and
 * the settings screen.
 */
public class RS4ContactlessConfig implements Serializable {
}
