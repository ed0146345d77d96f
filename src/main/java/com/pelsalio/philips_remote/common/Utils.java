/*
 * Two static checks: whether the app holds the given runtime permission, and whether the device's
 * API level is at least the given number.
 */
package com.pelsalio.philips_remote.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class Utils {
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean verifyMinApiVersion(int apiVersion) {
        return Build.VERSION.SDK_INT >= apiVersion;
    }
}
