package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Stages of a DEX/UCS audit download.
 */
public enum DexStatus {
    /**
     * the order here sets each stage's ordinal(), so reordering the constants changes those values
     */
    SENT_DATA_CMD,
    DOWNLOAD_STARTED,
    RECEIVED_DATA_RESPONSE,
    DOWNLOADING,
    DOWNLOADED,
    STOPPED,
    ERROR
}
