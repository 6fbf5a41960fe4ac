/*
 * Converts Music and the sound-filter models into engine AudioObject and FilterParams values.
 * createAudioObject lets the editor make a clip from the music file and, when that clip is audio,
 * copies its trims, timeline, fades, volume, speed, noise level and filter onto it, turning
 * seconds into ms. Each way of building filter parameters ends in createFilterParams, which
 * converts the echo and reverb option arrays element by element through toOptions. AudioSettings
 * and EditorHelper both take their custom filter parameters from here.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.Music;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.internal.MusicReverbConfig;
import com.alvaza.utils.MiscUtils;

/**
 * Makes the engine's audio objects and sound-filter parameters from the public models.
 */
public class AudioObjectFactory {

    /**
     * Null when the music's file gives no audio. Times go from seconds to ms; an empty trim or
     * timeline range is left unset.
     */
    public static AudioObject createAudioObject(Music music) {
        if (music == null) {
            return null;
        }
        // The editor chooses the clip type from the file; a null clip, or any clip that is not an
        // AudioObject, yields null.
        Clip clip = EnhanceVideoEditor.createClip(null, music.getMusicPath(), true);
        if (!(clip instanceof AudioObject)) {
            return null;
        }
        AudioObject audio = (AudioObject) clip;
        // A trim is set only when start is before end, so a range such as 0..0 leaves the clip's
        // own trim in place.
        if (music.getTrimStart() < music.getTrimEnd()) {
            audio.setTrim(MiscUtils.s2ms(music.getTrimStart()), MiscUtils.s2ms(music.getTrimEnd()));
        }
        if (music.getTimelineStart() < music.getTimelineEnd()) {
            audio.setTimeline(MiscUtils.s2ms(music.getTimelineStart()), MiscUtils.s2ms(music.getTimelineEnd()));
        }
        // Fades are always set, so zero fade times overwrite any fades the clip already had.
        audio.setFade(MiscUtils.s2ms(music.getFadeInTime()), MiscUtils.s2ms(music.getFadeOutTime()));
        audio.setVolume(music.getMixFactor());
        audio.setSpeed(music.getSpeed(), music.getSpeedHoldPitch());
        audio.setSpeedCurve(music.getSpeedCurvePoints());
        // The level is narrowed to a byte, so values outside -128..127 wrap around.
        audio.setNsLevel((byte) music.getMusicNsLevel());
        MusicFilterType filterType = music.getMusicFilter();
        if (filterType != null) {
            // The engine gets the enum ordinal as the filter id, so reordering MusicFilterType
            // constants changes what the engine receives. Only the custom type gets parameters;
            // the others pass null.
            audio.setFilter(filterType.ordinal(), filterType == MusicFilterType.MUSIC_FILTER_CUSTOM
                    ? createFilterParams(music.getPitch(), music.getEchoParam(), music.getReverbParam()) : null);
        }
        return audio;
    }

    /**
     * Custom filter parameters: the pitch (0..1, 0.5 unchanged), echo and reverb options.
     */
    public static AudioObject.FilterParams createFilterParams(float pitch,
                                                              MusicFilterType.MusicReverbOption[] echo,
                                                              MusicFilterType.MusicReverbOption[] reverb) {
        // Null option arrays stay null in the parameters.
        return new AudioObject.FilterParams(pitch, toOptions(echo), toOptions(reverb));
    }

    /**
     * Same result as createFilterParams with the same arguments.
     */
    public static AudioObject.FilterParams createFilterConfig(float pitch,
                                                              MusicFilterType.MusicReverbOption[] echo,
                                                              MusicFilterType.MusicReverbOption[] reverb) {
        return createFilterParams(pitch, echo, reverb);
    }

    /**
     * Same result as createFilterParams with the same arguments.
     */
    public static AudioObject.FilterParams create(float pitch,
                                                  MusicFilterType.MusicReverbOption[] echo,
                                                  MusicFilterType.MusicReverbOption[] reverb) {
        return createFilterParams(pitch, echo, reverb);
    }

    /**
     * From the editor-wide custom filter: its wet level and its two option sets.
     */
    public static AudioObject.FilterParams create(MusicReverbConfig config) {
        // A missing config gives null parameters, so the filter is set without parameters.
        if (config == null) {
            return null;
        }
        // The wet level goes into the first (pitch) slot, the reverb options into the echo slot,
        // and the extra options into the reverb slot.
        return createFilterParams(config.getWetLevel(), config.getReverbOptions(), config.getExtraReverbOptions());
    }

    private static AudioObject.FilterParams.ReverbOption[] toOptions(MusicFilterType.MusicReverbOption[] options) {
        if (options == null) {
            return null;
        }
        AudioObject.FilterParams.ReverbOption[] result = new AudioObject.FilterParams.ReverbOption[options.length];
        for (int i = 0; i < options.length; i++) {
            // Null entries stay null at the same index, so the result always has the input's
            // length and order.
            result[i] = options[i] != null ? options[i].toReverOption() : null;
        }
        return result;
    }
}
