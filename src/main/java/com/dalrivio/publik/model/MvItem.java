package com.dalrivio.publik.model;

/**
 * The MV template being applied: the id the engine registered it under, its aspect ratio, the
 * length of its opening and closing parts (ms), its cover, its name and its folder.
 */
public class MvItem {
    private int mvId;
    private float aspectRatio;
    private int headDuration;
    private int lastDuration;
    private String cover;
    private String name;
    private String localPath;

    public void setMvInfo(int mvId, float aspectRatio) {
        this.mvId = mvId;
        this.aspectRatio = aspectRatio;
    }

    public void setHeadDuration(int headDuration) {
        this.headDuration = headDuration;
    }

    public void setLastDuration(int lastDuration) {
        this.lastDuration = lastDuration;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getMvId() {
        return mvId;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public int getHeadDuration() {
        return headDuration;
    }

    public int getLastDuration() {
        return lastDuration;
    }

    public String getCover() {
        return cover;
    }

    public String getName() {
        return name;
    }

    public String getLocalPath() {
        return localPath;
    }
}
