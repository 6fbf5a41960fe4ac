package com.alvaza.utils.aefragment;

import android.content.Context;

import com.alvaza.VirtualVideo;
import com.alvaza.models.internal.FragTimeLineInfo;

/**
 * Readies an AE fragment for drawing on its own (the recorder's fragment layers): its player is
 * made and its layer segments are handed to it. There is no scene media to bind.
 */
public class AEFragmentLoader {

    /**
     * size is the output size, or null for the fragment's own size.
     */
    public void load(Context context, FragTimeLineInfo timeline, boolean readFromAssets, VirtualVideo.Size size) {
        timeline.initPlayer(context, readFromAssets);
        timeline.applySegments();
    }
}
