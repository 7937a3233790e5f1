/*
 * Keeps the device list in memory and mirrors each change into an SQLite table. The constructor
 * loads the table, so the first getInstance reads from whatever ConstantsSdm.DEVICE_DB names at
 * that moment, and loadDevices must be called again after the folder changes. Each mutator changes
 * the in-memory SioDevice first and then writes the matching row through saveDevice, update or
 * updateColumn. Each of these goes through openDB, which reopens the handle when the path has
 * moved. Scanner parameters go to and from JSON by reflection over ScannerParams' public instance
 * fields.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The devices known to the SDM with their scanner parameters, kept in memory and in the device
 * database ConstantsSdm.DEVICE_DB (table "devices", one row per address, the scanner parameters
 * as a JSON text of ScannerParams' public fields). Also holds the common parameters.
 */
public class DeviceListSingleton {

    private static final String TABLE = "devices";
    /**
     * address is the primary key, so the CONFLICT_REPLACE insert in saveDevice overwrites the
     * stored row of the same address instead of adding a second one.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "address TEXT PRIMARY KEY, name TEXT, ble_name TEXT, serial TEXT, device_type INTEGER, "
            + "bt_device_type INTEGER, ble_type INTEGER, ble_service_type INTEGER, active INTEGER, "
            + "need_ble_name INTEGER, discover_time INTEGER, device_group INTEGER, scanner_params TEXT)";

    private static DeviceListSingleton instance;
    private static final Logger gLogger = LoggerSinglton.getInstance();

    /**
     * Looked up and removed by address through SearchableList's String overloads; every mutator
     * below works on this list before writing the database.
     */
    private final SearchableList<SioDevice> devices = new SearchableList<>();
    private SearchableList<SioDevice> pairedAndKnownList;
    private final SdmCommonParams commonParams = new SdmCommonParams();
    private ScannerCommonParams commonScanParams = new ScannerCommonParams();
    private SQLiteDatabase db;
    private String dbPath;

    private DeviceListSingleton() {
        loadDevices();
    }

    public static synchronized DeviceListSingleton getInstance() {
        if (instance == null)
            instance = new DeviceListSingleton();
        return instance;
    }

    /**
     * (Re)reads the list from the device database (after the SDM's folder was set).
     */
    public synchronized void loadDevices() {
        // Cleared before opening so that a failed open leaves an empty list rather than entries
        // from a previous folder.
        devices.clear();
        if (!openDB())
            return;
        try (Cursor c = db.query(TABLE, null, null, null, null, null, "rowid")) {
            while (c.moveToNext()) {
                // Null text columns come back as "" through str, so names, serial and the params
                // text are never null here.
                SioDevice dev = new SioDevice(str(c, "name"), str(c, "address"), str(c, "serial"),
                        c.getInt(c.getColumnIndexOrThrow("device_type")), c.getInt(c.getColumnIndexOrThrow("ble_type")),
                        c.getInt(c.getColumnIndexOrThrow("active")) != 0, -1);
                dev.setBleName(str(c, "ble_name"));
                dev.setBtDeviceType(c.getInt(c.getColumnIndexOrThrow("bt_device_type")));
                dev.setBleServiceType(c.getInt(c.getColumnIndexOrThrow("ble_service_type")));
                dev.setNeedBleName(c.getInt(c.getColumnIndexOrThrow("need_ble_name")));
                dev.setDiscoverTime(c.getLong(c.getColumnIndexOrThrow("discover_time")));
                dev.setDeviceGroup(c.getInt(c.getColumnIndexOrThrow("device_group")) != 0);
                // An empty or unreadable params text gives a ScannerParams with its constructor
                // defaults.
                dev.setScannerParams(paramsFromJson(str(c, "scanner_params")));
                devices.add(dev);
            }
        } catch (SQLiteException e) {
            gLogger.putt("DeviceListSingleton.loadDevices: %s\n", e.toString());
        }
        gLogger.putt("DeviceListSingleton.loadDevices: %d devices\n", devices.size());
    }

    public synchronized int size() {
        return devices.size();
    }

    public synchronized SioDevice getDevice(int index) {
        // An index out of range gives null instead of throwing.
        return (index >= 0 && index < devices.size()) ? devices.get(index) : null;
    }

    public synchronized SioDevice getDevice(String address) {
        return devices.get(address);
    }

