/*
 * Checks and requests the runtime permissions for Bluetooth work: scan and connect on API 31 and
 * up, fine location below that. Static checks answer at once from a Context. An instance tied to
 * an activity requests whatever is missing through checkListOfPermissions. The activity must
 * forward its permission callback to onRequestPermissionsResult, which shows a Snackbar on any
 * refusal or notifies the listener when all were granted.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions that Bluetooth discovery and connection need (scan and connect
 * from Android 12, location before) and tells the listener when they are granted.
 */
public class CheckPermissionsBluetooth {

    public interface iCheckPermission {
        void BluetoothPermissionsGranted();
    }

    /**
     * Tags the request so that onRequestPermissionsResult ignores answers to the activity's other
     * permission requests.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 0x5D4;

    private final Activity activity;
    private final View view;
    private final iCheckPermission listener;

    public CheckPermissionsBluetooth(Activity activity, View view, iCheckPermission listener) {
        this.activity = activity;
        this.view = view;
        this.listener = listener;
    }

    /**
     * Chosen from the running API level on each call, so the request and the checks work on the
     * same set.
     */
    private static String[] neededPermissions() {
        if (Build.VERSION.SDK_INT >= 31)
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBluetoothPermissions(Context context) {
        for (String p : neededPermissions())
            if (!granted(context, p))
                return false;
        return true;
    }

    public static boolean hasBluetoothScanPermissions(Context context) {
        return granted(context, Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Below API 31 there is no separate connect permission, so this returns true without any
     * check.
     */
    public static boolean hasBluetoothConnectPermissions(Context context) {
        return Build.VERSION.SDK_INT < 31 || granted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * True when every permission is granted; otherwise requests the missing ones and returns false
     * (the answer comes to onRequestPermissionsResult).
     */
    public boolean checkListOfPermissions() {
        // Only missing permissions are requested, so permissions already granted are not asked for
        // again.
        ArrayList<String> missing = new ArrayList<>();
        for (String p : neededPermissions())
            if (!granted(activity, p))
                missing.add(p);
        if (missing.isEmpty())
            return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_BLUETOOTH_PERMISSIONS);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_BLUETOOTH_PERMISSIONS)
            return;
        // A single refusal among several answers ends the handling: the Snackbar shows when a view
        // was given, and the listener is not called.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (view != null)
                    Snackbar.make(view, "Bluetooth permissions are needed to find and connect devices", Snackbar.LENGTH_LONG).show();
                return;
            }
        }
        // An empty result array, which the platform sends when the request is cancelled, ends with
        // neither the Snackbar nor the listener.
        if (grantResults.length > 0 && listener != null)
            listener.BluetoothPermissionsGranted();
    }
}
