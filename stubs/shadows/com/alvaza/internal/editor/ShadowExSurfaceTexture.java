// Robolectric shadow standing in for the native side of com.alvaza.internal.editor.ExSurfaceTexture
// (the engine's .so is not built here). It keeps the last transform matrix handed over; nothing
// samples the texture.
package com.alvaza.internal.editor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ExSurfaceTexture.class, isInAndroidSdk = false)
public class ShadowExSurfaceTexture {
    @RealObject
    private ExSurfaceTexture realTexture;
    private float[] transformMatrix;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakThis) {
        ReflectionHelpers.setField(realTexture, "m_lNativeContext", 1L);
    }

    @Implementation
    protected void native_release() {
        ReflectionHelpers.setField(realTexture, "m_lNativeContext", 0L);
    }

    @Implementation
    protected void native_setTransformMatrix(float[] matrix) {
        transformMatrix = matrix == null ? null : matrix.clone();
    }

    @Implementation
    protected void native_finalize() {
    }
}
