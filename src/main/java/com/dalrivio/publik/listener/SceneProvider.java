package com.dalrivio.publik.listener;

import com.alvaza.models.Scene;

import java.util.List;

/**
 * 场景提供者
 */
public interface SceneProvider {
    /**
     * Returns the full scene list; getScene yields a single scene.
     */
    List<Scene> getScenes();

    Scene getScene();
    int getSceneCount();

    /**
     * The player position in ms.
     */
    int getCurrentPosition();

    /**
     * The scene list under the name some screens give it: the same list as getScenes.
     */
    default List<Scene> getSceneList() {
        return getScenes();
    }
}
