/*
 * Holds one device's identity and runtime objects: address, names, device and service types, a
 * state starting at 0, the transport thread and the scanner driver. It also owns the device's
 * ParseThread. startParsingThread always stops the previous parse thread before starting a new one
 * bound to this address, so each device has at most one. stopParsingThread interrupts it, which
 * makes ParseThread's blocking take() throw and its run loop end. Chunks still queued at that
 * point are never parsed.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.scanners.ScannerHandler;

/**
 * One device held by BluetoothService: its names, type and state, its transport thread, its
 * scanner driver and the thread that parses its bytes. Listed by address (toString).
 */
public class BtDevice {
    private String address;
    private String name;
    private String bleName;
    private int deviceType;
    private int serviceType;
    private int deviceState = 0;
    private BluetoothThread btService;
    private ScannerHandler scanner;
    private ParseThread parsingThread;

    public BtDevice(String address, String name, String bleName, int deviceType, int serviceType) {
        this.address = address;
        this.name = name;
        this.bleName = bleName;
        this.deviceType = deviceType;
        this.serviceType = serviceType;
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBleName() { return bleName; }
    public void setBleName(String bleName) { this.bleName = bleName; }
    public int getDeviceState() { return deviceState; }
    public void setDeviceState(int deviceState) { this.deviceState = deviceState; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public int getServiceType() { return serviceType; }
    /**
     * Despite its name, this sets the same serviceType field that getServiceType returns and the
     * constructor fills.
     */
    public void setBleServiceType(int serviceType) { this.serviceType = serviceType; }
    public BluetoothThread getBtService() { return btService; }
    public void setBtService(BluetoothThread btService) { this.btService = btService; }
    public ScannerHandler getScanner() { return scanner; }
    public void setScanner(ScannerHandler scanner) { this.scanner = scanner; }
    public ParseThread getParsingThread() { return parsingThread; }

    public void startParsingThread(ScannerHandler sh, ParseThread.IPacketListener listener) {
        // Interrupts any running thread first, so two parsers never feed the same listener for one
        // address.
        stopParsingThread();
        parsingThread = new ParseThread(address, sh, listener);
        parsingThread.start();
    }

    public void stopParsingThread() {
        if (parsingThread != null) {
            // ParseThread waits in LinkedBlockingQueue.take(), which throws InterruptedException
            // on interrupt and ends its run loop.
            parsingThread.interrupt();
            // Clearing the reference makes getParsingThread return null until the next start.
            parsingThread = null;
        }
    }

    @Override
    public String toString() {
        // Lists and logs that print the device therefore show only its address.
        return address;
    }
}
