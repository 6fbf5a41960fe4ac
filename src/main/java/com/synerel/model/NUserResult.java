/*
 * API response holding a user's info bean and an integer status alongside whatever BaseApiResult
 * carries. toString prints the base fields first, then these two.
 */
package com.synerel.model;

import androidx.annotation.Keep;

@Keep
public class NUserResult extends BaseApiResult {
    private UserInfoBean user_info;
    /**
     * Plain integer with no checks, which is 0 until set.
     */
    private int   user_status;

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public int getUser_status() {
        return user_status;
    }

    public void setUser_info(UserInfoBean user_info) {
        this.user_info = user_info;
    }

    public void setUser_status(int user_status) {
        this.user_status = user_status;
    }

    @Override
    public String toString() {
        return "UserResult{ " +
                       "super=" + super.toString() +
                       "user_info=" + user_info +
                       ", user_status=" + user_status +
                       '}';
    }
}
