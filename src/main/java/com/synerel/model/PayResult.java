/*
 * Generic API response whose user_info payload type E is chosen by the caller, plus an integer
 * status. Unlike NUserResult, its toString leaves out the BaseApiResult fields.
 */
package com.synerel.model;

import androidx.annotation.Keep;

@Keep
public class PayResult<E> extends BaseApiResult {
    private E user_info;
    private int   user_status;

    public E getUser_info() {
        return user_info;
    }

    public int getUser_status() {
        return user_status;
    }

    public void setUser_info(E user_info) {
        this.user_info = user_info;
    }

    public void setUser_status(int user_status) {
        this.user_status = user_status;
    }

    @Override
    public String toString() {
        return "PayResult{" +
                       "user_info=" + user_info +
                       ", user_status=" + user_status +
                       '}';
    }
}
