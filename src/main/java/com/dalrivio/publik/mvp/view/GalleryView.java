package com.dalrivio.publik.mvp.view;

import com.dalrivio.publik.model.GalleryItem;

import java.util.List;

/**
 * A page listing the device's videos or pictures.
 */
public interface GalleryView {

    void showLoading();

    void onDataLoaded(List<GalleryItem> list);
}
