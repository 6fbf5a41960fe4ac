/*
 * Turns one theme music entry into an AudioObject trimmed to the whole probed file, or returns
 * null when the media probe reports no positive duration.
 */
package com.alvaza.models.theme;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VideoConfiguration;

class ThemeMusicInfo {
    private int beginTime;
    private String path;
    private int duration;

    public TimelineM toMediaObject(ThemeInfo info) {
        AudioObject audio = null;
        VideoConfiguration config = new VideoConfiguration();
        int videoDuration = EnhanceVideoEditor.getMediaInfo(path, config, null);
        if (videoDuration > 0) {
            audio = new AudioObject(path, videoDuration);
            audio.setTrimRange(0, videoDuration);
            // duration -1 plays the file's full length from beginTime, e.g. beginTime 1000 with an
            // 8000 file gives 1000 to 9000; a positive duration ends at beginTime plus that
            // duration, and 0 or any other negative value passes an end of 0.
            if (duration == -1) {
                audio.setTimelineRange(beginTime, beginTime + videoDuration);
            } else {
                audio.setTimelineRange(beginTime, (duration > 0) ? (beginTime + duration) : 0);
            }
            // A default that ThemeInfo.toMediaObjects replaces with 0 or 100.
            audio.setVolume(50);
        }
        return audio;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "ThemeMusicInfo [path=" + path + ", begintime=" + beginTime
                + ", duration=" + duration + "]";
    }

}
