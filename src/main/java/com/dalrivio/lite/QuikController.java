/*
 * Extends MusicEditorHost to expose a QuikHandler, take its callback, and get and set a float
 * level.
 */
package com.dalrivio.lite;

import com.dalrivio.lite.quik.QuikHandler;

public interface QuikController extends MusicEditorHost {

    /**
     * 获取当前的 QuikHandler 实例.
     */
    QuikHandler getQuikHandler();

    void setCallback(QuikHandler.Callback callback);

    float getLevel();

    void setLevel(float level);
}
