package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.scanners.ScannerHandler;

import org.apache.http.util.ByteArrayBuffer;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Parses the bytes of one device off the transport's thread: each chunk is attached to the
 * device's scanner driver, and every packet the driver parses goes to the listener.
 */
public class ParseThread extends Thread {

    public interface IPacketListener {
        void sendDataToClients(ByteArrayBuffer byteArrayBuffer, String strAddr);
    }

    private final String mAddress;
    private final ScannerHandler mScanner;
    private final IPacketListener mListener;
    // each entry: scanner id ("" for a serial stream, else the BLE characteristic) and its bytes
    private final LinkedBlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<>();

    ParseThread(String address, ScannerHandler scanner, IPacketListener listener) {
        super("ParseThread " + address);
        mAddress = address;
        mScanner = scanner;
        mListener = listener;
    }

    public void putData(String strScannerID, ByteArrayBuffer byteArrayBuffer) {
        // The queue is unbounded, so adding never blocks the transport's thread.
        mQueue.add(new Object[]{strScannerID, byteArrayBuffer});
    }

    @Override
    public void run() {
        try {
            // The interrupt flag is checked only between chunks. An interrupt during take() ends
            // the loop through the exception.
            while (!isInterrupted()) {
                Object[] item = mQueue.take();
                ByteArrayBuffer data = (ByteArrayBuffer) item[1];
                if (((String) item[0]).length() == 0) {
                    mScanner.attach(data);
                } else {
                    // a BLE notification: its characteristic's UUID, then its value
                    byte[] uuid = ((String) item[0]).getBytes();
                    // A 36-character UUID string and a 20-byte value make a 56-byte buffer.
                    ByteArrayBuffer tagged = new ByteArrayBuffer(uuid.length + data.length());
                    tagged.append(uuid, 0, uuid.length);
                    tagged.append(data.toByteArray(), 0, data.length());
                    mScanner.attach_with_characteristic(tagged);
                }
                // One chunk may complete several packets or none, so parse is repeated until it
                // reports no more.
                while (mScanner.parse()) {
                    ByteArrayBuffer packet = mScanner.getDataArray();
                    // The listener gets its own copy, not sharing the driver's buffer.
                    ByteArrayBuffer copy = new ByteArrayBuffer(packet.length());
                    copy.append(packet.toByteArray(), 0, packet.length());
                    mListener.sendDataToClients(copy, mAddress);
                }
            }
        } catch (InterruptedException e) {
            // stopped by the device's release
        }
    }
}
