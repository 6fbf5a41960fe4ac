package com.alvaza.base.auth;

import android.content.Context;

/**
 * Registration of the app for the live-streaming service, which runs over OkHttp; RecorderManager
 * calls it only when OkHttp is present.
 */
public class LiveUtils {

    private static Context mContext;
    private static String mAppKey;
    private static String mAppSecret;

    /**
     * Keeps the application context and the app's credentials for the live-streaming requests.
     *
     * @param appSecret at most 32 characters
     */
    public static synchronized void initApp(Context context, String appKey, String appSecret) {
        mContext = context != null ? context.getApplicationContext() : null;
        mAppKey = appKey;
        mAppSecret = appSecret;
    }
}
