/*
 * Stores the core config and a placeholder media path in a private SharedPreferences file and
 * restores them to start the AlvaZa engine. saveConfig and savePlaceHolderPath write and skip
 * unchanged values; initialize reads. initialize throws unless a config was saved by an earlier
 * saveConfig call in this or a previous process. initialize and saveConfig both set the static
 * application context that getContext returns.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ParcelableUtils;
import com.alvaza.exception.InitializeException;
import com.alvaza.models.internal.CoreConfig;

public class CoreConfigStore {

    /**
     * Null until initialize or saveConfig has run; it holds the application context, not the
     * caller's context.
     */
    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    public static void initialize(Context context) throws InitializeException {
        if (context == null) {
            throw new InitializeException("init: context is null");
        }
        // The context is stored before the restore, so getContext returns it even when initialize
        // then throws.
        appContext = context.getApplicationContext();
        // A missing or empty stored value gives null here and makes initialize throw.
        CoreConfig coreConfig = loadConfig(context);
        LogUtil.i("AppHandler", "init: " + coreConfig);
        if (coreConfig == null) {
            throw new InitializeException("init: restore failed");
        }
        AlvaZa.initialize(context, coreConfig.getRootPath(),
                coreConfig.getAppKey(), coreConfig.getAppSecret(),
                coreConfig.getLicenseKey(), false,
                coreConfig.isForceSWDecoder());

        // The placeholder path is optional; a missing key reads as an empty string and is skipped.
        String placeHolderFile = getPref(context, "mediaplaceholderpath");
        if (!TextUtils.isEmpty(placeHolderFile)) {
            AlvaZa.setMediaPlaceHolderPath(placeHolderFile);
        }
    }

    public static void saveConfig(Context context, CoreConfig coreConfig) {
        if (context == null || coreConfig == null) {
            return;
        }
        appContext = context.getApplicationContext();
        SharedPreferences sp = getPrefs(context);
        String cf = sp.getString("init", "");
        // The config is serialized with ParcelableUtils and compared as a string, so an identical
        // config causes no write.
        String json = ParcelableUtils.toParcelStr(coreConfig);
        if (TextUtils.equals(cf, json)) {
            return;
        }
        // An empty serialization is not stored, leaving any earlier value in place.
        if (!TextUtils.isEmpty(json)) {
            putString(sp, "init", json);
        }
    }

    public static void savePlaceHolderPath(Context context, String filePath) {
        if (context == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        SharedPreferences sp = getPrefs(context);
        String tmp = sp.getString("mediaplaceholderpath", "");
        if (TextUtils.equals(tmp, filePath)) {
            return;
        }
        if (!TextUtils.isEmpty(filePath)) {
            putString(sp, "mediaplaceholderpath", filePath);
        }
    }

    private static void putString(SharedPreferences sp, String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private static CoreConfig loadConfig(Context context) {
        if (context == null) {
            return null;
        }
        String json = getPref(context, "init");
        if (!TextUtils.isEmpty(json)) {
            return ParcelableUtils.toParcelObj(json, CoreConfig.CREATOR);
        }
        return null;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("coreConfig", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields an empty string, and a null context yields null.
     */
    private static String getPref(Context context, String key) {
        if (context == null) {
            return null;
        }
        return getPrefs(context).getString(key, "");
    }
}
