/*
 * Drives a native OpenGL renderer from a GL2ViewBase's render thread through a small integer state
 * machine in onDrawFrame, which moves from one-time initialisation (1) to viewport sizing (2) to
 * steady frame rendering (5), with states 3 and 4 for native viewport and reset requests. Native
 * code calls back into postEventFromNative through a weak reference; depending on the message it
 * creates textures, delivers snapshots, changes state, queues work on the GL thread, or forwards
 * events to a Handler so the EventListener runs on a looper thread. Setters called from other
 * threads share the lock field with the draw path, and most of them push the state back to 2
 * through requestRender so the next frame recomputes the viewport. release() detaches all
 * listeners and the view.
 */
package com.alvaza.internal.editor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.internal.view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 基于EGL的渲染器，用于支持OpenGL 2的{@link GL2ViewBase}.
 */
public final class SurfaceRenderer implements GL2ViewBase.Renderer {
    /**
     * App's View
     */
    private GL2ViewBase view;
    /**
     * Textures created at native request; the list is built lazily and emptied and dropped when
     * the surface is destroyed.
     */
    private ArrayList<ExSurfaceTexture> textures;
    private EventListener eventListener;
    private FrameCallback frameCallback;
    private SnapshotListener snapshotListener;
    private CustomEventHandler customEventHandler;


    /**
     * Used to deliver native events on the creating looper
     */
    private RenderHandler handler;

    /**
     * Maximum output size used when scaling the render size
     */
    private int maxSize;

    /**
     * Pointer to native data, managed exclusively by native code
     */
    private long m_lNativeContext;
    /**
     * Render state: 1 after surface creation, 2 when the viewport must be recomputed, 3 for a
     * pending native viewport request, 4 for a pending native reset, and 5 while rendering frames.
     */
    private int state = 0;
    private int width;
    private int height;
    private boolean needsViewport;
    private boolean surfaceChanged;
    private boolean dirty;
    private float aspectRatio = 0;
    /**
     * Serves both as the monitor guarding state, aspect ratio, pause and dirty flags, and as the
     * viewport rectangle computed in state 2 and reused in states 3 and 5.
     */
    private final Rect lock = new Rect();

    /**
     * 1 fits the aspect ratio inside the surface, 2 fills the surface with it, and any other value
     * uses the whole surface.
     */
    private int scaleMode = 1;
    private boolean paused;
    private int borderColor = Color.BLACK;
    private int backgroundColor = Color.BLACK;


    /**
     * SurfaceView必须由用户初始化.
     *
     * @param view the {@link GL2ViewBase} to render.
     */
    public SurfaceRenderer(GL2ViewBase view) {
        // Both checks run before any native setup, so a failed construction leaves no native
        // context behind.
        if (view == null) {
            throw new NullPointerException("GL2View is null");
        }
        if (!EnhanceVideoEditor.isInitialized()) {
            throw new IllegalStateException("AlvaZa not initialized!");
        }
        this.view = view;
        setup();
        // Set default max size
        setMaxSize(0);
    }

