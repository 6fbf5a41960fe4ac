package com.alvaza.base.gallery;

/**
 * A video of the device's media store.
 */
public interface IVideo extends IImage {

    /**
     * In ms.
     */
    long getDuration();
}
