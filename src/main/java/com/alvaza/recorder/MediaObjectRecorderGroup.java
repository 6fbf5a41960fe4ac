/*
 * Caches one MediaObjectEx control per MediaObject through EffectGroupBase, with a flag that
 * decides whether newly created controls include audio.
 */
package com.alvaza.recorder;

import com.alvaza.models.MediaObject;
import com.alvaza.recorder.api.RecorderMediaObjectCtrl;

import java.io.IOException;

public class MediaObjectRecorderGroup extends EffectGroupBase<MediaObject, MediaObjectEx, RecorderMediaObjectCtrl> {

    private boolean withAudio;

    MediaObjectRecorderGroup(RecorderPreviewUtil previewUtil) {
        super(previewUtil);
    }

    @Override
    protected RecorderMediaObjectCtrl createControl(MediaObject object) throws IOException {
        return new MediaObjectEx(previewUtil, object, withAudio);
    }

    RecorderMediaObjectCtrl getOrCreate(MediaObject object, boolean withAudio) {
        // The flag is read by createControl, so it only affects objects not yet cached; a cached
        // control is returned whatever withAudio is.
        this.withAudio = withAudio;
        return getOrCreate(object);
    }

     boolean clear() {
        return releaseAll();
    }

     boolean removeMediaObject(MediaObject mediaObject) {
        return removeObject(mediaObject);
    }

}
