package com.dalrivio.publik.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.models.Scene;
import com.dalrivio.publik.listener.DismissListener;

import java.util.List;

/**
 * Takes the timeline thumbnails from one VirtualVideo holding the edit's scenes.
 */
public class FrameExtractor {

    private static FrameExtractor instance;

    public static synchronized FrameExtractor getInstance() {
        if (instance == null) {
            instance = new FrameExtractor();
        }
        return instance;
    }

    private VirtualVideo mVideo;

    private FrameExtractor() {
    }

    /**
     * Uses a video the screen has built already.
     */
    public synchronized void setVirtualVideo(VirtualVideo video) {
        mVideo = video;
    }

    /**
     * Builds a video of the scenes on a pool thread; the listener is called on the main thread
     * when it is ready.
     */
    public void loadScenes(Context context, final List<Scene> scenes, final DismissListener listener) {
        ThreadPoolUtils.execute(new ThreadPoolUtils.ThreadPoolRunnable() {
            @Override
            public void onBackground() {
                VirtualVideo video = new VirtualVideo();
                if (scenes != null) {
                    for (Scene scene : scenes) {
                        video.addScene(scene);
                    }
                }
                synchronized (FrameExtractor.this) {
                    mVideo = video;
                }
            }

            @Override
            public void onEnd() {
                super.onEnd();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * Draws the frame at time (ms) into bitmap; false when there is no video or no frame.
     */
    public boolean extractFrame(Context context, int time, Bitmap bitmap, boolean forComposite) {
        VirtualVideo video;
        synchronized (this) {
            video = mVideo;
        }
        return video != null && bitmap != null
                && video.getSnapshot(context, time / 1000f, bitmap, forComposite);
    }
}
