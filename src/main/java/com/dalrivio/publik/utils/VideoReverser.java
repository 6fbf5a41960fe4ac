/*
 * Lets the user pick a reverse mode from a list dialog, then writes a reversed copy of a scene's
 * first media clip with ExportUtils.reverseExport. During the export it shows a cancellable
 * progress dialog and keeps the screen on. Output paths are cached per process under the MD5 of
 * the source path plus the mode, so reversing the same file in the same mode reuses the earlier
 * file while it still exists. Either way, the reversed file is wrapped in a new Scene that carries
 * over the source clip's settings, tag range and scene transition. That scene is handed to
 * ReverseResultListener, and cancelling or failing hands over null.
 */
package com.dalrivio.publik.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.WindowManager;

import com.alvaza.VirtualVideo;
import com.alvaza.base.http.MD5;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.alvaza.utils.ExportUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.VideoObjectPack;
import com.dalrivio.publik.ui.ProgressDialog3;

import java.util.HashMap;

/**
 * 视频倒放
 */

public class VideoReverser {
    /**
     * Static, so it is shared by all instances for the life of the process. Entries are never
     * removed here; a key whose file is missing is simply exported again and overwritten.
     */
    private static HashMap<String, String> reverseCache = new HashMap<>();
    private Activity activity;

    public VideoReverser(Activity activity) {
        this.activity = activity;
    }

