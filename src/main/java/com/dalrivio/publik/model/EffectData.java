package com.dalrivio.publik.model;

/**
 * A special effect of the catalogue ("specialeffects": {name, file, cover, updatetime}) or a
 * built-in one. Its type is the name of the category it is listed under (e.g. freeze, transition);
 * its file is downloaded into localPath and registered with the engine as filterId.
 */
public class EffectData {
    private String name;
    private String url;
    private String cover;
    private long updateTime;
    private String type;
    private String localPath;
    private int filterId;
    private int color;
    /**
     * Length it is applied for, seconds (0 = not set)
     */
    private float duration;
    private float scale;

    public EffectData(String name, String url, String cover, long updateTime, String type) {
        this.name = name;
        this.url = url;
        this.cover = cover;
        this.updateTime = updateTime;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The key the effect is known by: its url.
     */
    public String getKey() {
        return url;
    }

    public String getEffectId() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getEffectType() {
        return type;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFilePath() {
        return localPath;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getCover() {
        return cover;
    }
}
