/*
 * Builds each preview frame for the recorder. It keeps an ordered list of PreviewVisual layers and
 * a matching Clip array of their visuals, drives the effect groups and the music group on one
 * timeline, and hands the frames to native preview code. Outside simulate mode it also passes them
 * to Recorder.pushFrames. captureFrame is the per-tick entry point: it throttles to the configured
 * frame rate and picks a time from computeTime while recording, or from elapsed preview
 * milliseconds otherwise. It then renders the AE layer into the root RenderNode, updates the
 * groups and submits the frames between native_applyFeature calls 5 and 6. addLayer keeps the
 * layer order, and setupPreview and setupCamera push sizes and crop to native code and to the
 * camera visual.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.SystemClock;

import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.RenderNode;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.SurfaceRenderer;
import com.alvaza.internal.editor.TextureSource;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.Track;
import com.alvaza.models.Watermark;
import com.alvaza.recorder.modal.AEFragmentLayer;
import com.alvaza.recorder.modal.CameraMedia;
import com.alvaza.recorder.modal.PreviewVisual;
import com.alvaza.recorder.modal.VideoConfiguration;
import com.alvaza.recorder.modal.VisualGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecorderPreviewUtil {

    private Handler handler;
    private List<PreviewVisual> layers;
    /**
     * Rebuilt by addLayer and removeLayer in the same order as layers. It is replaced by a new
     * array each time rather than modified in place.
     */
    private Clip[] frames;
    private BlendEffectRecorderGroup blendGroup;
    private FilterEffectRecorderGroup cameraLayer;
    private MediaObjectRecorderGroup layerX;
    private Recorder recorder;
    /**
     * release calls native_release only while this is non-zero, then zeroes it, so a later release
     * from finalize skips the native call.
     */
    private long m_lNativeContext;
    private RenderNode renderNode;

    private AEFragmentLayer aeLayer;
    private PreviewVisual.VisualFilter visualFilter;

    private VisualGroup visualGroup;
    private PreviewVisual watermarkLayer;

    static native void native_init();

    /**
     * Trace of the initial order: aeLayer is added while the list is empty and lands at the end,
     * giving [ae]. visualFilter is then inserted before ae, giving [filter, ae], and visualGroup
     * before ae, giving [filter, group, ae]. native_setup runs after the layers exist, and the
     * recorder is assigned last.
     */
    public RecorderPreviewUtil(Context context, SurfaceRenderer registry,
                               Recorder recorder, Handler handler) {
        this.handler = handler;
        this.layers = new ArrayList<>();
        blendGroup = new BlendEffectRecorderGroup(this);
        cameraLayer = new FilterEffectRecorderGroup(this);
        layerX = new MediaObjectRecorderGroup(this);

        aeLayer = PreviewVisual.createAeLayer(0, 0, this);
        addCameraLayer(aeLayer);

        aeLayer.setVisible(false);
        visualFilter = PreviewVisual.VisualFilter.createFilter(getConfig()
                        .getVideoConfiguration().getFrameWidth(),
                getConfig().getVideoConfiguration().getFrameHeight(), this);
        visualGroup = VisualGroup.createGroup(this, new PreviewVisual[]{visualFilter});
        addCameraLayer(visualFilter);
        addCameraLayer(visualGroup);
        renderNode = RenderNode.createRootNode();
        native_setup(new WeakReference<>(this), registry);
        this.recorder = recorder;
    }

    private native void native_setup(Object ref,
                                     Object surfaceRegistryEditor);

    /**
     * Native events are received but ignored beyond checking that the owner has not been
     * collected.
     */
    private static Object postEventFromNative(Object weakThiz, int what,
                                              int arg1, int arg2, Object obj) {
        RecorderPreviewUtil recorder = (RecorderPreviewUtil) ((WeakReference<?>) weakThiz).get();
        if (recorder == null) {
            return null;
        }
        return null;
    }

    public void updateGroup() {
        visualGroup.refreshGroup();
    }

    MediaObjectRecorderGroup getLayerX() {
        return layerX;
    }

    /**
     * The scale is stored as the divisor that computeTime uses, and the speed is pushed to the
     * blend group, layerX and the music group.
     */
    void setTimeScale(double timeScale) {
        this.timeScale = timeScale;
        applyTimeScale(timeScale);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Zero means the frame clock has not started; getSurfaceTexture resets it so a new surface
     * restarts the timeline.
     */
    private long startNanos;
    private int pendingFrames;
    /**
     * Index of the last frame slot that was drawn, used by captureFrame to skip ticks that fall in
     * the same slot.
     */
    private int lastFrameCount;
    private boolean simulating;

    /**
     * Frame slot example at 30 fps: ms 50 gives round(0.05 * 30) = 2, so another tick that still
     * rounds to 2 is skipped. A call with ms of 0 is never skipped. The ns value, not the layer
     * time, is what goes to pushFrames.
     */
    public void captureFrame() {
        if (0 == startNanos) {
            startNanos = SystemClock.elapsedRealtimeNanos();
        }
        final long ns = SystemClock.elapsedRealtimeNanos() - startNanos;
        long ms = ns / 1000000L;
        double currentFrames = Math
                .round(ms / 1e3 * getConfig().getVideoFrameRate());
        // skip until the next frame slot is reached
        if (currentFrames <= lastFrameCount && ms > 0) {
            return;
        }
        lastFrameCount = (int) currentFrames;
        long time = -1;
        if (isRecording()) {
            time = computeTime(ms);
        }
        try {
            // Calls 5 and 6 bracket each frame's work; the finally block makes sure 6 runs even if
            // rendering or an update throws.
            native_applyFeature(5, 0, 0, null);
            if (!isRecording()) {
                time = ms;
            }
            // The AE layer is shown only for frames where renderFrame actually drew into the node.
            if (renderFrame(time)) {
                aeLayer.setVisible(true);
            } else {
                aeLayer.setVisible(false);
            }
            cameraLayer.update(time);
            blendGroup.update(time);
            layerX.update(time);
            RecorderManager.getInstance().getMusicGroup()
                    .update(time);
            native_setPreviewFrames(frames, time);

            // In simulate mode frames go only to the preview; the recorder never receives them.
            if (!getConfig().isEnableSimulateRecord()) {
                if (recorder != null) {
                    recorder.pushFrames(frames, ns);
                }
            }
        } finally {
            native_applyFeature(6, 0, 0, null);
        }
    }

    private double timeScale = 1.0;
    private long simStartTime = -1; // simulate record
    private long lastSecondTime = 0;
    private int frameCounter = 0;

    /**
     * In simulate mode, the first recording call sets simStartTime. Whenever a second has passed
     * since lastSecondTime, the frames counted in that second become pendingFrames, capped at the
     * frame rate and reported through sendStatus. Time is (ms - simStartTime) / timeScale, so 3000
     * ms at timeScale 2.0 gives 1500. Otherwise the time is the manager's start time plus the
     * recorder's native progress state, or 0 without a recorder.
     */
    private long computeTime(long ms) {
        if (getConfig().isEnableSimulateRecord()) {
            if (isRecording() && simStartTime == -1) {
                simStartTime = ms;
                lastSecondTime = 0;
                frameCounter = 0;
            }

            long timeElapse = ms - lastSecondTime;
            if ((int) (timeElapse / 1000L) >= 1) {
                lastSecondTime = ms;
                pendingFrames = frameCounter;
                frameCounter = 0;
            } else {
                frameCounter++;
            }
            long time = (long) ((ms - simStartTime) / timeScale);
            if (pendingFrames > 0) {
                pendingFrames = Math.min(pendingFrames, getConfig()
                        .getVideoFrameRate());
                RecorderManager.getInstance().sendStatus((int) time,
                        pendingFrames);
            }
            return time;
        } else {
            if (recorder != null) {
                return RecorderManager.getInstance().getStartTime() + recorder.getState();
            }
        }
        return 0;
    }

    /**
     * Holds the aeLayer lock so drawing does not overlap other code synchronized on that layer.
     * Returns false when the layer has no controllers or when draw throws. The canvas is sized to
     * the visual's bounds, and the node is ended in every case once started.
     */
    private boolean renderFrame(long time) {
        synchronized (aeLayer) {
            if (!aeLayer.hasControllers()) {
                return false;
            }
            Canvas canvas = renderNode.start(aeLayer.getVisual().getBounds().width(),
                    aeLayer.getVisual().getBounds().height());
            try {
                aeLayer.draw(canvas, time);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                renderNode.end(canvas);
            }
            return false;
        }
    }

    public Object applyLayer(PreviewVisual layer) {
        return native_applyFeature(1, 0, 0, layer.getVisual());
    }

    /**
     * Succeeds when native code returns null, whereas applyLayer returns whatever object native
     * code produces.
     */
    public boolean attachLayer(PreviewVisual layer) {
        return native_applyFeature(1, 1, 0, layer.getVisual()) == null;
    }

    /**
     * Resetting startNanos restarts the frame clock for the new surface. A SurfaceTexture is
     * returned only when native code returns a TextureSource for the filter layer; otherwise the
     * result is null.
     */
    public SurfaceTexture getSurfaceTexture() {
        startNanos = 0;

        Object surfaceObject = applyLayer(visualFilter);
        if (surfaceObject instanceof TextureSource) {
            return ((TextureSource) surfaceObject).getSurfaceTexture();
        }
        return null;
    }

    public void setLayerScale(PreviewVisual visual) {
        // The scale goes to native code times 10000 and truncated, so 1.5 becomes 15000.
        native_applyFeature(3, (int) (getConfig().getScale() * 10000.0F),
                0, visual.getVisual());
    }

    public PreviewVisual.VisualFilter getVisualFilter() {
        return visualFilter;
    }

    private native Object native_applyFeature(int feature, int type, int val,
                                              Object obj);

    private native int native_setPreviewFrames(Object[] frames, long time);

    public void release() {
        if (renderNode != null) {
            renderNode.destroy();
        }
        if (m_lNativeContext != 0) {
            native_release();
            m_lNativeContext = 0;
        }
        for (PreviewVisual preview : layers) {
            preview.releaseVisual();
        }
        layers.clear();
    }

    private native void native_release();

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * A layer already in the list is ignored and frames is not rebuilt. Index 2 inserts before
     * visualFilter and needs it to be present, because add at -1 throws. Index 1 inserts before
     * the AE layer when it is present. Any other case appends, or inserts just before the
     * watermark so the watermark stays last.
     */
    public synchronized void addLayer(PreviewVisual layer, int index) {
        if (!layers.contains(layer)) {
            // 1: before the ae layer, 2: before the camera layer, otherwise before the watermark
            int aeIndex = layers.indexOf(aeLayer);
            int cameraIndex = -1;
            if (index == 2) {
                cameraIndex = layers.indexOf(visualFilter);
                layers.add(cameraIndex, layer);
            } else {
                if (index == 1 && aeIndex >= 0) {
                    layers.add(aeIndex, layer);
                } else {
                    if (layer == watermarkLayer||watermarkLayer==null) {
                        layers.add(layer);
                    } else {
                       int max = layers.indexOf(watermarkLayer);
                        layers.add(max, layer);
                    }
                }
            }

            frames = new Clip[layers.size()];
            for (int i = 0; i < layers.size(); i++) {
                frames[i] = layers.get(i).getVisual();
            }
        }
    }

    public synchronized void addCameraLayer(PreviewVisual layer) {
        addLayer(layer, 1);
    }

    /**
     * Removing a layer that is absent still rebuilds frames, which is harmless.
     */
    public synchronized void removeLayer(PreviewVisual layer) {
        layers.remove(layer);
        frames = new Clip[layers.size()];
        for (int i = 0; i < layers.size(); i++) {
            frames[i] = layers.get(i).getVisual();
        }
    }

    /**
     * Native code gets the configured video size together with the render node, while the AE
     * layer's bounds use the given preview size. Track data goes to native code only when at least
     * one track exists.
     */
    public void setupPreview(int width, int height) {
        VideoConfiguration vc = RecorderManager.getInstance().getSizeConfig()
                .getVideoConfiguration();
        native_applyFeature(2, vc.getWidth(), vc.getHeight(), renderNode);
        aeLayer.setBounds(new Rect(0, 0, width, height));
        List<Track> tracks = EnhanceVideoEditor.getTracks();
        if (tracks.size() > 0) {
            byte[][] arril = new byte[tracks.size()][];
            int i = 0;
            for (Track track : tracks) {
                arril[i++] = track.getData();
            }
            native_applyFeature(4, 0, 0, arril);
        }
    }

    private void applyTimeScale(double timeScale) {
        blendGroup.setSpeed(timeScale);
        layerX.setSpeed(timeScale);
        RecorderManager.getInstance().getMusicGroup()
                .setSpeed(timeScale);
    }

    /**
     * Turning simulation off resets simStartTime, so the next simulated recording restarts its
     * time from zero.
     */
    void setSimulating(boolean simulating) {
        if (simulating) {
            this.simulating = true;
        } else {
            this.simulating = false;
            simStartTime = -1;
        }
    }

    /**
     * Crop example: a 1280x720 camera at orientation 90 gives a simulationScale of about 1.78, and
     * the swapped scale is 0.5625. computeCropRect fits that to the video size and writes the
     * result into rect. With auto clip on, the visual's media source is cleared. Any cameraMedia
     * passed in is released at the end, whether or not auto clip is on.
     */
    public void setupCamera(int orientation, CameraMedia cameraMedia) {
        int cw = getConfig().getCameraWidth();
        int ch = getConfig().getCameraHeight();
        visualFilter.getVisual().setWidth(cw); visualFilter.getVisual().setHeight(ch);
        ((ImageObject) visualFilter.getVisual()).setRotation(orientation);
        if (getConfig().isEnableCameraAutoClip()) {
            Rect rect = new Rect();
            float simulationScale = cw / (float) ch;
            float scale = (orientation % 180 == 0) ? simulationScale
                    : 1 / simulationScale;
            Clip.computeCropRect(scale, getConfig().getVideoWidth(),
                    getConfig().getVideoHeight(), rect);
            visualFilter.setClip(rect);
            visualFilter.getVisual().setMediaSource(null);
        }
        if (cameraMedia != null) {
            cameraMedia.release();
        }
    }

    void releaseLayers() {
        blendGroup.clear();
        cameraLayer.clear();
        aeLayer.reset();
        layerX.clear();
        RecorderManager.getInstance().getMusicGroup().clear();
    }

    BlendEffectRecorderGroup getBlendGroup() {
        return blendGroup;
    }

    FilterEffectRecorderGroup getCameraLayer() {
        return cameraLayer;
    }

    /**
     * setActive passes (true, active) to the same five targets to which flushLayers passes (false,
     * true).
     */
    void setActive(boolean active) {
        cameraLayer.onRecordStateChange(true, active);
        blendGroup.onRecordStateChange(true, active);
        layerX.onRecordStateChange(true, active);
        aeLayer.setPlaying(true, active);
        RecorderManager.getInstance().getMusicGroup().onRecordStateChange(true, active);
    }

    void flushLayers() {
        cameraLayer.onRecordStateChange(false, true);
        blendGroup.onRecordStateChange(false, true);
        layerX.onRecordStateChange(false, true);
        aeLayer.setPlaying(false, true);
        RecorderManager.getInstance().getMusicGroup().onRecordStateChange(false, true);
    }

    AEFragmentLayer getRenderLayer() {
        return aeLayer;
    }

    private RecorderSizeConfig getConfig() {
        return RecorderManager.getInstance().getSizeConfig();
    }

    /**
     * In simulate mode the local simulating flag decides; otherwise the recorder's own flag does,
     * and false without a recorder.
     */
    public boolean isRecording() {
        if (getConfig().isEnableSimulateRecord()) {
            return simulating;
        }
        if (recorder != null) {
            return recorder.isRecording();
        }
        return false;
    }

    /**
     * The old watermark is removed first. A new one is appended last, so later addLayer calls with
     * other indexes insert before it.
     */
    public void setupWatermark(Context context) {
        Watermark watermark = RecorderManager.getInstance().getWatermark();
        if (watermarkLayer != null)
            removeLayer(watermarkLayer);
        if (watermark == null) {
            watermarkLayer = null;
        } else {
            watermarkLayer = PreviewVisual.createWatermarkLayer(context,
                    watermark, this);
            if (watermarkLayer != null) {
                addLayer(watermarkLayer, 0);
            }
        }
    }
}
