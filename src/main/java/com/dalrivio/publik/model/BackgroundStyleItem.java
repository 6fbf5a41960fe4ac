package com.dalrivio.publik.model;

/**
 * A background picture of the background panel: {cover, file, name} from the catalogue, or a local
 * picture whose cover and file are the same path. A fixed entry of the list (e.g. "pick a local
 * picture") has only a name and an icon resource.
 */
public class BackgroundStyleItem {
    private String cover;
    private String path;
    private String name;
    private int iconId;

    public BackgroundStyleItem() {
    }

    public BackgroundStyleItem(String cover, String path) {
        this(cover, path, null);
    }

    public BackgroundStyleItem(String cover, String path, String name) {
        this.cover = cover;
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getCover() {
        return cover;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }
}
