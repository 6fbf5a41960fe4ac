package com.synerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.synerel.model.UserInfoBean;

/**
 * App-wide account settings kept in the "appConfig" preferences: the first-run consent, the
 * signed-in user and its VIP state. init must run first, from the Application.
 */
public class AppConfig {
    private static final String PREFS = "appConfig";
    private static final String KEY_FIRST_XUKE = "first_xuke";
    private static final String KEY_USER = "user";
    /**
     * This build sells VIP through Google Play: the international build.
     */
    private static final boolean INTERNATIONAL = true;
    private static Context appContext;
    private static UserInfoBean userInfo;
    private static boolean userLoaded = false;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        userLoaded = false;
    }

    private static SharedPreferences getPrefs() {
        if (appContext == null) {
            throw new IllegalStateException("AppConfig.init(Context) has not been called");
        }
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True until the user has agreed to the user agreement and privacy policy.
     */
    public static boolean isFirstXuke() {
        return getPrefs().getBoolean(KEY_FIRST_XUKE, true);
    }

    /**
     * Records the agreement, so the consent is not asked again.
     */
    public static void setIsFirstXuke() {
        getPrefs().edit().putBoolean(KEY_FIRST_XUKE, false).apply();
    }

    public static boolean isInternational() {
        return INTERNATIONAL;
    }

    /**
     * The saved user, null when nobody is signed in.
     */
    public static UserInfoBean getUserInfo() {
        if (!userLoaded) {
            String json = getPrefs().getString(KEY_USER, null);
            userInfo = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, UserInfoBean.class);
            userLoaded = true;
        }
        return userInfo;
    }

    /**
     * Saves the user; null signs out.
     */
    public static void saveUser(UserInfoBean user) {
        userInfo = user;
        userLoaded = true;
        SharedPreferences.Editor editor = getPrefs().edit();
        if (user == null) {
            editor.remove(KEY_USER);
        } else {
            editor.putString(KEY_USER, new Gson().toJson(user));
        }
        editor.apply();
    }

    public static boolean isLogin() {
        return getUserInfo() != null;
    }

    /**
     * VIP from the Google Play purchases (VipManager), or the saved user's VIP state (vip_status 1).
     */
    public static boolean isVip() {
        UserInfoBean user = getUserInfo();
        return VipManager.getInstance().isVip() || user != null && user.isVip();
    }
}
