/*
 * Requests the app's runtime permissions and returns control to the caller once all are granted.
 * checkListOfPermissions returns true at once or asks for the missing ones. The activity must pass
 * its permission callback to onRequestPermissionsResult. That method calls endCheckPermissions
 * when nothing was refused, or else shows a lasting Snackbar whose action opens the app's system
 * settings page.
 */
package com.garrobex.serialmagic.gears;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the app needs to reach its scanners and keep its logs. When all are
 * granted the caller's endCheckPermissions() runs; a refusal offers the app's system settings,
 * whose return comes to the activity's onActivityResult as PERMISSION_REQUEST_CODE.
 */
public class CheckPermissions {
    /**
     * Used both for the permission request and for the activity result of the settings screen.
     */
    public static final int PERMISSION_REQUEST_CODE = 1571;

    /**
     * Fixed once when the class loads. API 31 and up asks for scan, connect and fine location;
     * older levels ask for fine location and external storage write.
     */
    public static String[] premissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION }
            : new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public interface iCheckPermission {
        void endCheckPermissions();
    }

    private final Activity mActivity;
    private final View mAnchor;
    private final iCheckPermission mCallback;

    public CheckPermissions(Activity activity, View anchor, iCheckPermission callback) {
        mActivity = activity;
        mAnchor = anchor;
        mCallback = callback;
    }

    /**
     * True only when every listed permission is granted; an empty array gives true.
     */
    public static boolean isHasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * True when every permission is granted already; otherwise the missing ones are requested
     * and the answer comes to onRequestPermissionsResult.
     */
    public boolean checkListOfPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : premissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE)
            return;
        // Any one refusal stops here. The callback runs only if no answer was a refusal, and an
        // empty result array counts as that case.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // LENGTH_INDEFINITE keeps the message up until the user acts on it or it is
                // dismissed.
                Snackbar.make(mAnchor, R.string.permissions_needed, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.menu_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", mActivity.getPackageName(), null));
                                mActivity.startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                            }
                        }).show();
                return;
            }
        }
        mCallback.endCheckPermissions();
    }
}
