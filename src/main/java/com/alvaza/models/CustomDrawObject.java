package com.alvaza.models;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.utils.aefragment.EditorDrawController;
import com.alvaza.utils.aefragment.MediaGroupFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义绘制: draws its own content on a {@link CanvasObject} while the timeline is between
 * timelineFrom and timelineTo (seconds). Media objects added to it are built into groups the
 * canvas can draw with {@link CanvasObject#drawMediaObject}.
 */
public abstract class CustomDrawObject {
    private float mTimelineFrom;
    private float mTimelineTo;
    private final List<MediaObject> mMediaList = new ArrayList<>();
    private final List<MGroup> mMGroupList = new ArrayList<>();
    private final List<AudioObject> mOriginalAudios = new ArrayList<>();
    private CanvasObject mCanvasObject;
    private EditorDrawController mDrawController;

    /**
     * @param timelineFrom 开始时间(秒)
     * @param timelineTo   结束时间(秒)
     */
    public CustomDrawObject(float timelineFrom, float timelineTo) {
        mTimelineFrom = timelineFrom;
        mTimelineTo = timelineTo;
    }

    /**
     * Draws the content at time (seconds on the timeline).
     */
    public abstract void draw(CanvasObject canvas, float time);

    /**
     * Returns a copy for another VirtualVideo, or null when the object can't be copied (the
     * default); subclasses that can be copied override it.
     */
    public CustomDrawObject copy() {
        return null;
    }

    public float getTimelineFrom() {
        return mTimelineFrom;
    }

    public float getTimelineTo() {
        return mTimelineTo;
    }

    /**
     * 时长(秒)
     */
    public float getDuration() {
        return mTimelineTo - mTimelineFrom;
    }

    /**
     * Builds a group for every media object at the output size, collecting their groups and the
     * audio of those with sound. Earlier groups are dropped.
     */
    public void fixMediaList(VirtualVideo.Size size) {
        mMGroupList.clear();
        mOriginalAudios.clear();
        for (MediaObject mediaObject : mMediaList) {
            MGroup group = MediaGroupFactory.create(mTimelineFrom, getDuration(), mediaObject, size,
                    mOriginalAudios);
            if (group != null) {
                mMGroupList.add(group);
            }
        }
    }

    public List<MGroup> getMGroupList() {
        return mMGroupList;
    }

    public List<AudioObject> getOriginalAudios() {
        return mOriginalAudios;
    }

    /**
     * Binds the canvas and the controller this object is drawn with; nulls unbind.
     */
    public void bindCanvasObjectInternal(CanvasObject canvasObject, EditorDrawController drawController) {
        mCanvasObject = canvasObject;
        mDrawController = drawController;
    }
}
