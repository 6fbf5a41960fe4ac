/*
 * Wraps a list of product entries built from billing-library SkuDetails so they can cross a Parcel
 * boundary. The outer list hands each element to SkuInfo through writeTypedList and
 * createTypedArrayList, so both directions rely on SkuInfo.CREATOR. Only the four string fields of
 * each SkuInfo travel through the Parcel, and the SkuDetails reference stays on the sending side.
 */
package com.ve.demo.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

@Keep
public class SkuList implements Parcelable {
    private List<SkuInfo> mList;

    /**
     * Stores the given list reference as is, and getList returns that same reference.
     */
    public SkuList(List<SkuInfo> list) {
        mList = list;
    }

    /**
     * Rebuilds the list element by element with SkuInfo.CREATOR; a null list written by
     * writeTypedList comes back as null.
     */
    protected SkuList(Parcel in) {
        mList = in.createTypedArrayList(SkuInfo.CREATOR);
    }

    @Keep
    public static final Creator<SkuList> CREATOR = new Creator<SkuList>() {
        @Override
        public SkuList createFromParcel(Parcel in) {
            return new SkuList(in);
        }

        @Override
        public SkuList[] newArray(int size) {
            return new SkuList[size];
        }
    };

    public List<SkuInfo> getList() {
        return mList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mList);
    }

    @Override
    public String toString() {
        return "SkuList{" +
                "mList=" + mList +
                '}';
    }

    @Keep
    public static class SkuInfo implements Parcelable {
        private String sku;
        private String title;
        private String description;
        private String originalPrice;
        private SkuDetails mDetails;

        /**
         * Copies the sku, title and original price out of the SkuDetails and keeps the SkuDetails
         * object itself for getDetails; description is left null by this constructor.
         */
        public SkuInfo(SkuDetails details) {
            mDetails = details;
            sku = details.getSku();
            title = details.getTitle();
            originalPrice = details.getOriginalPrice();
        }

        /**
         * Reads the four strings in the order writeToParcel writes them; mDetails is not read, so
         * getDetails on an unparceled copy returns null.
         */
        protected SkuInfo(Parcel in) {
            sku = in.readString();
            title = in.readString();
            description = in.readString();
            originalPrice = in.readString();
        }

        @Keep
        public static final Creator<SkuInfo> CREATOR = new Creator<SkuInfo>() {
            @Override
            public SkuInfo createFromParcel(Parcel in) {
                return new SkuInfo(in);
            }

            @Override
            public SkuInfo[] newArray(int size) {
                return new SkuInfo[size];
            }
        };

        public String getDescription() {
            return description;
        }

        public SkuDetails getDetails() {
            return mDetails;
        }

        public String getOriginalPrice() {
            return originalPrice;
        }

        public String getSku() {
            return sku;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return "SkuInfo{" +
                    "sku='" + sku + '\'' +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", originalPrice='" + originalPrice + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes sku, title, description and originalPrice in that order, and any of them may be
         * null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sku);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(originalPrice);
        }
    }
}
