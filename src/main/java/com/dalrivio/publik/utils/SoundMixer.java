package com.dalrivio.publik.utils;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MusicFilterType;

import java.util.List;

/**
 * Puts the edit's sound into a video: the background music at its volume, the other audio, the
 * volume of the media's own sound and the sound effect with its pitch.
 */
public class SoundMixer {

    public static void applyMusic(VirtualVideo video, Music music, List<Music> others, int musicFactor, EditParams params) {
        if (video == null) {
            return;
        }
        if (music != null) {
            try {
                music.setMixFactor(musicFactor);
                video.addMusic(music);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        if (others != null) {
            for (Music other : others) {
                if (other != null) {
                    try {
                        video.addMusic(other);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (params != null) {
            video.setOriginalMixFactor(params.isMediaMute() ? 0 : params.getFactor());
            video.setMusicFilter(MusicFilterType.valueOf(params.getSoundEffectId()), params.getMusicPitch());
        }
    }
}
