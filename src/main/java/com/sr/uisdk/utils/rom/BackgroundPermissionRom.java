package com.sr.uisdk.utils.rom;

import android.content.Context;
import android.content.Intent;

/**
 * Floating-window and background pop-up permission on Xiaomi MIUI, granted in its permission editor.
 */
public class BackgroundPermissionRom {

    /**
     * The floating-window app op, which this ROM enforces.
     */
    public static boolean hasPermission(Context context) {
        return OsVersionChecker.checkAlertWindowOp(context);
    }

    /**
     * Opens the ROM's permission screen for this app; the result comes back under requestCode.
     */
    public static void requestPermission(Context context, int requestCode) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        OsVersionChecker.openSettings(context, intent, requestCode);
    }
}
