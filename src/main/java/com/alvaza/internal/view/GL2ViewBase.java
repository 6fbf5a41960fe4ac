package com.alvaza.internal.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES view of the engine: a {@link GLSurfaceView} whose renderer also hears when the surface
 * goes away and tells whether a frame was drawn. Render mode 1 draws continuously, 0 only on
 * {@link #requestRender()}.
 */
public class GL2ViewBase extends GLSurfaceView {
    private Renderer renderer;
    /**
     * A mode set before the renderer (the recorder's preview sets it while creating its renderer),
     * applied once the GL thread runs; -1 for none.
     */
    private int pendingRenderMode = -1;

    public GL2ViewBase(Context context) {
        super(context);
        onCreateRenderer(false, 8, 8);
    }

    public GL2ViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreateRenderer(false, 8, 8);
    }

    /**
     * Called once from the constructor: subclasses set up EGL and their renderer here.
     */
    protected void onCreateRenderer(boolean useOpenGLES30, int redSize, int greenSize) {
    }

    /**
     * Chooses an RGBA config with the given red and green sizes, no depth and no stencil.
     */
    protected void setupEGL(boolean useOpenGLES30, int redSize, int greenSize) {
        setEGLConfigChooser(redSize, greenSize, 8, 8, 0, 0);
    }

    public void setRenderer(final Renderer renderer) {
        this.renderer = renderer;
        super.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
        if (pendingRenderMode >= 0) {
            super.setRenderMode(pendingRenderMode);
            pendingRenderMode = -1;
        }
    }

    @Override
    public void setRenderMode(int renderMode) {
        if (renderer == null) {
            pendingRenderMode = renderMode;
            return;
        }
        super.setRenderMode(renderMode);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The renderer drops its textures on the GL thread before the surface is released.
        final Renderer current = renderer;
        if (current != null) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    current.onSurfaceDestroyed(null);
                }
            });
        }
        super.surfaceDestroyed(holder);
    }

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /**
         * @return true when a frame was drawn
         */
        boolean onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }
}
