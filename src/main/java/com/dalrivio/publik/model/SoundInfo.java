package com.dalrivio.publik.model;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;

import java.util.Objects;

/**
 * A sound (sound effect or extra music) placed on the timeline: its file, its place on the timeline
 * (start, end), the part of the file it plays (trmeStart, trmeEnd) and its volume (mix factor).
 * Times in ms. The engine's music for it follows these values on syncMusicLine.
 */
public class SoundInfo {
    private int id;
    private String name;
    private String path;
    private int start;
    private int end;
    private int trmeStart;
    private int trmeEnd;
    /**
     * Length of the whole file, ms
     */
    private int duration;
    private int mixFactor = 100;
    private Music mMusic;

    public SoundInfo() {
    }

    public SoundInfo(SoundInfo info) {
        id = info.id;
        name = info.name;
        start = info.start;
        end = info.end;
        trmeStart = info.trmeStart;
        trmeEnd = info.trmeEnd;
        duration = info.duration;
        mixFactor = info.mixFactor;
        setPath(info.path);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
        mMusic = path == null ? null : VirtualVideo.createMusic(path);
        syncMusicLine();
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getTrmeStart() {
        return trmeStart;
    }

    public void setTrmeStart(int trmeStart) {
        this.trmeStart = trmeStart;
    }

    public int getTrmeEnd() {
        return trmeEnd;
    }

    public void setTrmeEnd(int trmeEnd) {
        this.trmeEnd = trmeEnd;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMixFactor() {
        return mixFactor;
    }

    public void setMixFactor(int mixFactor) {
        this.mixFactor = mixFactor;
        if (mMusic != null) {
            mMusic.setMixFactor(mixFactor);
        }
    }

    public Music getmMusic() {
        return mMusic;
    }

    /**
     * Moves the sound along the timeline by offset ms.
     */
    public void offset(int offset) {
        start += offset;
        end += offset;
        syncMusicLine();
    }

    /**
     * Hands the trimmed part, the timeline range and the volume to the engine's music.
     */
    public void syncMusicLine() {
        if (mMusic == null) {
            return;
        }
        if (trmeEnd > trmeStart) {
            mMusic.setTimeRange(trmeStart / 1000f, trmeEnd / 1000f);
        }
        mMusic.setTimelineRange(start / 1000f, end / 1000f);
        mMusic.setMixFactor(mixFactor);
    }

    public void recycle() {
        mMusic = null;
    }

    /**
     * Equal when id, timeline range, trimmed part and volume are (the editors compare their
     * snapshot copies with this).
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SoundInfo)) {
            return false;
        }
        SoundInfo other = (SoundInfo) o;
        return id == other.id && start == other.start && end == other.end && trmeStart == other.trmeStart
                && trmeEnd == other.trmeEnd && mixFactor == other.mixFactor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, start, end, trmeStart, trmeEnd, mixFactor);
    }
}
