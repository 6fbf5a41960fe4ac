/*
 * Copies a finished file into the shared gallery in one of two ways. From Android 10, it adds a
 * pending media store entry, streams the bytes through the resolver, clears the pending flag and
 * reads back the name the store kept. Earlier releases copy the file into the public folder with
 * FileUtils.syncCopyFile and hand it to the media scanner. Both ways return a path built from
 * external storage, the folder and the file name.
 */
package com.alvaza.base.lib.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a finished picture or video into the shared gallery.
 */
public class InsertToGalleryUtils {

    /**
     * Copies the file at path into relativeDir of the shared storage (e.g. "DCIM/ve") and adds it
     * to the media store, with appName as its description.
     *
     * @return the path of the gallery copy, or null on failure
     */
    public static String insert2Gallery(Context context, String path, String appName, String relativeDir) {
        // Nothing is written when the context is missing or the source does not exist.
        if (context == null || !FileUtils.isExist(path)) {
            return null;
        }
        File src = new File(path);
        String mimeType = getMimeType(path);
        // The MIME type picks the video or image collection and description column; "clip.mp4"
        // gives video/mp4, so the entry goes to the video collection.
        boolean isVideo = mimeType.startsWith("video/");
        String dir = TextUtils.isEmpty(relativeDir) ? Environment.DIRECTORY_DCIM : relativeDir;
        // Only the pre-Android 10 branch writes to dstFile.
        File dstFile = new File(Environment.getExternalStorageDirectory(), dir + "/" + src.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            if (!TextUtils.isEmpty(appName)) {
                values.put(isVideo ? MediaStore.Video.Media.DESCRIPTION : MediaStore.Images.Media.DESCRIPTION, appName);
            }
            Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = resolver.insert(collection, values);
            // A null URI means the store refused the entry, so there is nothing to undo.
            if (uri == null) {
                return null;
            }
            try {
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    // The entry is removed so no empty item is left in the gallery.
                    resolver.delete(uri, null, null);
                    return null;
                }
                copy(src, out);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy deletes the entry rather than leaving a partial file in the store.
                resolver.delete(uri, null, null);
                return null;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            // The stored name is read back because it can differ from the source name; the source
            // name is the fallback.
            String storedName = queryDisplayName(resolver, uri, src.getName());
            return new File(Environment.getExternalStorageDirectory(), dir + "/" + storedName).getAbsolutePath();
        }

        // Before Android 10 the file is copied into the public folder and scanned.
        if (!dstFile.getAbsolutePath().equals(src.getAbsolutePath())
                && !FileUtils.syncCopyFile(src, dstFile, null)) {
            // A source that already is the destination is not copied. syncCopyFile deletes a
            // partly copied destination before null is returned.
            return null;
        }
        // The scan runs without a callback, so the path can be returned before the scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{dstFile.getAbsolutePath()},
                new String[]{mimeType}, null);
        return dstFile.getAbsolutePath();
    }

    private static String queryDisplayName(ContentResolver resolver, Uri uri, String fallback) {
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return fallback;
        }
        try {
            if (cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        } finally {
            cursor.close();
        }
        return fallback;
    }

    private static String getMimeType(String path) {
        // The extension comes from a file URI and is lower-cased, so "/x/a.JPG" looks up "jpg".
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = TextUtils.isEmpty(ext) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (type == null) {
            String lower = path.toLowerCase();
            // An unknown extension falls back to guessing from the path ending: .mp4, .3gp and
            // .mov all count as video/mp4, and anything else as image/jpeg.
            type = (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mov"))
                    ? "video/mp4" : "image/jpeg";
        }
        return type;
    }

    private static void copy(File src, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
            // The caller's output stream is closed here too, so the caller does not close it.
            out.close();
        }
    }
}
