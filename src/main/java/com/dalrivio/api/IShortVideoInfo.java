package com.dalrivio.api;

/**
 * A draft as the draft list sees it.
 */
public interface IShortVideoInfo {

    /**
     * Id of the draft in the draft database (-1 before it is saved).
     */
    int getId();

    /**
     * When the draft was started, ms.
     */
    long getCreateTime();

    /**
     * Path of the cover picture.
     */
    String getCover();

    /**
     * Length of the edit, seconds.
     */
    float getDuration();
}
