package com.sr.uisdk.utils.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * vivo's floating-window permission, kept by its security app (i Manager).
 */
public class OverlayPermissionHelper {
    private static final Uri FLOAT_WINDOW_URI =
            Uri.parse("content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp");

    /**
     * The security app's mode for this package: 0 allowed, 1 refused. When it cannot be read, the
     * app op decides (0 allowed, 1 refused).
     */
    public static int checkPermission(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(FLOAT_WINDOW_URI, null,
                    "pkgname = ?", new String[]{context.getPackageName()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("currentlmode");
                if (index >= 0) {
                    return cursor.getInt(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return OsVersionChecker.checkAlertWindowOp(context) ? 0 : 1;
    }

    /**
     * Below Android M: the security app's floating-window list.
     */
    public static void requestPermission(Context context, int requestCode) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager"));
        OsVersionChecker.openSettings(context, intent, requestCode);
    }

    /**
     * From Android M: the security app's permission screen for this app.
     */
    public static void openSettings(Context context, int requestCode) {
        Intent intent = new Intent("permission.intent.action.softPermissionDetail");
        intent.setPackage("com.vivo.permissionmanager");
        intent.putExtra("packagename", context.getPackageName());
        OsVersionChecker.openSettings(context, intent, requestCode);
    }
}
