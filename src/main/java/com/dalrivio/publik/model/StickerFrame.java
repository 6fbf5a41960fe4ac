package com.dalrivio.publik.model;

/**
 * One frame picture of a sticker/caption style and the time (ms) it starts at.
 */
public class StickerFrame {
    public int time;
    public String path;

    public StickerFrame(int time, String path) {
        this.time = time;
        this.path = path;
    }
}
