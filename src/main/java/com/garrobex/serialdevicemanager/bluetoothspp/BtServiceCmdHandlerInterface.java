package com.garrobex.serialdevicemanager.bluetoothspp;

import android.os.Message;

/**
 * How BluetoothService hands its messages (status, parsed data, scanner replies) to its host.
 */
public interface BtServiceCmdHandlerInterface {
    void BtCmdProcData(Message msg);

    /**
     * Here msg is a message code, not a Message, and object varies with it.
     */
    void BtCmdProcDataObj(String strAddr, int msg, Object object);
}
