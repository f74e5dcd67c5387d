package com.teltevik.analytics.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Provides util function for any need outside the library
 */
public class AndroidUtils {

    /**
     * Checks if permission is granted.
     *
     * @param context    Context to check
     * @param permission Permission to check
     * @return Returns true if permission is granted
     */
    public static boolean permissionGranted(final Context context, final String permission) {
        // Granted if either the calling process or this process holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if permissions array is granted (i.e. all permissions are granted).
     *
     * @param context     Context to check
     * @param permissions Permissions to check
     * @return Returns true if all permissions are granted or false otherwise
     */
    public static boolean permissionGranted(final Context context, final String[] permissions) {
        // An empty array returns true. A null array throws NullPointerException.
        for (final String permission : permissions) {
            // Stops at the first permission not granted, so later entries are not checked.
            if (!permissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }
}
