/*
 * Holds a voice clip's path, caption text, speaker, volume and timeline range, and keeps an engine
 * Music object in step with them. Setting the path builds a new Music from it, or none for an
 * empty path. Range and volume reach the Music through syncMusicLine, which runs when the path is
 * set, on offset, and each time getAudio is read. The record-time accessors read and write
 * EditItem's start and end.
 */
package com.dalrivio.publik.fragment;

import android.text.TextUtils;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.dalrivio.publik.model.EditItem;

/**
 * A recorded voice-over or a dubbed caption on the timeline. Its range (start and end, in ms) is
 * where it plays; the id ties a dubbing to its caption.
 */
public class AudioInfo extends EditItem {
    private String audioPath;
    private String text;
    private String fontName = "";
    private int speakerId;
    /**
     * Full volume unless set.
     */
    private int factor = 100;
    private Music mMusic;

    public AudioInfo() {
    }

    public AudioInfo(int id, String audioPath) {
        this.id = id;
        // Start and end are still 0 here, so only the volume reaches the new Music.
        setAudiopath(audioPath);
    }

    public AudioInfo(AudioInfo info) {
        id = info.id;
        text = info.text;
        fontName = info.fontName;
        speakerId = info.speakerId;
        start = info.start;
        end = info.end;
        factor = info.factor;
        // The path is set last, so the copy's new Music picks up the copied range and volume; the
        // two objects do not share a Music.
        setAudiopath(info.audioPath);
    }

    public void setAudioInfoId(int id) {
        this.id = id;
    }

    public void setAudiopath(String audioPath) {
        this.audioPath = audioPath;
        mMusic = TextUtils.isEmpty(audioPath) ? null : VirtualVideo.createMusic(audioPath);
        syncMusicLine();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getSepakerId() {
        return speakerId;
    }

    public void setSepakerId(int speakerId) {
        this.speakerId = speakerId;
    }

    public int getStartRecordTime() {
        return start;
    }

    /**
     * The Music is not touched here; the range reaches it on the next getAudio or syncMusicLine.
     */
    public void setStartRecordTime(int startRecordTime) {
        start = startRecordTime;
    }

    public int getEndRecordTime() {
        return end;
    }

    public void setEndRecordTime(int endRecordTime) {
        end = endRecordTime;
    }

    /**
     * Volume of the audio, 0..100.
     */
    public int getFactor() {
        return factor;
    }

    public void setFactor(int factor) {
        this.factor = factor;
        if (mMusic != null) {
            mMusic.setMixFactor(factor);
        }
    }

    public Music getmMusic() {
        return mMusic;
    }

    /**
     * The engine's music, placed on the timeline.
     */
    public Music getAudio() {
        syncMusicLine();
        return mMusic;
    }

    /**
     * Moves the audio along the timeline by offset seconds.
     */
    public void offset(float offset) {
        // Seconds to ms, truncated: 1.2345 s moves the clip by 1234 ms.
        offTimeLine((int) (offset * 1000));
        syncMusicLine();
    }

    /**
     * Hands the timeline range and the volume to the engine's music.
     */
    public void syncMusicLine() {
        if (mMusic == null) {
            return;
        }
        // An empty or reversed range is not handed over, so the Music keeps its last range.
        if (end > start) {
            // The engine takes seconds: 1500..4000 ms becomes 1.5..4.0.
            mMusic.setTimelineRange(start / 1000f, end / 1000f);
        }
        mMusic.setMixFactor(factor);
    }

    public void recycle() {
        // Drops only the Music; the path and the other fields stay. getAudio returns null until a
        // path is set again.
        mMusic = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioInfo)) {
            return false;
        }
        AudioInfo info = (AudioInfo) o;
        return id == info.id && start == info.start
                && end == info.end && factor == info.factor
                && speakerId == info.speakerId && TextUtils.equals(audioPath, info.audioPath)
                && TextUtils.equals(text, info.text) && TextUtils.equals(fontName, info.fontName);
    }

    @Override
    public int hashCode() {
        // Built from two of the fields equals compares, so equal objects get equal hashes.
        return id * 31 + start;
    }
}
