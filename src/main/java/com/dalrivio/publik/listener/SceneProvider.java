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
}
