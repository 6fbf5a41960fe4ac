/*
 * Carries an update record made of a force flag, a download URL and a version number, and passes
 * it between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * handle the same three values in the same order: a byte for the flag, then a string, then an int.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ApkInfo implements Parcelable {

    private boolean forceupdate;
    /**
     * Gson fills this field from the JSON key "package", not from "url".
     */
    @SerializedName("package")
    private String url;
    private int ver;


    protected ApkInfo(Parcel in) {
        // Any nonzero byte decodes as true; writeToParcel only ever writes 0 or 1.
        forceupdate = in.readByte() != 0;
        url = in.readString();
        ver = in.readInt();
    }

    /**
     * @param forceupdate  强制更新
     * @param url          下载地址
     * @param versionCode  版本号
     */
    public ApkInfo(boolean forceupdate, String url, int versionCode) {
        this.forceupdate = forceupdate;
        this.url = url;
        this.ver = versionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (forceupdate ? 1 : 0));
        dest.writeString(url);
        dest.writeInt(ver);
    }

    /**
     * The framework calls this Creator to rebuild instances from a Parcel; newArray only allocates
     * the array, so every slot starts null.
     */
    public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {
        @Override
        public ApkInfo createFromParcel(Parcel in) {
            return new ApkInfo(in);
        }

        @Override
        public ApkInfo[] newArray(int size) {
            return new ApkInfo[size];
        }
    };

    public boolean getForceupdate() {
        return forceupdate;
    }

    public void setForceupdate(boolean forceupdate) {
        this.forceupdate = forceupdate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("ApkInfo{");
        sb.append(", forceupdate=").append(forceupdate);
        sb.append(", url='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
