/*
 * Pairs a string resource id with a MenuType and can pass both through a Parcel. The menu type
 * travels as its enum ordinal in the id field.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.StringRes;

import com.synerel.MenuType;

@Keep
public class MenuInfo implements Parcelable {
    public static final Creator<MenuInfo> CREATOR = new Creator<MenuInfo>() {
        @Override
        public MenuInfo createFromParcel(Parcel in) {
            return new MenuInfo(in);
        }

        @Override
        public MenuInfo[] newArray(int size) {
            return new MenuInfo[size];
        }
    };
    @StringRes
    private int      strId;
    private int        id;
    private MenuType mMenuType;
    public MenuInfo(@StringRes int strId, MenuType id) {
        this.strId = strId;
        mMenuType = id;
        // id is always the ordinal, and a null type throws NullPointerException here.
        this.id = id.ordinal();
    }

    protected MenuInfo(Parcel in) {
        this.id = in.readInt();
        // Maps the ordinal back through MenuType.values(), so writer and reader need the same enum
        // order; for example, ordinal 2 becomes the third constant.
        if (id >= 0)
            mMenuType = MenuType.values()[id];
        strId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public MenuType getMenuType() {
        return mMenuType;
    }

    public int getStrId() {
        return strId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(strId);
    }
}
