/*
 * Process-wide coordinator for ML Kit selfie segmentation and face-landmark detection on media
 * frames. The attach methods install a FaceEffectListener as a media object's extra draw listener.
 * Each frame, that listener segments a downscaled copy of the frame, turns the confidence mask
 * into a white alpha bitmap, and composites mask and full-size frame into its own texture, which
 * it returns in place of the frame. detectFaces and segmentMask are standalone asynchronous
 * requests that report through the registered callbacks; a busy flag drops a second request of the
 * same kind while one is pending.
 */
package com.dalrivio.lite.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.gles.BitmapTexture;
import com.alvaza.gles.ExtTexture;
import com.alvaza.gles.GLES20Canvas;
import com.alvaza.gles.RawTexture;
import com.alvaza.listener.ExtraDrawFrameListener;
import com.alvaza.models.ExtraDrawFrame;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.publik.model.CollageInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 人像分割 / 人脸检测
 */
public class FaceEffectManager {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile FaceEffectManager instance;
    /**
     * Receives detectFaces results, and detectFaces does nothing while it is null; set through
     * setPointsCallback, which also rebuilds the face detector.
     */
    private FacePointsCallback pointsCallback;
    /**
     * Receives segmentMask results; segmentMask does nothing while it is null.
     */
    private MaskResultCallback maskCallback;
    /**
     * Busy flags set when a request starts; they are cleared in every success, failure and
     * null-task path, or forcibly by resetSegmentation and resetDetection.
     */
    private boolean segmenting = false;
    private boolean detecting = false;
    /**
     * Listener groups: scene listeners are replaced by attachScene and attachScenes, collage
     * listeners by attachCollage, and media listeners only grow through attachMediaListener until
     * releaseMediaListeners empties them.
     */
    private final ArrayList<FaceEffectListener> sceneListeners = new ArrayList<>();
    private final ArrayList<FaceEffectListener> collageListeners = new ArrayList<>();
    private final ArrayList<FaceEffectListener> mediaListeners = new ArrayList<>();

    private FaceEffectManager() {
    }

    /**
     * 单例模式
     */
    public static FaceEffectManager getInstance() {
        if (instance == null) {
            synchronized (FaceEffectManager.class) {
                if (instance == null) {
                    instance = new FaceEffectManager();
                }
            }
        }

        return instance;
    }

    /**
     * Frees each scene listener's GL resources and forgets it; a listener still set on a media
     * object rebuilds those resources on its next frame.
     */
    private void releaseSceneListeners() {
        if (sceneListeners.size() > 0) {
            for (FaceEffectListener listener : sceneListeners) {
                listener.release();
            }
            sceneListeners.clear();
        }
    }

    private void releaseCollageListeners() {
        if (collageListeners.size() > 0) {
            for (FaceEffectListener listener : collageListeners) {
                listener.release();
            }
            collageListeners.clear();
        }
    }

