package com.alvaza.utils.aefragment;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;

import java.util.List;

/**
 * Adds, removes and rebuilds single scenes of a built view without building it again. visuals
 * holds the built scene visuals in scene order.
 */
public class SceneUpdater {
    private final VirtualVideo virtualVideo;
    private final VirtualVideoView render;
    private final List<VisualM> visuals;
    private final SceneGroupBuilder groupBuilder;

    public SceneUpdater(VirtualVideo virtualVideo, VirtualVideoView render, List<VisualM> visuals,
                        SceneGroupBuilder groupBuilder) {
        this.virtualVideo = virtualVideo;
        this.render = render;
        this.visuals = visuals;
        this.groupBuilder = groupBuilder;
        groupBuilder.setVirtualVideo(virtualVideo);
    }

    /**
     * An index out of range appends the scene.
     */
    public boolean addScene(Scene scene, int index, boolean autoRefresh) {
        if (scene == null) {
            return false;
        }
        List<Scene> scenes = virtualVideo.getExtVirtualVideo().getScenes();
        if (index < 0 || index > scenes.size()) {
            index = scenes.size();
        }
        scenes.add(index, scene);
        MGroup group = groupBuilder.createGroup(scene, index, isPuzzle(scene));
        if (group == null) {
            scenes.remove(scene);
            return false;
        }
        visuals.add(Math.min(index, visuals.size()), group);
        return groupBuilder.addVisual(group, autoRefresh);
    }

    public boolean removeScene(Scene scene, boolean flush) {
        EditorDrawController controller = virtualVideo.getExtVirtualVideo();
        int index = controller.indexOfScene(scene);
        if (index < 0) {
            return false;
        }
        controller.removeScene(scene);
        if (index < visuals.size()) {
            render.remove(visuals.remove(index), flush);
        }
        return true;
    }

    /**
     * The scene's visual is rebuilt and swapped in; newSequence animates the swap.
     */
    public boolean updateScene(Scene scene, boolean newSequence) {
        int index = virtualVideo.getExtVirtualVideo().indexOfScene(scene);
        if (index < 0 || index >= visuals.size()) {
            return false;
        }
        MGroup group = groupBuilder.createGroup(scene, index, isPuzzle(scene));
        if (group == null) {
            return false;
        }
        VisualM old = visuals.set(index, group);
        return groupBuilder.swapVisuals(old, group, newSequence, true);
    }

    /**
     * Scenes in combination mode lay their media out like a puzzle.
     */
    private boolean isPuzzle(Scene scene) {
        return scene.getPermutationMode() == PermutationMode.COMBINATION_MODE;
    }
}
