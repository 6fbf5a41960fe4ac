/*
 * Turns either one video or a list of images into a GIF, with a live preview and an export step.
 * onCreate reads the "extra_media_list" paths and decides between video mode (a single non-image
 * input) and image mode. initViews wires the toolbar, tabs and seek bars, and initEditor then
 * builds the preview. In image mode every duration edit, reorder or select-all goes through
 * rebuildScenes, which recreates sceneList from mediaList and rebuilds the shared virtualVideo
 * into videoView. Export copies the same sceneList into a VideoBuilder and returns the output path
 * as the activity result.
 */
package com.dalrivio.lite.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.adapter.MediaCheckedAdapter;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.listener.RecycItemTouchHelperCallback;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.ui.HighLightSeekBar;
import com.dalrivio.publik.ui.VideoThumbNailAlterView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.AnimationUtils3;
import com.sr.core.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * GIF编辑界面
 */
public class GIFActivity extends BaseExportActivity {
    /**
     * Upper bound in seconds for one image's duration. The time seek bar's full range maps onto
     * it, so progress 50 of max 100 means 3 s.
     */
    private final int maxDurationSeconds = 6;
    /**
     * Frame rate passed to VideoBuilder.export for the GIF.
     */
    private final int frameRate = 12;
    private PreviewFrameLayout previewFrameLayout;// adjust preview ratio
    private VirtualVideo virtualVideo;
    private VirtualVideoView videoView;
    private ImageView playerStateView;// display playback status
    private MediaObject mediaObject;

    /**
     * Image-mode media in display order; it stays empty in video mode. It is refilled from the
     * adapter after a drag reorder.
     */
    private ArrayList<MediaObject> mediaList = new ArrayList<>();
    /**
     * One scene per media item. The preview, the thumbnail strip and the export all read this
     * list.
     */
    private ArrayList<Scene> sceneList = new ArrayList<>();
    /**
     * True only when a single input path builds a media object that is not an image. Both
     * initViews and initEditor branch on it.
     */
    private boolean isVideoMedia = false;

    private ExtSeekBar2 timeSeekBar;
    private ExtSeekBar2 sizeSeekBar;
    private CheckBox selectAllCheckBox;
    private RecyclerView recyclerView;
    private MediaCheckedAdapter mediaAdapter;
    /**
     * Index into mediaList of the image whose duration the time seek bar edits.
     */
    private int selectedIndex = 0;
    private View bottomMenuView;

    private TextView curTimeView;
    private TextView totalTimeView;
    private HighLightSeekBar progressSeekBar;
    private VideoThumbNailAlterView thumbnailView;
    /**
     * Preview length in ms, refreshed on every prepare. It caps seekToTime and is the progress
     * bar's max.
     */
    private int durationMs;

    /**
     * Shared by the preview surface and the state icon, so tapping either one toggles playback.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    };

    /**
     * Keeps the progress bar and the current-time label in step; player position callbacks and
     * seeks both call it.
     */
    private void updatePlaybackTime(int timeMs) {
        progressSeekBar.setProgress(timeMs);
        curTimeView.setText(formatTime(timeMs));
    }

    /**
     * Adds the same Scene objects from sceneList to target. The preview's virtualVideo and the
     * export builder's video both get them this way.
     */
    private void addScenesTo(VirtualVideo target) {
        for (Scene scene : sceneList) {
            target.addScene(scene);
        }
    }

    /**
     * Hands the GIF path back under "edit_result" with RESULT_OK, then closes the activity.
     */
    private void finishWithResult(String resultPath) {
        Intent data = new Intent();
        data.putExtra("edit_result", resultPath);
        setResult(RESULT_OK, data);
        finish();
    }

    private String formatTime(int timeMs) {
        return TimeFormatter.format(timeMs, true, true);
    }

