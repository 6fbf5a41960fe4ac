package com.dalrivio.publik.mvp.view;

import com.dalrivio.publik.model.ImageFolder;

import java.util.List;

/**
 * A screen listing the device's media by folder.
 */
public interface MediaView {

    void showLoading();

    void showMediaList(List<ImageFolder> list);
}
