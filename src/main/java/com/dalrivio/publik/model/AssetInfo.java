package com.dalrivio.publik.model;

import android.content.Context;
import android.text.TextUtils;

import com.alvaza.base.http.MD5;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;

/**
 * A transition resource: its kind (e.g. "json"), title, category and url, with its update time.
 * A built-in one (url "asset://...") needs no download (source type -1); a catalogue one is
 * downloaded into the transition folder (localPath, named by the MD5 of its url). The engine's id
 * for it is filterId once it is registered.
 */
public class AssetInfo {
    private String type;
    private String title;
    private String category;
    private String url;
    private long updateTime;
    private String file;
    private String iconPath;
    private String localPath;
    private int filterId;

    public AssetInfo(String type, String title, String category, String url, long updateTime) {
        this.type = type;
        this.title = title;
        this.category = category;
        this.url = url;
        this.updateTime = updateTime;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The file of the resource as the catalogue names it.
     */
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * -1 for a resource in the app's assets (no download), 0 for one of the catalogue.
     */
    public int getSourceType() {
        return url != null && url.startsWith("asset://") ? -1 : 0;
    }

    /**
     * Where a catalogue resource is downloaded to.
     */
    public String getDownloadPath() {
        return StoragePaths.getTransitionDir() + "/" + MD5.getMD5(url);
    }

    public boolean isDownloaded(Context context) {
        return !TextUtils.isEmpty(url) && new File(getDownloadPath()).exists();
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }
}
