package com.dalrivio.publik.utils;

/**
 * Switch of the editor's optional features (off in this build).
 */
public class FeatureUtils {

    private static boolean sEnabled = false;

    public static boolean isEnabled() {
        return sEnabled;
    }
}
