package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * Orders the device manager's list: connected devices first, then connecting ones, then the
 * others; within a group by name.
 */
public class ConnectionComparator implements Comparator<SioDevice> {

    private static int rank(int state) {
        switch (state) {
            // State 3 is connected and 2 is connecting, the same meaning getConnectedList uses;
            // every other state ranks last.
            case 3:
                return 0;
            case 2:
                return 1;
            default:
                return 2;
        }
    }

    @Override
    public int compare(SioDevice d1, SioDevice d2) {
        int res = Integer.compare(rank(d1.getDeviceState()), rank(d2.getDeviceState()));
        if (res != 0)
            return res;
        // String.valueOf turns a null name into the text "null", so a missing name sorts as that
        // word and never throws.
        return String.valueOf(d1.getDeviceName()).compareToIgnoreCase(String.valueOf(d2.getDeviceName()));
    }
}
