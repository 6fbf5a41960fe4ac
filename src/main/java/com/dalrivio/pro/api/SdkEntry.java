/*
 * Turns media paths, an EditObject or a saved draft into a launch of VideoEditActivity, and also
 * deletes, lists and exports drafts and opens the album picker. Path-based calls wrap each media
 * in its own Scene; initEditPage then calls creatShortVideo, which has VEAPI create and store a
 * new draft holding those scenes and the current export and UI configurations before the scenes
 * are put into the intent. The public entry points first check appKeyIsInvalid and give up with
 * false, null or an early return when it reports invalid. The static exportVideo is shared between
 * onExportDraft, which replaces it, and cancelExport, which cancels it.
 */
package com.dalrivio.pro.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.api.manager.CameraConfiguration;
import com.dalrivio.api.manager.EditObject;
import com.dalrivio.pro.R;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.pro.export.DraftExporter;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.cache.DraftDbManager;
import com.dalrivio.publik.model.ShortVideoInfoImp;

import java.util.ArrayList;
import java.util.List;

/** 提供一些工具方法 */
@Keep
public final class SdkEntry extends BaseSdkEntry {
    /**
     * Set by each onExportDraft call; cancelExport reaches only this latest instance, so an
     * earlier export still running cannot be cancelled through this class.
     */
    public static VirtualVideo exportVideo;

