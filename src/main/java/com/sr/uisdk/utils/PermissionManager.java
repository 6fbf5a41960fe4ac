/*
 * Checks and requests the floating-window permission by choosing, in a fixed order, which vendor
 * scheme applies. Below API 23, the first match among the banner, background, popup, float, show
 * and overlay-helper schemes decides both the check and the request, and the two ladders use the
 * same order. If none matches, hasPermission falls back to hasOverlayPermission, which reports
 * true in that case, while requestPermission does nothing. From API 23 on, both the check and the
 * request take the overlay path. That path still prefers the background scheme and then the
 * overlay helper before using Settings.canDrawOverlays or the manage-overlay screen.
 */
package com.sr.uisdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sr.uisdk.utils.rom.BackgroundPermissionRom;
import com.sr.uisdk.utils.rom.BannerPermissionRom;
import com.sr.uisdk.utils.rom.FloatPermissionRom;
import com.sr.uisdk.utils.rom.OsVersionChecker;
import com.sr.uisdk.utils.rom.OverlayPermissionHelper;
import com.sr.uisdk.utils.rom.PopupPermissionRom;
import com.sr.uisdk.utils.rom.RomTypeDetector;
import com.sr.uisdk.utils.rom.ShowPermissionRom;

/**
 * Unified floating window permission checker and requester, using ROM-specific
 * handlers where needed and the stock Android overlay permission otherwise.
 *
 * <pre>
 * // Check permission
 * PermissionManager.getInstance().hasPermission(context);
 *
 * // Request permission
 * PermissionManager.getInstance().requestPermission(context, requestCode);
 * </pre>
 */
public class PermissionManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    /**
     * Check whether the floating window permission has been granted.
     *
     * @param context the Context to use
     * @return true if the permission is granted
     */
    public boolean hasPermission(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (OsVersionChecker.usesBannerPermission()) {
                return hasBannerPermission(context);
            } else if (OsVersionChecker.usesBackgroundPermission()) {
                return hasBackgroundPermission(context);
            } else if (OsVersionChecker.usesPopupPermission()) {
                return hasPopupPermission(context);
            } else if (OsVersionChecker.usesFloatPermission()) {
                return hasFloatPermissionRom(context);
            } else if (OsVersionChecker.usesShowPermission()) {
                return hasShowPermission(context);
            } else if (RomTypeDetector.usesOverlayHelper()) {
                // The helper reports a granted permission as 0; any other value counts as not
                // granted.
                return OverlayPermissionHelper.checkPermission(context) == 0;
            }
        }

        // Reached on API 23 and above, and below API 23 when no scheme matched. In the second
        // case, hasOverlayPermission returns true because none of its branches apply.
        return hasOverlayPermission(context);
    }

    /**
     * Request the permission via the appropriate intent.
     * May invoke Activity#startActivityForResult, so the caller should override onActivityResult.
     *
     * @param context     the Context to use
     * @param requestCode request code used in startActivityForResult
     */
    public void requestPermission(Context context, int requestCode) {

        // Below API 23 with no matching scheme, nothing is started, so no activity result arrives
        // for requestCode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (OsVersionChecker.usesBannerPermission()) {
                requestBannerPermission(context, requestCode);
            } else if (OsVersionChecker.usesBackgroundPermission()) {
                requestBackgroundPermission(context, requestCode);
            } else if (OsVersionChecker.usesPopupPermission()) {
                requestPopupPermission(context, requestCode);
            } else if (OsVersionChecker.usesFloatPermission()) {
                requestFloatPermission(context, requestCode);
            } else if (OsVersionChecker.usesShowPermission()) {
                requestShowPermission(context, requestCode);
            } else if (RomTypeDetector.usesOverlayHelper()) {
                requestOverlayPermission(context, requestCode);
            }
        } else {
            // Results from the activity started here come back to the caller's onActivityResult
            // with requestCode.
            requestOverlayPermissionApi23(context, requestCode);
        }
    }

    private boolean hasBackgroundPermission(Context context) {
        return BackgroundPermissionRom.hasPermission(context);
    }

    private boolean hasBannerPermission(Context context) {
        return BannerPermissionRom.hasPermission(context);
    }

    private boolean hasFloatPermissionRom(Context context) {
        return FloatPermissionRom.hasPermission(context);
    }

    /**
     * Returns true whenever no branch decides: below API 23 without the overlay helper, or when
     * canDrawOverlays throws.
     */
    private boolean hasOverlayPermission(Context context) {
        if (OsVersionChecker.usesBackgroundPermission()) {
            return hasBackgroundPermission(context);
        } else {
            if (RomTypeDetector.usesOverlayHelper()) {
                return OverlayPermissionHelper.checkPermission(context) == 0;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    return Settings.canDrawOverlays(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private boolean hasPopupPermission(Context context) {
        return PopupPermissionRom.hasPermission(context);
    }

    private boolean hasShowPermission(Context context) {
        return ShowPermissionRom.hasPermission(context);
    }

    private void requestBackgroundPermission(Context context, int requestCode) {
        BackgroundPermissionRom.requestPermission(context, requestCode);
    }

    private void requestBannerPermission(Context context, int requestCode) {
        BannerPermissionRom.requestPermission(context, requestCode);
    }

    private void requestFloatPermission(Context context, int requestCode) {
        FloatPermissionRom.requestPermission(context, requestCode);
    }

    private void requestOverlayPermission(Context context, int requestCode) {
        OverlayPermissionHelper.requestPermission(context, requestCode);
    }

    /**
     * Follows the same order as hasOverlayPermission, so the screen that is opened matches the
     * scheme that was checked.
     */
    private void requestOverlayPermissionApi23(Context context, int requestCode) {
        if (OsVersionChecker.usesBackgroundPermission()) {
            requestBackgroundPermission(context, requestCode);
        } else {
            if (RomTypeDetector.usesOverlayHelper()) {
                openOverlaySettings(context, requestCode);
            } else {
                // Always true when reached, because requestPermission calls this method only from
                // API 23 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The package: URI scopes the settings screen to this app.
                    Uri uri = Uri.parse("package:" + context.getPackageName());
                    try {
                        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), requestCode);
                    } catch (Exception e) {
                        // If the overlay settings screen cannot be started, the app details screen
                        // is opened instead, with the same requestCode.
                        e.printStackTrace();
                        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), requestCode);
                    }
                }
            }
        }
    }

    private void requestPopupPermission(Context context, int requestCode) {
        PopupPermissionRom.requestPermission(context, requestCode);
    }

    private void requestShowPermission(Context context, int requestCode) {
        ShowPermissionRom.requestPermission(context, requestCode);
    }

    private void openOverlaySettings(Context context, int requestCode) {
        OverlayPermissionHelper.openSettings(context, requestCode);
    }

}
