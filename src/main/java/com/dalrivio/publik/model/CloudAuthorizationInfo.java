package com.dalrivio.publik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The authorisation that goes with the cloud-music catalogue (set in the UI and camera
 * configurations, passed on to the music picker). It carries nothing the callers read.
 */
public class CloudAuthorizationInfo implements Parcelable {

    public CloudAuthorizationInfo() {
    }

    protected CloudAuthorizationInfo(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CloudAuthorizationInfo> CREATOR = new Creator<CloudAuthorizationInfo>() {
        @Override
        public CloudAuthorizationInfo createFromParcel(Parcel in) {
            return new CloudAuthorizationInfo(in);
        }

        @Override
        public CloudAuthorizationInfo[] newArray(int size) {
            return new CloudAuthorizationInfo[size];
        }
    };
}
