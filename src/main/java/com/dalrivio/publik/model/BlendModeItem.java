package com.dalrivio.publik.model;

/**
 * An item of the blend-mode and caption-animation lists: a name with its preview image, given as
 * an asset path or as a drawable id.
 */
public class BlendModeItem {
    private String name;
    private String path;
    private int resId;

    public BlendModeItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public BlendModeItem(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getResId() {
        return resId;
    }
}
