package com.welnelin.utils;

/**
 * A refused recorder request, with the result code reported to the StateListener.
 */
public class ServiceException extends Exception {
    private final int code;

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