    /**
     * 弹出倒放菜单
     */
    public static void showReverseMenu(Context context, final ReverseMenuListener listener) {
        String title = "";
        String[] menu = context.getResources().getStringArray(R.array.vepub_reverse_menu);
        Dialog dialog = DialogUtils.showListDialog(context, title, menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps list position to mode: item 0 gives mode 1, item 1 gives mode 0, and item 2
                // gives mode 2. Any other index falls back to 0.
                int result = 0;
                if (which == 0) {
                    result = 1;
                } else if (which == 1) {
                    result = 0;
                } else if (which == 2) {
                    result = 2;
                }
                if (listener != null) {
                    listener.onModeChosen(result);
                }
            }
        });
        dialog.setCancelable(true);
        // Dismissing the list without a choice calls onCancel2, which reverse turns into
        // onReversed(null).
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel2();
                }
            }
        });
    }

    /**
     * 复制镜像、旋转、裁剪、静音、混音、变速
     *
     * @param destClip 目标
     * @param scrClip  源
     */
    public static void copyClipSettings(MediaObject destClip, MediaObject scrClip) {
        // The crop rectangle is rescaled from the source clip's size to the destination clip's
        // size, while the show rectangle is copied unscaled. An all-zero source crop stands for
        // the whole frame and is first widened to the source width and height. Example: a
        // 1920-wide source with crop right 960 and a 1280-wide destination gives
        // ceil(960*1280/1920) = 640.
        int oVideoWidth = destClip.getWidth();
        int oVideoHeight = destClip.getHeight();

        int realVideoWidth = scrClip.getWidth();
        int realVideoHeight = scrClip.getHeight();


        int rotation = scrClip.getAngle();
        boolean mute = scrClip.isAudioMute();
        int mixFactor = scrClip.getMixFactor();
        float speed = scrClip.getSpeed();
        FlipType flip = scrClip.getFlipType();

        RectF realClipRegion = scrClip.getClipRectF();
        RectF realShowRegion = scrClip.getShowRectF();


        if ((realClipRegion.left == 0) & (realClipRegion.right == 0) & (realClipRegion.top == 0) & (realClipRegion.bottom == 0)) {
            realClipRegion.right = realVideoWidth;
            realClipRegion.bottom = realVideoHeight;
        }

        RectF clipRectF = new RectF();
        clipRectF.left = (int) Math.ceil((realClipRegion.left * oVideoWidth) / realVideoWidth);
        clipRectF.right = (int) Math.ceil((realClipRegion.right * oVideoWidth) / realVideoWidth);
        clipRectF.top = (int) Math.ceil((realClipRegion.top * oVideoHeight) / realVideoHeight);
        clipRectF.bottom = (int) Math.ceil((realClipRegion.bottom * oVideoHeight) / realVideoHeight);


        destClip.setAngle(rotation);
        destClip.setAudioMute(mute);
        destClip.setMixFactor(mixFactor);
        destClip.setSpeed(speed);
        destClip.setFlipType(flip);

        destClip.setShowRectF(realShowRegion);
        destClip.setClipRectF(clipRectF);
    }

    private void doReverse(Scene sceneInfo, int mode, ReverseResultListener listener) {
        // Only the first media of the scene is reversed. The cache key joins the MD5 of its path
        // with the mode, so each mode caches its own output.
        final MediaObject clip = sceneInfo.getAllMedia().get(0);
        String src = clip.getMediaPath();
        final String key = MD5.getMD5(src) + mode;
        String dst = reverseCache.get(key);
        if (FileUtils2.isExist(dst)) {
            applyReversed(dst, clip, sceneInfo, listener);
            return;
        }
        final String outPath = StoragePaths.newTempFilePath("reverse", "mp4");
        VideoConfig videoConfig = new VideoConfig();
        // 获取源视频数据
        VirtualVideo.getMediaInfo(src, videoConfig, true);

        ExportUtils.reverseExport(activity.getApplicationContext(), src, outPath, videoConfig, mode, new ExportListener() {
            // Per-export state kept inside this listener: the dialog reference and whether the
            // user confirmed cancelling.
            private ProgressDialog3 progressDialog = null;
            private boolean cancelled = false;
            @Override
            public void onExportEnd(int result, int error, String path) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Only a successful result is cached, before the reversed clip is applied. Any
                // result below RESULT_SUCCESS passes null to the listener.
                if (result >= VirtualVideo.RESULT_SUCCESS) {
                    reverseCache.put(key, outPath);
                    applyReversed(outPath, clip, sceneInfo, listener);
                } else {
                    // 倒放失败
                    if (listener != null) {
                        listener.onReversed(null);
                    }
                }
            }

            @Override
            public void onExportStart() {
                if (progressDialog == null) {
                    // The dialog's own cancel listener only drops the reference. It does not set
                    // cancelled, so progress updates stop while onExporting keeps returning true.
                    progressDialog = DialogUtils.showProgressDialog(activity, activity.getString(R.string.reversing), false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog = null;
                        }
                    });
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressCancelListener(new ProgressDialog3.ProgressCancelListener() {
                        @Override
                        public void onCancelClicked() {
                            DialogUtils.showAlertDialog(activity, "", activity.getString(R.string.reverse_cancel),
                                    activity.getString(R.string.no), null,
                                    activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only confirming with the yes button sets cancelled,
                                            // and the next onExporting call then returns false.
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            cancelled = true;
                                        }
                                    });

                        }
                    });
                }
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public boolean onExporting(int progress, int max) {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                    progressDialog.setMax(max);
                }
                // Returning false after a confirmed cancel tells the export to stop; otherwise it
                // reports progress and continues.
                return !cancelled;
            }
        });
    }

    /**
     * The source clip's tag must be a VideoOb for the cast to work. The new VideoObjectPack refers
     * to the original clip over rStart to rStart plus the reversed clip's trim end. An
     * InvalidArgumentException from building the scene ends in onReversed(null).
     */
    private void applyReversed(String dst, MediaObject clip, Scene sceneInfo, ReverseResultListener listener) {
        Scene sceneDst = VirtualVideo.createScene();
        try {
            //1.创建MediaObject
            MediaObject clipDst = sceneDst.addMedia(dst);
            //2.复制clip的旋转、裁剪、静音等属性
            copyClipSettings(clipDst, clip);
            //3.设置Tag，及其VideoObjectPack中的起止时间
            VideoOb tag = (VideoOb) clip.getTag();
            VideoOb newTag = new VideoOb(tag);
            VideoObjectPack videoObjectPack = new VideoObjectPack(clip, true, tag.rStart, tag.rStart + clipDst.getTrimEnd());
            newTag.setVideoObjectPack(videoObjectPack);
            clipDst.setTag(newTag);
            //4.设置切换效果
            sceneDst.setTransition(sceneInfo.getTransition());
            if (listener != null) {
                listener.onReversed(sceneDst);
            }
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onReversed(null);
            }
        }
    }

    /**
     * Entry point: shows the mode menu, and either starts doReverse with the chosen mode or
     * reports null when the menu is cancelled.
     */
    public void reverse(final Scene sceneInfo, final ReverseResultListener listener) {
        showReverseMenu(activity, new ReverseMenuListener() {
            @Override
            public void onModeChosen(int mode) {
                doReverse(sceneInfo, mode, listener);
            }

            @Override
            public void onCancel2() {
                if (listener != null) {
                    listener.onReversed(null);
                }
            }
        });
    }

    /**
     * Receives the mode already mapped from the list position, or onCancel2 when the dialog is
     * dismissed without a choice.
     */
    public interface ReverseMenuListener {
        void onModeChosen(int mode);

        void onCancel2();
    }


    /**
     * Gets the new reversed scene, or null on cancel, export failure or an invalid argument.
     */
    public interface ReverseResultListener {
        void onReversed(Scene sceneInfo);
    }

}
