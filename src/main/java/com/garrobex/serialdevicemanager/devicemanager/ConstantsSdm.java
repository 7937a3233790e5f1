package com.garrobex.serialdevicemanager.devicemanager;

import android.os.Environment;

import com.garrobex.blelib.ConstBleLib;

/**
 * Constants and global switches of the SDM. The file paths follow the folder the host hands to the
 * SDM (setFolder); until then they point into SMG_files on the external storage, as the host's own
 * defaults do.
 */
public class ConstantsSdm {

    // BLE device types, as shown to the user and as read from the device name (index = BLE type)
    public static final String[] BlE_DEVICE_NAME = ConstBleLib.BlE_DEVICE_NAME;
    public static final String[] BlE_DEVICE_NAME_READ = ConstBleLib.BlE_DEVICE_NAME_READ;

    public static boolean bLogging = true;

    public static String DEVICE_DB;
    public static String TABLES_WITH_TAGS_DB;
    public static String USER_DATA_DB;
    public static String NF4_FAC_FORMAT_PROFILE_PATH;
    public static String NF4_CRED_TYPES_PROFILE_PATH;
    public static String LOG_FULLPATH;

    static {
        // These defaults apply until the host calls setFolder. The block runs the first time the
        // class is used.
        setFolder(Environment.getExternalStorageDirectory().getPath() + "/SMG_files");
    }

    /**
     * Places the SDM's files in the given folder: the device database is the host's "devices.sql".
     */
    public static void setFolder(String folder) {
        // All paths are reassigned together. DeviceListSingleton opens the new DEVICE_DB on its
        // next access, but it keeps the devices already in memory until loadDevices runs.
        DEVICE_DB = folder + "/devices.sql";
        TABLES_WITH_TAGS_DB = folder + "/filter_tables.sql";
        USER_DATA_DB = folder + "/user_data.sql";
        NF4_FAC_FORMAT_PROFILE_PATH = folder + "/nf4_fac_profile.json";
        NF4_CRED_TYPES_PROFILE_PATH = folder + "/nf4_cred_types.json";
        LOG_FULLPATH = folder + "/SDMLog.txt";
    }
}
