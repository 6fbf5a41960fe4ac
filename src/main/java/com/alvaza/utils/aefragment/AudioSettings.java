/*
 * Copies a media's sound settings onto its engine audio or video object. Both apply methods pick
 * the filter type the same way: the media's own type first, then the reverb config's. The
 * custom-type parameters are taken from that same source through AudioObjectFactory. Only the
 * audio route also sets fades and noise level.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.internal.MusicReverbConfig;
import com.alvaza.utils.MiscUtils;

/**
 * Gives the audio of a media its fades, noise suppression and sound filter. The media's own
 * filter wins; without one the editor-wide filter in the reverb config is used.
 */
class AudioSettings {

    static void apply(AudioObject audio, MediaObject obj, MusicReverbConfig reverbConfig) {
        // Fade times are stored in seconds on the media and given to the engine in ms.
        audio.setFade(MiscUtils.s2ms(obj.getAudioFadeIn()), MiscUtils.s2ms(obj.getAudioFadeOut()));
        audio.setNsLevel((byte) obj.getMusicNsLevel());
        MusicFilterType type = filterType(obj, reverbConfig);
        // With no type on the media and no config, the filter is left untouched.
        if (type != null) {
            audio.setFilter(type.ordinal(), filterParams(type, obj, reverbConfig));
        }
    }

    /**
     * Video objects get only the filter here; fades and noise level are not touched.
     */
    static void apply(VideoObject video, MediaObject obj, MusicReverbConfig reverbConfig) {
        MusicFilterType type = filterType(obj, reverbConfig);
        if (type != null) {
            video.setFilter(type.ordinal(), filterParams(type, obj, reverbConfig));
        }
    }

    private static MusicFilterType filterType(MediaObject obj, MusicReverbConfig reverbConfig) {
        if (obj.getMusicFilterType() != null) {
            return obj.getMusicFilterType();
        }
        return reverbConfig != null ? reverbConfig.getFilterType() : null;
    }

    /**
     * Only the custom filter carries parameters.
     */
    private static AudioObject.FilterParams filterParams(MusicFilterType type, MediaObject obj,
                                                         MusicReverbConfig reverbConfig) {
        if (type != MusicFilterType.MUSIC_FILTER_CUSTOM) {
            return null;
        }
        // Parameters come from the same source as the type, so a media's own custom type uses its
        // pitch, echo and reverb values.
        if (obj.getMusicFilterType() != null) {
            return AudioObjectFactory.create(obj.getPitch(), obj.getEchoParam(), obj.getReverbParam());
        }
        // Reached only when the type came from reverbConfig, so the config is non-null here.
        return AudioObjectFactory.create(reverbConfig);
    }
}