    /**
     * Picks the calling thread's looper for event delivery, falling back to the main looper; with
     * neither, the handler stays null and events of type 6 are dropped.
     */
    private void setup() {
        final Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new RenderHandler(this, looper);
        } else {
            final Looper mainLooper = Looper.getMainLooper();
            if (mainLooper == null) {
                handler = null;
            } else {
                handler = new RenderHandler(this, mainLooper);
            }
        }
        // Native code receives only a weak reference, so pending native events do not keep this
        // renderer alive; postEventFromNative unwraps it and ignores events once it is cleared.
        native_setup(new WeakReference<>(this));
    }

    /** Do not call, invoked by JNI */
    private TextureSource createTexture(int textureTarget) {
        // Called on native request (message 2); every texture is tracked so releaseTextures can
        // free it when the surface goes away.
        final ExSurfaceTexture texture = new ExSurfaceTexture(textureTarget);
        if (textures == null) {
            textures = new ArrayList<>();
        }
        textures.add(texture);
        return texture;
    }

    /**
     * Requests that we render a frame at the next opportunity
     */
    private void requestRender() {
        // States 3, 4 and 5 all fall back to 2, so the viewport is recomputed on the next frame;
        // states 1 and 2 already lead there and are left alone.
        if (state > 2) {
            if (state == 3) {
                // We received a viewport request while waiting for input, hang onto it
                needsViewport = true;
            }
            state = 2;
        }
        if (view != null) {
            // Render mode 1 is kept until onDrawFrame settles the new viewport; after release the
            // view is null and this throws instead.
            view.setRenderMode(1);
        } else {
            throw new IllegalStateException("GLView is null.");
        }
    }

    /**
     * Type 0 initialises the renderer, 1 sets the output size, 2 applies a viewport request, and 3
     * sets a colour (index 3 border, 4 background), judging by the call sites.
     */
    private void initRenderer(int type, int index, int value) {
        // Only size requests whose longer side exceeds maxSize are scaled; "(x + 1) & ~1" rounds
        // an odd result up to the next even number and leaves an even one unchanged. With maxSize
        // 960, 1920x1080 becomes 960x540 and 1080x1920 becomes 540x960.
        if (type == 1 && index > 0 && value > 0 && Math.max(index, value) > maxSize) {
            final float ratio = 1.0f * index / value;
            // Square example with maxSize 960: 960 / (16/9) truncates to 539 or 540 and evens to
            // 540, sqrt(960 * 540) = 720, so 1000x1000 becomes 720x720.
            if (ratio == 1.0f) {
                // square output
                value = index = ((int) Math.floor(Math.pow(maxSize * (((int) (maxSize / (16f / 9f)) + 1) & ~1), 0.5)) + 1) & ~1;
            } else if (index >= value) {
                // landscape
                value = ((int) (maxSize * (float) value / index) + 1) & ~1;
                index = maxSize;
            } else {
                // portrait
                index = ((int) (maxSize * (float) index / value) + 1) & ~1;
                value = maxSize;
            }
        }
        // The frame callback sees the already scaled size before native code applies it, and is
        // told afterwards.
        if (type == 1 && frameCallback != null) {
            frameCallback.onSizeChanging(this, index, value);
        }
        native_initRenderer(type, index, value);
        if (type == 1 && frameCallback != null) {
            frameCallback.onSizeApplied(this);
        }
    }

    private void finishFrame() {
        // Asks the view for another frame; callers invoke it only in state 5.
        view.requestRender();
    }

    /**
     * Static native initialisation for the canvas, renderer and texture classes, in that order.
     */
    protected static void initLibrary() {
        Canvas.nativeInit();
        native_init();
        ExSurfaceTexture.native_init();
    }

    /**
     * Release all textures
     */
    private void releaseTextures() {
        if (textures != null) {
            for (ExSurfaceTexture texture : textures) {
                texture.release();
            }
            textures.clear();
            textures = null;
        }
    }

    /**
     * Call native destructor
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // The native context is set only by native code; zero means there is nothing to free.
            if (m_lNativeContext != 0) {
                native_finalize();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            view = null;
            eventListener = null;
            frameCallback = null;
            snapshotListener = null;
            customEventHandler = null;
        } finally {
            super.finalize();
        }
    }

    /**
     * Invoked by the GL2ViewBase when we lose our render surface
     *
     * @param gl GL interface
     */
    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // Textures are released before the native side is told the view is gone, then the frame
        // callback learns no more frames can be sent.
        releaseTextures();
        native_viewDestroyed();
        if (frameCallback != null) {
            frameCallback.onSurfaceLost(this);
        }
    }

    /**
     * Releases the native renderer and drops all listeners.
     */
    public void release() {
        // Unlike finalize, this uses native_release; after it the view and every listener are
        // null, so onDrawFrame returns false from then on.
        if (m_lNativeContext != 0) {
            native_release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        view = null;
        eventListener = null;
        frameCallback = null;
        snapshotListener = null;
        customEventHandler = null;
    }

    /**
     * Set the maximum output size. The value is raised to at least 720 (960 on wide
     * screens) and limited to the longer side of the display.
     *
     * @param maxSize maximum size in pixels
     */
    public SurfaceRenderer setMaxSize(int maxSize) {
        // Base size is 960 on displays wider than 720 pixels running Lollipop or later, else 720;
        // the request can raise it but never past the longer display side. On a 1080x2340 display,
        // 0 gives 960 and 4000 gives 2340.
        if (Resources.getSystem().getDisplayMetrics().widthPixels > 720 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.maxSize = 960;
        } else {
            this.maxSize = 720;
        }
        final int max = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);
        this.maxSize = Math.min(max, Math.max(maxSize, this.maxSize));

        return this;
    }

    public SurfaceRenderer setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    public void resetSize() {
        // -1 cannot match a real size, so the first onSurfaceChanged after this always counts as a
        // change.
        width = height = -1;
    }

    public void setAspectRatio(float aspectRatio) {
        synchronized (lock) {
            // An unchanged ratio triggers no re-layout; a new one sends the state back to 2.
            if (this.aspectRatio != aspectRatio) {
                this.aspectRatio = aspectRatio;
                requestRender();
            }
        }
    }

    public void setCustomEventHandler(CustomEventHandler handler) {
        this.customEventHandler = handler;
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void setSnapshotListener(SnapshotListener snapshotListener) {
        this.snapshotListener = snapshotListener;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A repeat of the current size is ignored; a new size requests a viewport recomputation
        // and flags the next rendered frame.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            requestRender();
            surfaceChanged = true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A fresh surface restarts the state machine at 1 and forces the first frame to
        // re-initialise native state and mark content dirty.
        state = 1;
        view.setRenderMode(1);
        resetSize();
        markDirty();
    }

    public void setPaused(boolean paused) {
        synchronized (lock) {
            // onDrawFrame consumes this flag, so it skips exactly one frame and then clears it.
            this.paused = paused;
        }
    }

    @Override
    public boolean onDrawFrame(GL10 gl) {
        synchronized (lock) {
            // With no view or a pause pending, nothing is drawn and false is returned.
            if (view == null || paused) {
                paused = false;
                return false;
            }
            boolean result = false;
            switch (state) {
                // Initialisation also reapplies the stored colours, because the colour setters
                // only reach native code through the GL thread's queue.
                case 1:
                    state = 2;
                    // Initialize renderer
                    initRenderer(0, 0, 0);
                    initRenderer(3, 3, borderColor);
                    initRenderer(3, 4, backgroundColor);
                    return result;
                case 2:
                    // Waits for a real surface size and a positive aspect ratio; the negated
                    // comparison also rejects NaN.
                    if (width == 0 || height == 0 || !(aspectRatio > 0)) {
                        return result;
                    }
                    switch (scaleMode) {
                        case 1:
                            Clip.scaleFit(width, height, aspectRatio, lock);

                            break;
                        case 2:
                            Clip.scaleFill(aspectRatio, width, height, lock);
                            break;
                        default:
                            lock.set(0, 0, width, height);
                            break;
                    }
                    // The viewport rectangle in lock is applied to GL and its size becomes the
                    // native output size, which initRenderer may shrink to maxSize.
                    GLES20.glViewport(lock.left, lock.top, lock.width(), lock.height());
                    initRenderer(1, lock.width(), lock.height());
                    // A viewport request that arrived during re-layout is applied now, with the
                    // new size.
                    if (needsViewport) {
                        initRenderer(2, lock.width(), lock.height());
                        needsViewport = false;
                    }
                    state = 5;
                    // After a surface size change, render mode 1 stays on so the next frame in
                    // state 5 runs with flag 4.
                    if (surfaceChanged) {
                        view.setRenderMode(1);

                        return result;
                    }
                    view.setRenderMode(0);
                    return result;
                case 3:
                    // Handles a native viewport request using the rectangle computed earlier in
                    // state 2.
                    initRenderer(2, lock.width(), lock.height());
                    needsViewport = false;
                    state = 5;
                    view.setRenderMode(0);
                    return result;
                case 4:
                    // Just reset
                    native_reset();
                    state = 5;
                    return result;
                case 5:
                    // Render frames
                    GLES20.glViewport(lock.left, lock.top, lock.width(), lock.height());

                    view.setRenderMode(0);

                    // Flag bits: 1 when the callback returns 1, 2 while content is dirty, 4 once
                    // after a surface size change.
                    int flags = 0;
                    if (frameCallback != null) {
                        final int frame = frameCallback.onBeforeFrame(this);
                        // A return of -1 from the callback skips this frame before any native
                        // rendering.
                        if (frame == -1) {
                            return result;
                        }
                        if (frame == 1) {
                            flags |= 1;
                        }
                    }
                    if (dirty) {
                        flags |= 2;
                    }
                    if (surfaceChanged) {
                        flags |= 4;
                        surfaceChanged = false;
                    }
                    final long nativeResult = native_renderFrame(flags);
                    // Any non-negative native result counts as success; only a result of 2 clears
                    // the dirty flag, so other results keep flag 2 set on later frames.
                    result = nativeResult >= 0;
                    if (nativeResult == 2) {
                        dirty = false;
                    }
                    if (frameCallback != null) {
                        frameCallback.onFrameRendered(this, nativeResult);
                    }
            }
            return result;
        }
    }

    public void setScaleMode(int scaleMode) {
        synchronized (lock) {
            // Same as setAspectRatio: only a changed mode forces the viewport to be recomputed.
            if (this.scaleMode != scaleMode) {
                this.scaleMode = scaleMode;
                requestRender();
            }
        }
    }

    /*
     * Native interface
     */
    private native static void native_init();

    private native void native_setup(Object extras);

    private native void native_finalize();

    private native void native_release();

    private native void native_reset();

    private native void native_viewDestroyed();

    private native void native_initRenderer(int type, int arg1, int arg2);

    private native long native_renderFrame(int flags);

    /**
     * Called from native code; the message numbers are shared with it.
     */
    @SuppressWarnings("unused")
    private static Object postEventFromNative(final Object ref, final int what, final int arg1, final int arg2, final Object obj) {
        // Native code passes back the weak reference from setup; a cleared reference means the
        // renderer is gone and the event is dropped.
        final SurfaceRenderer renderer = (SurfaceRenderer) ((WeakReference<?>) ref).get();
        if (renderer == null) {
            return null;
        }
        // Texture creation (2) and snapshots (8) are handled even when the native context is zero;
        // every other message needs a live context.
        if (what == 2) {
            return renderer.createTexture(arg1);
        } else if (what == 8) {
            if (renderer.snapshotListener != null && obj instanceof ByteBuffer) {
                final ByteBuffer buffer = (ByteBuffer) obj;
                ((Buffer) buffer).rewind();
                final Bitmap bitmap = Bitmap.createBitmap(arg1, arg2, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                renderer.snapshotListener.onSnapshot(renderer, bitmap);
            }
        } else if (renderer.m_lNativeContext == 0) {
            // Do nothing, we were likely freed
            Logger.error("AlvaZa(EditorRenderer)", "Surface renderer went away with unhandled events");
        } else {
            switch (what) {
                case 1:
                    // A finished frame leads to another render only in state 5; otherwise the
                    // state is checked again on the view's queue, where it may have reached 5.
                    if (renderer.state == 5) {
                        renderer.finishFrame();
                    } else {
                        // Check the state again on the view's queue
                        renderer.view.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (renderer.state == 5) {
                                    renderer.finishFrame();
                                }
                            }
                        });
                    }
                    break;
                case 3:
                    synchronized (renderer.lock) {
                        // From states 4 and 5 this becomes a viewport request (3); in earlier
                        // states the request is kept in needsViewport and applied in state 2.
                        if (renderer.state > 3) {
                            renderer.state = 3;
                            renderer.view.setRenderMode(1);
                        } else {
                            // We received a viewport request while waiting for input, hang onto it
                            renderer.needsViewport = true;
                        }
                    }
                    break;
                case 4:
                    synchronized (renderer.lock) {
                        // State 5 drops to 4 so the next frame resets native state; lower states
                        // are kept, since they lead through initialisation or re-layout first.
                        if (renderer.state > 4) {
                            renderer.state = 4;
                        }
                        renderer.view.setRenderMode(1);
                    }
                    break;
                case 5:
                    // Colour changes from native code run on the GL thread through initRenderer
                    // type 3.
                    renderer.view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            renderer.initRenderer(3, arg1, arg2);
                        }
                    });
                    break;
                case 6:
                    if (renderer.handler != null) {
                        // Forwarded to the handler so EventListener.onEvent runs on the looper
                        // chosen in setup rather than on the native calling thread.
                        renderer.handler.obtainMessage(6, arg1, arg2).sendToTarget();
                    }
                    break;
                case 7:
                    if (renderer.customEventHandler != null) {
                        // The handler's long result goes back to native code boxed; without a
                        // handler null is returned.
                        return renderer.customEventHandler.onCustomEvent(renderer, arg1, arg2, obj);
                    }
                    break;
                default:
                    Logger.warning("AlvaZa(EditorRenderer)", "Unknown message type " + what);
                    break;
            }
        }
        return null;
    }

    /**
     * Delivers native events to the event listener on the handler's looper.
     */
    private static class RenderHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the renderer alive.
         */
        private WeakReference<SurfaceRenderer> rendererRef;

        public RenderHandler(SurfaceRenderer renderer, Looper looper) {
            super(looper);
            rendererRef = new WeakReference<>(renderer);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (rendererRef == null || rendererRef.get() == null) {
                Logger.error("AlvaZa(EditorRenderer)", "Renderer went away with unhandled events");
            } else {
                SurfaceRenderer renderer = rendererRef.get();
                if (renderer != null) {
                    // Only message 6 is handled here, and its extra argument is always null.
                    switch (msg.what) {
                        case 6:
                            if (renderer.eventListener != null) {
                                renderer.eventListener.onEvent(renderer, msg.arg1, msg.arg2, null);
                            }
                            break;
                    }
                }
            }
        }
    }

    public void setBackgroundColor(int vColor) {
        // The colour is stored first, so it is also reapplied at the next initialisation, then
        // sent to native code on the GL thread.
        backgroundColor = vColor;
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                initRenderer(3, 4, backgroundColor);
            }
        });
    }

    public void markDirty() {
        synchronized (lock) {
            // The dirty flag stays set until a native render returns 2.
            dirty = true;
        }
    }

    /**
     * 设置预览边框颜色
     */
    public void setBorderColor(int vColor) {
        // Stored for reapplication on the next initialisation and sent to the renderer on the GL
        // thread, as with the background colour.
        borderColor = vColor;

        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                initRenderer(3, 3, borderColor);
            }
        });
    }

    public interface EventListener {
        /**
         * Event from the native renderer, delivered on the handler's looper.
         */
        void onEvent(SurfaceRenderer renderer, int type, int flag, Object extra);
    }

    /**
     * 渲染截屏回调接口
     */
    public interface SnapshotListener {
        /**
         * 获取截屏回调
         *
         * @param renderer {@link SurfaceRenderer}
         * @param bitmap   The screenshots
         */
        void onSnapshot(SurfaceRenderer renderer, final Bitmap bitmap);

    }

    /**
     * Receives size, frame and surface-loss notifications on the render thread, and can skip
     * frames or set flag 1 through onBeforeFrame.
     */
    public interface FrameCallback {
        /**
         * Callback invoked when we're about to render the next frame.
         *
         * @return {@code -1} to skip the frame, {@code 1} to set the first render flag, any other value otherwise
         */
        int onBeforeFrame(SurfaceRenderer renderer);

        /**
         * 表面更改回调
         */
        void onSizeChanging(SurfaceRenderer renderer, int width, int height);

        /**
         * 完成表面更改回调
         *
         * @param renderer {@link SurfaceRenderer}
         */
        void onSizeApplied(SurfaceRenderer renderer);

        /**
         * @param renderer       {@link SurfaceRenderer}
         * @param renderedFrames value returned from the native renderer, negative on failure
         */
        void onFrameRendered(SurfaceRenderer renderer, long renderedFrames);

        /**
         * Callback invoked when the surface has been lost and no frames can be sent.
         */
        void onSurfaceLost(SurfaceRenderer renderer);
    }

    /**
     * Its return value is handed back to native code as the result of message 7.
     */
    public interface CustomEventHandler {
        /**
         * Callback invoked when a custom event has been sent by the native renderer.
         */
        long onCustomEvent(SurfaceRenderer renderer, int type, int info, Object extras);
    }
}
