package com.garrobex.scanners;

/**
 * Per-device scanner settings, filled by the device manager and handed to
 * ScannerHandler.StartConfig / StartRfidSearchTag.
 */
public class ScannerParams {
    /**
     * Fields without an initializer start as false, 0 or null; only iActionByte and the strings
     * below have defaults.
     */
    public boolean RS4BLEMode, autoclear_batch, bAutoReconnect, bBeep, bGroup, bRawMode, batch_mode,
            id_bit_count_side, keyboard_mode, nf4_fac_post, rfid_constant_read, rfid_rssi_post,
            setup_time, show_batt, show_tech_info;

    public int antenna_post_type, antennas, auto_off_time, bleServiceType, delay_ble_block,
            fixed_number_digits, iStartByte, iNeed_to_read_ble_name, id_bit_count,
            nf4_search_tag_delay, packet_by_timer, rfid_interval_time, rfid_reader_power,
            rfid_scanning_time, stream_monitor_time, watch_dog_timer;

    // the generic driver's packet end: CR, as ScannerHandler.getActionByte
    public int iActionByte = 0x0D;

    /**
     * These three stay null unless the device manager sets them.
     */
    public String RS4PACSCredentialFormat, scanner_working_mode, write_id_format;

    // the settings screen's defaults, for a device whose settings were never saved
    public String tag_type = "EPC", epc_posting_format = "HEX", pc_posting_format = "OFF",
            crc_posting_format = "OFF", tid_posting_format = "OFF", utidu_posting_format = "OFF",
            userdata_posting_format = "OFF", byteOrderPost = "Big endian", userdata_size = "64",
            rfid_delimiter = "Off", rfid_scanfob_nfc_mode = "ISO15693";
}
