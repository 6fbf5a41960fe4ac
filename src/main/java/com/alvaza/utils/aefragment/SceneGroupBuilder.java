/*
 * Builds the group for one scene through the video's helper. It completes the group with a bound
 * image, a background object placed first and the puzzle flag. The remaining methods pass add,
 * swap and remove requests straight to the playback view and return its result. createGroup
 * returns null until setVirtualVideo has been called, and fill reads the video's session lists as
 * well.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.EnhancePlaybackView;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualTransition;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.ExtScene;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class SceneGroupBuilder {
    private String tag = "ExtVirtualVideoView";

    private VirtualVideo virtualVideo;
    private final VirtualVideoView videoView;
    private EnhancePlaybackView playbackView;

    public SceneGroupBuilder(VirtualVideoView videoView, EnhancePlaybackView playbackView) {
        this.videoView = videoView;
        this.playbackView = playbackView;
    }

    /**
     * Uses only the first visual the helper builds, cast to MGroup. A null scene, a missing video
     * or a negative position returns null.
     */
    public MGroup createGroup(Scene scene, int position, boolean isPuzzle) {
        if (scene != null && virtualVideo != null && position >= 0) {
            List<VisualM> list1 = new ArrayList<>();
            virtualVideo.helper.buildScene(scene, 0, false, 0, list1);
            MGroup mGroup = (MGroup) list1.get(0);


            fill(scene, mGroup, isPuzzle);
            return mGroup;
        }
        return null;
    }

    public void setVirtualVideo(VirtualVideo virtualVideo) {
        this.virtualVideo = virtualVideo;
    }

    /**
     * The scene's bound image is set on the group and released only after the background object
     * has been built and inserted.
     */
    public void fill(Scene scene, MGroup group, boolean isPuzzle) {
        if (group == null) {
            return;
        }
        int time = MiscUtils.s2ms(scene.getDuration());
        ExtScene es = scene.getExtScene();
        ImageObject v = es.getBindImageObject();
        if (v != null) {
            group.setBindImageObject(v);
        }
        ImageObject bgImp = es.createBGColorImageObject(false, 0, time, es.getSceneRect(), scene.getPermutationMode(), virtualVideo.getExtVirtualVideo().getVideoObjects(), virtualVideo.getExtVirtualVideo().getMusicReverbConfig());
        if (bgImp != null) {
            // Inserting before child 0 puts the background beneath the scene's existing content.
            group.insertBefore(bgImp, group.getChild(0));
        }

        group.setPuzzleMode(isPuzzle);
        if (v != null) {
            v.release();
        }
    }

    public boolean addTransition(VisualTransition v, boolean flush) {
        return playbackView.setTransition(v, flush);
    }

    public boolean swapVisuals(VisualM cur, VisualM next, boolean anim, boolean flush) {
        return playbackView.setTransition(cur, next, anim, flush);
    }

    public boolean addVisual(VisualM visual, boolean flush) {
        return playbackView.setTransition(visual, flush);
    }


    /**
     * Releases the transition in finally, so it is released even when clearing throws or returns
     * false.
     */
    public boolean removeTransition(VisualTransition transition, boolean flush) {
        try {
            return playbackView.clearTransition(transition, flush);
        } finally {
            transition.release();
        }
    }
}
