/*
 * Reads this app's package name and its installed version name from the package manager.
 */
package com.elnonia.library.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utility {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            UnityLog.error("package not found: " + ex.getMessage());
            // A failed lookup is logged and yields an empty string instead of an exception.
            return "";
        }
    }
}
