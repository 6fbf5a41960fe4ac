/*
 * Lets the user choose a cover for a list of scenes: no cover, a still taken from the joined
 * video, or a picture chosen and edited in other activities. start() passes the aspect ratio and
 * cover through the Intent and the scenes through the DataCache singleton. onCreate copies them,
 * then runs initViews, bindListeners and refreshViews in that order, since the later two use views
 * that initViews finds. In video mode a VirtualVideo is built into the view, and moving the
 * timeline seeks it. Saving hands the result to the Handler or straight to onBackPressed, which
 * returns coverInfo to the caller when the changed flag is set.
 */
package com.dalrivio.publik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.Scene;
import com.alvaza.models.caption.CaptionLiteObject;
import com.dalrivio.publik.listener.IndexListener;
import com.dalrivio.publik.listener.StateChangeListener;
import com.dalrivio.publik.model.MediaCoverInfo;
import com.dalrivio.publik.picture.EditPictureActivity;
import com.dalrivio.publik.ui.ExtRoundRectSimpleDraweeView;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.DataCache;
import com.dalrivio.publik.utils.glide.ImageLoader;
import com.dalrivio.publik.utils.DisplayConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 封面编辑.
 */
public class CoverActivity extends BaseActivity {
    private PreviewFrameLayout previewFrame;
    private VirtualVideoView videoView;
    private ThumbNailLineGrop thumbnailGroup;
    private TimeHorizontalScrollView timelineView;
    private ExtRoundRectSimpleDraweeView coverImage;
    private RelativeLayout coverLayout;
    private LinearLayout editLayout, scrollLayout;
    private VirtualVideo virtualVideo;
    /**
     * Total length in milliseconds. buildVideo sums it from the scenes and onPlayerPrepared
     * replaces it with the built video's length. It stays 0 until the video is built, so seekTo
     * clamps every target to 0 until then.
     */
    private int duration;
    /**
     * Each value gets the current position in milliseconds from notifyListeners, both when the
     * timeline is moved and during playback.
     */
    private SparseArray<IndexListener> listeners = new SparseArray<>();
    private MediaCoverInfo coverInfo;
    /**
     * Width over height of the preview, read from the "asp" extra with 0 as the fallback. It also
     * sets the snapshot size in saveCover and is passed to the picture editor.
     */
    private float aspectRatio = 0f;
    /**
     * This activity's own list of the scenes taken from DataCache. buildVideo reads it, and the
     * thumbnail group reads it through getScenes.
     */
    private List<Scene> sceneList = new ArrayList<>();
    /**
     * 结果处理
     */
    private boolean changed = false;
    /**
     * 类型（1视频，2图片）
     */
    private int mode = 0;
    /**
     * saveCover compares mode with these. The show*Mode methods assign the matching literals 1, 2
     * and 0.
     */
    private final int videoMode = 1;
    private final int photoMode = 2;

    /**
     * Timeline length in pixels is ceil(seconds / THUMB_DURATION * THUMB_WIDTH), so each
     * THUMB_DURATION of video takes one THUMB_WIDTH. The thumbnail strip is made one screen width
     * wider than that line.
     */
    private void setTimelineDuration(int millisecond) {
        int screenWidth = CoreUtils.getMetrics().widthPixels;
        int length = (int) Math.ceil(TimeUtils.toSeconds(millisecond) / DisplayConfig.THUMB_DURATION * DisplayConfig.THUMB_WIDTH);
        timelineView.setDuration(millisecond);
        timelineView.setLineWidth(length);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbnailGroup
                .getLayoutParams();
        params.width = screenWidth + length;
        thumbnailGroup.setLayoutParams(params);
    }

