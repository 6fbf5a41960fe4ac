package com.ve.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.alvaza.VirtualVideo;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.lite.demo.CompressActivity;
import com.dalrivio.lite.demo.ExtractSoundActivity;
import com.dalrivio.lite.demo.GIFActivity;
import com.dalrivio.lite.demo.RemovewatermarkActivity;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.publik.CoverActivity;
import com.dalrivio.publik.CropRotateMirrorActivity;
import com.dalrivio.publik.TrimMediaActivity;
import com.dalrivio.publik.model.MediaCoverInfo;
import com.dalrivio.publik.utils.EditLauncher;

import java.util.ArrayList;

/**
 * Result handlers of the Tool tab. Each tool opens the album with its function id as request
 * code (MainActivity.onAloneFun); the picked media then go on to that tool's screen, or to the
 * editor for the tools that are panels of it.
 */
public class FunctionHandler {
    private static final String TAG = "FunctionHandler";
    /**
     * The clip the cover screen was opened with (it keeps its scenes only while it runs).
     */
    private ArrayList<Scene> mCoverScenes;

    /**
     * Function ids of the Tool tab, as MainActivity.onMenuClick passes them.
     */
    public static final int FUN_CROP = 2001, FUN_ADJUST = 2002, FUN_SPEED = 2003, FUN_VOICE_FX = 2004,
            FUN_VOICEOVER = 2005, FUN_TRANSITION = 2006, FUN_REVERSE = 2007, FUN_COVER = 2008,
            FUN_TRIM = 2009, FUN_TEXT = 2010, FUN_STICKER = 2011, FUN_FILTER = 2012, FUN_EFFECT = 2013,
            FUN_MOSAIC = 2014, FUN_OVERLAY = 2015, FUN_DOODLE = 2016, FUN_COMPRESS = 2017,
            FUN_EXTRACT_AUDIO = 2020, FUN_GIF = 2021;

    private static final int[] FUNCTIONS = {FUN_CROP, FUN_ADJUST, FUN_SPEED, FUN_VOICE_FX,
            FUN_VOICEOVER, FUN_TRANSITION, FUN_REVERSE, FUN_COVER, FUN_TRIM, FUN_TEXT, FUN_STICKER,
            FUN_FILTER, FUN_EFFECT, FUN_MOSAIC, FUN_OVERLAY, FUN_DOODLE, FUN_COMPRESS,
            FUN_EXTRACT_AUDIO, FUN_GIF};

