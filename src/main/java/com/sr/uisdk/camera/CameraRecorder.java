package com.sr.uisdk.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The floating face-cam: a camera preview drawn into an AutoFitTextureView placed in the window.
 * The front camera is used first. Lazily created singleton.
 */
public class CameraRecorder {
    private static final String TAG = "CameraRecorder";
    private static CameraRecorder instance;
    private Context context;
    private Camera camera;
    private AutoFitTextureView textureView;
    private ResultListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean useFront = true;
    private int previewWidth;
    private int previewHeight;

    private CameraRecorder() {
    }

    public static CameraRecorder getInstance() {
        if (instance == null) {
            instance = new CameraRecorder();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Puts a new preview view at the back of parent. The camera opens once its surface exists,
     * and listener hears of it then.
     */
    public void attachTo(ViewGroup parent, ResultListener listener) {
        this.listener = listener;
        textureView = new AutoFitTextureView(parent.getContext());
        textureView.setSurfaceTextureListener(surfaceListener);
        parent.addView(textureView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Width / height of the preview as shown, e.g. 0.5625 for a 1280x720 preview on a portrait
     * screen.
     */
    public float getAspectRatio() {
        return textureView != null ? textureView.getAspectRatio() : 0.5625f;
    }

    /**
     * Between the front and the back camera; nothing happens without a preview.
     */
    public void switchCamera() {
        if (camera == null) {
            return;
        }
        useFront = !useFront;
        release();
        resetPreview();
    }

    /**
     * Opens the camera again on the current preview view, e.g. after the window changed size.
     */
    public void resetPreview() {
        if (textureView != null && textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture());
        }
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startPreview(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void startPreview(SurfaceTexture surface) {
        release();
        int cameraId = findCamera(useFront);
        int size = 0;
        try {
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    camera.setParameters(parameters);
                    previewWidth = previewSize.width;
                    previewHeight = previewSize.height;
                }
                int degrees = getDisplayDegrees(cameraId);
                camera.setDisplayOrientation(degrees);
                // The camera's frames are landscape; turned by 90 or 270 they stand upright.
                if (degrees % 180 == 90) {
                    textureView.setAspectRatio(previewHeight, previewWidth);
                } else {
                    textureView.setAspectRatio(previewWidth, previewHeight);
                }
                camera.setPreviewTexture(surface);
                camera.startPreview();
                size = Math.max(previewWidth, previewHeight);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startPreview: " + e);
            release();
        }
        final int result = size;
        // Told after the view has taken its new ratio.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * The id of the first camera facing the wanted way, -1 when there is none.
     */
    private int findCamera(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The largest preview of at most 1280 on its long side, 16:9 when the camera has one.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        boolean bestWide = false;
        for (Camera.Size size : sizes) {
            if (Math.max(size.width, size.height) > 1280) {
                continue;
            }
            boolean wide = size.width * 9 == size.height * 16;
            if (best == null || (wide && !bestWide)
                    || (wide == bestWide && size.width * size.height > best.width * best.height)) {
                best = size;
                bestWide = wide;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    /**
     * The rotation that shows the camera upright on the current screen; the front camera's image
     * is mirrored, so its rotation turns the other way.
     */
    private int getDisplayDegrees(int cameraId) {
        int rotation = Surface.ROTATION_0;
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        int degrees = rotation * 90;
        if (cameraId < 0) {
            return (90 - degrees + 360) % 360;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
