package com.garrobex.blelib;

import android.content.Context;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;

/**
 * LIBHandler's API: service binding, connections and GATT data. The int results are 0 when the
 * request was passed to the service, 1 on a bad argument, 4 when the device is not connected and
 * 6 when it is already connected.
 */
public interface LIBHandlerAPI {
    int init(Context context);
    void deinit();
    void SetCallbacks(LIBCallbacks fn);
    void UnregisterCallbacks(LIBCallbacks fn);
    void setLogger(Logger logger);
    void setLoggingMode(int loggingMode);
    /**
     * Returns 6 instead of reconnecting when the address is already connected; autoReconnect can
     * be changed later through setAutoConnect.
     */
    int connect(String address, boolean autoReconnect);
    /**
     * Returns 4 when the address has no connection to close.
     */
    int disconnect(String address, boolean disableTxNotification);
    void setAutoConnect(String address, boolean reconnect);
    void setGenuine(String address, boolean isGenuine);
    int readData(String address, String service, String characterist);
    int writeData(String address, String service, String characteristic, String data);
    int writeData(String address, String service, String characteristic, ByteBuffer data);
    int setNotify(String address, String service, String characteristic, boolean bEnable);
    int setWriteTimeout(String address, long milis);
}
