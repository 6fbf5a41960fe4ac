/*
 * Room entity for table userList that stores one row per userId, with the user data kept as a
 * single text column named userBeanData.
 */
package com.ve.demo.model;

import androidx.annotation.Keep;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Keep
@Entity(tableName = "userList")
public class MUserBean {
    /**
     * The key is not generated by Room, so callers must set userId before inserting a row.
     */
    @ColumnInfo(name = "userId")
    @PrimaryKey
    private String userId;
    @ColumnInfo(name = "userBeanData")
    private String userBeanText;

    public String getUserBeanText() {
        return userBeanText;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserBeanText(String userBeanText) {
        this.userBeanText = userBeanText;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "MUserBean{" +
                "userId='" + userId + '\'' +
                ", userBeanText='" + userBeanText + '\'' +
                '}';
    }
}
