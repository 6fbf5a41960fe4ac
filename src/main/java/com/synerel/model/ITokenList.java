/*
 * Wraps a list of string tokens so it can be written to a Parcel and rebuilt from one.
 * writeToParcel and the Parcel constructor must stay symmetric, with one string list going each
 * way.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ITokenList implements Parcelable {
    public static final Creator<ITokenList> CREATOR = new Creator<ITokenList>() {
        @Override
        public ITokenList createFromParcel(Parcel in) {
            return new ITokenList(in);
        }

        @Override
        public ITokenList[] newArray(int size) {
            return new ITokenList[size];
        }
    };
    private List<String> tokenList;

    public ITokenList(List<String> tokens) {
        tokenList = tokens;
    }

    protected ITokenList(Parcel in) {
        // Rebuilds the list as an ArrayList, and a null list written by writeStringList comes back
        // as null.
        tokenList = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getTokenList() {
        return tokenList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(tokenList);
    }
}
