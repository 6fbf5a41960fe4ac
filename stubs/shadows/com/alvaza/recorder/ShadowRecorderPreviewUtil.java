// Robolectric shadow standing in for the native preview compositor behind
// com.alvaza.recorder.RecorderPreviewUtil (the engine's .so is not built here). It keeps the layers
// and size the Java side sends and counts frames; it composes nothing. The camera layer is given a
// plain SurfaceTexture as its target, as the compositor does.
package com.alvaza.recorder;

import android.graphics.SurfaceTexture;

import com.alvaza.internal.editor.TextureSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(value = RecorderPreviewUtil.class, isInAndroidSdk = false)
public class ShadowRecorderPreviewUtil {
    @RealObject
    private RecorderPreviewUtil realUtil;
    private final List<Object> layers = new ArrayList<>();
    private int width;
    private int height;
    private int frames;
    private long lastFrameTime = -1;
    private int nextTexture = 1;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object ref, Object surfaceRegistryEditor) {
        ReflectionHelpers.setField(realUtil, "m_lNativeContext", 1L);
    }

    /**
     * 1/0 apply a layer (the camera layer gets a texture target), 1/1 attach (null: attached),
     * 2 size, 3 layer scale, 4 track data, 5/6 frame begin and end.
     */
    @Implementation
    protected Object native_applyFeature(int feature, int type, int val, Object obj) {
        switch (feature) {
            case 1:
                if (!layers.contains(obj)) {
                    layers.add(obj);
                }
                if (type == 0) {
                    final SurfaceTexture texture = new SurfaceTexture(nextTexture++);
                    return new TextureSource() {
                        @Override
                        public SurfaceTexture getSurfaceTexture() {
                            return texture;
                        }
                    };
                }
                return null;
            case 2:
                width = type;
                height = val;
                return null;
            default:
                return null;
        }
    }

    @Implementation
    protected int native_setPreviewFrames(Object[] frames, long time) {
        this.frames++;
        lastFrameTime = time;
        return frames != null ? frames.length : 0;
    }

    @Implementation
    protected void native_release() {
        layers.clear();
    }
}
