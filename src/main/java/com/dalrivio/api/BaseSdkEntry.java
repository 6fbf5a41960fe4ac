package com.dalrivio.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvaza.AlvaZa;
import com.dalrivio.api.manager.CameraConfiguration;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.publik.SelectMediaActivity;

/**
 * Common part of the UI SDK entries: the current configurations and the SDK state.
 */
public class BaseSdkEntry {
    private static final String TAG = "BaseSdkEntry";
    private static final SdkService sSdkService = new SdkService();

    public static SdkService getSdkService() {
        return sSdkService;
    }

    /**
     * Whether the editing SDK (AlvaZa) was initialised.
     */
    public static boolean isInitialized() {
        return AlvaZa.isInitialized();
    }

    /**
     * True when the editing SDK was not initialised, so the call must not go on.
     */
    public static boolean appKeyIsInvalid(Context context) {
        if (!isInitialized()) {
            Log.e(TAG, "The SDK is not initialized");
            return true;
        }
        return false;
    }

    /**
     * Opens the media picker (all media types) for the editor: the album, whose picked paths come
     * back under "album_result". The context must be an Activity.
     */
    public static void selectMedia(Context context) {
        selectMedia(context, 0);
    }

    public static void selectMedia(Context context, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        Intent intent = SelectMediaActivity.createIntent(context);
        intent.putExtra("album_format_type", 0);
        intent.putExtra("param_limit_min", 0);
        intent.putExtra("album_only", true);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The configurations the SDK screens read when they open.
     */
    public static class SdkService {
        private UIConfiguration mUIConfig = new UIConfiguration();
        private ExportConfiguration mExportConfig = new ExportConfiguration();
        private CameraConfiguration mCameraConfig = new CameraConfiguration();

        /**
         * A null part keeps the current one.
         */
        public void initConfiguration(ExportConfiguration exportConfig, UIConfiguration uiConfig) {
            if (exportConfig != null) {
                mExportConfig = exportConfig;
            }
            if (uiConfig != null) {
                mUIConfig = uiConfig;
            }
        }

        public void initConfiguration(CameraConfiguration cameraConfig) {
            if (cameraConfig != null) {
                mCameraConfig = cameraConfig;
            }
        }

        public UIConfiguration getUIConfig() {
            return mUIConfig;
        }

        public ExportConfiguration getExportConfig() {
            return mExportConfig;
        }

        public CameraConfiguration getCameraConfig() {
            return mCameraConfig;
        }
    }
}
