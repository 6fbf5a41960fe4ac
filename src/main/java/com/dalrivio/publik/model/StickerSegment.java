package com.dalrivio.publik.model;

/**
 * A time segment (ms) of a sticker/caption style's frame animation.
 */
public class StickerSegment {
    private int start;
    private int end;

    public StickerSegment(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
