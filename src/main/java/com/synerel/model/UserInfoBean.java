/*
 * Holds a user's profile and VIP fields and writes them to a Parcel behind a version header, so
 * that older parcels without the header can still be read. writeToParcel always starts with the
 * tag string and version number, then resttime and vip_type, then the eight original fields. The
 * Parcel constructor checks for the tag and, if it is absent, rewinds and reads only the original
 * fields. isVip reads vip_status alone.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class UserInfoBean implements Parcelable {

    public static final Creator<UserInfoBean> CREATOR = new Creator<UserInfoBean>() {
        @Override
        public UserInfoBean createFromParcel(Parcel in) {
            return new UserInfoBean(in);
        }

        @Override
        public UserInfoBean[] newArray(int size) {
            return new UserInfoBean[size];
        }
    };
    /**
     * Marker written first so the reader can tell headed parcels from older ones. Parcels written
     * with a different tag fall into the old-layout branch.
     */
    private static final String VER_TAG = "200707_UserInfoBean";
    /**
     * Version written after the tag; a reader only reads resttime and vip_type when the stored
     * version is at least this.
     */
    private static final int VER = 1;
    private int resttime;
    private int vip_type;
    private String alexid;
    private String imei;
    private String username;             //用户名
    private String unionid;
    private int vip_status;
    private String userid;               //用户id
    private String phone;                //用户电话
    private int gender;                  //性别

    public UserInfoBean() {
    }

    protected UserInfoBean(Parcel in) {
        // Saved so the string just read can be given back if it is not the tag.
        int oldPosition = in.dataPosition();
        String verVip = in.readString();
        if (VER_TAG.equals(verVip)) {
            int ver = in.readInt();
            // With a lower stored version, for example 0, the two ints are not read, both fields
            // keep 0, and reading goes straight on to alexid.
            if (ver >= VER) {
                resttime = in.readInt();
                vip_type = in.readInt();
            }
        } else {
            // Older data without a version header: rewind
            in.setDataPosition(oldPosition);
        }

        // Shared tail of both layouts, whose order must match writeToParcel exactly.
        this.alexid = in.readString();
        this.imei = in.readString();
        this.username = in.readString();
        this.unionid = in.readString();
        this.vip_status = in.readInt();
        this.userid = in.readString();
        this.phone = in.readString();
        this.gender = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAlexid() {
        return alexid;
    }

    public int getGender() {
        return gender;
    }

    public String getImei() {
        return imei;
    }

    public String getPhone() {
        return phone;
    }

    public int getResttime() {
        return resttime;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public int getVip_status() {
        return vip_status;
    }

    public int getVip_type() {
        return vip_type;
    }

    /**
     * Only the value 1 counts as VIP; any other status, including 0, does not.
     */
    public boolean isVip() {
        return vip_status == 1;
    }

    public void setAlexid(String alexid) {
        this.alexid = alexid;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setResttime(int resttime) {
        this.resttime = resttime;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVip_status(int vip_status) {
        this.vip_status = vip_status;
    }

    public void setVip_type(int vip_type) {
        this.vip_type = vip_type;
    }

    @Override
    public String toString() {
        // Lists all ten fields, but puts resttime and vip_type last, unlike the Parcel layout
        // where they come first.
        return "UserInfoBean{" +
                       "alexid='" + alexid + '\'' +
                       ", imei='" + imei + '\'' +
                       ", username='" + username + '\'' +
                       ", unionid='" + unionid + '\'' +
                       ", vip_status=" + vip_status +
                       ", userid='" + userid + '\'' +
                       ", phone='" + phone + '\'' +
                       ", gender=" + gender +
                       ", resttime=" + resttime +
                       ", vip_type=" + vip_type +
                       '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //写入版本
        dest.writeString(VER_TAG);
        // resttime and vip_type follow the version so that the older field order after them stays
        // intact.
        dest.writeInt(VER);
        dest.writeInt(resttime);
        dest.writeInt(vip_type);

        dest.writeString(this.alexid);
        dest.writeString(this.imei);
        dest.writeString(this.username);
        dest.writeString(this.unionid);
        dest.writeInt(this.vip_status);
        dest.writeString(this.userid);
        dest.writeString(this.phone);
        dest.writeInt(this.gender);
    }
}
