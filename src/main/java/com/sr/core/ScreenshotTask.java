/*
 * Captures one screenshot through a MediaProjection and reports the outcome. It mirrors the
 * default display at its real pixel size into an ImageReader, waits 300 ms, copies the latest
 * frame into a bitmap, saves it to a file and inserts it into the gallery. Results go back through
 * RecSdkService.broadcastMessage with code 12: status 0 with the gallery path and the caller's
 * action, or -1 with a message. A ShotNotifier notification also shows success or failure. The
 * projection is stopped after each shot, so the next capture needs a new projection.
 */
package com.sr.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.sr.uisdk.R;
import com.sr.uisdk.api.SdkEntry2;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.InsertToGalleryUtils;

import java.io.File;
import java.nio.ByteBuffer;

class ScreenshotTask {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this task, so the
     * delayed capture runs on that thread. handleMessage adds nothing; the handler only serves
     * postDelayed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private RecSdkService service;

    ScreenshotTask(RecSdkService rs) {
        service = rs;
    }

    private File getShotDirectory(String dir) {
        return service.getExternalFilesDir(dir);
    }

    private void reportError(String error) {
        service.broadcastMessage(12, -1, new RecSdkService.Extra("result_msg", error));
    }

    /**
     * An empty path selects a default file name; action is echoed back as a string in the success
     * broadcast.
     */
    void takeScreenshot(final MediaProjection projection, final String path,
                        final int action) {
        WindowManager mWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics covers the full physical screen, including system bar areas, so the
        // capture matches the real display size.
        mWindowManager.getDefaultDisplay().getRealMetrics(metrics);
        int mWidth = metrics.widthPixels;
        int mHeight = metrics.heightPixels;

        // One buffered image is enough because a single latest frame is read once.
        final ImageReader reader = ImageReader.newInstance(mWidth, mHeight,
                PixelFormat.RGBA_8888, 1);

        // AUTO_MIRROR makes the virtual display show the default display's contents, which are
        // rendered into the reader's surface.
        final VirtualDisplay display = projection.createVirtualDisplay("screen-mirror", mWidth, mHeight,
                Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, null);

        // give the virtual display time to render a frame before reading it
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returns null when no frame has arrived within the delay, which leads to the
                // failure branch below.
                Image acquireLatestImage = reader.acquireLatestImage();
                if (acquireLatestImage != null) {
                    int width = acquireLatestImage.getWidth();
                    int height = acquireLatestImage.getHeight();
                    Image.Plane[] planes = acquireLatestImage.getPlanes();
                    Image.Plane plane = planes[0];
                    ByteBuffer buffer = plane.getBuffer();
                    int pixelStride = plane.getPixelStride();
                    // rows may be padded beyond the visible width; crop it off afterwards
                    int rowPadding = plane.getRowStride() - pixelStride * width;
                    // Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32
                    // bytes, so the bitmap is 1088 pixels wide and the crop below cuts it back to
                    // 1080.
                    Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // The Image is closed as soon as its pixels are copied, returning the buffer
                    // to the reader.
                    acquireLatestImage.close();
                    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                    if (croppedBitmap != null) {
                        String savePath = path;
                        // The default file is IMG_ followed by the current milliseconds and .jpg,
                        // in the app's external files "Shot" directory.
                        if (TextUtils.isEmpty(path)) {
                            File shotFile = new File(getShotDirectory("Shot"),
                                    "IMG_"
                                            + System.currentTimeMillis() + ".jpg");
                            savePath = shotFile.getAbsolutePath();
                        }
                        try {
                            BitmapUtils.saveBitmapToFile(croppedBitmap, 100,
                                    savePath);
                            String appName = service.getString(R.string.app_name);
                            // The path returned by the gallery insert, not savePath, is what the
                            // success broadcast carries.
                            String outPath = InsertToGalleryUtils.insert2Gallery(
                                    service, savePath, appName, SdkEntry2.getSavePath());
                            service.broadcastMessage(12, 0, new RecSdkService.Extra("intent_extra_rec_save_file_list", outPath), new RecSdkService.Extra("intent_action", action + ""));
                            ShotNotifier.getInstance().show(service, R.string.shot_success);
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportError("IO Exption");
                            ShotNotifier.getInstance().show(service, R.string.shot_failed);
                        }
                        if (!croppedBitmap.isRecycled()) {
                            croppedBitmap.recycle();
                        }
                    } else {
                        reportError("Screenshot failed");
                        ShotNotifier.getInstance().show(service, R.string.shot_failed);
                    }
                    // Skips the source when it is the very object the crop returned, which the
                    // save branch has already recycled.
                    if (croppedBitmap != bitmap) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                } else {
                    Log.e("ShotImp", "run:  image is null");
                    reportError("Screenshot failed");
                    ShotNotifier.getInstance().show(service, R.string.shot_failed);
                }
                // Teardown runs on both the image and no-image branches, after the result has been
                // reported.
                display.release();
                reader.close();
                // Android 14 lets a projection make one virtual display: the shot ends its use.
                projection.stop();
            }
        }, 300);
    }
}
