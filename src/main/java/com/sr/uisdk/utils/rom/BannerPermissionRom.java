package com.sr.uisdk.utils.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Floating-window permission on Huawei EMUI, granted in its notification (banner) manager.
 */
public class BannerPermissionRom {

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
        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
        OsVersionChecker.openSettings(context, intent, requestCode);
    }
}
