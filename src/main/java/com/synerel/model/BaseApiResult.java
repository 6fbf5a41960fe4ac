package com.synerel.model;

import androidx.annotation.Keep;

/**
 * Common part of the account backend's replies: a status code (0 is success) and a message.
 */
@Keep
public class BaseApiResult {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "BaseApiResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
