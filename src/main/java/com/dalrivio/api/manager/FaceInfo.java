package com.dalrivio.api.manager;

import java.io.File;

/**
 * A face prop (FaceU bundle): where it is downloaded from, its icon (a drawable id written as a
 * number for the built-in entry) and the local path of its bundle.
 */
public class FaceInfo {
    private String url;
    private String icon;
    private String path;

    public FaceInfo(String url, String icon, String path) {
        this.url = url;
        this.icon = icon;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getPath() {
        return path;
    }

    /**
     * Whether the bundle is already on the device.
     */
    public boolean isExists() {
        return path != null && new File(path).exists();
    }
}
