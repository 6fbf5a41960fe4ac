package com.dalrivio.lite.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.exception.InvalidArgumentException;
import com.dalrivio.api.BaseSdkEntry;

import java.util.ArrayList;

/**
 * Entry of the lite UI SDK: the album and the single-purpose tool screens. Each call first checks
 * the SDK state; the screens behind the calls join with their own issues, and until then a call
 * only logs that its screen is missing.
 */
public final class SdkEntry extends BaseSdkEntry {
    private static final String TAG = "LiteSdkEntry";

    private static void noScreen(String name, int requestCode) {
        Log.w(TAG, name + ": screen not in this build, request " + requestCode);
    }

    /**
     * Album of one media type (0 all, 1 video, 2 picture) with no minimum count.
     */
    public static void openAlbum(Context context, int type, int requestCode) {
        openAlbum(context, 0, type, requestCode);
    }

    public static void openAlbum(Context context, int limitMin, int type, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        noScreen("openAlbum", requestCode);
    }

    /**
     * Camera recorder.
     */
    public static void record(Context context, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        noScreen("record", requestCode);
    }

    /**
     * Video to GIF.
     */
    public static void gifOpen(Context context, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        noScreen("gifOpen", requestCode);
    }

    /**
     * Sound effects (voice filters) on the picked media.
     */
    public static void musicFilter(Context context, ArrayList<String> paths, int requestCode) throws InvalidArgumentException {
        checkPaths(paths);
        if (appKeyIsInvalid(context)) {
            return;
        }
        noScreen("musicFilter", requestCode);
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
        noScreen("silhouette", requestCode);
    }

    /**
     * Splice several media into one screen.
     */
    public static void splice(Context context, ArrayList<String> paths, int requestCode) throws InvalidArgumentException {
        checkPaths(paths);
        if (appKeyIsInvalid(context)) {
            return;
        }
        noScreen("splice", requestCode);
    }

    private static void checkPaths(ArrayList<String> paths) throws InvalidArgumentException {
        if (paths == null || paths.isEmpty()) {
            throw new InvalidArgumentException("paths is empty");
        }
    }
}