    /**
     * @param startActivity Activity
     * @param scenes        场景
     * @param aspectRatio   比例
     * @param cover         封面信息
     * @param requestCode   请求码
     */
    public static void start(Context startActivity, List<Scene> scenes, float aspectRatio, MediaCoverInfo cover, int requestCode) {
        // The scenes go through the DataCache singleton under "intent_extra_scene" rather than the
        // Intent. onCreate reads the same key and onDestroy clears the cache. The caller must be
        // an Activity, because of the casts below.
        Intent intent = new Intent(startActivity, CoverActivity.class);
        intent.putExtra("asp", aspectRatio);
        intent.putExtra("extra_cover", cover);
        DataCache.getInstance().putData("intent_extra_scene", scenes);
        ((Activity) startActivity).startActivityForResult(intent, requestCode);
        ((Activity) startActivity).overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * The stored cover picks the starting panel. No cover object gives none mode, a video cover
     * gives video mode (which builds the video), and anything else gives photo mode. The matching
     * radio button is checked so the UI agrees with mode.
     */
    private void refreshViews() {
        thumbnailGroup.setSceneList(sceneList);
        if (!TextUtils.isEmpty(coverInfo.getPath())) {
            ImageLoader.loadImage(coverImage, coverInfo.getPath(),
                    false, coverImage.getWidth(),
                    coverImage.getHeight(), 1);
        }
        if (coverInfo.getCover() == null) {
            showNoneMode();
            ((RadioButton) $(R.id.btn_cover_none)).setChecked(true);
        } else {
            if (coverInfo.isVideoCover()) {
                showVideoMode();
                ((RadioButton) $(R.id.btn_cover_video)).setChecked(true);
            } else {
                showPhotoMode();
                ((RadioButton) $(R.id.btn_cover_photo)).setChecked(true);
            }
        }

        previewFrame.setAspectRatio(aspectRatio);
    }

    private void notifyListeners(int time) {
        // Guards notifyListeners against a null map; with an empty map the loop simply does
        // nothing.
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            listeners.valueAt(i).onIndexChanged(time);
        }
    }

    /**
     * Assigns every view field the other methods use, so it must run before bindListeners and
     * refreshViews. Both the header save button and btn_back call saveCover.
     */
    private void initViews() {
        TextView exportBtn = $(R.id.btnExport);
        exportBtn.setVisibility(View.VISIBLE);
        TextView titleBtn = $(R.id.tvTitle);
        titleBtn.setText(getString(R.string.cover));
        titleBtn.setVisibility(View.VISIBLE);
        $(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        exportBtn.setText(getString(R.string.save));
        $(R.id.btnExport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveCover();
            }
        });
        coverImage = $(R.id.iv_cover);
        timelineView = $(R.id.hsv_timeline);
        thumbnailGroup = $(R.id.thumbnail);
        previewFrame = $(R.id.pfl_video);
        videoView = $(R.id.vvp_video);
        coverLayout = $(R.id.rl_cover);
        editLayout = $(R.id.ll_edit);
        scrollLayout = $(R.id.ll_scroll);

