package com.synerel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

/**
 * Helpers of the account and billing screens.
 */
public class Utils {
    /**
     * Google Play's store app, which the billing library binds to.
     */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * Checks that the Google Play store app is installed and enabled, which Play billing needs.
     * Returns null when it is; otherwise shows a dialog saying so and returns it.
     */
    public static Dialog isSupportGooglePlay(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(PLAY_STORE_PACKAGE, 0);
            if (info.enabled) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        builder.setMessage(R.string.vip_gplay_unsupported);
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
