/*
 * Declares the calls the device manager makes on a scanner handler: reading and setting its packet
 * framing bytes, reading parsed data and batch barcodes, passing it received byte buffers, and
 * sending configuration, read, write and tag commands to the device. StartConfig and
 * StartRfidSearchTag take the per-device ScannerParams that the device manager fills in.
 */
package com.garrobex.scanners;

import com.garrobex.sioutils.RS4ContactlessConfig;

import org.apache.http.util.ByteArrayBuffer;

import java.util.ArrayList;

/**
 * Commands and data access that the device manager uses on a scanner (ScannerHandler).
 */
public interface ScannerCommands {
    /**
     * This is the byte that ends a packet; ScannerParams starts iActionByte at 0x0D (CR) for the
     * generic driver.
     */
    int getActionByte();
    int getStartByte();
    void setActionByte(int actionByte);
    void setStartByte(int startByte);
    void setPostingData(boolean isPostData);
    int getMode();
    String getDeviceAddr();
    ByteArrayBuffer getDataArray();
    String getData();
    ArrayList<String> getBatchBarcodes();
    void clearCache();
    boolean parse();
    void attach(ByteArrayBuffer array);
    void attach_with_characteristic(ByteArrayBuffer array);
    void notifyConnection(int state);
    void setShowBatt(boolean show_batt);
    void setRawMode(boolean bRawMode);
    void writeEPC(String data);
    void writeAFI(byte afi);
    void writeUserData(String password, String data, int block);
    void writeNDEFMessage(String type, byte[] ndef_data, int access_flags);
    void writeNDEFMessageWithReadCheck(String type, byte[] ndef_data, int access_flags);
    void setBleName(String ble_name);
    void startDisconnect();
    void issueBeam();
    void startRS4ContactlessConfigReading();
    void setupRS4ContactlessConfig(RS4ContactlessConfig rs4ContactlessConfig);
    void StartRfidSearchTag(ScannerParams sp);
    void sendStopSearchTags();
    void setCurrentTime();
    void setConstantReadLocal(boolean on);
    /**
     * StartConfig applies a new ScannerParams set, while startConfig takes no settings.
     */
    void StartConfig(ScannerParams new_sp);
    void startConfig();
    void releaseResource();
    /**
     * The result says whether a trigger went out; UhfReader1128Scanner's method of this name sends
     * nothing and returns false.
     */
    boolean sendStartTrigger();
    void startBatch();
    void setIgnoreScanningMode(boolean ignored);
    void readUserData(int password, int block, String data);
    void lockTag(String data);
    void writeHDXProtocol(String limx, int password);
    void setKeyboardMode(int mode);
    void setConstantRead(boolean on, boolean beep_on, boolean ignored);
    /**
     * In iTagScanner, command 1 sets the immediate alert level and command 2 the link-loss level;
     * any other command returns false.
     */
    boolean setITagCmd(int CommandNumber, int Action);
    boolean setRTSline(int TimerDelay, int TimerCount);
    void BlueSnapSetup(String remote_addr, String pin, boolean auto_connect, boolean authen);
    void TimeoutWriteEPC();
    void Logging(boolean on, String path);
    void setUserDataPostingFormat(String format);
}
