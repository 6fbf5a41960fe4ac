/*
 * Keeps an app-wide language choice in static fields backed by private SharedPreferences, and
 * applies it to app resources. resolveLocale turns the stored int into a Locale: 1 is Chinese, 2
 * is English, and any other value follows the system. loadLanguageConfig (or getLanguage, which
 * calls it lazily) must run before setLanguage, because setLanguage writes through prefs. On
 * Android N and later, callers apply the choice through wrapContext; below N, setLanguage updates
 * the shared Resources configuration in place.
 */
package com.sr.uisdk.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.alvaza.base.lib.utils.CoreUtils;

import java.util.Locale;

public class LocaleHelper {
    /**
     * Null until loadLanguageConfig runs; getLanguage treats null as "not loaded yet".
     */
    private static SharedPreferences prefs;
    private static int language;

    /**
     * Filled once at class load on N and later and never reassigned, so it reflects the default
     * locale list as it was then.
     */
    private static LocaleList localeList;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localeList = LocaleList.getDefault();
        }
        language = 0;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale resolveLocale(int language) {
        if (language == 1) {
            return Locale.CHINESE;
        } else if (language == 2) {
            return Locale.ENGLISH;
        }
        if (CoreUtils.hasN()) {
            if (localeList == null || localeList.size() < 1) {
                return Locale.getDefault();
            } else {
                return localeList.get(0);
            }
        }
        return Locale.getDefault();
    }

    public static int getLanguage(final Context context) {
        if (prefs == null) {
            loadLanguageConfig(context, 0);
        }
        return language;
    }

    /**
     * The language argument is only the fallback when nothing is stored; a stored value always
     * wins over it.
     */
    public static void loadLanguageConfig(final Context context, int language) {
        prefs = context.getSharedPreferences("srLanguageConfig", Context.MODE_PRIVATE);
        LocaleHelper.language = prefs.getInt("custom_language_pref_key", language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setLanguage(final Context context, int language) {
        LocaleHelper.language = language;
        // commit() writes synchronously, so the value is on disk before the locale is applied.
        prefs.edit()
                .putInt("custom_language_pref_key", language)
                .commit();
        // When CoreUtils.hasN() is true nothing is applied here; the caller has to rebuild its
        // context through wrapContext.
        if (!CoreUtils.hasN()) {
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            config.setLocale(resolveLocale(language));
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static Context wrapContext(Context context, int language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(context, language);
        }
        return context;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context context, int language) {
        Resources res = context.getResources();
        Locale locale = resolveLocale(language);
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // Replacing the whole list leaves this single locale as the only one the configuration
        // carries.
        config.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(config);
    }
}
