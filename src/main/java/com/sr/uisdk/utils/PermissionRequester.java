/*
 * Filters the given permissions down to those not yet granted and asks the system for only those,
 * under requestCode. When none remain, including for a null or empty list, the listener receives 0
 * immediately. When a request is made, the listener is not called, and the outcome arrives in the
 * activity's onRequestPermissionsResult.
 */
package com.sr.uisdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Requests the runtime permissions that have not been granted yet; when all of them
 * are already granted, the listener receives 0.
 */
public class PermissionRequester {

    public interface PermissionResultListener {

        /**
         * 0 is the only code this class passes, meaning every requested permission was already
         * granted.
         */
        void onResult(int code);
    }

    /**
     * The lint suppression covers checkSelfPermission and requestPermissions, which Activity
     * gained in API 23.
     */
    @SuppressLint("NewApi")
    public static void requestPermissions(Activity activity,
                                          int requestCode,
                                          PermissionResultListener listener,
                                          String... permissions) {
        ArrayList<String> unGrantedPermissions = new ArrayList<>();
        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (activity.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    unGrantedPermissions.add(permission);
                }
            }
        }

        // Only the missing permissions are requested; for example, asking for camera and audio
        // when camera is granted requests audio alone.
        if (unGrantedPermissions.size() > 0) {
            //有权限未申请
            activity.requestPermissions(unGrantedPermissions.toArray(
                    new String[unGrantedPermissions.size()]), requestCode);

        } else {
            if (listener != null) {
                listener.onResult(0);
            }
        }
    }
}