    /**
     * 人脸检测
     */
    public void detectFaces(final Bitmap bitmap, final float rotation) {
        // Drops the request when one is running, no callback is registered, or the bitmap is null;
        // no callback fires in those cases.
        if (detecting || pointsCallback == null || bitmap == null) {
            return;
        }
        detecting = true;
        //开启线程检测
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                //开始检测
                Task<List<Face>> result =
                        FaceDetectorHelper.getInstance().detect(bitmap);
                if (result != null) {
                    result
                            .addOnSuccessListener(new OnSuccessListener() {
                                public void handleFaces(List<Face> list) {
                                    ArrayList<PointF[]> pointsList = new ArrayList<PointF[]>();
                                    // An empty list, not null, is reported when no face is found;
                                    // null is reserved for failure.
                                    if (list.size() > 0) {
                                        for (Face face : list) {
                                            // Uses the rotation given to detectFaces, so every
                                            // point is turned by minus that angle about the centre
                                            // in normalized space.
                                            pointsList.add(FaceDetectorHelper.getInstance().computeLandmarks(face, bitmap.getWidth(), bitmap.getHeight(), rotation));
                                        }
                                    }
                                    // Reads the callback field when the result arrives, so
                                    // whichever callback is registered at that moment receives it.
                                    if (pointsCallback != null) {
                                        pointsCallback.onPointsDetected(pointsList);
                                    }
                                    detecting = false;
                                }

                                @Override
                                public void onSuccess(Object obj) {
                                    handleFaces((List<Face>) obj);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {

                                    if (pointsCallback != null) {
                                        pointsCallback.onPointsDetected(null);
                                    }
                                    detecting = false;
                                }
                            });
                } else {
                    // A null task means FaceDetectorHelper has no detector; the flag is cleared
                    // without calling back.
                    detecting = false;
                }
            }
        });
    }

    /**
     * 人像分割
     */
    public void segmentMask(final Bitmap sourceBitmap, final Bitmap segmentBitmap, final int collageId) {
        // segmentBitmap is the image that gets segmented. sourceBitmap is handed back unchanged
        // alongside the mask.
        if (maskCallback == null || segmenting || segmentBitmap == null) {
            return;
        }
        // Segments on a pool thread. Success reports the untouched source bitmap, the mask and the
        // collage id; failure reports null, null and 0.
        segmenting = true;

        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                Task<SegmentationMask> result =
                        SelfieSegmenter.getInstance().segment(segmentBitmap);
                // A null task from SelfieSegmenter clears the flag without calling maskCallback.
                if (result == null) {
                    segmenting = false;
                    return;
                }
                result.addOnSuccessListener(new MaskSuccessListener(sourceBitmap, new MaskCallback() {
                    @Override
                    public void onMaskReady(Bitmap bitmap, Bitmap mask) {
                        segmenting = false;
                        if (maskCallback != null) {
                            maskCallback.onMaskResult(bitmap, mask, collageId);
                        }
                        segmenting = false;
                    }
                })).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (maskCallback != null) {
                            maskCallback.onMaskResult(null, null, 0);
                        }
                        segmenting = false;
                    }
                });
            }
        });
    }

    /**
     * Initializes the segmenter, then installs a new listener; every call adds another listener to
     * mediaListeners, even for media attached before, until releaseMediaListeners.
     */
    public void attachMediaListener(MediaObject media, boolean sync) {
        if (media == null) {
            return;
        }
        SelfieSegmenter.getInstance().init();
        FaceEffectListener listener = new FaceEffectListener(media);
        // sync makes the listener block the draw thread until each frame's mask is ready.
        listener.setForceSync(sync);
        media.setExtraDrawListener(listener);
        mediaListeners.add(listener);
    }

    /**
     * Replaces all scene listeners with a single one on the scene's first media object.
     */
    public void attachScene(Scene scene, boolean sync) {
        releaseSceneListeners();
        MediaObject mediaObject = scene.getAllMedia().get(0);
        FaceEffectListener listener = new FaceEffectListener(mediaObject);
        listener.setForceSync(sync);
        mediaObject.setExtraDrawListener(listener);
        sceneListeners.add(listener);
    }

    public void setPointsCallback(FacePointsCallback callback) {
        // initDetector closes any previous detector and builds a new one, so detectFaces gets a
        // task from here on.
        FaceDetectorHelper.getInstance().initDetector();
        this.pointsCallback = callback;
    }

    public void setMaskCallback(MaskResultCallback callback) {
        // Initializes the segmenter before the callback is stored, so segmentMask can run.
        SelfieSegmenter.getInstance().init();
        this.maskCallback = callback;
    }

    /**
     * Releases previous scene listeners, then installs one listener on the first media object of
     * each scene.
     */
    public void attachScenes(List<Scene> scenes, boolean sync) {
        releaseSceneListeners();

        for (Scene scene : scenes) {
            MediaObject mediaObject = scene.getAllMedia().get(0);
            FaceEffectListener listener = new FaceEffectListener(mediaObject);
            listener.setForceSync(sync);
            mediaObject.setExtraDrawListener(listener);
            sceneListeners.add(listener);
        }
    }

    /**
     * Clears both busy flags, releases the segmenter and detector, and releases media listeners;
     * scene and collage listeners stay until the next attach call replaces them.
     */
    public void reset() {
        resetSegmentation();
        resetDetection();
        releaseMediaListeners();
    }

    /**
     * Old collage listeners are released even when the new list is null or empty, which leaves
     * none. Each new listener carries its collage's id.
     */
    public void attachCollage(List<CollageInfo> collageInfos, boolean sync) {
        releaseCollageListeners();
        if (collageInfos == null || collageInfos.size() <= 0) {
            return;
        }
        for (CollageInfo collageInfo : collageInfos) {
            MediaObject mediaObject = collageInfo.getMediaObject();
            FaceEffectListener listener = new FaceEffectListener(mediaObject, collageInfo.getId());
            listener.setForceSync(sync);
            mediaObject.setExtraDrawListener(listener);
            collageListeners.add(listener);
        }
    }

    public void resetSegmentation() {
        // Clears the flag even if a segmentation is still pending, so a new segmentMask may start
        // before the old one reports.
        segmenting = false;
        SelfieSegmenter.getInstance().release();
    }

    public void resetDetection() {
        // After this, detectFaces gets a null task until setPointsCallback runs again.
        detecting = false;
        FaceDetectorHelper.getInstance().release();
    }

    /**
     * Frees each media listener's GL resources and empties the list; the listeners remain
     * installed on their media objects.
     */
    public void releaseMediaListeners() {

        if (mediaListeners.size() > 0) {
            for (FaceEffectListener listener : mediaListeners) {
                listener.release();
            }
            mediaListeners.clear();
        }
    }

    /**
     * Receives one twelve-point array per detected face, in the order the detector lists the
     * faces.
     */
    public interface FacePointsCallback {
        /**
         * 人脸检测回调
         *
         * @param facePoints 人脸特征点坐标，异常时返回null，坐标[0,1]
         */
        void onPointsDetected(ArrayList<PointF[]> facePoints);
    }


    /**
     * Success listener for a segmentation task. It converts the mask into a bitmap and hands it to
     * the callback together with the bitmap given at construction, which is passed through
     * untouched.
     */
    public static class MaskSuccessListener implements OnSuccessListener {
        private final Bitmap bitmap;
        private final MaskCallback callback;

        public MaskSuccessListener(Bitmap bitmap, MaskCallback callback) {
            this.bitmap = bitmap;
            this.callback = callback;
        }

        private Bitmap buildMask(SegmentationMask mask) {
            // Reads one float per mask pixel from the buffer's current position, in the row-by-row
            // order Bitmap.createBitmap expects for the colour array.
            ByteBuffer buffer = mask.getBuffer();
            int maskWidth = mask.getWidth();
            int maskHeight = mask.getHeight();
            int[] maskColors = new int[maskWidth * maskHeight];
            for (int i = 0; i < maskColors.length; i++) {
                // Confidence in 0..1 becomes alpha 0..255 on white, truncated; 0.5 gives 127 and
                // 1.0 gives 255.
                int alpha = (int) (buffer.getFloat() * 255);
                maskColors[i] = Color.argb(alpha, 255, 255, 255);
            }

            return Bitmap.createBitmap(
                    maskColors, maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        }

        public void handleMask(@NonNull SegmentationMask mask) {
            // The mask is converted only when there is a callback to receive it.
            if (callback != null) {
                callback.onMaskReady(bitmap, buildMask(mask));
            }
        }

        @Override
        public void onSuccess(@NonNull Object mask) {
            handleMask((SegmentationMask) mask);
        }

    }

    public interface MaskCallback {
        /**
         * 人像分割图
         *
         * @param maskBitmap 人像为白色，背景为透明
         */
        void onMaskReady(Bitmap bitmap, Bitmap maskBitmap);
    }

    /**
     * Runnable that starts a segmentation and lets another thread wait for its end. Every outcome
     * (success, failure or no task) sets done and notifies lock. On success the callback runs
     * before that, so a waiter sees its results.
     */
    public static class MaskTask implements Runnable {
        private final Bitmap sourceBitmap;
        private final Bitmap segmentBitmap;
        private final MaskCallback callback;
        /**
         * Monitor a waiter holds while checking done and calling wait; done is only written while
         * holding it.
         */
        public final Object lock = new Object();
        private boolean done = false;

        public MaskTask(Bitmap sourceBitmap, Bitmap segmentBitmap, MaskCallback callback) {
            this.sourceBitmap = sourceBitmap;
            this.segmentBitmap = segmentBitmap;
            this.callback = callback;
        }

        @Override
        public void run() {
            Task<SegmentationMask> result =
                    SelfieSegmenter.getInstance().segment(segmentBitmap);

            if (result != null) {
                result.addOnSuccessListener(new MaskSuccessListener(sourceBitmap, new MaskCallback() {
                    @Override
                    public void onMaskReady(Bitmap source, Bitmap bitmap) {
                        if (callback != null) {
                            callback.onMaskReady(source, bitmap);
                        }
                        synchronized (lock) {
                            done = true;
                            lock.notifyAll();
                        }
                    }
                })).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        synchronized (lock) {
                            done = true;
                            lock.notifyAll();
                        }
                    }
                });
            } else {
                // With no task nothing will call back, so done is signalled at once; without this
                // a waiter would block with nothing to wake it.
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Receives segmentMask results: the source bitmap, the white alpha mask and the collage id, or
     * null, null and 0 on failure.
     */
    public interface MaskResultCallback {
        void onMaskResult(Bitmap bitmap, Bitmap maskBitmap, int collageId);
    }

    /**
     * 抠像
     */
    public static class FaceEffectListener implements ExtraDrawFrameListener {
        /**
         * GL objects created lazily by onDrawFrame on the first frame.
         */
        private ExtTexture sourceTexture;
        private ByteBuffer byteBuffer;
        private GLES20Canvas canvas;
        private RawTexture targetTexture;
        /**
         * Latest full-size frame bitmap and its mask, set together by the segmentation callback;
         * in asynchronous mode the composite may use a pair from an earlier frame.
         */
        private Bitmap foreground, background;
        /**
         * Set while an asynchronous segmentation is pending so later frames start no other one;
         * ignored when forceSync is set.
         */
        private volatile boolean maskLock = false;
        private boolean forceSync = false;
        private MediaObject media;
        /**
         * Collage id given at construction, zero for listeners made with the one-argument
         * constructor.
         */
        private int collageId;
        /**
         * Downscaled size used for segmentation, computed once from the first frame's size.
         */
        private int width;
        private int height;

        FaceEffectListener(MediaObject mediaObject) {
            this.media = mediaObject;
        }

        public FaceEffectListener(MediaObject mediaObject, int collageId) {
            this.media = mediaObject;
            this.collageId = collageId;
        }

        private Bitmap drawAndGetDatas(ExtraDrawFrame extraDrawFrame, int outWidth, int outHeight) {
            // Renders the source texture into targetTexture at outWidth by outHeight with the
            // frame's texture matrix rotated by degress plus 180. It reads the pixels back through
            // byteBuffer and copies them into a new ARGB_8888 bitmap; byteBuffer holds a full
            // frame, so the downscaled read fits too.
            canvas.beginRenderTarget(targetTexture);
            GLES20Canvas.rotateTextureMatrix(extraDrawFrame.transforms, extraDrawFrame.degress + 180);
            canvas.drawTexture(sourceTexture, extraDrawFrame.transforms, 0, 0, outWidth, outHeight);
            byteBuffer.clear();
            GLES20.glReadPixels(0, 0, outWidth, outHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
            GLES20.glFinish();
            byteBuffer.rewind();
            Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(byteBuffer);
            canvas.endRenderTarget();
            canvas.deleteRecycledResources();
            byteBuffer.clear();
            return bitmap;
        }

        /**
         * 计算 蒙板
         */
        private boolean drawMask(ExtraDrawFrame extraDrawFrame) {
            // In sync mode a mask is computed for every frame, otherwise only when no earlier
            // request is pending.
            if (forceSync || !maskLock) {
                maskLock = true;
                // The small bitmap is the one segmented; the full-size one becomes the foreground.
                Bitmap bitmap = drawAndGetDatas(extraDrawFrame, width, height);
                Bitmap sourceBitmap = drawAndGetDatas(extraDrawFrame, extraDrawFrame.width, extraDrawFrame.height);
                if (forceSync) {
                    MaskTask task = new MaskTask(sourceBitmap, bitmap, new MaskCallback() {
                        @Override
                        public void onMaskReady(Bitmap sourceBitmap, Bitmap maskBitmap) {
                            background = maskBitmap;
                            foreground = sourceBitmap;
                        }
                    });
                    // Blocks this draw thread on the task's lock until MaskTask signals done, with
                    // the loop guarding against spurious wakeups. An interrupt ends the wait early
                    // with whatever foreground and background hold at that point.
                    ThreadPoolUtils.execute(task);
                    synchronized (task.lock) {
                        try {
                            while (!task.done) {
                                task.lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Asynchronous path: on success the pair is stored under this listener's lock
                    // and maskLock is cleared; failure or a null task also clears maskLock, so a
                    // later frame can try again.
                    Task<SegmentationMask> result =
                            SelfieSegmenter.getInstance().segment(bitmap);
                    if (result != null) {
                        result.addOnSuccessListener(new MaskSuccessListener(sourceBitmap, new MaskCallback() {
                            @Override
                            public void onMaskReady(Bitmap sourceBitmap, Bitmap maskBitmap) {
                                synchronized (FaceEffectListener.this) {
                                    maskLock = false;
                                    background = maskBitmap;
                                    foreground = sourceBitmap;
                                }
                            }
                        })).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                maskLock = false;
                            }
                        });
                    } else {
                        maskLock = false;
                    }
                }
            }
            Bitmap fg, bg;
            // Reads the pair under the same lock the asynchronous callback writes it under.
            synchronized (this) {
                fg = foreground;
                bg = background;
            }
            // Until a first mask arrives this returns false, and onDrawFrame falls back to the
            // frame's own texture.
            if (bg != null && fg != null) {
                canvas.beginRenderTarget(targetTexture);
                GLES20Canvas.rotateTextureMatrix(extraDrawFrame.transforms, extraDrawFrame.degress + 180);

                BitmapTexture foregroundTexture = new BitmapTexture(fg);
                BitmapTexture backgroundTexture = new BitmapTexture(bg);
                // The first pass lays the mask over targetTexture by its alpha. The second
                // multiplies each frame pixel by the colour now in the target (GL_DST_COLOR,
                // GL_ZERO), so frame pixels under opaque white mask keep their colour.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                canvas.drawTexture(backgroundTexture, extraDrawFrame.transforms, 0, 0, extraDrawFrame.width, extraDrawFrame.height);
                GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
                canvas.drawTexture(foregroundTexture, extraDrawFrame.transforms, 0, 0, extraDrawFrame.width, extraDrawFrame.height);
                canvas.endRenderTarget();
                canvas.deleteRecycledResources();
                // Only the per-frame textures are recycled; the bitmaps stay in the fields for
                // later frames.
                foregroundTexture.recycle();
                backgroundTexture.recycle();
                return true;
            }
            return false;
        }

        public void release() {
            // Frees the GL textures and drops the buffer and canvas; onDrawFrame checks each for
            // null and recreates it on its next call.
            if (sourceTexture != null) {
                sourceTexture.recycle();
                sourceTexture = null;
            }
            if (byteBuffer != null) {
                byteBuffer.clear();
                byteBuffer = null;
            }
            if (targetTexture != null) {
                targetTexture.recycle();
                targetTexture = null;
            }
            canvas = null;
        }

        public void setForceSync(boolean forceSync) {
            this.forceSync = forceSync;
        }

        @Override
        public long onDrawFrame(ExtraDrawFrame extraDrawFrame, long l, Object o) {
            if (extraDrawFrame == null) {
                return 0;
            }

            // Sizing runs once, on the frame's unrotated size. Example: 1280x720 gives 1137x640
            // (640*1280/720 truncated) and 720x1280 gives 640x1137; 320x240 would need 853x640,
            // wider than the frame, so 320x240 is kept.
            if (width <= 0 || height <= 0) {
                if (extraDrawFrame.width > extraDrawFrame.height) {
                    height = 640;
                    width = (int) (height * extraDrawFrame.width * 1.0f / extraDrawFrame.height);
                } else {
                    width = 640;
                    height = (int) (width * extraDrawFrame.height * 1.0f / extraDrawFrame.width);
                }
                if (extraDrawFrame.width < width) {
                    width = extraDrawFrame.width;
                    height = extraDrawFrame.height;
                }
            }

            if (canvas == null) {
                canvas = new GLES20Canvas();
                canvas.setSize(extraDrawFrame.width, extraDrawFrame.height);
                targetTexture = new RawTexture(extraDrawFrame.width, extraDrawFrame.height, false);
            }

            if (byteBuffer == null) {
                ByteBuffer buf = ByteBuffer.allocateDirect(extraDrawFrame.width * 4 * extraDrawFrame.height);
                byteBuffer = buf.order(ByteOrder.LITTLE_ENDIAN);
            }

            // Rebuilt whenever the incoming texture id changes; flags 1 selects an external OES
            // texture, any other value a plain 2D texture.
            if (sourceTexture == null || sourceTexture.getId() != extraDrawFrame.textureId) {
                sourceTexture = new ExtTexture(
                        canvas, extraDrawFrame.flags == 1
                        ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES :
                        GLES20.GL_TEXTURE_2D, extraDrawFrame.textureId);
                GLES20.glFinish();
                sourceTexture.setOpaque(false);
            }


            if (drawMask(extraDrawFrame)) {
                return targetTexture.getId();
            } else {
                return extraDrawFrame.textureId;
            }
        }
    }


}
