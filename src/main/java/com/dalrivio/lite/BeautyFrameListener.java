/*
 * Hooks into a media object's frame drawing to drive face-shaping filters. On a frame whose
 * timestamp differs from the last one, it renders the incoming texture into a downscaled, rotated
 * bitmap and runs face detection on it. When the task reports back, it replaces the media's filter
 * list with its non-face filters plus one FaceAdjustment per detected face. onDrawFrame returns
 * the frame's own texture id, so the visible effect comes only through changeFilterList. The
 * canvas, render texture and pixel buffer are built on the first frame and reused, and the
 * processing flag stops a new detection from starting while one is pending.
 */
package com.dalrivio.lite;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.face.Face;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.gles.ExtTexture;
import com.alvaza.gles.GLES20Canvas;
import com.alvaza.gles.RawTexture;
import com.alvaza.listener.ExtraDrawFrameListener;
import com.alvaza.models.ExtraDrawFrame;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.lite.segmentation.FaceDetectorHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class BeautyFrameListener implements ExtraDrawFrameListener {
    /**
     * Timestamp of the last frame seen; applyFaceFilter runs only when a frame's timestamp differs
     * from it, and setTimestamp lets callers overwrite it.
     */
    private long lastTimestamp;
    /**
     * Big-eye amount in x and face-lift amount in y; null until setFaceOffset, and while null,
     * detected faces add no adjustments.
     */
    private PointF faceOffset;
    /**
     * Size of the bitmap handed to the detector, computed once from the first frame; zero means
     * not yet computed.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * Texture rotation used by renderBitmap, derived from the first frame's degress.
     */
    private int rotation;
    private ExtTexture sourceTexture;
    private Bitmap resultBitmap;
    private ByteBuffer pixelBuffer;
    /**
     * Upright frame size, with width and height swapped for 90 and 270 degree frames; it also
     * sizes the canvas, render texture and pixel buffer.
     */
    private int frameWidth;
    private int frameHeight;
    private RawTexture renderTexture;
    private GLES20Canvas canvas;
    private final MediaObject media;
    /**
     * True from the start of a detection until a success or failure callback, or a null task,
     * clears it; written by the task callbacks as well as by the draw path.
     */
    private volatile boolean processing = false;

    public BeautyFrameListener(MediaObject media) {
        this.media = media;
    }

    /**
     * 渲染bitmap
     */
    private Bitmap renderBitmap(float[] transforms, int outWidth, int outHeight) {
        // Draws the source texture into the offscreen render texture at outWidth by outHeight,
        // reads the pixels back as RGBA bytes and copies them into a new ARGB_8888 bitmap.
        // pixelBuffer holds a full frame and the target is no larger than the frame in either
        // dimension, so the read fits.
        canvas.beginRenderTarget(renderTexture);
        GLES20Canvas.rotateTextureMatrix(transforms, rotation);
        canvas.drawTexture(sourceTexture, transforms, 0, 0, outWidth, outHeight);
        pixelBuffer.clear();
        GLES20.glReadPixels(0, 0, outWidth, outHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        // Waits for the draw and the read to complete before the buffer is rewound and copied.
        GLES20.glFinish();
        pixelBuffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelBuffer);
        canvas.endRenderTarget();
        canvas.deleteRecycledResources();
        pixelBuffer.clear();
        return bitmap;
    }

    /**
     * 人脸瘦脸大眼
     */
    private void applyFaceFilter(float[] transforms) {
        // Skips this frame while an earlier detection is pending; the flag is cleared only in the
        // callbacks below or when no task comes back.
        if (processing) {
            return;
        }
        processing = true;
        // The detector sees this downscaled, rotated bitmap, so landmark coordinates are relative
        // to it.
        resultBitmap = renderBitmap(transforms, targetWidth, targetHeight);

        // Starts from the media's current filters minus any FaceAdjustment, so each detection
        // replaces earlier face adjustments instead of stacking them; on failure this stripped
        // list is applied, which removes face adjustments altogether.
        List<VisualFilterConfig> filters = media.getFilterList();
        final List<VisualFilterConfig> configList = new ArrayList<>();
        for (VisualFilterConfig config : filters) {
            if (!(config instanceof VisualFilterConfig.FaceAdjustment)) {
                configList.add(config);
            }
        }
        //人脸检测
        Task<List<Face>> result = FaceDetectorHelper.getInstance().detect(resultBitmap);
        // detect returns null when FaceDetectorHelper has no detector, that is before initDetector
        // or after release; the filters then stay as they are.
        if (result != null) {
            result
                    .addOnSuccessListener(new FaceSuccessHandler(resultBitmap, faceOffset, configList, new FilterListCallback() {
                        @Override
                        public void onFiltersReady(List<VisualFilterConfig> list) {
                            try {
                                // A rejected list is only logged; processing is cleared either
                                // way, so later frames can start a new detection.
                                media.changeFilterList(list);
                            } catch (InvalidArgumentException e) {
                                e.printStackTrace();
                            }
                            processing = false;
                        }
                    }))
                    .addOnFailureListener(new FailureForwarder(configList, new FilterFailureCallback() {
                        @Override
                        public void onFailed(@NonNull Exception e, List<VisualFilterConfig> list) {
                            try {
                                media.changeFilterList(list);
                            } catch (InvalidArgumentException ee) {
                                ee.printStackTrace();
                            }
                            processing = false;
                        }
                    }));
        } else {
            processing = false;
        }
    }

    /*人脸瘦脸大眼 offset*/
    public void setFaceOffset(float bigEye, float faceLift) {
        // Creates the point on first use and then updates it in place; FaceSuccessHandler keeps
        // this same object, so a call made while detection runs changes the values used for that
        // result.
        if (faceOffset == null) {
            faceOffset = new PointF();
        }
        faceOffset.set(bigEye, faceLift);

    }

    public void setTimestamp(long timestamp) {
        this.lastTimestamp = timestamp;
    }

    @Override
    public long onDrawFrame(ExtraDrawFrame extraDrawFrame, long l, Object o) {
        if (extraDrawFrame == null) {
            return 0L;
        }
        // Sizing runs once. Example: a 1920x1080 frame at 0 degrees gives rotation 0 and target
        // 1137x640 (640*1920/1080 truncated); a 1080x1920 frame at 90 degrees is treated as
        // 1920x1080 with rotation 270; a 480x360 frame would need 853x640, wider than the frame,
        // so the full 480x360 is used.
        if (targetWidth <= 0 || targetHeight <= 0) {
            if (extraDrawFrame.degress % 180 == 90) {
                frameWidth = extraDrawFrame.height;
                frameHeight = extraDrawFrame.width;
                rotation = (extraDrawFrame.degress + 180) % 360;
            } else {
                frameWidth = extraDrawFrame.width;
                frameHeight = extraDrawFrame.height;
                rotation = extraDrawFrame.degress;
            }
            if (frameWidth > frameHeight) {
                targetHeight = 640;
                targetWidth = (int) (targetHeight * frameWidth * 1.0f / frameHeight);
            } else {
                targetWidth = 640;
                targetHeight = (int) (targetWidth * frameHeight * 1.0f / frameWidth);
            }
            if (frameWidth < targetWidth) {
                targetWidth = frameWidth;
                targetHeight = frameHeight;
            }
        }

        if (canvas == null) {
            canvas = new GLES20Canvas();
            canvas.setSize(frameWidth, frameHeight);
            renderTexture = new RawTexture(frameWidth, frameHeight, false);
        }

        if (pixelBuffer == null) {
            ByteBuffer buf = ByteBuffer.allocateDirect(frameWidth * 4 * frameHeight);
            pixelBuffer = buf.order(ByteOrder.LITTLE_ENDIAN);
        }

        // Wraps the frame's texture id, as an external OES texture when flags is 1 and as a plain
        // 2D texture otherwise, and rebuilds the wrapper whenever the incoming id changes.
        if (sourceTexture == null || sourceTexture.getId() != extraDrawFrame.textureId) {
            sourceTexture = new ExtTexture(
                    canvas, extraDrawFrame.flags == 1
                    ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES :
                    GLES20.GL_TEXTURE_2D, extraDrawFrame.textureId);
            GLES20.glFinish();
            sourceTexture.setOpaque(false);
            sourceTexture.setFlipperVertically(false);
        }
        resultBitmap = null;

        // A repeated draw of the same timestamp starts no new detection.
        if (lastTimestamp != l) {
            applyFaceFilter(extraDrawFrame.transforms);
        }

        lastTimestamp = l;
        return extraDrawFrame.textureId;
    }
}
