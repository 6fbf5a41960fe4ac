package com.alvaza.base.auth;

import android.content.Context;
import android.text.TextUtils;

import com.alvaza.base.lib.utils.LogUtil;

/**
 * The SDK's licence check. init hands the app key, secret and licence to the licence server, and
 * its answer decides the features until the next answer:
 * enableEditorBase / enableScreenBase give 0 (enabled), 1 (expired) or -1 (not available);
 * exportEnable tells whether an export may finish and exportFailedMsg why it may not.
 * Until the server has answered, and for any answer it does not know, everything is refused.
 */
public class AlvaZaAuth {

    private static final String TAG = "AlvaZaAuth";

    private static String mPackageName;
    private static String mAppKey;
    private static String mAppSecret;
    private static String mLicense;
    private static int mStatus = -1;
    private static String mMessage = "AlvaZa auth failed: not initialized.";

    /**
     * @param appKey  the app key
     * @param secret  the app secret (or licence key)
     * @param license the licence (or its security string / path)
     */
    public static synchronized void init(Context context, String appKey, String secret, String license) {
        mPackageName = context != null ? context.getPackageName() : null;
        mAppKey = appKey;
        mAppSecret = secret;
        mLicense = license;
        askServer();
    }

    /**
     * Asks the server again before an export, so a licence that ended since init stops it.
     */
    public static synchronized void checkExport() {
        askServer();
    }

    public static synchronized int enableEditorBase() {
        return mStatus;
    }

    public static synchronized int enableScreenBase() {
        return mStatus;
    }

    public static synchronized boolean exportEnable() {
        return mStatus == 0;
    }

    public static synchronized String exportFailedMsg() {
        return mMessage;
    }

    private static void askServer() {
        if (TextUtils.isEmpty(mAppKey)) {
            mStatus = -1;
            mMessage = "AlvaZa auth failed: the app key is empty.";
        } else {
            LicenseServer.Reply reply = LicenseServer.verify(mPackageName, mAppKey, mAppSecret, mLicense);
            if (reply == null) {
                mStatus = -1;
                mMessage = "AlvaZa auth failed: no answer from the licence server.";
            } else {
                // Only the server's known answers count; anything else is a refusal.
                mStatus = (reply.status == 0 || reply.status == 1) ? reply.status : -1;
                mMessage = reply.message;
            }
        }
        if (mStatus != 0) {
            LogUtil.e(TAG, "licence check: " + mStatus + ", " + mMessage);
        }
    }
}
