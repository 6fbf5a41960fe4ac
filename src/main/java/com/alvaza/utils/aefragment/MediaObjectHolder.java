package com.alvaza.utils.aefragment;

import android.content.Context;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds media shown over the scenes (picture-in-picture, watermark, end media) and the group
 * built for each of them. Each media is placed on the whole timeline at its own window.
 */
public class MediaObjectHolder {
    private final EditorDrawController drawController;
    private final List<MediaObject> mediaList = new ArrayList<>();
    private final Map<MediaObject, VisualM> visuals = new IdentityHashMap<>();
    private VirtualVideo.Size size;

    public MediaObjectHolder(EditorDrawController drawController) {
        this.drawController = drawController;
    }

    public void add(MediaObject mediaObject) {
        if (mediaObject != null && !mediaList.contains(mediaObject)) {
            mediaList.add(mediaObject);
        }
    }

    /**
     * The media's group also leaves the view the holder's controller is bound to.
     */
    public void remove(MediaObject mediaObject) {
        mediaList.remove(mediaObject);
        VisualM visual = visuals.remove(mediaObject);
        VirtualVideoView view = drawController.getVideoView();
        if (visual != null && view != null) {
            view.remove(visual, false);
        }
    }

    public void reset() {
        mediaList.clear();
        visuals.clear();
    }

    public boolean hasMedia() {
        return !mediaList.isEmpty();
    }

    public MediaObject getMedia() {
        return mediaList.isEmpty() ? null : mediaList.get(0);
    }

    public List<MediaObject> getMediaList() {
        return mediaList;
    }

    public VisualM getVisual(MediaObject mediaObject) {
        return visuals.get(mediaObject);
    }

    /**
     * The group of the first held media that has one: layers placed against the holder go in
     * front of it.
     */
    public VisualM getAnchorVisual() {
        for (MediaObject mediaObject : mediaList) {
            VisualM visual = visuals.get(mediaObject);
            if (visual != null) {
                return visual;
            }
        }
        return null;
    }

    /**
     * Builds a group for every held media at the output size, dropping the earlier ones.
     */
    public List<VisualM> buildVisuals(Context context, VirtualVideo.Size size, boolean isSnapshot) {
        this.size = size;
        visuals.clear();
        List<VisualM> result = new ArrayList<>();
        for (MediaObject mediaObject : mediaList) {
            MGroup group = createGroup(mediaObject, 0);
            if (group != null) {
                visuals.put(mediaObject, group);
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Adds the media when it is new and (re)builds its group in the bound view: an existing
     * group is replaced in place, a new one goes against anchor. Mix mode 1 blends the media
     * over what is under it.
     */
    public void update(MediaObject mediaObject, VisualM anchor, boolean flush, int mixMode, boolean editMode) {
        add(mediaObject);
        VirtualVideoView view = drawController.getVideoView();
        if (view == null || size == null) {
            return;
        }
        MGroup group = createGroup(mediaObject, mixMode);
        if (group == null) {
            return;
        }
        VisualM old = visuals.put(mediaObject, group);
        if (old != null) {
            view.insert(group, old, flush, false);
            view.remove(old, flush);
        } else {
            view.insert(group, anchor, flush, false);
        }
    }

    private MGroup createGroup(MediaObject mediaObject, int mixMode) {
        MGroup group = MediaGroupFactory.create(0, Float.MAX_VALUE / 2, mediaObject, size, null);
        if (group != null) {
            MediaHelper.applyAlphaToGroup(mediaObject, group);
            if (mixMode == 1) {
                group.setBlendEnabled(true);
            }
        }
        return group;
    }
}
