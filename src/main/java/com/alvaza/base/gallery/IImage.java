package com.alvaza.base.gallery;

/**
 * One picture (or video, see {@link IVideo}) of the device's media store.
 */
public interface IImage {

    /**
     * The media store id.
     */
    long getId();

    /**
     * The file path.
     */
    String getDataPath();

    String getTitle();

    String getMimeType();

    int getWidth();

    int getHeight();

    /**
     * True when the file is there and not empty.
     */
    boolean isValid();
}
