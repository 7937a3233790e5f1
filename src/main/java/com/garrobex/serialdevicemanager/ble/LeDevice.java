package com.garrobex.serialdevicemanager.ble;

import com.garrobex.blelib.ConstBleLib;
import com.garrobex.blelib.ServiceCharacteristic;

import java.util.ArrayList;

/**
 * A connected BLE device as the SDM sees it: the services and characteristics it showed on
 * connecting (LIBCallbacks.onCharacteristics), and which of them carry its serial data.
 */
public class LeDevice {
    // serial data modules: service, characteristic the device notifies its data on, characteristic
    // written to it (TX and RX are named from the device's side)
    private static final String[][] DATA_CHARACTERISTICS = {
            {ConstBleLib.TruConnDev.SERVICE_TRUCONNECT_UUID, ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_TX_UUID, ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_RX_UUID},
            {ConstBleLib.BB2eNordicDev.SERVICE_BB2E_NORDIC_UUID, ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_TX_UUID, ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_RX_UUID},
            {ConstBleLib.UltraBB2NordicDev.SERVICE_ULTRA_BB2_NORDIC_UUID, ConstBleLib.UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_TX_UUID, ConstBleLib.UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_RX_UUID},
            {ConstBleLib.WeightScaleDev.UART_SERVICE, ConstBleLib.WeightScaleDev.CHARACTERISTIC_UART_TX, ConstBleLib.WeightScaleDev.CHARACTERISTIC_UART_RX},
            {ConstBleLib.SioDev.SERIALIO_SERVICE, ConstBleLib.SioDev.SERIALIO_CHARACTERISTIC_READ, ConstBleLib.SioDev.SERIALIO_CHARACTERISTIC_WRITE},
            {ConstBleLib.OpticonOpn2006Dev.SERVICE_OPTICON_OPN2006_UUID, ConstBleLib.OpticonOpn2006Dev.CHARACTERISTIC_OPTICON_OPN2006_READ_UUID, ConstBleLib.OpticonOpn2006Dev.CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID},
            {ConstBleLib.CipherLab_1862_UHFDev.SERVICE_1862_UHF_UUID, ConstBleLib.CipherLab_1862_UHFDev.CHARACTERISTIC_1862_UHF_UUID, ConstBleLib.CipherLab_1862_UHFDev.CHARACTERISTIC_1862_UHF_UUID},
            {ConstBleLib.TW4Dev.SERVICE_TWN4_UUID, ConstBleLib.TW4Dev.CHARACTERISTIC_TWN4_UUID, ConstBleLib.TW4Dev.CHARACTERISTIC_TWN4_UUID},
            {ConstBleLib.HM10Dev.HM10_SERVICE, ConstBleLib.HM10Dev.HM10_CHARACTERISTIC, ConstBleLib.HM10Dev.HM10_CHARACTERISTIC},
    };

    /**
     * Held as given, not copied, so later changes to the caller's list show here.
     */
    private final ArrayList<ServiceCharacteristic> characteristics;

    public LeDevice(ArrayList<ServiceCharacteristic> characteristics) {
        this.characteristics = characteristics;
    }

    /**
     * Service UUIDs compare without regard to case, so upper- and lower-case forms match.
     */
    public boolean isServicePresent(String service) {
        for (ServiceCharacteristic sc : characteristics) {
            if (sc.getService().equalsIgnoreCase(service)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCharacteristicPresent(String service, String characteristic) {
        for (ServiceCharacteristic sc : characteristics) {
            if (sc.getService().equalsIgnoreCase(service) && sc.getCharacteristic().equalsIgnoreCase(characteristic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device's serial data as {service, notified characteristic, written characteristic}, or
     * null when it has none of the known data modules.
     */
    public String[] getDataCharacteristics() {
        // Rows are tried in table order and the first match wins, so a device with two modules
        // gets the earlier row.
        for (String[] data : DATA_CHARACTERISTICS) {
            // Both characteristics must sit under the row's own service. Where one characteristic
            // does both jobs, finding it once satisfies both checks.
            if (isCharacteristicPresent(data[0], data[1]) && isCharacteristicPresent(data[0], data[2])) {
                // This is the table's own row array, so a caller that writes into it changes it
                // for every device.
                return data;
            }
        }
        return null;
    }
}
