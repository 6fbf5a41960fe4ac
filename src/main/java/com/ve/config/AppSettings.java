package com.ve.config;

import android.content.Context;
import android.text.TextUtils;

import com.ve.demo.R;

/**
 * Settings of the editor screens, and the catalogue server's urls. The server's base url is the
 * system property "ve.catalogue.url", else the string resource ve_catalogue_url, else the local
 * stand-in at http://127.0.0.1:8765.
 */
public class AppSettings {
    public static final String DEFAULT_CATALOGUE_URL = "http://127.0.0.1:8765";
    private static final String DATA_PATH = "/filemanage2/public/filemanage/file/appData";
    private static final String TYPE_PATH = "/filemanage2/public/filemanage/file/typeData";

    /**
     * Resource lists (filters, stickers, fonts, music...; the kind goes in the request).
     */
    public static String appDataUrl = DEFAULT_CATALOGUE_URL + DATA_PATH;
    /**
     * Sort lists of the resource kinds.
     */
    public static String typeDataUrl = DEFAULT_CATALOGUE_URL + TYPE_PATH;

    /**
     * Re-reads the base url from the settings.
     */
    public static void updateUrls(Context context) {
        String base = System.getProperty("ve.catalogue.url");
        if (TextUtils.isEmpty(base)) {
            base = context.getString(R.string.ve_catalogue_url);
        }
        if (TextUtils.isEmpty(base)) {
            base = DEFAULT_CATALOGUE_URL;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        appDataUrl = base + DATA_PATH;
        typeDataUrl = base + TYPE_PATH;
    }

    /**
     * Re-read the catalogue urls before the editor is configured with these settings.
     */
    public boolean forceUpdate = false;
    /**
     * What a camera result leads to: 2 sends a recorded video and 1 a taken picture to media
     * selection instead of the editor; 0 edits both.
     */
    public int quality = 0;
}
