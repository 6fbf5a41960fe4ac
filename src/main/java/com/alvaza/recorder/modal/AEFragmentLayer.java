/*
 * Draws animated AE fragments onto a canvas overlay, each fragment timed against a shared base
 * time. getOrCreateController loads a controller per fragment info and adds it to the list, and
 * the removal methods release controllers as they drop them. On each frame, draw turns baseTime
 * into seconds and drawControllers picks the controllers whose time window covers that moment.
 * setPlaying and reset change the shared timing state (baseTime, playing, each controller's
 * started flag and startOffset) that draw reads. Most methods synchronize on the layer so that
 * list and timing changes do not interleave with a draw.
 */
package com.alvaza.recorder.modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.internal.FragmentInfoImpl;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.FragmentDrawable;
import com.alvaza.recorder.RecorderManager;
import com.alvaza.recorder.RecorderPreviewUtil;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.utils.aefragment.AEFragmentLoader;
import com.alvaza.utils.aefragment.CanvasDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * The visual passed in is switched to overlay and canvas-draw mode in the constructor, so its
 * content comes from draw rather than from pixels.
 */
public class AEFragmentLayer extends PreviewVisual implements PlaybackListener {
    private final String tag = "RecorderCore(CDF)";

    /**
     * Controllers are matched by identity of their fragmentInfo, and each one here is released
     * when it leaves the list.
     */
    private List<AEFragmentController> controllers;
    /**
     * Milliseconds value read by draw; it follows each draw's timestamp while not playing and
     * stays fixed while playing.
     */
    private long baseTime;
    private boolean playing;

    /**
     * Reused on every frame to hold the canvas clip, which drawController uses as the saveLayer
     * bounds.
     */
    private Rect clipRect = new Rect();
    private Paint paint = new Paint();

    AEFragmentLayer(ImageObject visual, RecorderPreviewUtil handler) {
        super(visual, handler);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        controllers = new ArrayList<>();
        this.visual.setOverlay(true);
        this.visual.setCanvasDraw(true);
    }


    /**
     * A controller gets its startOffset from the first visible frame it is drawn in, unless
     * recording is active, in which case the offset keeps its value. Example: t=5, startOffset=3
     * and startTime=1 give time 2, which passes the window test and is drawn at local time 1. With
     * repeat set, the end time no longer bounds drawing.
     */
    private void drawControllers(Canvas canvas, double t) {
        canvas.getClipBounds(clipRect);
        for (AEFragmentController controller : controllers) {
            if (!controller.isVisibility())
                continue;

            if (!controller.started) {
                controller.started = true;
                if (!RecorderManager.getInstance().isRecordingActive())
                    controller.startOffset = t;
            }
            double time = t - controller.startOffset;

            if (time >= controller.getStartTime() &&
                    (time < controller.getEndTime() || controller.isRepeat())) {
                time -= controller.getStartTime();
                drawController(canvas, controller, time);
            }
        }
    }

    /**
     * Each controller is drawn inside its own saved layer, so the transforms set by
     * CanvasDrawer.prepare and by the fragment's draw are dropped by restoreToCount before the
     * next controller draws.
     */
    private void drawController(Canvas canvas, FragmentDrawable fragTimeLineInfo, double time) {
        int c = canvas.saveLayer(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, paint);
        CanvasDrawer.prepare(canvas, fragTimeLineInfo);
        fragTimeLineInfo.draw(canvas, (float) time);
        canvas.restoreToCount(c);
    }

    /**
     * Compares with == rather than equals, so an equal but distinct info object is not found.
     */
    private synchronized RecorderAEFragmentCtrl findController(AEFragmentInfo info) {
        if (info == null)
            return null;
        AEFragmentController controller;
        for (int i = 0; i < controllers.size(); i++) {
            controller = controllers.get(i);
            if (controller.fragmentInfo == info) {
                return controller;
            }
        }
        return null;
    }


    /**
     * A null info returns null. An existing controller for the same info object is returned
     * unchanged. info must be a FragmentInfoImpl, or the cast throws.
     */
    public synchronized RecorderAEFragmentCtrl getOrCreateController(Context activity, AEFragmentInfo info, RecorderAEFragmentCtrl.Parameters callback) {
        RecorderAEFragmentCtrl controller = findController(info);
        if (info != null && controller == null) {
            RecorderAEFragmentCtrl.Parameters callback1;
            if (callback == null) {
                callback1 = new RecorderAEFragmentCtrl.Parameters();
            } else
                callback1 = callback;

            // The controller is marked not started and sought to 0 so that the first visible frame
            // records its startOffset and the animation begins from its first frame.
            AEFragmentLoader helper = new AEFragmentLoader();

            AEFragmentController fragController = new AEFragmentController((FragmentInfoImpl) info);
            fragController.setParameters(callback1);
            fragController.started = false;
            helper.load(activity, fragController, false, null);
            fragController.seekTo(0.0F);
            controllers.add(fragController);

            return fragController;
        }
        return controller;
    }

    @Override
    public void onPosition(double v) {

    }

    /**
     * Example: while not playing, a timeInMills of 2500 becomes baseTime 2500 and controllers are
     * drawn at 2.5.
     */
    public synchronized void draw(Canvas canvas, long timeInMills) {
        if (!playing)
            baseTime = timeInMills;

        drawControllers(canvas, baseTime / 1000f);
    }

    @Override
    public synchronized void setPlaying(boolean playing, boolean isStart) {

        this.playing = playing;
        // A fresh start takes the recorder's current position as the base and zeroes each
        // startOffset.
        if (isStart) {
            baseTime = RecorderManager.getInstance().getPosition();
            for (AEFragmentController c : controllers) {
                c.startOffset = 0;
            }
        }
    }

    /**
     * Releases every controller before emptying the list, then asks the handler to update its
     * group; it returns true even when the list was already empty.
     */
    public synchronized boolean clearControllers() {
        for (AEFragmentController c : controllers) {
            c.release();
        }
        controllers.clear();
        handler.updateGroup();
        return true;
    }

    /**
     * Only the first controller whose info is the same object is removed and released; false means
     * no controller matched.
     */
    public synchronized boolean removeFragment(AEFragmentInfo info) {
        boolean remove = false;
        FragTimeLineInfo find = null;
        for (int i = 0; i < controllers.size(); i++) {
            find = controllers.get(i);
            if (find.fragmentInfo == info) {
                remove = true;
                break;
            }
        }
        if (remove) {
            controllers.remove(find);
            ((AEFragmentController) find).release();
        }
        return remove;
    }

    /**
     * Clearing started makes each controller capture a new startOffset on its next visible frame.
     */
    public void reset(){
        baseTime = 0;
        playing = false;
        for (AEFragmentController c : controllers) {
            c.started = false;
        }
    }

    public synchronized boolean hasControllers() {
        return controllers.size() > 0;
    }
}