    /**
     * 编辑多个媒体，并标记为仅来自相册。
     *
     * @param onlyAlbum   写入 "only_album" 的值
     * @param requestCode onActivityResult(int requestCode...)
     */
    public static boolean albumOnly(Context context, ArrayList<String> path, int onlyAlbum, int requestCode)
            throws InvalidArgumentException {
        if (appKeyIsInvalid(context)) {
            return false;
        }
        // An empty or null list is rejected before the API-level check, so it logs the same
        // message on any device.
        if (path == null || path.size() == 0) {
            Log.e("BaseSdkEntry", context.getString(R.string.select_medias));
            return false;
        }
        if (CoreUtils.hasJellyBean()) {
            ArrayList<Scene> sources = new ArrayList<>();
            for (String s : path) {
                // Null entries are skipped; a list such as [null, null] leaves sources empty and
                // is rejected below.
                if (null != s) {
                    Scene scene = VirtualVideo.createScene();
                    MediaObject object = new MediaObject(s);
                    // Each media keeps its full length, from 0 to its own duration.
                    object.setTimeRange(0, object.getDuration());
                    scene.addMedia(object);
                    sources.add(scene);
                }
            }
            if (sources.size() == 0) {
                Log.e("BaseSdkEntry", context.getString(R.string.select_medias));
                return false;
            }
            // initEditPage has already created and stored the draft by now, so the only_album
            // extra goes only into the intent, not into the draft.
            Intent intent = initEditPage(context, sources);
            intent.putExtra("only_album", onlyAlbum);
            // An Activity gets a result for requestCode; a non-Activity context cannot receive one
            // and needs FLAG_ACTIVITY_NEW_TASK to start an activity at all.
            if (context instanceof Activity) {
                Activity act = (Activity) context;
                act.startActivityForResult(intent, requestCode);
                act.overridePendingTransition(0, 0);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } else {
            Log.e("BaseSdkEntry", "Low API level, need 16+.");
        }
        return false;
    }

    /**
     * 编辑多个媒体。图片、视频
     *
     * @param requestCode 如果有指定后续处理（拍摄、分享），请指定requestCode。
     */
    public static boolean editMedia(Context context, ArrayList<String> path, int requestCode) throws InvalidArgumentException {
        if (appKeyIsInvalid(context)) {
            return false;
        }
        if (path == null || path.size() == 0) {
            Log.e("BaseSdkEntry", context.getString(R.string.select_medias));
            return false;
        }
        if (CoreUtils.hasJellyBean()) {
            ArrayList<Scene> sources = new ArrayList<>();
            for (String s : path) {
                if (null != s) {
                    Scene scene;
                    MediaObject object;
                    {
                        scene = VirtualVideo.createScene();
                        // Unlike albumOnly, the media is built with the context as well as the
                        // path.
                        object = new MediaObject(context, s);
                        object.setTimeRange(0, object.getDuration());
                        scene.addMedia(object);
                        sources.add(scene);
                    }
                }
            }
            // initEdit does the empty check and the launch, so a list holding only nulls returns
            // false there.
            return initEdit(context, sources, requestCode);
        } else {
            Log.e("BaseSdkEntry", "Low API level, need 16+.");
        }
        return false;
    }

    /**
     * editMedia 带有后续处理时候，设置requestCode有效。
     *
     * @param requestCode onActivityResult(int requestCode...)
     */
    public static boolean editMedia(Context context, EditObject editObject, int requestCode) throws InvalidArgumentException {
        if (appKeyIsInvalid(context)) {
            return false;
        }
        // Only the object and its path are checked; crop rect and times are passed on as they are.
        if (editObject == null || editObject.getObjectPath() == null) {
            Log.e("BaseSdkEntry", context.getString(R.string.select_medias));
            return false;
        }
        if (CoreUtils.hasJellyBean()) {
            ArrayList<Scene> sources = new ArrayList<>();
            String s = editObject.getObjectPath();

            Scene scene;
            MediaObject object;
            {
                scene = VirtualVideo.createScene();
                object = new MediaObject(s);
                // The clip is cropped to the EditObject's rect, its show rect is cleared and its
                // range runs from getStartTime to getEndTime instead of the full duration.
                object.setClipRectF(editObject.getCropRect());
                object.setShowRectF(null);
                object.setTimeRange(editObject.getStartTime(), editObject.getEndTime());
                scene.addMedia(object);
                sources.add(scene);
            }
            if (sources.size() == 0) {
                Log.e("BaseSdkEntry", context.getString(R.string.select_medias));
                return false;
            }
            Intent intent = initEditPage(context, sources);
            if (context instanceof Activity) {
                Activity act = (Activity) context;
                act.startActivityForResult(intent, requestCode);
                act.overridePendingTransition(0, 0);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } else {
            Log.e("BaseSdkEntry", "Low API level, need 16+.");
        }
        return false;
    }

    /**
     * 编辑多个媒体。图片、视频，
     * 如果媒体路径需要在 onActivityResult 需要获取处理。请使用 {@link #editMedia(Context, ArrayList, int)}
     */
    public static boolean editMedia(Context context, ArrayList<String> path) throws InvalidArgumentException {
        // With an Activity, a negative request code such as -1 makes startActivityForResult
        // deliver no result, like a plain start.
        return editMedia(context, path, -1);
    }


    /**
     * 获取草稿，若存在，执行编辑草稿。我们提供了基础的草稿管理功能。若有自己的草稿功能，请忽略。
     */
    public static boolean onEditDraft(Context context, IShortVideoInfo info, int requestId) throws InvalidArgumentException {
        if (appKeyIsInvalid(context)) {
            return false;
        }
        if (info == null)
            return false;
        // The cast means an IShortVideoInfo of any other class fails here with ClassCastException.
        final ShortVideoInfoImp shortVideoInfo = (ShortVideoInfoImp) info;
        // Data is restored first because isExist is checked on the restored draft.
        shortVideoInfo.restoreData(context);
        // A draft whose media is gone can still be opened when a placeholder path is set; only
        // when both fail does this throw.
        if (!shortVideoInfo.isExist() && TextUtils.isEmpty(AlvaZa.getMediaPlaceHolderPath())) {
            throw new InvalidArgumentException("MediaObject is deleted...");
        }
        // The draft's saved export and UI configurations replace the global ones before the editor
        // starts.
        BaseSdkEntry.getSdkService().initConfiguration(shortVideoInfo.getExportConfiguration(), shortVideoInfo.getUIConfiguration());
        Intent intent = new Intent(context, VideoEditActivity.class);
        // Rather than sending scenes in the intent, this call makes the draft VEAPI's current one.
        VEAPI.getInstance().setShortVideo(shortVideoInfo);
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            act.startActivityForResult(intent, requestId);
            act.overridePendingTransition(0, 0);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * 删除一个草稿，草稿不存在时，返回false。
     */
    public static boolean deleteDraft(Context context, final IShortVideoInfo info) {
        if (appKeyIsInvalid(context)) {
            return false;
        }
        if (null == info) {
            return false;
        }
        DraftDbManager.getInstance().init(context);
        // True only when the database reports exactly one deleted row.
        boolean result = 1 == DraftDbManager.getInstance().deleteDraft(info.getId());

        // The draft's stored data is deleted on a worker thread whatever the row count was, so the
        // method may return before those files are gone.
        if (info instanceof ShortVideoInfoImp)
            ThreadPoolUtils.executeEx(new Runnable() {
                @Override
                public void run() {
                    ((ShortVideoInfoImp) info).deleteData();
                }
            });
        return result;
    }

    /**
     * 草稿导出
     *
     * @param context  上下文
     * @param info     草稿实例
     * @param listener 导出监听
     * @return 参数为空时，返回null
     */
    public static String onExportDraft(Context context, final IShortVideoInfo info, final ExportListener listener) throws InvalidArgumentException {
        // Defaults isDeleteMedia to true.
        return onExportDraft(context, info, listener, true);
    }

    /**
     * @param isDeleteMedia 导出完成后，是否删除相关媒体
     */
    public static String onExportDraft(Context context, final IShortVideoInfo info, final ExportListener listener, boolean isDeleteMedia) throws InvalidArgumentException {
        if (appKeyIsInvalid(context)) {
            return null;
        }
        if (info == null || listener == null) {
            return null;
        }
        // exportVideo is replaced before the export starts, so cancelExport targets this export
        // from now on.
        exportVideo = new VirtualVideo();
        final ShortVideoInfoImp shortVideoInfo = (ShortVideoInfoImp) info;
        shortVideoInfo.restoreData(context);
        return (new DraftExporter(context)).exportDraft(exportVideo, info, listener, isDeleteMedia);
    }

    /**
     * 取消导出
     */
    public static void cancelExport() {
        if (null != exportVideo)
            exportVideo.cancelExport();
    }

    /**
     * Shared by the list form of editMedia; an empty sources list is logged and yields false
     * without starting anything.
     */
    private static boolean initEdit(Context context, ArrayList<Scene> sources, int requestCode) {
            if (sources.size() == 0) {
                Log.e("BaseSdkEntry", context.getString(R.string.select_medias));
                return false;
            }
            Intent intent = initEditPage(context, sources);

            if (context instanceof Activity) {
                Activity act = (Activity) context;
                act.startActivityForResult(intent, requestCode);
                act.overridePendingTransition(0, 0);
            } else {
                // setFlags replaces any flags already on the intent, where the other launch paths
                // use addFlags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
    }

    /**
     * Each call creates and saves a new draft through creatShortVideo as a side effect of building
     * the intent.
     */
    private static Intent initEditPage(Context context, ArrayList<Scene> sources) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        creatShortVideo(context, sources);
        intent.putParcelableArrayListExtra("intent_extra_scene", sources);
        return intent;
    }

    public static void initVEApi(Context context) {
        VEAPI.getInstance().init(context);
    }

    /**
     * 开始编辑
     */
    public static void creatShortVideo(Context context, ArrayList<Scene> sources) {
        // Order matters: init sets VEAPI's context, onShortVideoEdit creates the current draft,
        // the setters fill it, and syncToDB saves it again with the scenes and configurations.
        VEAPI.getInstance().init(context);
        VEAPI.getInstance().onShortVideoEdit();
        VEAPI.getInstance().getShortVideoInfo().setSceneList(sources);
        VEAPI.getInstance().getShortVideoInfo().setExportConfiguration(getSdkService().getExportConfig());
        VEAPI.getInstance().getShortVideoInfo().setUIConfiguration(getSdkService().getUIConfig());
        VEAPI.getInstance().syncToDB();
    }

    /**
     * 获取草稿列表
     */
    public static List<IShortVideoInfo> getDraftList(Context context) {
        if (appKeyIsInvalid(context)) {
            return null;
        }
        DraftDbManager.getInstance().init(context);
        // Queries drafts with type 1; VEAPI looks up the editing draft with type 0.
        return DraftDbManager.getInstance().queryDrafts(1);
    }

    /**
     * @param type 相册媒体类型，限定在 0~2
     */
    public static void openAlbum(Context context, int type, int requestCode) {
        // Uses a minimum selection of 0.
        openAlbum(context, 0, type, requestCode);
    }

    /**
     * The context is cast to Activity for the launch, so it must be one.
     */
    public static void openAlbum(Context context, int limitMin, int type, int requestCode) {
        if (appKeyIsInvalid(context)) {
            return;
        }
        // The camera configuration receives the unclamped type, so a type of 5 is sent as 2 to the
        // album but hides nothing in the camera.
        reInitCameraConfig(type);
        Intent intent = SelectMediaActivity.createIntent(context);
        // Clamped into 0..2: -1 becomes 0, 5 becomes 2.
        intent.putExtra("album_format_type", Math.max(0, Math.min(type, 2)));
        intent.putExtra("param_limit_min", limitMin);
        intent.putExtra("album_only", true);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Type 2 hides MV and recording, type 1 hides photo; any other value hides nothing.
     */
    private static void reInitCameraConfig(int type) {
        boolean hidePhoto = false, hideMv = false, hideRec = false;
        if (type == 2) {
            hideMv = true;
            hideRec = true;
        } else if (type == 1) {
            hidePhoto = true;
            hideRec = false;
        }
        // Every field but the three hide flags is copied from the current configuration, so only
        // visibility changes.
        CameraConfiguration config = getSdkService().getCameraConfig();
        CameraConfiguration.Builder builder = new CameraConfiguration.Builder()
                .hidePhoto(hidePhoto)
                .hideMV(hideMv)
                .hideRec(hideRec)
                .enableAlbum(config.enableAlbum)
                .enableAntiChange(config.enableAntiChange)
                .setAudioMute(config.audioMute)
                .setCameraMVMaxTime(config.cameraMVMaxTime)
                .setCameraMVMinTime(config.cameraMVMinTime)
                .setCameraUIType(config.cameraUIType)
                .setDefaultRearCamera(config.dafaultRearCamera)
                .enableFaceu(config.enableFaceU)
                .setPack(config.pack)
                .setSingleCameraSaveToAlbum(config.isSaveToAlbum)
                .setVideoMaxTime(config.videoMaxTime)
                .setVideoMinTime(config.videoMinTime);

        CameraConfiguration configuration = builder.get();
        getSdkService().initConfiguration(configuration);
    }
}