    /**
     * The device picker's list (bonded and stored devices) while the picker is open.
     */
    public synchronized void setPairedAndKnownList(SearchableList<SioDevice> list) {
        pairedAndKnownList = list;
    }

    public synchronized boolean isDeviceActive(String address) {
        SioDevice dev = devices.get(address);
        return dev != null && dev.getActive();
    }

    public synchronized void addDevice(SioDevice device) {
        gLogger.putt("DeviceListSingleton.addDevice: %s %s\n", device.getDeviceAddr(), device.getDeviceName());
        // Removing first keeps one entry per address; a re-added device moves to the end of the
        // list.
        devices.remove(device.getDeviceAddr());
        devices.add(device);
        saveDevice(device);
    }

    /**
     * Stores the device's names, types and flags (the object replaces the listed one of its
     * address).
     */
    public synchronized void updateDeviceMainValue(SioDevice device) {
        // A device already listed is replaced in place and keeps its position; an unknown address
        // is appended.
        int index = devices.indexOf(devices.get(device.getDeviceAddr()));
        if (index < 0)
            devices.add(device);
        else
            devices.set(index, device);
        saveDevice(device);
    }

    public synchronized void deleteDevice(String address) {
        gLogger.putt("DeviceListSingleton.deleteDevice: %s\n", address);
        // The entry leaves memory even when the database cannot be opened.
        devices.remove(address);
        if (openDB())
            db.delete(TABLE, "address = ?", new String[]{address});
    }

    public synchronized void updateDiscoverTime(String address, long time) {
        SioDevice dev = devices.get(address);
        // Only listed devices change; an unknown address writes nothing to the database.
        if (dev != null) {
            dev.setDiscoverTime(time);
            updateColumn(address, "discover_time", time);
        }
    }

    public synchronized void updateNeedToReadBleNameInDB(String address, int num) {
        SioDevice dev = devices.get(address);
        if (dev != null) {
            dev.setNeedBleName(num);
            updateColumn(address, "need_ble_name", num);
        }
    }

    public synchronized void setActiveDevice(String address, boolean active) {
        SioDevice dev = devices.get(address);
        if (dev != null) {
            dev.setActive(active);
            updateColumn(address, "active", active ? 1 : 0);
        }
    }

    public synchronized void updateName(String address, String name) {
        SioDevice dev = devices.get(address);
        if (dev != null) {
            dev.setDeviceName(name);
            ContentValues values = new ContentValues();
            values.put("name", name);
            update(address, values);
        }
    }

    public synchronized void UpdateScannerParameters(String address, ScannerParams params) {
        SioDevice dev = devices.get(address);
        if (dev != null) {
            dev.setScannerParams(params);
            ContentValues values = new ContentValues();
            // The whole parameter set is rewritten as one JSON text, not field by field.
            values.put("scanner_params", paramsToJson(params));
            update(address, values);
        }
    }

    /**
     * Fills the given list with the active devices.
     */
    public synchronized void FillActiveList(SearchableList<SioDevice> list) {
        // The target is cleared first and receives the same SioDevice objects, not copies.
        list.clear();
        for (SioDevice dev : devices) {
            if (dev.getActive())
                list.add(dev);
        }
    }

    public synchronized ArrayList<SioDevice> getConnectedList() {
        ArrayList<SioDevice> list = new ArrayList<>();
        for (SioDevice dev : devices) {
            // The same state value that ConnectionComparator ranks first.
            if (dev.getDeviceState() == 3)
                list.add(dev);
        }
        return list;
    }

    public SdmCommonParams getCommonParams() {
        return commonParams;
    }

    public synchronized ScannerCommonParams getCommonScanParams() {
        return commonScanParams;
    }

    public synchronized void setCommonScanParams(ScannerCommonParams params) {
        commonScanParams = params;
    }

    /**
     * Applies the common scanner parameters (battery display) to the device's own parameters.
     */
    public synchronized void updateCommonScanParams(String address) {
        SioDevice dev = devices.get(address);
        if (dev != null) {
            // Only show_batt is copied from the common parameters; the device's other parameters
            // are saved unchanged through UpdateScannerParameters, which re-enters this object's
            // lock.
            dev.getScannerParams().show_batt = commonScanParams.bSowBatt;
            UpdateScannerParameters(address, dev.getScannerParams());
        }
    }

