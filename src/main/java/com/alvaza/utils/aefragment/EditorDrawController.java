/*
 * Holds one editor session's scenes, video objects and reverb settings, and serves as the editor's
 * draw callback. onDraw sends frames that belong to a timeline clip through a reused intent to the
 * shared ExtraDrawDispatcher and returns its result. Other frames go to the registered
 * ExtraDrawFrameListener, or return 0 when none is set. bind supplies the playback view that
 * render and renderGroup need, so until it is called they do nothing. reset releases the video
 * objects, resets the reverb and each scene's media, then empties both lists.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhancePlaybackView;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.Playable;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.listener.ExtraDrawFrameListener;
import com.alvaza.models.ExtraDrawFrame;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.internal.ExtraDrawIntent;
import com.alvaza.models.internal.MusicReverbConfig;

import java.util.ArrayList;
import java.util.List;

public class EditorDrawController implements EnhanceVideoEditor.DrawListener {

    private final MusicReverbConfig reverbConfig;
    private final List<Scene> scenes;
    private final VirtualVideo virtualVideo;
    private EnhancePlaybackView playbackView;
    private VirtualVideoView videoView;
    /**
     * Created on the first clip frame and reused by every later clip frame, so its fields are
     * overwritten on each call.
     */
    private ExtraDrawIntent drawIntent;
    private CustomDrawM customDraw;
    /**
     * Exposed directly by getVideoObjects; reset releases every entry before clearing the list.
     */
    private final List<VideoObject> videoObjects;
    private ExtraDrawFrameListener drawListener;

    public EditorDrawController(VirtualVideo virtualVideo) {
        this.virtualVideo = virtualVideo;
        reverbConfig = new MusicReverbConfig();
        videoObjects = new ArrayList<>();
        scenes = new ArrayList<>();
    }

    public void reset() {
        for (VideoObject vos : videoObjects) {
            vos.release();
        }

        videoObjects.clear();
        reverbConfig.reset();
        for (Scene scene : scenes) {
            for (MediaObject mo : scene.getAllMedia()) {
                mo.getInternalObj().reset();
            }
        }
        scenes.clear();
    }

    @Override
    public long onDraw(TimelineM clip, long time, ExtraDrawFrame ed, Object object) {
        if (clip != null) {
            if (drawIntent == null) {
                drawIntent = new ExtraDrawIntent();
            }
            drawIntent.setup(clip, ed);
            drawIntent.time = time;
            ExtraDrawDispatcher.getInstance().dispatch((drawIntent));
            return drawIntent.result;
        }
        if (drawListener != null) {
            return drawListener.onDrawFrame(ed, time, object);
        }
        return 0;
    }

    /**
     * Synchronized together with bind, so a caller sees the views stored by the latest bind.
     */
    public synchronized VirtualVideoView getVideoView() {
        return videoView;
    }

    /**
     * Pushes one mix factor to every media object of each non-null scene and to every video
     * object, writing only where the value differs.
     */
    public void setOriginalMixFactor(int mixFactor) {
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = scenes.get(i);
            if (scene == null) {
                continue;
            }
            List<MediaObject> objects = scene.getAllMedia();
            if (objects.size() == 0) {
                continue;
            }
            int objectCount = objects.size();
            for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
                MediaObject mediaObject = objects.get(objectIndex);
                if (mediaObject.getMixFactor() != mixFactor) {
                    mediaObject.setMixFactor(mixFactor);
                }
            }
        }

        for (int videoObjectIndex = 0; videoObjectIndex < videoObjects.size(); videoObjectIndex++) {
            VideoObject videoObject = videoObjects.get(videoObjectIndex);
            if (videoObject.getFactor() != mixFactor) {
                videoObject.setFactor(mixFactor);
            }
        }
    }

    public synchronized void bind(VirtualVideoView videoView, EnhancePlaybackView playbackView) {
        this.videoView = videoView;
        this.playbackView = playbackView;
    }

    /**
     * Registers this controller as the playable's draw callback. Extra drawing is enabled only if
     * a frame listener is already set, so a listener set later does not enable it through this
     * call.
     */
    public void bindPlayback(Playable playable) {
        if (playable != null) {
            playable.setExtraDrawListener(this);
            playable.setExtraDrawEnabled(drawListener != null);
        }
    }

    public void setCustomDraw(CustomDrawM customDraw) {
        this.customDraw = customDraw;
    }

    /**
     * Acts only once bind has given a playback view and setCustomDraw a custom draw. It turns on
     * extra and custom drawing on the group before handing it to the view.
     */
    public void render(MGroup mGroup) {

        if (playbackView != null
                && customDraw != null
                && mGroup != null) {
            mGroup.setExtraDrawEnabled(true);
            mGroup.setCustomDrawEnabled(true);
            playbackView.setTransition(mGroup, customDraw, false, true);
        }
    }

    public void setExtraDrawListener(ExtraDrawFrameListener drawListener) {
        this.drawListener = drawListener;
    }

    public synchronized void addScene(Scene scene) {
        scenes.add(scene);
    }

    /**
     * Unlike the overload above, this touches only video objects whose path equals the given one.
     * The path must be non-null, because equals is called on it.
     */
    public void setOriginalMixFactor(String path, int factor) {

        for (int videoObjectIndex = 0; videoObjectIndex < videoObjects.size(); videoObjectIndex++) {
            VideoObject videoObject = videoObjects.get(videoObjectIndex);
            String filterPath = videoObject.getPath();
            if (path.equals(filterPath)) {
                videoObject.setFactor(factor);
            }
        }
    }

    /**
     * Gives every scene the same filter list. An exception from one scene stops the loop, so later
     * scenes keep their old filters.
     */
    public void setFilters(List<VisualFilterConfig> filters) throws InvalidArgumentException {
        int sceneCount = scenes.size();
        for (int sceneIndex = 0; sceneIndex < sceneCount; sceneIndex++) {
            scenes.get(sceneIndex).changeFilterList(filters);
        }
    }


    public List<VideoObject> getVideoObjects() {
        return videoObjects;

    }

    public MusicReverbConfig getMusicReverbConfig() {
        return reverbConfig;
    }

    public void removeScene(Scene scene) {
        scenes.remove(scene);
    }

    /**
     * Returns -1 for null without searching; otherwise returns the first index matched by equals,
     * or -1 when there is no match.
     */
    public int indexOfScene(Scene scene) {
        if (scene == null) {
            return -1;
        }
        return scenes.indexOf(scene);
    }

    /**
     * Returns the backing list itself, so callers' changes affect this controller directly.
     */
    public List<Scene> getScenes() {
        return scenes;
    }

    /**
     * Unlike render, this needs no custom draw and leaves the group's draw flags as they are.
     */
    public void renderGroup(MGroup root) {
        if (playbackView != null
            && root != null) {
            playbackView.setTransition(root, true);
        }
    }

}
