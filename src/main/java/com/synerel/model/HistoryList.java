/*
 * Wraps a list of strings so it can be passed as a Parcelable; the list is written and read back
 * as a single string list.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class HistoryList implements Parcelable {


    /**
     * Starts empty under the no-argument constructor. The Parcel constructor replaces it, and a
     * null list written to the parcel comes back as null.
     */
    private List<String> mList = new ArrayList<>();

    protected HistoryList(Parcel in) {
        mList = in.createStringArrayList();
    }

    public static final Creator<HistoryList> CREATOR = new Creator<HistoryList>() {
        @Override
        public HistoryList createFromParcel(Parcel in) {
            return new HistoryList(in);
        }

        @Override
        public HistoryList[] newArray(int size) {
            return new HistoryList[size];
        }
    };

    public HistoryList() {

    }

    /**
     * Returns the backing list itself, so edits made by callers change this object.
     */
    public List<String> getList() {
        return mList;
    }

    public void setList(List<String> mList) {
        this.mList = mList;
    }

    @Override
    public String toString() {
        return "HistoryList{" +
                "mList=" + mList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mList);
    }
}
