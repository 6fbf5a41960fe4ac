package com.dalrivio.lite.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alvaza.exception.InvalidArgumentException;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.lite.RecorderTemplateActivity;
import com.dalrivio.lite.VideoMattingActivity;
import com.dalrivio.lite.demo.SpliceActivity;
import com.dalrivio.publik.SelectMediaActivity;

import java.util.ArrayList;

/**
 * Entry of the lite UI SDK: the album and the single-purpose tool screens. Each call first checks
 * the SDK state and does nothing when the SDK is not initialised.
 */
public final class SdkEntry extends BaseSdkEntry {
    /**
     * Album of one media type (0 all, 1 video, 2 picture) with no minimum count.
     */
    public static void openAlbum(Context context, int type, int requestCode) {
        openAlbum(context, 0, type, requestCode);
    }

    /**
     * The picked paths come back under "album_result". The context must be an Activity.
     */
    public static void openAlbum(Context context, int limitMin, int type, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        Intent intent = SelectMediaActivity.createIntent(context);
        // Clamped to 0..2.
        intent.putExtra("album_format_type", Math.max(0, Math.min(type, 2)));
        intent.putExtra("param_limit_min", limitMin);
        intent.putExtra("album_only", true);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Camera recorder.
     */
    public static void record(Context context, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        RecorderTemplateActivity.gotoRecorderTemplate(context, null, null, false, false, requestCode);
    }

    /**
     * Video to GIF.
     */
    public static void gifOpen(Context context, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        // All media; the pick comes back to the caller under requestCode (MainActivity hands it on
        // to GIFActivity).
        openAlbum(context, 0, requestCode);
    }

    /**
     * Sound effects (voice filters) on the picked media.
     */
    public static void musicFilter(Context context, ArrayList<String> paths, int requestCode) throws InvalidArgumentException {
        checkPaths(paths);
        if (appKeyIsInvalid(context)) {
            return;
        }
        // No voice-filter screen of its own: the editor, whose clip menu holds the voice filters.
        com.dalrivio.pro.api.SdkEntry.editMedia(context, paths, requestCode);
    }

    /**
     * Silhouette (cut-out) of one picture or video.
     */
    public static void silhouette(Context context, String path, int requestCode) throws InvalidArgumentException {
        if (TextUtils.isEmpty(path)) {
            throw new InvalidArgumentException("path is empty");
        }
        if (appKeyIsInvalid(context)) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        Intent intent = new Intent(context, VideoMattingActivity.class);
        intent.putStringArrayListExtra("extra_media_list", paths);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Splice several media into one screen; the export comes back under "edit_result".
     */
    public static void splice(Context context, ArrayList<String> paths, int requestCode) throws InvalidArgumentException {
        checkPaths(paths);
        if (appKeyIsInvalid(context)) {
            return;
        }
        Intent intent = new Intent(context, SpliceActivity.class);
        intent.putStringArrayListExtra("extra_media_list", paths);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private static void checkPaths(ArrayList<String> paths) throws InvalidArgumentException {
        if (paths == null || paths.isEmpty()) {
            throw new InvalidArgumentException("paths is empty");
        }
    }
}
