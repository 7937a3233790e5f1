package com.garrobex.blelib;

import com.garrobex.serialdevicemanager.utilssio.SearchableList;

/**
 * The service's GATT connections, found by device address (a BLEConnection's toString()).
 */
class BLEConnectionList extends SearchableList<BLEConnection> {

    BLEConnection getConnection(String addr) {
        // Matched against each connection's toString(), which is its address.
        return get(addr);
    }
}
