/*
 * Generic response holder that adds a list payload of element type E and an integer user status to
 * BaseApiResult; @Keep stops code shrinking from removing or renaming it.
 */
package com.synerel.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class ApiResult<E> extends BaseApiResult {

    private List<E> data;
    private int user_status;

    public List<E> getData() {
        return data;
    }

    public void setData(List<E> data) {
        this.data = data;
    }

    public int getUser_status() {
        return user_status;
    }

    public void setUser_status(int user_status) {
        this.user_status = user_status;
    }

    @Override
    public String toString() {
        return "ApiResult{" + ", data=" + data + ", user_status=" + user_status + '}';
    }
}
