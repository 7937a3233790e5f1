package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * Orders the device picker's list: devices seen by the running scan first, the most recently
 * discovered on top; the others by name.
 */
public class DiscoveringComparator implements Comparator<SioDevice> {

    @Override
    public int compare(SioDevice d1, SioDevice d2) {
        // a device counts as found by the running scan once its found count is above 0
        boolean found1 = d1.getNumFound() > 0;
        boolean found2 = d2.getNumFound() > 0;
        // found devices always sort before the others, whatever their times or names
        if (found1 != found2)
            return found1 ? -1 : 1;
        // found devices with equal discover times fall through to the name order
        if (found1 && d1.getDiscoverTime() != d2.getDiscoverTime())
            return Long.compare(d2.getDiscoverTime(), d1.getDiscoverTime());
        // String.valueOf turns a null name into the text "null", which then sorts as that word,
        // ignoring case
        return String.valueOf(d1.getDeviceName()).compareToIgnoreCase(String.valueOf(d2.getDeviceName()));
    }
}
