/*
 * Wraps an Android SurfaceTexture bound to a GL texture for a native renderer. The native side
 * holds a weak reference registered by setup and drives the object through postEventFromNative,
 * asking for the Surface, buffer resizes, frame waits or release. Frame callbacks raise
 * frameAvailable under frameLock and wake waiters; waitForFrame consumes that flag, latches the
 * image with updateTexImage and sends the transform matrix to native code, so it has to run on the
 * thread that owns the texture's GL context.
 */
package com.alvaza.internal.editor;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

import com.alvaza.internal.editor.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

final class ExSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener, TextureSource {
    private long m_lNativeContext;
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private SurfaceTexture.OnFrameAvailableListener frameListener;
    private float[] transformMatrix;
    private int bufferWidth;
    private int bufferHeight;
    private int textureId;

    static native void native_init();

    /**
     * Returns null once the object has been collected. Code 1 waits up to limited ms for a frame
     * and returns true or null; 2 returns the lazily created Surface; 3 releases only the Surface;
     * 4 releases everything; 5 resizes the buffer when both values are positive, taking the width
     * from limited and the height from width; 6 returns the SurfaceTexture.
     */
    private static Object postEventFromNative(Object weakRef, int what,
                                              int limited, int width, Object obj) {
        ExSurfaceTexture source = (ExSurfaceTexture) ((WeakReference<?>) weakRef)
                .get();
        if (source == null) {
            return null;
        }

        switch (what) {
            case 1:
                if (source.waitForFrame(limited)) {
                    return true;
                }
                return null;
            case 2:
                return source.getSurface();
            case 3: {
                if (source.surface != null) {
                    source.surface.release();
                    source.surface = null;
                }
            }
            break;
            case 4: {
                source.release();
            }
            break;

            case 5: {
                if (limited > 0 && width > 0) {
                    source.setBufferSize(limited, width);
                }
            }
            break;
            case 6: {
                return source.getSurfaceTexture();
            }
        }
        return null;

    }

    /**
     * The native context is set up before the SurfaceTexture exists. On Lollipop and later, frame
     * callbacks arrive on the handler supplied by HandlerProvider.
     */
    public ExSurfaceTexture(int textureName) {
        setup();
        transformMatrix = new float[16];
        Arrays.fill(transformMatrix, 1);
        this.textureId = textureName;
        surfaceTexture = new SurfaceTexture(textureId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            surfaceTexture.setOnFrameAvailableListener(this,
                    HandlerProvider.getInstance().getHandler());
        else
            surfaceTexture.setOnFrameAvailableListener(this);

    }

    private void setBufferSize(int with, int height) {
        // Skips redundant calls: asking for 1280x720 twice sets the buffer size only once.
        if (bufferWidth != with || bufferHeight != height) {
            surfaceTexture.setDefaultBufferSize(with, height);
            bufferWidth = with;
            bufferHeight = height;
        }

    }

    private boolean waitForFrame(int timeout) {

        System.currentTimeMillis();
        synchronized (frameLock) {
            // A timeout of 0 or less does not block, so the call returns false unless a frame is
            // already pending.
            while (!frameAvailable) {
                try {
                    if (timeout > 0) {
                        frameLock.wait(timeout);
                    }

                    if (!frameAvailable)
                        return false;
                } catch (InterruptedException ex) {
                    Logger.error("AlvaZa(RendererTex)",
                            "updateTexImage called," + ex.toString());
                    return false;
                }

            }

            // Clearing the flag first means each frame is consumed once; any failure while
            // latching is printed and reported as false.
            frameAvailable = false;
            try {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                native_setTransformMatrix(transformMatrix);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    private native void native_setup(Object weakThis);

    private native void native_release();

    private native void native_setTransformMatrix(float[] matrix);

    private native void native_finalize();

    private void setup() {
        native_setup(new WeakReference<>(this));
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // Native teardown runs only when native code has stored a non-zero context.
        if (m_lNativeContext != 0)
            native_release();
        transformMatrix = null;
        frameListener = null;

    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            if (frameListener != null)
                frameListener.onFrameAvailable(surfaceTexture);
            // If the flag is still set, the previous frame was not consumed before this one
            // arrived.
            if (frameAvailable) {

                Logger.debug("AlvaZa(RendererTex)", " frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }

    }

    protected Surface getSurface() {
        // Created on first use; code 3 releases it, and a later call creates a new one.
        if (surface == null)
            surface = new Surface(surfaceTexture);
        return surface;
    }

}
