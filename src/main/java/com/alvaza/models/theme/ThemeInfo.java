/*
 * Holds a parsed theme and flattens it into one list of timeline objects for the editor.
 * toMediaObjects asks each video, title, track, effect and music entry for its object, in that
 * order, and gives negative z-orders to enabled videos and mode-0 titles. Tracks and effects read
 * the theme's start and end offsets and its effect list back through this object. The list getters
 * create empty lists on first use so callers can add to them, while toMediaObjects checks each
 * field for null instead.
 */
package com.alvaza.models.theme;

import android.util.Log;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.TimelineM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeInfo {
    private String name;
    private long duration;
    private String themeKey;
    private ArrayList<ThemeVideoInfo> videos;
    private ArrayList<ThemeMusicInfo> musics;
    private ArrayList<ThemeTitleInfo> titles;
    private ArrayList<ThemeTrackInfo> tracks;
    private ArrayList<ThemeEffectInfo> effects;
    private int frameRate = 30;
    private int startOffset;
    private int endOffset;

    private String directory;
    private String iconPath;
    private ArrayList<String> resourcePaths;

    public List<ThemeEffectInfo> getEffects() {
        if (effects == null) {
            effects = new ArrayList<ThemeEffectInfo>();
        }
        return effects;
    }

    public String getName() {
        return name;
    }

    public List<ThemeTitleInfo> getTitles() {
        if (titles == null) {
            titles = new ArrayList<ThemeTitleInfo>();
        }
        return titles;
    }

    public List<ThemeTrackInfo> getTracks() {
        if (tracks == null) {
            tracks = new ArrayList<ThemeTrackInfo>();
        }
        return tracks;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Returns a new list; entries whose conversion yields null are logged and dropped, except
     * music, which is dropped without a log. filterWithMask selects toMediaObjectWithMask for
     * effects, and isParallel mutes the music.
     */
    public ArrayList<TimelineM> toMediaObjects(boolean filterWithMask, boolean isParallel) {
        ArrayList<TimelineM> tempMc = new ArrayList<TimelineM>();
        if (videos != null) {
            // Counts the enabled videos first so the first enabled one gets the lowest z-order:
            // three enabled videos get -3, -2 and -1 in list order.
            int zOrder = 0;
            for (ThemeVideoInfo video : videos) {
                if (video.isEnabled()) {
                    zOrder++;
                }
            }

            for (ThemeVideoInfo video : videos) {
                TimelineM mediaClip = video.toMediaObject();
                if (mediaClip != null) {
                    if (video.isEnabled()) {
                        mediaClip.setZOrder(-zOrder);
                        zOrder--;
                    }
                    // Trim-enabled videos are converted and may get a z-order, but they are not
                    // added to the result.
                    if (video.isTrimEnabled())
                        continue;
                    tempMc.add(mediaClip);
                } else {
                    Log.e("ThemeInfo",
                            "Theme image video:" + video.toString()
                                    + ",toMediaObjects failed");
                }
            }
        }
        if (titles != null) {

            // Mode-0 titles are ordered the same way; titles in other modes get no z-order here.
            int zOrder = 0;
            for (ThemeTitleInfo title : titles) {
                if (title.getMode() == 0)
                    zOrder++;
            }

            for (ThemeTitleInfo title : titles) {
                TimelineM clip = title.toMediaObject();
                if (clip != null) {
                    if (title.getMode() == 0) {
                        clip.setZOrder(-zOrder);
                        zOrder--;
                    }
                    tempMc.add(clip);
                } else {
                    Log.e("ThemeInfo",
                            "Theme title:" + title.toString()
                                    + ",toMediaObjects failed");
                }
            }
        }
        if (tracks != null && tracks.size() > 0) {
            for (ThemeTrackInfo track : tracks) {
                // getAnimations returns null for a track with no keyframes, and such a track is
                // skipped.
                List<TimelineM> trackClips = track.getAnimations(this);
                if (trackClips != null) {
                    tempMc.addAll(trackClips);
                }
            }
        }
        if (effects != null) {
            TimelineM mediaClip = null;
            for (ThemeEffectInfo effect : effects) {
                // Built-in effects produce no object of their own; ThemeTrackInfo reads the gray
                // flag of the first one instead.
                if ("buildin".equalsIgnoreCase(effect.getFilterType())) {
                    continue;
                } else {
                    if (filterWithMask)
                        mediaClip = effect.toMediaObjectWithMask(this);
                    else
                        mediaClip = effect.toMediaObject(this);
                }
                if (mediaClip != null) {
                    tempMc.add(mediaClip);
                } else {
                    Log.e("ThemeInfo", "Theme effect:" + effect
                            + ",toMediaObjects failed");
                }
            }
        }
        if (musics != null && musics.size() > 0) {
            TimelineM mediaClip = null;
            for (ThemeMusicInfo music : musics) {
                mediaClip = music.toMediaObject(this);
                if (mediaClip != null) {
                    if (mediaClip instanceof AudioObject) {
                        AudioObject audioObject = (AudioObject) mediaClip;
                        // Replaces the volume of 50 that ThemeMusicInfo sets: 0 when parallel, 100
                        // otherwise.
                        audioObject.setVolume(isParallel ? 0 : 100);
                    }
                    tempMc.add(mediaClip);
                }
            }
        }
        return tempMc;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setThemeKey(String themeKey) {
        this.themeKey = themeKey;
    }

    public void setResourcePaths(ArrayList<String> resourcePaths) {
        this.resourcePaths = resourcePaths;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public List<ThemeMusicInfo> getMusics() {
        if (musics == null) {
            musics = new ArrayList<ThemeMusicInfo>();
        }
        return this.musics;
    }

    public String getIconPath() {
        // Built lazily from the directory and cached; setDirectory clears the cache so the next
        // call builds it again.
        if (iconPath == null) {
            iconPath = new File(getDirectory(), "icon.png").getAbsolutePath();
        }
        return iconPath;
    }

    public String getDirectory() {
        return directory;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public ArrayList<ThemeVideoInfo> getVideos() {
        if (videos == null) {
            videos = new ArrayList<ThemeVideoInfo>();
        }
        return videos;
    }

    public String getThemeKey() {
        return themeKey;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getResourcePaths() {
        return resourcePaths;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setDirectory(String value) {
        this.directory = value;
        this.iconPath = null;
    }
}
