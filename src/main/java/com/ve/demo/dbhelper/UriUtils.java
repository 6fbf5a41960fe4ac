package com.ve.demo.dbhelper;

import android.content.Context;
import android.net.Uri;

import com.welnelin.utils.UriUtils2;

/**
 * Absolute file path of a media uri.
 */
public class UriUtils {

    /**
     * A content uri gives its data column, a file uri its path, anything else (a plain path) its
     * text unchanged.
     */
    public static String getAbsolutePath(Context context, Uri uri) {
        return UriUtils2.getPath(context, uri.toString());
    }
}
