/*
 * Holds the five values the engine was started with and carries them through an Android Parcel.
 * writeToParcel writes four strings and then the decoder flag as one byte, and the Parcel
 * constructor reads them back in the same order, so a rebuilt copy matches the original field for
 * field. The fields are final and set only in the two constructors.
 */
package com.alvaza.models.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The arguments the engine was initialized with, kept so a later session can initialize it the
 * same way.
 */
public class CoreConfig implements Parcelable {
    /**
     * Android uses this creator to rebuild a config from a Parcel, through the protected
     * constructor.
     */
    public static final Creator<CoreConfig> CREATOR = new Creator<CoreConfig>() {
        @Override
        public CoreConfig createFromParcel(Parcel in) {
            return new CoreConfig(in);
        }

        @Override
        public CoreConfig[] newArray(int size) {
            return new CoreConfig[size];
        }
    };
    private final String rootPath;
    private final String appKey;
    private final String appSecret;
    private final String licenseKey;
    private final boolean forceSWDecoder;

    public CoreConfig(String rootPath, String appKey, String appSecret, String licenseKey,
                      boolean forceSWDecoder) {
        this.rootPath = rootPath;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.licenseKey = licenseKey;
        this.forceSWDecoder = forceSWDecoder;
    }

    /**
     * The reads must follow the order used in writeToParcel; moving one line silently swaps the
     * string values.
     */
    protected CoreConfig(Parcel in) {
        rootPath = in.readString();
        appKey = in.readString();
        appSecret = in.readString();
        licenseKey = in.readString();
        // Any non-zero byte counts as true.
        forceSWDecoder = in.readByte() != 0;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isForceSWDecoder() {
        return forceSWDecoder;
    }

    @Override
    public int describeContents() {
        // The fields are only strings and a boolean, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rootPath);
        dest.writeString(appKey);
        dest.writeString(appSecret);
        dest.writeString(licenseKey);
        // The flag is written as 1 or 0, which the Parcel constructor turns back into a boolean.
        dest.writeByte((byte) (forceSWDecoder ? 1 : 0));
    }

    @Override
    public String toString() {
        // the keys are left out of logs
        return "CoreConfig{rootPath='" + rootPath + "', forceSWDecoder=" + forceSWDecoder + '}';
    }
}
