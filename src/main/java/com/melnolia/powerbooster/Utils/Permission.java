package com.melnolia.powerbooster.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the two permissions the app's features need: writing system settings and
 * the device location.
 */
public class Permission {
    /**
     * Callers match this code in onRequestPermissionsResult.
     */
    public static final int LOCATION_REQUEST_CODE = 106;
    private Context mContext;

    public Permission(Context context) {
        mContext = context;
    }

    public boolean getModifySystemPermissionState() {
        // Before Android 6.0 (M), writing settings needs no runtime grant, so the method reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(mContext);
        }
        return true;
    }

    /**
     * Opens the system screen where the user lets this app modify system settings.
     */
    public void ModifySystemPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        // Needed when mContext is not an Activity, for example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * True when location is already granted; otherwise asks for it with request code 106 and
     * returns false.
     */
    public boolean AccessLocation_Permission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Only an Activity can show the request dialog. With any other context nothing is asked,
        // and the method still returns false.
        if (mContext instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }
        return false;
    }
}
