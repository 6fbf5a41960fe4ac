package com.sr.uisdk.utils.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Floating-window (pop-up) permission on OPPO ColorOS, granted in its safe center.
 */
public class PopupPermissionRom {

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
        intent.setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
        OsVersionChecker.openSettings(context, intent, requestCode);
    }
}
