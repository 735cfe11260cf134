/*
 * Static checks for storage prerequisites: whether the main OBB file for the installed version
 * code exists and can be read, and whether both the read and write external storage permissions
 * are granted. The two checks share no state and can be called in any order.
 */
package com.priledex.unityobbdownloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import android.util.Log;

import java.io.File;

public final class PermissionsChecker {
    public static final String LOG_TAG = "OBBPermissionsChecker";

    private PermissionsChecker() {
    }

    /**
     * Builds the expected file name main.<versionCode>.<package>.obb under the app's OBB
     * directory; for example, version 42 of package a.b gives <obbDir>/main.42.a.b.obb.
     */
    public static boolean canReadMainObbFile(Context context) {
        int versionCode;
        boolean readable = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PermissionsChecker", "Cannot determine version code");
            // If the package lookup fails, the check still goes ahead using the name
            // main.0.<package>.obb.
            versionCode = 0;
        }
        String path = context.getObbDir().getAbsolutePath() + File.separator + "main." + versionCode + "." + context.getPackageName() + ".obb";
        Log.i(LOG_TAG, "Checking ability to read " + path);
        File obbFile = new File(path);
        try {
            if (obbFile.exists() && obbFile.canRead()) {
                readable = true;
            }
        } catch (SecurityException e) {
            // A SecurityException leaves readable false, so being denied the check counts the same
            // as an unreadable file.
            Log.e(LOG_TAG, "SecurityException when testing readability of main OBB file.");
        }
        if (!readable) {
            Log.e(LOG_TAG, "Cannot read main OBB file");
        }
        return readable;
    }

    /**
     * Only reads the current grant state; it never asks the user for either permission.
     */
    public static boolean hasExternalStoragePermissions(Context context) {
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
        // Both read and write must be granted, and if either is missing the method returns false.
        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED
                && hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
