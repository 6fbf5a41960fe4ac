package com.alvaza.base.downfile.utils;

/**
 * A download listener that is told of failures apart from cancels.
 */
public interface IDownListener extends IDownFileListener {

    /**
     * @param code -1 without a network connection, an HTTP status the server answered with, or
     *             -2 when reading or writing failed
     */
    void onFailed(long id, int code);
}
