package com.dalrivio.publik.model;

import java.io.Serializable;

/**
 * The tag a transition picked in the transition panel carries: where it was picked (sort and item
 * positions, sort id), its name, the path (url) of its resource and its filter id. A draft restored
 * from JSON gives it back as a map of these fields.
 */
public class TransitionTagInfo implements Serializable {
    private int mSortId;
    private int mSortPosition;
    private int mItemPosition;
    private String mName;
    private String mPath;
    private int mFilterId;

    public void setSortId(int sortId) {
        mSortId = sortId;
    }

    public int getSortPosition() {
        return mSortPosition;
    }

    public void setSortPosition(int sortPosition) {
        mSortPosition = sortPosition;
    }

    public int getItemPosition() {
        return mItemPosition;
    }

    public void setItemPosition(int itemPosition) {
        mItemPosition = itemPosition;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getUrl() {
        return mPath;
    }

    public void setFilterId(int filterId) {
        mFilterId = filterId;
    }
}
