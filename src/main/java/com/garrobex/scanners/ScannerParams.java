package com.garrobex.scanners;

/**
 * Per-device scanner settings, filled by the device manager and handed to
 * ScannerHandler.StartConfig / StartRfidSearchTag.
 */
public class ScannerParams {
    public boolean RS4BLEMode, autoclear_batch, bAutoReconnect, bBeep, bGroup, bRawMode, batch_mode,
            id_bit_count_side, keyboard_mode, nf4_fac_post, rfid_constant_read, rfid_rssi_post,
            setup_time, show_batt, show_tech_info;

    public int antenna_post_type, antennas, auto_off_time, bleServiceType, delay_ble_block,
            fixed_number_digits, iActionByte, iStartByte, iNeed_to_read_ble_name, id_bit_count,
            nf4_search_tag_delay, packet_by_timer, rfid_interval_time, rfid_reader_power,
            rfid_scanning_time, stream_monitor_time, watch_dog_timer;

    public String RS4PACSCredentialFormat, byteOrderPost, crc_posting_format, epc_posting_format,
            pc_posting_format, rfid_delimiter, rfid_scanfob_nfc_mode, scanner_working_mode, tag_type,
            tid_posting_format, userdata_posting_format, userdata_size, utidu_posting_format,
            write_id_format;
}
