package com.sr.uisdk.utils.rom;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.provider.Settings;

import com.alvaza.base.lib.utils.OSUtil;

/**
 * Tells which vendor ROM keeps its own floating-window permission, and holds the checks the ROM
 * handlers share.
 */
public class OsVersionChecker {
    /**
     * AppOpsManager.OP_SYSTEM_ALERT_WINDOW, which the vendor ROMs gate before Android M.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * Huawei EMUI: floating windows are granted in its notification (banner) manager.
     */
    public static boolean usesBannerPermission() {
        return OSUtil.isEmui();
    }

    /**
     * Xiaomi MIUI: the permission editor also controls pop-ups shown from the background.
     */
    public static boolean usesBackgroundPermission() {
        return OSUtil.isMiui();
    }

    /**
     * OPPO ColorOS: floating windows are granted as pop-up windows.
     */
    public static boolean usesPopupPermission() {
        return OSUtil.isOppo();
    }

    /**
     * Meizu Flyme: its security app grants floating windows.
     */
    public static boolean usesFloatPermission() {
        return OSUtil.isFlyme();
    }

    /**
     * 360 OS: its permission screen grants "show floating window".
     */
    public static boolean usesShowPermission() {
        return OSUtil.is360();
    }

    /**
     * The app op behind floating windows; true when allowed or when the check cannot be made.
     */
    static boolean checkAlertWindowOp(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Object mode = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opens a vendor settings screen for the result under requestCode; when the ROM lacks it, the
     * app's details screen opens instead.
     */
    static void openSettings(Context context, Intent intent, int requestCode) {
        try {
            startForResult(context, intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            startForResult(context, details, requestCode);
        }
    }

    private static void startForResult(Context context, Intent intent, int requestCode) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
