package com.garrobex.serialdevicemanager.utilssio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Bluetooth, location, address and file helpers of the SDM.
 */
public class UtilsSDM {

    // true while the "location is off" dialog is shown, so it is shown once
    public static boolean bShowLocationDialog = false;

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service.
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * -1 no Bluetooth, 0 off, 1 on.
     */
    public static int getBluetoothState(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null)
            return -1;
        return adapter.isEnabled() ? 1 : 0;
    }

    public static boolean isBluetoothPresent() {
        // Needs no Context, unlike getBluetoothAdapter.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * The SDM device type of a Bluetooth device: 2 (BLE) for a Low Energy only device, else 1 (SPP).
     */
    @SuppressLint("MissingPermission")
    public static int isBLEDevice(BluetoothDevice device) {
        // Only DEVICE_TYPE_LE gives 2; classic, dual and unknown devices all give 1. From Android
        // 12 getType needs BLUETOOTH_CONNECT, which the caller must hold or a SecurityException
        // follows.
        return device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? 2 : 1;
    }

    /**
     * BLE discovery needs the location service on before Android 12: when it is off, asks the user
     * (once) to turn it on.
     */
    public static void checkisLocationEnabled(Activity activity, boolean bShowDialog) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // From SDK 31 the scan permission replaces the location requirement, so nothing is checked
        // there.
        if (lm == null || android.os.Build.VERSION.SDK_INT >= 31)
            return;
        // Either the GPS or the network provider being on counts as location on.
        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The static flag keeps a second dialog from opening while one is already up.
        if (enabled || !bShowDialog || bShowLocationDialog)
            return;
        // Set before show and cleared on any dismissal (OK, cancel or back), so a later call can
        // ask again.
        bShowLocationDialog = true;
        new AlertDialog.Builder(activity)
                .setTitle("Location is off")
                .setMessage("Bluetooth LE discovery needs the location service. Turn it on?")
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> bShowLocationDialog = false)
                .show();
    }

    public static boolean validateIP(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            return false;
        for (String part : ip.split("\\."))
            if (Integer.parseInt(part) > 255)
                return false;
        return true;
    }

    /**
     * True for a MAC written as six hex pairs separated by ':'.
     */
    public static boolean validateMAC(String mac) {
        // Upper- and lower-case hex are both accepted; '-' separators are not.
        return mac != null && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }

    public static void createFolder(String path) {
        File folder = new File(path);
        // The exists check comes first because mkdirs returns false for a folder that already
        // exists, which would be logged as a failure.
        if (!folder.exists() && !folder.mkdirs())
            LoggerSinglton.getInstance().putt("UtilsSDM.createFolder failed: %s\n", path);
    }

    @SuppressLint("HardwareIds")
    public static String detectDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Locale.US keeps the upper-casing independent of the device language.
        return id == null ? "" : id.toUpperCase(Locale.US);
    }

    /**
     * Uri of a sound already copied into the app's alarms folder, or null.
     */
    public static Uri pathAlarmsFileToUri(Context context, String name) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_ALARMS), name);
        return file.isFile() ? Uri.fromFile(file) : null;
    }

    /**
     * Copies a raw sound into the app's alarms folder under the name; its Uri, or null on failure.
     */
    public static Uri saveas(Context context, int rawId, String name) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
        if (dir == null)
            return null;
        dir.mkdirs();
        File file = new File(dir, name);
        // An existing file of the same name is overwritten.
        try (InputStream in = context.getResources().openRawResource(rawId); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        } catch (IOException e) {
            LoggerSinglton.getInstance().putt("UtilsSDM.saveas %s: %s\n", name, e.toString());
            // A partly written file may remain after a failure.
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Gives the uncaught exceptions back to the platform's handler that the SDM's replaced.
     */
    public static void resetDefaultExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(SdmHandler.androidDefaultUEH);
    }
}
