package com.dalrivio.publik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the gallery and the items it holds, newest first.
 */
public class ImageFolder {
    private String mName;
    private List<GalleryItem> mItems = new ArrayList<>();

    public ImageFolder(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public List<GalleryItem> getItems() {
        return mItems;
    }
}
