package com.dalrivio.api.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * The app language, kept in preferences. Codes as in the language list: 0 follows the system, 1 is
 * Chinese, 2 is English.
 */
public class ChangeLanguageHelper {
    public static final int LANGUAGE_SYSTEM = 0;
    public static final int LANGUAGE_CHINESE = 1;
    public static final int LANGUAGE_ENGLISH = 2;

    private static final String PREF_NAME = "appLanguageConfig";
    private static final String KEY_LANGUAGE = "app_language";

    private static int sCurrentLanguage = LANGUAGE_SYSTEM;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored code (0 when nothing was saved) and remembers it as the current one.
     */
    public static int getAppLanguage(Context context) {
        sCurrentLanguage = getPrefs(context).getInt(KEY_LANGUAGE, LANGUAGE_SYSTEM);
        return sCurrentLanguage;
    }

    /**
     * The code last read or stored in this process.
     */
    public static int getCurrentLanguage() {
        return sCurrentLanguage;
    }

    /**
     * Stores the code; it takes effect when an activity passes attachBaseContext again (recreate).
     */
    public static void changeAppLanguage(Context context, int language) {
        sCurrentLanguage = language;
        getPrefs(context).edit().putInt(KEY_LANGUAGE, language).commit();
    }

    private static Locale getLocale(int language) {
        if (language == LANGUAGE_CHINESE) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (language == LANGUAGE_ENGLISH) {
            return Locale.ENGLISH;
        }
        return firstLocale(Resources.getSystem().getConfiguration());
    }

    /**
     * The configuration's first locale, or the default one when it lists none.
     */
    public static Locale firstLocale(Configuration config) {
        LocaleListCompat locales = ConfigurationCompat.getLocales(config);
        return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
    }

    /**
     * Returns a context whose resources use the given language.
     */
    public static Context attachBaseContext(Context context, int language) {
        Locale locale = getLocale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * True when the context's resources are in English.
     */
    public static boolean isEn(Context context) {
        Locale locale = firstLocale(context.getResources().getConfiguration());
        return Locale.ENGLISH.getLanguage().equals(locale.getLanguage());
    }
}
