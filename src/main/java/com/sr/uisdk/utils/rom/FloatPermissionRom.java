package com.sr.uisdk.utils.rom;

import android.content.Context;
import android.content.Intent;

/**
 * Floating-window permission on Meizu Flyme, granted in its security app.
 */
public class FloatPermissionRom {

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
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.putExtra("packageName", context.getPackageName());
        OsVersionChecker.openSettings(context, intent, requestCode);
    }
}
