/*
 * Runs one RFCOMM link on its own thread. connect or listen sets the mode and starts the thread.
 * run opens the socket, then loops on blocking reads until the stream ends, a read fails or
 * disconnect is called. Every state change and each chunk read is posted to the handler, so they
 * are consumed on the handler's thread.
 */
package com.garrobex.bluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.loggerlib.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM (SPP) link to one device: connects to it or waits for it to connect (listen), reads
 * its bytes and writes to it. Reports to the handler: 113 state (arg1) and 112 data (arg1 =
 * length), each with "address" in the bundle ("wait_connection" = true while it was listening).
 * States: 0 none, 1 failed, 2 connecting, 3 connected, 4 lost, 6 listening.
 */
public class BluetoothThread extends Thread {
    /**
     * The standard Serial Port Profile UUID, used both for the outgoing socket and for the
     * listening service record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String[] STATE_NAME = {"Disconnected", "Fail", "Connecting", "Connected", "Lost", "Disconnecting", "Trying..."};

    private final Handler mHandler;
    private String mAddress;
    private final Logger mLogger;
    private volatile int mState = 0;
    private boolean mSecure = true;
    private boolean mListen = false;
    private volatile boolean mStopped = false;
    /**
     * volatile so closeAll, called from disconnect on another thread, sees the socket that run
     * assigned; closing it unblocks connect, accept or read.
     */
    private volatile BluetoothSocket mSocket;
    private volatile BluetoothServerSocket mServerSocket;
    private OutputStream mOut;

    public BluetoothThread(Handler handler, String address, Logger logger) {
        super("BluetoothThread " + address);
        mHandler = handler;
        mAddress = address;
        mLogger = logger;
    }

    public static String stateToString(int state) {
        // Out-of-range states are formatted instead, e.g. 9 gives "Unknown(9)".
        return (state >= 0 && state < STATE_NAME.length) ? STATE_NAME[state] : String.format("Unknown(%d)", state);
    }

    public static String getStateName(int state) {
        return stateToString(state);
    }

    // logging of the link to its own file
    public void setLogging(boolean on, String path) {
        if (on && !mLogger.isOpened()) {
            mLogger.open(path, true);
        }
    }

    /**
     * A Thread can be started only once, so connect or listen may be called once per object; a
     * second call throws IllegalThreadStateException.
     */
    public void connect(String address, boolean secure) {
        mAddress = address;
        mSecure = secure;
        mListen = false;
        start();
    }

    // listen for an incoming SPP connection
    public void listen() {
        mListen = true;
        start();
    }

    public void disconnect() {
        // The flag is set before the sockets are closed, so when the close makes run's blocking
        // call throw, run already sees it and reports 0.
        mStopped = true;
        closeAll();
        interrupt();
    }

    public int getConnectionState() {
        return mState;
    }

    public void write(byte b) {
        write(new byte[]{b});
    }

    /**
     * Runs on the caller's thread. Until run has the output stream, mOut is null and the data is
     * dropped. Write errors are only logged and do not change the state.
     */
    public void write(byte[] data) {
        try {
            if (mOut != null) {
                mOut.write(data);
                mOut.flush();
            }
        } catch (IOException ex) {
            mLogger.putt("BluetoothThread.write [%s]: %s\n", mAddress, ex.getMessage());
        }
    }

    @Override
    public void run() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (mListen) {
                setState(6);
                mServerSocket = adapter.listenUsingRfcommWithServiceRecord("SDM SPP", SPP_UUID);
                mSocket = mServerSocket.accept();
                // Closed after the first accept, so a listening thread takes exactly one incoming
                // link.
                mServerSocket.close();
                // From here on, the bundles carry the peer's address instead of the one given to
                // the constructor.
                mAddress = mSocket.getRemoteDevice().getAddress();
            } else {
                setState(2);
                BluetoothDevice device = adapter.getRemoteDevice(mAddress);
                mSocket = mSecure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // An ongoing device discovery slows an RFCOMM connect, so it is cancelled first.
                adapter.cancelDiscovery();
                mSocket.connect();
            }
            mOut = mSocket.getOutputStream();
        } catch (IOException | SecurityException ex) {
            mLogger.putt("BluetoothThread.connect [%s]: %s\n", mAddress, ex.getMessage());
            closeAll();
            setState(mStopped ? 0 : 1);
            return;
        }
        setState(3);
        // Each 112 message carries one read of at most 1024 bytes; a longer burst arrives as
        // several messages.
        byte[] buffer = new byte[1024];
        try {
            InputStream in = mSocket.getInputStream();
            while (!mStopped) {
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                Message msg = mHandler.obtainMessage(112, n, -1);
                Bundle b = bundle();
                // The bytes are copied because buffer is reused by the next read before the
                // handler thread consumes the message; e.g. a read of 20 bytes gives a 20-byte
                // array and arg1 = 20.
                b.putByteArray("data", java.util.Arrays.copyOf(buffer, n));
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        } catch (IOException ex) {
            mLogger.putt("BluetoothThread.read [%s]: %s\n", mAddress, ex.getMessage());
        }
        closeAll();
        setState(mStopped ? 0 : 4);
    }

    private Bundle bundle() {
        Bundle b = new Bundle();
        b.putString("address", mAddress);
        b.putBoolean("wait_connection", mListen);
        return b;
    }

    private void setState(int state) {
        mState = state;
        mLogger.putt("BluetoothThread [%s] state: %s\n", mAddress, stateToString(state));
        Message msg = mHandler.obtainMessage(113, state, -1);
        msg.setData(bundle());
        mHandler.sendMessage(msg);
    }

    private void closeAll() {
        try {
            if (mServerSocket != null) mServerSocket.close();
            if (mSocket != null) mSocket.close();
        } catch (IOException ex) {
            mLogger.putt("BluetoothThread.close [%s]: %s\n", mAddress, ex.getMessage());
        }
    }
}
