// Robolectric shadow standing in for the native GL renderer behind
// com.alvaza.internal.editor.SurfaceRenderer (the engine's .so is not built here). It keeps the render
// size and parameters the Java side hands over and counts frames; it draws nothing, and every frame
// is reported as drawn without content (0), so the dirty flag stays set.
package com.alvaza.internal.editor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(value = SurfaceRenderer.class, isInAndroidSdk = false)
public class ShadowSurfaceRenderer {
    @RealObject
    private SurfaceRenderer realRenderer;
    private boolean initialized;
    private int width;
    private int height;
    private int viewportWidth;
    private int viewportHeight;
    private final Map<Integer, Integer> params = new HashMap<>();
    private int frames;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object extras) {
        ReflectionHelpers.setField(realRenderer, "m_lNativeContext", 1L);
    }

    @Implementation
    protected void native_finalize() {
    }

    @Implementation
    protected void native_release() {
        initialized = false;
        ReflectionHelpers.setField(realRenderer, "m_lNativeContext", 0L);
    }

    @Implementation
    protected void native_reset() {
        frames = 0;
    }

    @Implementation
    protected void native_viewDestroyed() {
        initialized = false;
    }

    /**
     * 0 init; 1 render size; 2 viewport; 3 parameter (3 border colour, 4 background colour).
     */
    @Implementation
    protected void native_initRenderer(int type, int arg1, int arg2) {
        switch (type) {
            case 0:
                initialized = true;
                break;
            case 1:
                width = arg1;
                height = arg2;
                break;
            case 2:
                viewportWidth = arg1;
                viewportHeight = arg2;
                break;
            case 3:
                params.put(arg1, arg2);
                break;
            default:
                break;
        }
    }

    @Implementation
    protected long native_renderFrame(int flags) {
        frames++;
        return 0;
    }
}
