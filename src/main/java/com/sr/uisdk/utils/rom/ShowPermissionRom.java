package com.sr.uisdk.utils.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Show-floating-window permission on 360 OS, granted in its permission screen.
 */
public class ShowPermissionRom {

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
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$OverlaySettingsActivity"));
        OsVersionChecker.openSettings(context, intent, requestCode);
    }
}
