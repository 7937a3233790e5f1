package com.garrobex.blelib;

import android.os.Message;

/**
 * How BLEService hands its messages (connection states, data, results) to the bound LIBHandler.
 */
public interface BleServiceCmdHandlerInterface {
    /**
     * The single entry point: connection states, data and results all arrive through this one
     * method.
     */
    void BleCmdProcData(Message msg);
}
