package com.dalrivio.publik.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * Paths and MIME types of media given as a file path, a file:// uri or a content:// uri. getPath
 * is the capture core's (com.welnelin.utils.UriUtils2).
 */
public class UriUtils2 extends com.welnelin.utils.UriUtils2 {

    /**
     * The MIME type: from the content resolver for a content uri, else from the file extension.
     * Null when unknown.
     */
    public static String getMimeType(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(Uri.parse(path).getScheme())) {
            return context.getContentResolver().getType(Uri.parse(path));
        }
        String file = getPath(context, path);
        int dot = file.lastIndexOf('.');
        if (dot < 0 || dot == file.length() - 1) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.substring(dot + 1).toLowerCase());
    }
}
