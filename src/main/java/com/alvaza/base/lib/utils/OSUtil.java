/*
 * Vendor-ROM checks. Most look for a ROM-specific system property read reflectively through
 * getProp, some also accept a matching Build.MANUFACTURER, and Flyme is recognised from
 * Build.DISPLAY. Each check is independent and is worked out again on every call, with nothing
 * cached.
 */
package com.alvaza.base.lib.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells the vendor ROM from the build's system properties and names.
 */
public class OSUtil {

    public static boolean isMiui() {
        // A non-empty value marks the ROM; getProp gives "" when the property is absent.
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"));
    }

    public static boolean isEmui() {
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"));
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static boolean isOppo() {
        // Either the ROM property or a case-insensitive manufacturer match is enough.
        return !TextUtils.isEmpty(getProp("ro.build.version.opporom"))
                || "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return !TextUtils.isEmpty(getProp("ro.vivo.os.version"))
                || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSmartisan() {
        return !TextUtils.isEmpty(getProp("ro.smartisan.version"))
                || "smartisan".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean is360() {
        // "qiku" is matched ignoring case, while "360" must match exactly.
        return "qiku".equalsIgnoreCase(Build.MANUFACTURER) || "360".equals(Build.MANUFACTURER);
    }

    /**
     * A system property through the hidden SystemProperties class; "" when it is not set or
     * cannot be read.
     */
    private static String getProp(String key) {
        try {
            // Any failure here, such as a missing class or method or a failed invoke, drops to the
            // catch and yields "", which every caller reads as "not this ROM".
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The method is static, so invoke gets a null receiver; the "" argument is what comes
            // back when the key is unset.
            Object value = get.invoke(null, key, "");
            return value != null ? value.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
