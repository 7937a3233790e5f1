package com.garrobex.scanners.nf4;

/**
 * What a chip driver reports to its owner (the scanner driver of the reader) and asks of it.
 */
public interface BasicChipInterface {
    /** bytes of a command frame to write to the reader; cmd is the chip command they carry */
    void sendData(byte[] data, int cmd);

    /** an ID the reader sent by itself (Direct mode) */
    void newCSN(String csn);

    /** raw PAC of a credential, "type N-bit,hex" */
    void rawPAC(String pac);

    /**
     * These report tag presence only; a job's outcome comes through jobFinished.
     */
    void messageCardArrived();

    void messageCardRemoved();

    void processFWVersion(String version);

    void processHash(String hash);

    void showMessage(String message);

    void showConformationMessage(String message);

    void sendNoResponse();

    /** "Smart" or "Direct", as stored for the device; null or empty when not known yet */
    String getScannerWorkingModeFromDB();

    void setScannerWorkingMode(String mode);

    byte getWriteAfiByte();

    void writeAfiResult(boolean success);

    /** a job ended: result 1 done, 0 failed, other values as the driver sets them (3 card removed, 6 not supported) */
    void jobFinished(int jobId, int result);
}
