package com.dalrivio.publik.listener;

import com.alvaza.models.Scene;

import java.util.List;

/**
 * 场景提供者
 */
public interface SceneProvider {
    /**
     * Returns the full scene list; getScene yields a single scene.
     * A screen implements the list under one of its two names, getScenes or getSceneList.
     */
    default List<Scene> getScenes() {
        return getSceneList();
    }

    default List<Scene> getSceneList() {
        return getScenes();
    }

    /**
     * Null on screens without a current scene.
     */
    default Scene getScene() {
        return null;
    }

    /**
     * The player position in ms (the editor's name for getCurrentPosition).
     */
    default int getSceneCount() {
        return getCurrentPosition();
    }

    int getCurrentPosition();
}
