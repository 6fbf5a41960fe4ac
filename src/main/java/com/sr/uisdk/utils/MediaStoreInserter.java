package com.sr.uisdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

/**
 * Inserts media metadata into the system MediaStore for screen recordings and captures.
 * <p>
 * On API &lt; 29, files are written directly to external storage, so this class inserts
 * records into {@link MediaStore} so they appear in the system gallery.
 * </p>
 */
class MediaStoreInserter {

    /**
     * Build a ContentValues describing the given media file.
     *
     * @param mediaType  0 = video, 2 = gif, anything else = jpeg image
     * @param fileName   file name without directory path
     */
    public static ContentValues buildMediaValues(int width, int height, int mediaType, String title, String fileName) {
        // The title is reused for the TITLE, ARTIST and DESCRIPTION columns.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);

        String mimeType;
        switch (mediaType) {
            case 0:
                mimeType = "video/mp4";
                break;
            case 2:
                mimeType = "image/gif";
                break;
            default:
                mimeType = "image/jpeg";
                break;
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.ARTIST, title);
        // DATE_TAKEN is the insert time in epoch milliseconds, stored as a string, not the time
        // the file was captured.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, String.valueOf(System.currentTimeMillis()));
        values.put(MediaStore.Video.VideoColumns.DESCRIPTION, title);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        return values;
    }

    /**
     * Insert a video record into MediaStore (API &lt; 29 only).
     *
     * @param filePath absolute path of the video file on disk
     */
    public static void insertVideo(Context context, String filePath, int width, int height, int mediaType, String title) {
        // On API 29 and above nothing is inserted and no scan broadcast is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        File file = new File(filePath);
        ContentValues values = buildMediaValues(width, height, mediaType, title, file.getName());
        values.put(MediaStore.MediaColumns.DATA, filePath);
        // The record always goes into the video collection, whatever mediaType is. mediaType only
        // selects the MIME type.
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // insert can return null. In that case no scan broadcast is sent.
        if (uri != null) {
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
        }
    }
}
