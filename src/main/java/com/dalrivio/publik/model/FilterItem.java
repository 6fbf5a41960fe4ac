package com.dalrivio.publik.model;

/**
 * A filter of the filter panels: a catalogue filter2 entry ({file, cover, updatetime}: its url is
 * the file, downloaded into localPath), or a built-in lookup filter (its cover a drawable id
 * written as a number, its lookup picture copied to lookupPath).
 */
public class FilterItem {
    /**
     * Number of a built-in lookup filter, 0 for the others
     */
    private int index;
    private String url;
    private String cover;
    private String name;
    private String localPath;
    private long updateTime;
    private String lookupPath;
    /**
     * Id of the category the filter is listed under
     */
    private String sortId;
    private boolean first;
    private boolean last;

    public FilterItem(int index, String url, String cover, String name, String localPath, long updateTime) {
        this.index = index;
        this.url = url;
        this.cover = cover;
        this.name = name;
        this.localPath = localPath;
        this.updateTime = updateTime;
    }

    public FilterItem(String url, String cover, String name, String localPath, long updateTime) {
        this(0, url, cover, name, localPath, updateTime);
    }

    public FilterItem(int index, int coverResId, String name) {
        this(index, null, Integer.toString(coverResId), name, null, 0);
    }

    /**
     * The category id, matched against the sort list's ids.
     */
    public String getId() {
        return sortId;
    }

    public String getUrl() {
        return url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setLookupPath(String lookupPath) {
        this.lookupPath = lookupPath;
    }

    /**
     * The lookup picture the filter is built from: a built-in one's copy, or the downloaded
     * catalogue file (null for "none").
     */
    public String getLookupType() {
        return lookupPath != null ? lookupPath : localPath;
    }

    public String getFilterPath() {
        return lookupPath;
    }

    public String getSortId() {
        return sortId;
    }

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