        $(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Path, cover and modified are changed only when a picture path exists. The image
                // view is reloaded with no picture and the edit tools are hidden either way.
                if (!TextUtils.isEmpty(coverInfo.getPath())) {
                    coverInfo.setPath(null);
                    coverInfo.setCover(null);
                    coverInfo.setModified(true);
                }
                ImageLoader.loadImage(coverImage, "", false, coverImage.getWidth(),
                        coverImage.getHeight(), 1);
                editLayout.setVisibility(View.GONE);
            }
        });
        // Editing an existing picture opens EditPictureActivity with int 0, adding text uses 2,
        // and a newly picked picture uses 1 in onActivityResult. All of these return under request
        // code 613.
        $(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = coverInfo.getPath();
                if (!TextUtils.isEmpty(path)) {
                    EditPictureActivity.start(CoverActivity.this,
                            path,
                            aspectRatio,
                            getString(R.string.cover), 0, true, 613);
                }
            }
        });
        // Opens media selection under request 612. onActivityResult sends the first picked item on
        // to the picture editor.
        $(R.id.btn_replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectMediaActivity.start(CoverActivity.this,
                        true, 2, 1, 612);
            }
        });
        $(R.id.btn_add_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = coverInfo.getPath();
                if (!TextUtils.isEmpty(path)) {
                    EditPictureActivity.start(CoverActivity.this,
                            path,
                            aspectRatio,
                            getString(R.string.cover), 2, true, 613);
                }
            }
        });
        // A tap on the cover image starts selection only while no picture is set; with a picture
        // it does nothing.
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(coverInfo.getPath())) {
                    SelectMediaActivity.start(CoverActivity.this,
                            true, 2, 1, 612);
                }
            }
        });

        $(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCover();
            }
        });
        timelineView.setScrollViewListener(new StateChangeListener() {

            @Override
            public void onChange(int scrollX, boolean isSlided, boolean force) {
                // A user slide pauses playback first. So the seek below runs for user scrolls,
                // while during playback the position comes from onGetCurrentPosition instead. A
                // forced change redraws all thumbnails, and otherwise only the time info is
                // updated.
                if (isSlided) {
                    pausePlayback();
                }
                if (!isPlaying()) {
                    seekTo(timelineView.getProgress());
                    if (force) {
                        thumbnailGroup.refreshAll();
                    } else {
                        thumbnailGroup.updateTimeInfo(2);
                    }
                    notifyListeners(getPosition());
                }

            }
        });

        $(R.id.btn_cover_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoMode();
            }
        });
        $(R.id.btn_cover_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoMode();
            }
        });
        $(R.id.btn_cover_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNoneMode();
            }
        });
    }

    /**
     * Clamps only the lower end here; seekTo also clamps to duration. The timeline is then
     * scrolled to the offset for the same time, so the picture and the scale agree.
     */
    private void scrollToTime(int ms) {
        ms = Math.max(0, ms);
        seekTo(ms);
        timelineView.scrollToOffset(timelineView.getScrollXForTime(ms), false);
    }

    /**
     * Setting changed first means onBackPressed returns a result on every save path. Video mode
     * finishes through the Handler after a background snapshot, while photo and none modes finish
     * at once.
     */
    private void saveCover() {
        changed = true;
        if (mode == videoMode) {
            pausePlayback();
            DialogUtils.showLoading(this, getString(R.string.loading));
            ThreadPoolUtils.executeEx(new Runnable() {
                @Override
                public void run() {
                    // The long side is always 1920 pixels. For example, a ratio of 16/9 gives 1920
                    // x 1080, 0.5625 gives 1080 x 1920, and exactly 1 falls to the else branch and
                    // gives 1920 x 1920.
                    VirtualVideo.Size size = new VirtualVideo.Size(0, 0);
                    if (aspectRatio > 1) {
                        //横屏
                        size.width = 1920;
                        size.height = (int) (1920f / aspectRatio);
                    } else {
                        //竖屏或者方形
                        size.width = (int) (aspectRatio * 1920f);
                        size.height = 1920;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                    // Takes the frame at the current player position, converted to seconds, into
                    // the bitmap. On success the PNG path goes to the Handler as message 2. A
                    // failed snapshot or save sends message 0, which only dismisses the loading
                    // dialog.
                    boolean ret = virtualVideo.getSnapshot(CoverActivity.this,
                            TimeUtils.toSeconds(getPosition()),
                            bitmap, true);
                    if (ret) {
                        String path = getTempCoverPath();
                        try {
                            BitmapUtils.saveBitmapToFile(bitmap, true, 100, path);
                            bitmap.recycle();
                            // The Handler was created on the activity's thread, so the cover is
                            // set and onBackPressed runs there rather than on the pool thread.
                            handler.obtainMessage(2, path).sendToTarget();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        bitmap.recycle();
                        handler.sendEmptyMessage(0);
                    }
                }
            });

        } else if (mode == photoMode) {
            pausePlayback();
            String path = coverInfo.getPath();
            if (!TextUtils.isEmpty(path)) {
                CaptionLiteObject object = new CaptionLiteObject(null, path);
                object.setShowRectF(new RectF(0, 0, 1, 1));
                object.setTimelineRange(0f, DisplayConfig.MAX_DURATION);
                coverInfo.setCover(object);
            } else {
                coverInfo.setCover(null);
            }
            coverInfo.setVideoCover(false);
            coverInfo.setCoverTime(0f);
            coverInfo.setModified(true);
            onBackPressed();
        } else {
            coverInfo.setCover(null);
            coverInfo.setVideoCover(false);
            coverInfo.setCoverTime(0f);
            coverInfo.setModified(true);
            onBackPressed();
        }

    }

    private String getTempCoverPath() {

        // A new temporary .png path is made for each snapshot; it becomes the cover's source in
        // message 2.
        return StoragePaths.newTempFilePath("Temp_virtual_cover", "png");

    }

    /**
     * Keeps targets inside 0..duration and converts them to seconds for the player. For example,
     * with a duration of 8000, a seek to 9500 lands at 8000 and -200 lands at 0.
     */
    private void seekTo(int ms) {
        ms = Math.max(0, Math.min(ms, duration));
        if (videoView != null) {
            videoView.seekTo(TimeUtils.toSeconds(ms));
        }
    }

    /**
     * A tap on the video toggles playback. onPlayerPrepared takes the real duration from the built
     * video and scrolls to the stored cover time, so a video cover picked earlier reopens on its
     * frame.
     */
    private void bindListeners() {
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        videoView.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                duration = TimeUtils.toMillis(virtualVideo.getDuration());
                int time = TimeUtils.toMillis(coverInfo.getCoverTime());
                scrollToTime(time);
            }

            @Override
            public void onGetCurrentPosition(float progress) {
                thumbnailGroup.refreshThumbs();
                int curTime = TimeUtils.toMillis(progress);
                int offsetX = timelineView.getScrollXForTime(curTime);
                timelineView.scrollToOffset(offsetX, false);
                notifyListeners(curTime);
            }

            @Override
            public void onPlayerCompletion() {

            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                // Logs the codes, then leaves the return value to the interface's default.
                Log.e(TAG, "onPlayerError: " + what + ">>>" + extra);
                return super.onPlayerError(what, extra);
            }

        });
        // The thumbnail strip gets the scene list and the timeline view from here, and
        // isInterceptBlocked returns true. The other callbacks take no action on this screen.
        thumbnailGroup.setListener(new ThumbNailLineGrop.ThumbNailListener() {
            @Override
            public List<Scene> getScenes() {
                return sceneList;
            }

            @Override
            public void onDragEnd() {

            }

            @Override
            public boolean isInterceptBlocked() {
                return true;
            }

            @Override
            public void onItemSelected(int selectedIndex) {

            }

            @Override
            public void onScrollTo(int index) {

            }

            @Override
            public void onTrimChanged(int index) {

            }

            @Override
            public void onItemMoved(int index) {

            }

            @Override
            public TimeHorizontalScrollView getScrollView() {
                return timelineView;
            }

            @Override
            public void onSelectTransition(boolean isPre, int clipIndex) {

            }

        });
    }

    /**
     * Reuses the VirtualVideo after a reset, or creates one, then adds every scene, sizes the
     * timeline and builds into the view. A failed build is only printed. showVideoMode calls this
     * only while virtualVideo is null, so the video is built once.
     */
    private void buildVideo() {

        if (videoView == null) {
            return;
        }
        if (virtualVideo == null) {
            virtualVideo = new VirtualVideo();
        } else {
            virtualVideo.reset();
        }
        videoView.reset();
        videoView.setBackgroundColor(Color.BLACK);
        videoView.setPreviewAspectRatio(aspectRatio);
        previewFrame.setAspectRatio(aspectRatio);
        duration = 0;

        // 拼接视频
        for (Scene clip : sceneList) {
            virtualVideo.addScene(clip);
            // Durations are summed in milliseconds. For example, scenes of 3.0 and 2.5 seconds
            // give 5500, and onPlayerPrepared later replaces that with the built length.
            duration += TimeUtils.toMillis(clip.getDuration());
        }
        setTimelineDuration(duration);
        try {
            virtualVideo.build(videoView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The edit, replace and delete tools show only when a picture path is set; otherwise the user
     * starts by tapping the empty image.
     */
    private void showPhotoMode() {
        mode = 2;
        coverLayout.setVisibility(View.GONE);
        coverImage.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        scrollLayout.setVisibility(View.GONE);
        if (TextUtils.isEmpty(coverInfo.getPath())) {
            editLayout.setVisibility(View.GONE);
        } else {
            editLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first switch to video mode builds the video; later switches reuse it.
     */
    private void showVideoMode() {
        mode = 1;
        if (virtualVideo == null) {
            buildVideo();
        }
        coverLayout.setVisibility(View.GONE);
        coverImage.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        scrollLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
    }

    /**
     * Shows only the none panel and hides the image, the video and both tool rows.
     */
    private void showNoneMode() {
        mode = 0;
        coverLayout.setVisibility(View.VISIBLE);
        coverImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        scrollLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
    }

    private void togglePlayback() {
        if (isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    private void startPlayback() {
        if (videoView == null) {
            return;
        }
        // Restarts from the start when the position is within 100 ms of the end. For example, with
        // a duration of 5500, a position of 5450 gives |-50| < 100, so playback rewinds to 0.
        if (Math.abs(getPosition() - duration) < 100) {
            scrollToTime(0);
        }
        videoView.start();
    }

    private void pausePlayback() {
        if (videoView == null) {
            return;
        }
        videoView.pause();
    }

    /**
     * Needs both objects, since there is nothing to stop when the video was never built or
     * onCreate finished early.
     */
    private void stopPlayback() {
        if (videoView == null || virtualVideo == null) {
            return;
        }
        videoView.stop();
    }

    private boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }


    /**
     * Position in milliseconds, or 0 once onDestroy has cleared the view.
     */
    public int getPosition() {
        if (videoView != null) {
            return TimeUtils.toMillis(videoView.getCurrentPosition());
        }
        return 0;
    }

    /**
     * Every message first dismisses the loading dialog, including the failure message 0. Message 1
     * carries an edited picture path: it sets the path and shows the edit tools, and the screen
     * stays open. Message 2 carries a snapshot path: it sets a video cover and closes the screen.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            DialogUtils.dismissLoading();
            if (message.what == 1) {
                String path = (String) message.obj;
                if (!TextUtils.isEmpty(path)) {
                    coverInfo.setPath(path);
                    changed = true;
                    ImageLoader.loadImage(coverImage, coverInfo.getPath(),
                            false, coverImage.getWidth(),
                            coverImage.getHeight(), 1);
                    editLayout.setVisibility(View.VISIBLE);
                }

            } else if (message.what == 2) {
                String path = (String) message.obj;
                if (!TextUtils.isEmpty(path)) {
                    CaptionLiteObject object = new CaptionLiteObject(null, path);
                    object.setShowRectF(new RectF(0, 0, 1, 1));
                    object.setTimelineRange(0f, DisplayConfig.MAX_DURATION);
                    coverInfo.setCover(object);
                    coverInfo.setVideoCover(true);
                    // The cover time is saved in seconds from the current position, and
                    // onPlayerPrepared reads it back to reposition the timeline.
                    coverInfo.setCoverTime(TimeUtils.toSeconds(getPosition()));
                    coverInfo.setModified(true);
                }
                onBackPressed();
            }
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 613 is the picture editor; its "picture_path" result goes through the Handler as
        // message 1. Request 612 is media selection, and only its first picked item is sent on to
        // the editor.
        if (requestCode == 613) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String path = data.getStringExtra("picture_path");
                    handler.obtainMessage(1, path).sendToTarget();
                }
            }
        } else if (requestCode == 612 && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<String> result = data.getStringArrayListExtra("album_result");
                if (result != null && result.size() > 0) {

                    EditPictureActivity.start(this, result.get(0),
                            aspectRatio, getString(R.string.cover), 1, true, 613);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result intent is set only after a save or an edited picture. Otherwise finish()
        // returns without setting a result, which Android reports to the caller as
        // RESULT_CANCELED.
        if (changed) {
            Intent intent = new Intent();
            intent.putExtra("extra_cover", coverInfo);
            setResult(RESULT_OK, intent);
        }
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vepub_activity_cover);
        Intent intent = getIntent();
        // coverInfo is a new object filled by copyFrom from the passed cover. All edits go to it,
        // and onBackPressed returns it.
        MediaCoverInfo cover = intent.getParcelableExtra("extra_cover");
        coverInfo = new MediaCoverInfo();
        coverInfo.copyFrom(cover);
        aspectRatio = intent.getFloatExtra("asp", aspectRatio);
        List<Scene> scenes = DataCache.getInstance().getData("intent_extra_scene");
        // Without scenes the activity finishes before any view is set up. The null checks in
        // onDestroy cover this early exit.
        if (scenes == null || scenes.size() <= 0) {
            finish();
            return;
        }
        sceneList.addAll(scenes);

        initViews();
        bindListeners();
        refreshViews();
    }


    @Override
    public void onDestroy() {
        // Stops playback and frees the player and video, then nulls both so the guarded helpers do
        // nothing afterwards. Clearing DataCache drops the scene list handed over in start().
        super.onDestroy();
        stopPlayback();
        if (videoView != null) {
            videoView.cleanUp();
            videoView = null;
        }
        if (virtualVideo != null) {
            virtualVideo.release();
            virtualVideo = null;
        }
        DataCache.getInstance().clear();
    }

    @Override
    public void onPause() {
        // Pausing here keeps the video from playing while the activity is in the background or
        // under the picker and editor screens.
        super.onPause();
        pausePlayback();
    }

}
