package com.dalrivio.publik.model;

/**
 * A track of the web music library, one entry of a page that WebDataLoader loads: its id, its
 * name, the url of its file and its length in ms.
 */
public class WebMusicInfo {
    private String id;
    private String name;
    private String url;
    private long duration;

    public WebMusicInfo(String id, String name, String url, long duration) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public long getDuration() {
        return duration;
    }
}
