/*
 * Maps known GATT UUID strings to labels so log output can show names instead of raw UUIDs. The
 * table is built once in the static initializer and afterwards is only read, through lookup.
 */
package com.garrobex.blelib;

import java.util.HashMap;

/**
 * Readable names of the GATT services and characteristics the library knows, for the log.
 */
public class BLEGattAttributes {
    /**
     * Keyed by the UUID string exactly as each constant is written. No shown method writes it
     * after class initialization, so concurrent lookups only read it.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        // lookup lowercases its argument before the get, so an entry can be found only if its key
        // constant is itself lowercase. Two constants with the same value would leave only the
        // label put later.
        attributes.put(ConstBleLib.GAP_UUID, "Generic Access");
        attributes.put(ConstBleLib.GATT_UUID, "Generic Attribute");
        attributes.put(ConstBleLib.DEVICE_INFORMATION_UUID, "Device Information");
        attributes.put(ConstBleLib.Manufacturer_Name_String, "Manufacturer Name");
        attributes.put(ConstBleLib.Model_Number, "Model Number");
        attributes.put(ConstBleLib.Serial_Number, "Serial Number");
        attributes.put(ConstBleLib.Hardware_Revision, "Hardware Revision");
        attributes.put(ConstBleLib.Software_Revision, "Software Revision");
        attributes.put(ConstBleLib.Battery_Service_UUID, "Battery Service");
        attributes.put(ConstBleLib.Battery_Level_UUID, "Battery Level");
        attributes.put(ConstBleLib.SERVICE_TX_POWER, "Tx Power");
        attributes.put(ConstBleLib.CHARACTERISTIC_TX_POWER_LEVEL, "Tx Power Level");
        attributes.put(ConstBleLib.CONFIG_DESCRIPTOR, "Client Characteristic Configuration");
        attributes.put(ConstBleLib.TruConnDev.SERVICE_TRUCONNECT_UUID, "TruConnect Service");
        attributes.put(ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_MODE_UUID, "TruConnect Mode");
        attributes.put(ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_RX_UUID, "TruConnect RX");
        attributes.put(ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_TX_UUID, "TruConnect TX");
        attributes.put(ConstBleLib.SioDev.SERIALIO_SERVICE, "Serial I/O Service");
        attributes.put(ConstBleLib.SioDev.SERIALIO_CHARACTERISTIC_WRITE, "Serial I/O Write");
        attributes.put(ConstBleLib.SioDev.SERIALIO_CHARACTERISTIC_READ, "Serial I/O Read");
        attributes.put(ConstBleLib.TW4Dev.SERVICE_TWN4_UUID, "TWN4 Service");
        attributes.put(ConstBleLib.TW4Dev.CHARACTERISTIC_TWN4_UUID, "TWN4 Data");
        attributes.put(ConstBleLib.WeightScaleDev.UART_SERVICE, "UART Service");
        attributes.put(ConstBleLib.WeightScaleDev.CHARACTERISTIC_UART_RX, "UART RX");
        attributes.put(ConstBleLib.WeightScaleDev.CHARACTERISTIC_UART_TX, "UART TX");
        attributes.put(ConstBleLib.HM10Dev.HM10_SERVICE, "HM-10 Service");
        attributes.put(ConstBleLib.HM10Dev.HM10_CHARACTERISTIC, "HM-10 Data");
        attributes.put(ConstBleLib.BB2eNordicDev.SERVICE_BB2E_NORDIC_UUID, "BB2e Service");
        attributes.put(ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_RX_UUID, "BB2e RX");
        attributes.put(ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_TX_UUID, "BB2e TX");
        attributes.put(ConstBleLib.UltraBB2NordicDev.SERVICE_ULTRA_BB2_NORDIC_UUID, "Ultra BB2 Service");
        attributes.put(ConstBleLib.UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_RX_UUID, "Ultra BB2 RX");
        attributes.put(ConstBleLib.UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_TX_UUID, "Ultra BB2 TX");
        attributes.put(ConstBleLib.iTagDev.LINK_LOSS_SERVICE, "Link Loss");
        attributes.put(ConstBleLib.iTagDev.IMMEDIATE_ALERT_SERVICE, "Immediate Alert");
        // Any UUID not put in this block falls back to the caller's default name.
        attributes.put(ConstBleLib.iTagDev.IMMEDIATE_ALERT_LEVEL, "Alert Level");
    }

    /**
     * The name of uuid, or defaultName when the UUID is not known (or null).
     */
    public static String lookup(String uuid, String defaultName) {
        // The null check comes first because toLowerCase on null would throw. Lowercasing uses the
        // default locale, so an uppercase spelling of a listed UUID still finds its label, while
        // an unlisted UUID yields null here.
        String name = uuid == null ? null : attributes.get(uuid.toLowerCase());
        // defaultName is returned as given, so a null default gives a null result for an unknown
        // UUID.
        return name == null ? defaultName : name;
    }
}
