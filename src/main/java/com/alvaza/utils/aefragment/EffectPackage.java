package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;

import java.util.List;

/**
 * Speed effects that re-cut a media's video objects, and the helpers they share.
 */
class EffectPackage {

    interface Effect {
        /**
         * Re-cuts visualMS for an effect from start to end (seconds, relative to the media) and
         * returns the list; source is the media whose objects are bound, placed at startTime.
         */
        List<VisualM> apply(MediaObject source, float startTime, List<VisualM> visualMS, float start,
                            float end, Object... extras);
    }

    /**
     * The first video object in the list, or null.
     */
    static VideoObject firstVideo(List<VisualM> visualMS) {
        if (visualMS == null) {
            return null;
        }
        for (VisualM visualM : visualMS) {
            if (visualM instanceof VideoObject) {
                return (VideoObject) visualM;
            }
        }
        return null;
    }

    static VideoObject duplicate(VideoObject video) {
        return new VideoObject(video);
    }
}
