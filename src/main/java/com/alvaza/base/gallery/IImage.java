package com.alvaza.base.gallery;

import android.net.Uri;

/**
 * One picture (or video, see {@link IVideo}) of the device's media store.
 */
public interface IImage {

    /**
     * The media store id.
     */
    long getId();

    /**
     * The content URI of the item.
     */
    Uri getUri();

    /**
     * The file path.
     */
    String getDataPath();

    String getTitle();

    String getMimeType();

    /**
     * When it was taken, in ms since 1970.
     */
    long getDateTaken();

    int getWidth();

    int getHeight();

    /**
     * True when the file is there and not empty.
     */
    boolean isValid();
}
