package com.dalrivio.publik.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * Registers exported files in the media store.
 */
public class MediaStoreUtils {

    /**
     * The media store row of an exported file: size (px, 0 for audio), duration (s), artist and
     * display name.
     */
    public static ContentValues buildContentValues(int width, int height, int durationSec, String artist, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.MediaColumns.DURATION, durationSec * 1000L);
        if (width > 0 && height > 0) {
            values.put(MediaStore.MediaColumns.WIDTH, width);
            values.put(MediaStore.MediaColumns.HEIGHT, height);
        }
        return values;
    }

    /**
     * Adds an audio file written to a path to the media store.
     */
    public static void insertToMediaStore(Context context, String path, int width, int height, int durationSec, String artist) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        ContentValues values = buildContentValues(width, height, durationSec, artist, file.getName());
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        try {
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
