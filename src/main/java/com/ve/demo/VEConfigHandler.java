package com.ve.demo;

import android.content.Context;

import com.ve.config.AppSettings;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.CameraConfiguration;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;

/**
 * Builds the SDK configurations MainActivity hands over before it opens an SDK screen.
 */
public class VEConfigHandler {
    private final Context mContext;

    public VEConfigHandler(Context context) {
        mContext = context;
    }

    /**
     * Points every online panel at the catalogue server.
     */
    public void initThridServer(UIConfiguration.Builder builder, AppSettings settings) {
        String dataUrl = AppSettings.appDataUrl;
        builder.setResouceTypeUrl(AppSettings.typeDataUrl)
                .setFilterUrl(dataUrl)
                .setSubtitleUrl(dataUrl)
                .setFontUrl(dataUrl)
                .setStickerUrl(dataUrl)
                .setTransitionUrl(dataUrl)
                .setMVUrl(dataUrl)
                .setAEUrl(dataUrl)
                .setEffectUrl(dataUrl)
                .setSoundUrl(AppSettings.typeDataUrl, dataUrl)
                .setCloudMusicUrl(AppSettings.typeDataUrl, dataUrl, null);
    }

    /**
     * Exports go to the default folder and to the gallery, without a trailer.
     */
    public ExportConfiguration initExport(AppSettings settings) {
        ExportConfiguration config = new ExportConfiguration();
        config.saveToAlbum = true;
        config.setArtist(mContext.getString(R.string.app_name));
        return config;
    }

    /**
     * Editor UI (catalogue urls) and export configuration. projectCfgId tells which entry opens the
     * editor (0 "Edit video", 2 a camera recording, 15 Split); the three get the same settings, so
     * it selects nothing here.
     */
    public void initEditorUIAndExportConfig(AppSettings settings, int projectCfgId) {
        if (settings.forceUpdate) {
            AppSettings.updateUrls(mContext);
        }
        UIConfiguration.Builder builder = new UIConfiguration.Builder();
        initThridServer(builder, settings);
        BaseSdkEntry.getSdkService().initConfiguration(initExport(settings), builder.get());
    }

    /**
     * Camera recorder with the given UI type, its music from the catalogue server.
     */
    public void initCameraConfig(int type, AppSettings settings) {
        CameraConfiguration.Builder builder = new CameraConfiguration.Builder()
                .setCameraUIType(type)
                .enableAlbum(true)
                .setCloudMusicUrl(AppSettings.typeDataUrl, AppSettings.appDataUrl, null);
        BaseSdkEntry.getSdkService().initConfiguration(builder.get());
    }

    /**
     * Editing of a camera MV recording: the editor as after the camera, without re-reading the
     * urls.
     */
    public void initCameraShortVideoConfig(AppSettings settings) {
        initEditorUIAndExportConfig(settings, 2);
    }
}
