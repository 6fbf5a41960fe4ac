package com.dalrivio.publik.model;

/**
 * A music entry of the music lists, wrapping a track of the web music library.
 */
public class MyMusicInfo {
    private WebMusicInfo mInfo;

    public void setmInfo(WebMusicInfo info) {
        this.mInfo = info;
    }

    public WebMusicInfo getmInfo() {
        return mInfo;
    }
}
