/*
 * Carries one GATT request from when it is queued until its outcome is reported. The nine public
 * constructors all funnel into one private constructor, and the getters feed the sender. Status
 * and errorMessage are filled in afterwards, so the same object can be handed back with its
 * result. Only binaryData, status and errorMessage can change after construction.
 */
package com.garrobex.blelib;

import java.nio.ByteBuffer;

/**
 * One queued GATT command: the device address, its type, the service and characteristic it
 * targets, its payload (a flag, a string or bytes) and, once sent, its status and error message.
 * Status 0 means the command was issued; other codes are those of BLEQueueHandler.SendCommandToBLE.
 */
public class BLECommand {
    private final String addr;
    private final BLEcmdType type;
    private final String service;
    private final String characteristic;
    private final String stringData;
    private ByteBuffer binaryData;
    private final boolean boolValue;
    /**
     * An int field, so it reads 0 until setStatus is called.
     */
    private int status;
    /**
     * Starts empty rather than null, so a command that never failed still yields a string from
     * getErrorMessage.
     */
    private String errorMessage = "";

    /**
     * Every public constructor delegates here; whatever arguments it does not pass stay null, and
     * the flag stays false.
     */
    private BLECommand(String addr, BLEcmdType type, String service, String characteristic,
                       String stringData, ByteBuffer binaryData, boolean boolValue) {
        this.addr = addr;
        this.type = type;
        this.service = service;
        this.characteristic = characteristic;
        this.stringData = stringData;
        this.binaryData = binaryData;
        this.boolValue = boolValue;
    }

    public BLECommand(String addr, BLEcmdType type) {
        this(addr, type, null, null, null, null, false);
    }

    public BLECommand(String addr, BLEcmdType type, boolean boolValue) {
        this(addr, type, null, null, null, null, boolValue);
    }

    /**
     * With three arguments the string is the characteristic, not the service, which stays null.
     */
    public BLECommand(String addr, BLEcmdType type, String characteristic) {
        this(addr, type, null, characteristic, null, null, false);
    }

    public BLECommand(String addr, BLEcmdType type, String characteristic, boolean boolValue) {
        this(addr, type, null, characteristic, null, null, boolValue);
    }

    public BLECommand(String addr, BLEcmdType type, String characteristic, ByteBuffer binaryData) {
        this(addr, type, null, characteristic, null, binaryData, false);
    }

    public BLECommand(String addr, BLEcmdType type, String service, String characteristic) {
        this(addr, type, service, characteristic, null, null, false);
    }

    public BLECommand(String addr, BLEcmdType type, String service, String characteristic, boolean boolValue) {
        this(addr, type, service, characteristic, null, null, boolValue);
    }

    /**
     * The five-argument forms taking an object last differ only in its type, so a bare null there
     * matches both the String and the ByteBuffer overloads and does not compile; cast it to pick
     * one.
     */
    public BLECommand(String addr, BLEcmdType type, String service, String characteristic, String stringData) {
        this(addr, type, service, characteristic, stringData, null, false);
    }

    public BLECommand(String addr, BLEcmdType type, String service, String characteristic, ByteBuffer binaryData) {
        this(addr, type, service, characteristic, null, binaryData, false);
    }

    public String getAddr() {
        return addr;
    }

    public BLEcmdType getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    public String getCharacteristic() {
        return characteristic;
    }

    public String getStringData() {
        return stringData;
    }

    /**
     * Returns the held buffer itself, so a change to its position or contents is seen through the
     * command.
     */
    public ByteBuffer getBinaryData() {
        return binaryData;
    }

    public void setBinaryData(ByteBuffer binaryData) {
        this.binaryData = binaryData;
    }

    /**
     * False for every command built without a flag argument.
     */
    public boolean getBoolean() {
        return boolValue;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
