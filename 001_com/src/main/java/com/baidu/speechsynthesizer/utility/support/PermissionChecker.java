/*
 * Reports whether the calling process or this app holds a named permission, by comparing the
 * platform's check result with PERMISSION_GRANTED.
 */
package com.baidu.speechsynthesizer.utility.support;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    /**
     * @return true when the app holds the permission
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
