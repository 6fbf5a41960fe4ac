/*
 * Gives effect-editing code the player view, the video, the current effect list and the media
 * object. It can also insert effects at a selection index, update or replace the list, and refresh
 * the preview.
 */
package com.dalrivio.publik.listener;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;

import java.util.ArrayList;

public interface EffectEditorCallback {
    VirtualVideoView getVideoView();

    VirtualVideo getVideo();

    ArrayList<EffectInfo> getEffects();

    void insertEffects(ArrayList<EffectInfo> list, int selection);

    void updateEffects(ArrayList<EffectInfo> list);

    void setEffects(ArrayList<EffectInfo> effectInfoList);

    void refreshPreview();

    MediaObject getMediaObject();

}