    /**
     * Adds a handler for every tool id to the map MainActivity reads its results from.
     */
    public void registerActivityResultHandler(SparseArray<MainActivity.ActivityResultHandler> handlers) {
        for (final int function : FUNCTIONS) {
            handlers.put(function, new MainActivity.ActivityResultHandler() {
                @Override
                public void onActivityResult(Context context, int resultCode, Intent data) {
                    // Like MainActivity's handlers, the second argument is the result code.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Scene scene = data.getParcelableExtra("intent_extra_scene");
                        if (scene != null) {
                            // Crop and trim hand back their Scene: the editor takes it on and exports it.
                            ArrayList<Scene> scenes = new ArrayList<>();
                            scenes.add(scene);
                            EditLauncher.launch((Activity) context, scenes, MainActivity.EDIT_REQUEST_CODE);
                            return;
                        }
                        MediaCoverInfo cover = data.getParcelableExtra("extra_cover");
                        if (cover != null && mCoverScenes != null) {
                            onCover((Activity) context, cover);
                            return;
                        }
                        onFunction(context, function, data.getStringArrayListExtra("album_result"));
                    }
                }
            });
        }
        // The editor's own album picks (the edit menu, Split) come back under EDIT_REQUEST_CODE,
        // whose handler reads only "edit_result": they open the editor.
        final MainActivity.ActivityResultHandler editResult = handlers.get(MainActivity.EDIT_REQUEST_CODE);
        handlers.put(MainActivity.EDIT_REQUEST_CODE, new MainActivity.ActivityResultHandler() {
            @Override
            public void onActivityResult(Context context, int resultCode, Intent data) {
                ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra("album_result");
                if (resultCode != Activity.RESULT_OK || paths == null || paths.isEmpty()) {
                    editResult.onActivityResult(context, resultCode, data);
                    return;
                }
                try {
                    SdkEntry.editMedia(context, paths, MainActivity.EDIT_REQUEST_CODE);
                } catch (InvalidArgumentException e) {
                    Log.e(TAG, "the editor can't open " + paths, e);
                }
            }
        });
    }

    /**
     * The album's pick opens the tool's screen. Screens that export end with "edit_result" under
     * EDIT_REQUEST_CODE, which MainActivity plays and stores. Crop and trim hand back their Scene
     * under the tool's own id, which goes on to the editor above; the cover goes on with its clip
     * (onCover).
     */
    private void onFunction(Context context, int function, ArrayList<String> paths) {
        if (paths == null || paths.isEmpty()) {
            Log.w(TAG, "onFunction: tool " + function + " returned no media");
            return;
        }
        Activity activity = (Activity) context;
        String path = paths.get(0);
        try {
            switch (function) {
                case FUN_CROP:
                    CropRotateMirrorActivity.launch(activity, createScene(path), function);
                    break;
                case FUN_TRIM:
                    TrimMediaActivity.start(activity, createScene(path), function);
                    break;
                case FUN_COVER: {
                    Scene scene = createScene(path);
                    MediaObject media = scene.getAllMedia().get(0);
                    ArrayList<Scene> scenes = new ArrayList<>();
                    scenes.add(scene);
                    mCoverScenes = scenes;
                    CoverActivity.start(activity, scenes, media.getWidth() / (float) media.getHeight(), null, function);
                    break;
                }
                case FUN_MOSAIC:
                    RemovewatermarkActivity.start(activity, createScene(path), "OSD", MainActivity.EDIT_REQUEST_CODE);
                    break;
                case FUN_COMPRESS: {
                    Intent intent = new Intent(activity, CompressActivity.class);
                    intent.putExtra("extra_media_list", new MediaObject(activity, path));
                    activity.startActivityForResult(intent, MainActivity.EDIT_REQUEST_CODE);
                    break;
                }
                case FUN_EXTRACT_AUDIO: {
                    Intent intent = new Intent(activity, ExtractSoundActivity.class);
                    intent.putExtra("extra_media_list", new MediaObject(activity, path));
                    activity.startActivityForResult(intent, MainActivity.EDIT_REQUEST_CODE);
                    break;
                }
                case FUN_GIF: {
                    Intent intent = new Intent(activity, GIFActivity.class);
                    intent.putStringArrayListExtra("extra_media_list", paths);
                    activity.startActivityForResult(intent, MainActivity.EDIT_REQUEST_CODE);
                    break;
                }
                case FUN_ADJUST:
                case FUN_SPEED:
                case FUN_VOICE_FX:
                case FUN_VOICEOVER:
                case FUN_TRANSITION:
                case FUN_REVERSE:
                case FUN_TEXT:
                case FUN_STICKER:
                case FUN_FILTER:
                case FUN_EFFECT:
                case FUN_OVERLAY:
                case FUN_DOODLE:
                    // No screen of its own: the tool is a panel of the editor.
                    SdkEntry.editMedia(activity, paths, MainActivity.EDIT_REQUEST_CODE);
                    break;
            }
        } catch (InvalidArgumentException e) {
            Log.e(TAG, "onFunction: tool " + function + " can't open " + path, e);
        }
    }

    /**
     * The cover goes on with the clip it was made for, as a draft's cover does: a new draft holds
     * both and the editor opens it (SceneEditor.restoreFromDraft), keeping the cover as the
     * draft's picture when it saves the draft.
     */
    private void onCover(Activity activity, MediaCoverInfo cover) {
        SdkEntry.creatShortVideo(activity, mCoverScenes);
        VEAPI.getInstance().getShortVideoInfo().setCoverCaption(cover.getCover());
        try {
            SdkEntry.onEditDraft(activity, VEAPI.getInstance().getShortVideoInfo(), MainActivity.EDIT_REQUEST_CODE);
        } catch (InvalidArgumentException e) {
            Log.e(TAG, "onCover: the editor can't open the clip", e);
        }
    }

    private static Scene createScene(String path) throws InvalidArgumentException {
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(path);
        return scene;
    }
}