    /**
     * Must run after isVideoMedia is set in onCreate. recyclerView, timeSeekBar and
     * selectAllCheckBox are only assigned in image mode and stay null in video mode.
     */
    private void initViews() {
        virtualVideo = new VirtualVideo();
        videoView = $(R.id.epvPreview);
        videoView.setOnClickListener(playClickListener);
        videoView.setOnPlaybackListener(playerListener);
        ((TextView) $(R.id.tvTitle)).setText(R.string.veliteuisdk_gif);
        ExtButton leftExtButton = $(R.id.btnLeft);
        leftExtButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.veliteuisdk_public_menu_cancel, 0, 0, 0);
        leftExtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        leftExtButton.setPadding(25, 0, 0, 0);
        ExtButton rightExtButton = $(R.id.btnRight);
        rightExtButton.setVisibility(View.VISIBLE);
        rightExtButton.setText(R.string.veliteuisdk_export);
        rightExtButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.veliteuisdk_btn_export_bg));
        rightExtButton.setTextColor(getResources().getColor(R.color.veliteuisdk_black));
        rightExtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is paused before export starts, so the preview is not running during
                // export.
                pausePlayback();
                startExport(2);

            }
        });
        curTimeView = $(R.id.tvCurTime);
        totalTimeView = $(R.id.tvTotalTime);
        progressSeekBar = $(R.id.sbEditor);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Remembers whether playback was running when the drag began, so the drag release can
            // resume it.
            boolean isPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek. The programmatic setProgress in updatePlaybackTime also
                // fires this callback and must not trigger another seek.
                if (fromUser) {
                    seekToTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isPlaying = isPlaying();
                if (isPlaying) {
                    isPlaying = true;
                }
                pausePlayback();
                // Stops the delayed bottom-menu control while dragging.
                clearAnimDelayControl(bottomMenuView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying) {
                    startPlayback();
                } else {
                    // Restarts it only when playback stays paused, because startPlayback already
                    // restarts it.
                    startAnimDelayControl(bottomMenuView);
                }
            }
        });
        playerStateView = $(R.id.ivPlayerState);
        playerStateView.setOnClickListener(playClickListener);

        // Each of the three tab buttons shows its own panel, hides the other two, and colours its
        // label white and the other labels transparent white.
        $(R.id.btn_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $(R.id.rl_time).setVisibility(View.VISIBLE);
                $(R.id.rl_size).setVisibility(View.GONE);
                $(R.id.ll_video).setVisibility(View.GONE);
                ((TextView) $(R.id.btn_time)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_white));
                ((TextView) $(R.id.btn_size)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_transparent_white));
                ((TextView) $(R.id.btn_thumbnail)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_transparent_white));
            }
        });
        $(R.id.btn_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $(R.id.rl_time).setVisibility(View.GONE);
                $(R.id.rl_size).setVisibility(View.VISIBLE);
                $(R.id.ll_video).setVisibility(View.GONE);

                ((TextView) $(R.id.btn_time)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_transparent_white));
                ((TextView) $(R.id.btn_size)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_white));
                ((TextView) $(R.id.btn_thumbnail)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_transparent_white));
            }
        });

        $(R.id.btn_thumbnail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $(R.id.rl_time).setVisibility(View.GONE);
                $(R.id.rl_size).setVisibility(View.GONE);
                $(R.id.ll_video).setVisibility(View.VISIBLE);

                ((TextView) $(R.id.btn_time)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_transparent_white));
                ((TextView) $(R.id.btn_size)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_transparent_white));
                ((TextView) $(R.id.btn_thumbnail)).setTextColor(ContextCompat.getColor(GIFActivity.this, R.color.veliteuisdk_white));
            }
        });
        sizeSeekBar = $(R.id.sb_size);

        // Video mode hides the time tab and panel and shows the thumbnail panel. Image mode hides
        // the thumbnail tab and sets up the list and the duration bar.
        if (isVideoMedia) {
            setViewVisibility(R.id.btn_time, false);
            setViewVisibility(R.id.rl_time, false);
            setViewVisibility(R.id.ll_video, true);

            thumbnailView = $(R.id.video_thumb);
        } else {
            setViewVisibility(R.id.btn_thumbnail, false);
            recyclerView = $(R.id.rv_data);
            timeSeekBar = $(R.id.sb_time);
            timeSeekBar.setProportion(10);
            timeSeekBar.setIsAlwayPrompt(true);
            timeSeekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A duration edit applies only when the thumb is released. With
                            // select-all checked it goes to every image; otherwise it goes only to
                            // the selected one.
                            if (selectAllCheckBox.isChecked()) {
                                applyDurationToAll();
                            } else {
                                // Converts progress to seconds as a fraction of max times 6,
                                // floored at 0.1 s. Progress 0 gives 0.1 s, and full progress
                                // gives 6 s.
                                float val = seekBar.getProgress()
                                        / (seekBar.getMax() + 0f)
                                        * maxDurationSeconds;
                                val = Math.max(0.1f, val);
                                mediaList.get(selectedIndex).setIntrinsicDuration(val);
                                // Refreshes the adapter row first, then rebuilds the scenes so the
                                // preview uses the new length.
                                mediaAdapter.replaceItem(selectedIndex, mediaList.get(selectedIndex));
                                rebuildScenes();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }
                    });

            selectAllCheckBox = $(R.id.btn_all);
            selectAllCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Checking the box applies the bar's current value to all images at
                            // once. Unchecking changes nothing.
                            if (isChecked) {
                                applyDurationToAll();
                            }
                        }
                    });
        }
    }

    /**
     * Clamps the time to [0, durationMs] before seeking and converts ms to seconds for the player.
     * A request for 9000 ms with a 6000 ms preview seeks to 6 s; before the first prepare,
     * durationMs is 0, so every seek lands at 0.
     */
    private void seekToTime(int timeMs) {
        timeMs = Math.max(0, timeMs);
        timeMs = Math.min(durationMs, timeMs);// max seek duration
        videoView.seekTo(TimeUtils.ms2s(timeMs));
        updatePlaybackTime(timeMs);
    }

    /**
     * Checks the box again, so calling this while it is unchecked does nothing. The conversion
     * matches the per-item path, including the 0.1 s floor.
     */
    private void applyDurationToAll() {
        if (selectAllCheckBox.isChecked()) {
            float val = timeSeekBar.getProgress() / (timeSeekBar.getMax() + 0f)
                    * maxDurationSeconds;
            val = Math.max(0.1f, val);
            for (MediaObject media : mediaList) {
                media.setIntrinsicDuration(val);
            }
            mediaAdapter.notifyDataSetChanged();
            rebuildScenes();
        }
    }

    /**
     * Video mode builds the preview straight from the single scene that onCreate put in sceneList.
     * Image mode first sets up a horizontal, draggable list, then builds scenes from mediaList.
     */
    private void initEditor() {
        if (isVideoMedia) {
            rebuildVideo();
            seekToTime(0);
        } else {
            mediaAdapter = new MediaCheckedAdapter();

            LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            mediaAdapter.setHideDuration(false);
            mediaAdapter.setHideItems(false);
            mediaAdapter.setDraggable(true);
            mediaAdapter.setItems(mediaList);
            mediaAdapter.setSelectedPosition(selectedIndex);
            mediaAdapter
                    .setListener(new MediaCheckedAdapter.MediaCheckedListener() {
                        @Override
                        public void onSecondaryAction(int pos) {
                            // Selecting an item moves the seek bar to that item's duration, using
                            // the reverse of the duration mapping. With max 100, 3 s maps to
                            // progress 50.
                            selectedIndex = pos;
                            mediaAdapter.setSelectedPosition(selectedIndex);
                            timeSeekBar.setProgress((int) (mediaList.get(selectedIndex).getDuration() / maxDurationSeconds * timeSeekBar.getMax()));
                        }

                        @Override
                        public void onListRefreshed() {
                            // After a drag reorder, copies the adapter's order back into
                            // mediaList, so the rebuilt scenes play in the new order.
                            mediaList.clear();
                            mediaList.addAll(mediaAdapter.getItems());
                            timeSeekBar.setProgress((int) (mediaList.get(selectedIndex).getDuration() / maxDurationSeconds * timeSeekBar.getMax()));
                            rebuildScenes();
                        }

                        @Override
                        public void onItemRemoved(int pos) {

                        }
                    });
            recyclerView.setAdapter(mediaAdapter);
            ItemTouchHelper.Callback callback = new RecycItemTouchHelperCallback(mediaAdapter,
                    false, false);
            // Attaches drag handling to the list; reorders reach this activity through
            // onListRefreshed.
            new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

            rebuildScenes();
        }
    }

    /**
     * Makes sure the aspect-ratio and watermark fit runs only on the first prepare, even though
     * every rebuild prepares the player again.
     */
    private boolean firstPrepare = true;

    private PlayerControl.PlayerListener playerListener = new PlayerControl.PlayerListener() {

        @Override
        public void onGetCurrentPosition(float f) {
            // The player reports its position in seconds; the UI works in ms.
            int time = TimeUtils.s2ms(f);
            updatePlaybackTime(time);
        }

        @Override
        public void onPlayerCompletion() {
            // On completion the preview rewinds to the start and stays paused until the user
            // presses play.
            updatePlaybackTime(0);
            seekToTime(0);
            pausePlayback();
        }

        @Override
        public boolean onPlayerError(int arg0, int arg1) {
            // Closes any open dialog and shows a preview-error toast; the listener returns false.
            DialogUtils.dismissDialog();
            onToast(R.string.veliteuisdk_preview_error);
            return false;
        }

        @Override
        public void onPlayerPrepared() {
            autoFitAspectRatio();
            // Each prepare, including those after a rebuild, refreshes the duration, both time
            // labels, the progress max and the timeline cursor.
            durationMs = TimeUtils.s2ms(videoView.getDuration());
            Timeline.getInstance().setCursorTime(durationMs);
            curTimeView.setText(formatTime(0));
            totalTimeView.setText(formatTime(durationMs));
            progressSeekBar.setMax(durationMs);

            // The thumbnail strip gets its own VirtualVideo holding a copy of the single scene,
            // not the preview's scene. The strip's ratio is width/height, so 1920x1080 gives about
            // 1.78.
            if (isVideoMedia) {
                VirtualVideo virtualVideo = new VirtualVideo();
                virtualVideo.addScene(sceneList.get(0).copy());
                thumbnailView.init(mediaObject.getWidth() / (mediaObject.getHeight() + 0f), virtualVideo);
                thumbnailView.setStartThumb();
            }
        }

        private void autoFitAspectRatio() {
            if (!firstPrepare) {
                return;
            }
            firstPrepare = false;
            // Adding +0f forces float division; 1280x720 gives about 1.78 for the preview frame.
            float ratio = videoView.getVideoWidth()
                    / (videoView.getVideoHeight() + 0f);
            previewFrameLayout.setAspectRatio(ratio);
            // The watermark rectangle is applied 200 ms later, through a runnable posted on the
            // preview view.
            videoView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    fixWatermarkRect(0);
                }
            }, 200);
        }
    };

    /**
     * Pausing shows a steady play icon, with any running fade cleared, and calls pauseWatermark on
     * the bottom menu.
     */
    private void pausePlayback() {
        videoView.pause();
        playerStateView.clearAnimation();
        playerStateView.setImageResource(R.drawable.veliteuisdk_btn_play);
        playerStateView.setVisibility(View.VISIBLE);
        pauseWatermark(bottomMenuView);
    }

    /**
     * Starting shows the pause icon and fades it out, then restarts the delayed bottom-menu
     * control.
     */
    private void startPlayback() {
        videoView.start();
        playerStateView.setImageResource(R.drawable.veliteuisdk_btn_pause);
        AnimationUtils3.fadeOut(this, playerStateView);
        startAnimDelayControl(bottomMenuView);
    }

    private boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Pauses first, then recreates one scene per media item in mediaList order, rebuilds the
     * preview and rewinds to 0.
     */
    private void rebuildScenes() {
        pausePlayback();
        sceneList.clear();
        for (MediaObject mediaObject : mediaList) {
            Scene scene = VirtualVideo.createScene();
            scene.addMedia(mediaObject);
            sceneList.add(scene);
        }
        rebuildVideo();
        seekToTime(0);
    }

    /**
     * Resets both the player and virtualVideo before re-adding scenes, so earlier scenes do not
     * pile up. If the build fails, the error only produces a toast.
     */
    private void rebuildVideo() {
        videoView.reset();
        virtualVideo.reset();
        addScenesTo(virtualVideo);
        try {
            virtualVideo.build(videoView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
            onToast(R.string.veliteuisdk_preview_error);
        }
    }

    private void exportGif() {
        if (videoView.isPlaying()) {
            pausePlayback();
        }
        VideoBuilder builder = new VideoBuilder(this, new VideoBuilder.Callback() {

            @Override
            public void prepare(VirtualVideo virtualVideo) {
                addScenesTo(virtualVideo);
            }

            @Override
            public void onComplete(String outputFile) {
                finishWithResult(outputFile);
            }

            @Override
            public void onCancel() {
            }
        });
        // The output height comes from the size bar, and the width is height / ratio; the larger
        // of the two is passed. With size 480 and a 1280x720 source (ratio 1.78), width is 270, so
        // 480 is passed. With a 720x1280 source (ratio 0.5625), width is 853, so 853 is passed.
        int outputHeight = sizeSeekBar.getProgress();
        float videoRatio = videoView.getVideoWidth()
                / (videoView.getVideoHeight() + 0f);
        int outputWidth = (int) (outputHeight / videoRatio);
        builder.export(Math.max(outputHeight, outputWidth), videoRatio, frameRate, getExportConfiguration());
    }

    @Override
    public ExportConfiguration getExportConfiguration() {
        // Export settings come from the SDK service rather than from this screen.
        return SdkEntry.getSdkService().getExportConfig();
    }

    @Override
    public void onExportRequested() {
        // Pauses unconditionally; exportGif's own check then finds the player already stopped.
        pausePlayback();
        exportGif();
    }

    /**
     * The cancel choice does nothing in its handler. The confirm choice closes the activity
     * without setting a result.
     */
    private void showCancelDialog() {
        DialogUtils.createAlertDialog(this,
                getString(R.string.veliteuisdk_dialog_tips),
                getString(R.string.veliteuisdk_cancel_all_changed),
                getString(R.string.veliteuisdk_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                getString(R.string.veliteuisdk_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                }, false, null).show();
    }

    /**
     * Back always asks for confirmation instead of closing right away.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before any layout is set if the SDK has not been initialized.
        if (!BaseSdkEntry.isInitialized()) {
            Log.e(TAG, "onCreate: SdkEntry not initialized!");
            finish();
            return;
        }
        setContentView(R.layout.veliteuisdk_activity_gif);
        List<String> input = getIntent().getStringArrayListExtra(
                "extra_media_list");
        // A null or empty path list closes the screen, since there is nothing to edit.
        if (input == null || input.size() <= 0) {
            finish();
            return;
        }
        bottomMenuView = $(R.id.rlPlayerBottomMenu);
        firstPrepare = true;
        previewFrameLayout = findViewById(R.id.rlPreviewLayout);
        // A single input decides the mode. If MediaObject construction throws, isVideoMedia stays
        // false and the path is tried again in the image loop below.
        if (input.size() == 1) {
            try {
                mediaObject = new MediaObject(input.get(0));
                isVideoMedia = mediaObject.getMediaType() != MediaType.MEDIA_IMAGE_TYPE;
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(mediaObject);
                sceneList.add(scene);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        // In image mode each path becomes a media item with no default animation and a 0.5 s
        // duration. Paths that throw are skipped.
        if (!isVideoMedia) {
            for (String path : input) {
                MediaObject obj;
                try {
                    obj = new MediaObject(path);
                    obj.setClearImageDefaultAnimation(true);// set no animation
                    obj.setIntrinsicDuration(0.5f);// set default duration
                    mediaList.add(obj);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // Views must exist before initEditor uses them; the watermark is attached last, to the
        // preview frame.
        initViews();
        initEditor();
        showWatermark(previewFrameLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses a running preview.
        if (videoView.isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus returns, the play/pause UI is set to match whether the player is actually
        // running.
        if (hasFocus) {
            if (videoView.isPlaying()) {
                startPlayback();
            } else {
                pausePlayback();
            }
        }
    }

}