    private void saveDevice(SioDevice dev) {
        ContentValues values = new ContentValues();
        values.put("address", dev.getDeviceAddr());
        values.put("name", dev.getDeviceName());
        values.put("ble_name", dev.getBleName());
        values.put("serial", dev.getDeviceSN());
        values.put("device_type", dev.getDeviceType());
        values.put("bt_device_type", dev.getBtDeviceType());
        values.put("ble_type", dev.getBLEtype());
        values.put("ble_service_type", dev.getBleServiceType());
        values.put("active", dev.getActive() ? 1 : 0);
        values.put("need_ble_name", dev.getNeedBleName());
        values.put("discover_time", dev.getDiscoverTime());
        values.put("device_group", dev.getDeviceGroup() ? 1 : 0);
        values.put("scanner_params", paramsToJson(dev.getScannerParams()));
        // A full-row write with replace, so it serves both new and changed devices.
        if (openDB())
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Takes a long so that int values and booleans stored as 1/0 share one path.
     */
    private void updateColumn(String address, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        update(address, values);
    }

    private void update(String address, ContentValues values) {
        // Affects no row when the address was never saved; no row is created.
        if (openDB())
            db.update(TABLE, values, "address = ?", new String[]{address});
    }

    // Opens (creating it if needed) the database at ConstantsSdm.DEVICE_DB; a changed path reopens
    private boolean openDB() {
        // The path is compared because ConstantsSdm.setFolder can change DEVICE_DB while the
        // handle is open; a different path closes the old database and opens the new one.
        if (db != null && db.isOpen() && ConstantsSdm.DEVICE_DB.equals(dbPath))
            return true;
        if (db != null && db.isOpen())
            db.close();
        try {
            // The folder may not exist yet on first use; openOrCreateDatabase needs it.
            File parent = new File(ConstantsSdm.DEVICE_DB).getParentFile();
            if (parent != null)
                parent.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(ConstantsSdm.DEVICE_DB, null);
            // IF NOT EXISTS leaves an existing table and its rows untouched on every reopen.
            db.execSQL(CREATE_TABLE);
            dbPath = ConstantsSdm.DEVICE_DB;
            return true;
        } catch (SQLiteException e) {
            gLogger.putt("DeviceListSingleton.openDB %s: %s\n", ConstantsSdm.DEVICE_DB, e.toString());
            // Cleared so the next call tries again instead of using a half-set handle.
            db = null;
            return false;
        }
    }

    private static String str(Cursor c, String column) {
        String s = c.getString(c.getColumnIndexOrThrow(column));
        return s == null ? "" : s;
    }

    // ScannerParams' public fields as JSON; fields missing from the text keep their defaults
    private static String paramsToJson(ScannerParams params) {
        JSONObject json = new JSONObject();
        // getFields yields public fields only, inherited ones included; static ones are not part
        // of a device's settings.
        for (Field f : ScannerParams.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                // Primitive values are boxed by Field.get; a null String makes JSONObject drop the
                // key, so that field keeps its default when read back.
                json.put(f.getName(), f.get(params));
            } catch (IllegalAccessException | JSONException e) {
                // A field that fails is left out and the others are still written.
                gLogger.putt("DeviceListSingleton.paramsToJson %s: %s\n", f.getName(), e.toString());
            }
        }
        return json.toString();
    }

    private static ScannerParams paramsFromJson(String text) {
        ScannerParams params = new ScannerParams();
        if (text.length() == 0)
            return params;
        try {
            JSONObject json = new JSONObject(text);
            for (Field f : ScannerParams.class.getFields()) {
                // Final fields cannot be set and keys absent from the text are skipped, so fields
                // added to ScannerParams later keep their defaults for older rows.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || !json.has(f.getName()))
                    continue;
                Class<?> t = f.getType();
                // Only boolean, int, long and String fields are restored; fields of any other type
                // keep their defaults.
                if (t == boolean.class)
                    f.setBoolean(params, json.getBoolean(f.getName()));
                else if (t == int.class)
                    f.setInt(params, json.getInt(f.getName()));
                else if (t == long.class)
                    f.setLong(params, json.getLong(f.getName()));
                else if (t == String.class)
                    f.set(params, json.isNull(f.getName()) ? null : json.getString(f.getName()));
            }
        } catch (JSONException | IllegalAccessException e) {
            // A bad value stops the loop; fields set before it keep the read values, the rest
            // their defaults.
            gLogger.putt("DeviceListSingleton.paramsFromJson: %s\n", e.toString());
        }
        return params;
    }
}
