/*
 * Wraps a list of FunctionResultBean so it can cross a Parcel. writeTypedList writes each element
 * through its own writeToParcel, and the Parcel constructor rebuilds them with
 * FunctionResultBean.CREATOR, so the two must stay paired.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class MainFunBean implements Parcelable {
    public static final Creator<MainFunBean> CREATOR = new Creator<MainFunBean>() {
        @Override
        public MainFunBean createFromParcel(Parcel in) {
            return new MainFunBean(in);
        }

        @Override
        public MainFunBean[] newArray(int size) {
            return new MainFunBean[size];
        }
    };
    private List<FunctionResultBean> mList;

    protected MainFunBean(Parcel in) {
        mList = in.createTypedArrayList(FunctionResultBean.CREATOR);
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getList.
     */
    public MainFunBean(List<FunctionResultBean> list) {
        mList = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<FunctionResultBean> getList() {
        return mList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mList);
    }
}
