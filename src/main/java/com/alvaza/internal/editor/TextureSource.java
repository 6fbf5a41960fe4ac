/*
 * Exposes a SurfaceTexture held by the implementing object.
 */
package com.alvaza.internal.editor;

import android.graphics.SurfaceTexture;

public interface TextureSource {
    SurfaceTexture getSurfaceTexture();
}
