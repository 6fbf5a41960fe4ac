/*
 * Lets the user pick a time range from the media file passed in the intent and exports that range
 * as an audio file, either into the shared audio collection of MediaStore (Android Q and later,
 * when the export config asks for it) or to a file path, then returns the result path to the
 * caller. onCreate finds the views, then initViews wires the buttons and initPlayer builds a
 * preview composition into the player. When the player is prepared, setupTimeline fills the
 * thumbnail strip and spans the range seek bar over the full duration. The seek bar listener
 * records which handle is touched and seeks the preview, while exportAudio drives the export, its
 * progress dialog and the cancel path through mainHandler. The seek bar works in milliseconds and
 * the player in seconds, so TimeUtils converts at each boundary.
 */
package com.dalrivio.lite.demo;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alvaza.Music;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualAudio;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.AudioConfig;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.ui.VideoThumbNailAlterView;
import com.dalrivio.publik.ui.ProgressDialog3;
import com.dalrivio.publik.ui.extrangseekbar.RangSeekBarBase;
import com.dalrivio.publik.ui.extrangseekbar.TrimRangeSeekbarPlus;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.AnimationUtils3;
import com.dalrivio.publik.utils.MediaStoreUtils;
import com.dalrivio.publik.utils.FileUtils2;

/**
 * Description:提取音乐
 */

public class ExtractSoundActivity extends BaseExportActivity {
    /**
     * Thumbnail strip that setupTimeline fills from its own composition, separate from the
     * preview; recycled in onDestroy.
     */
    private VideoThumbNailAlterView thumbnailView;
    /**
     * Composition built into playerView for preview playback; released in onDestroy.
     */
    private VirtualVideo previewVideo;
    /**
     * Music made from the intent's media path; its path feeds the preview, the thumbnails and the
     * export, and its duration caps the exported range.
     */
    private Music backgroundMusic;
    private VirtualVideoView playerView;
    private TrimRangeSeekbarPlus rangeSeekBar;
    private TextView interceptTimeText;
    private TextView remainDurationText;
    private ProgressDialog3 exportDialog;

    /**
     * Non-null only when saveToAlbum is true; kept from the MediaStore insert until onExportEnd so
     * the same row can be updated with the duration and the pending flag cleared.
     */
    private ContentValues mediaValues;
    private boolean saveToAlbum;
    /**
     * Holds a content URI string when saveToAlbum is true and a plain file path otherwise, so
     * onExportEnd must check saveToAlbum before parsing it as a Uri or deleting it as a file.
     */
    private String outputPath;
    private ImageView playStateIcon;
    /**
     * Loading dialog shown while a cancel is in progress; created by mainHandler and closed in the
     * failure branch of onExportEnd.
     */
    private Dialog cancelingDialog;
    /**
     * Millisecond position of the last seek that seekPreview actually sent, used to skip seeks
     * that move only a little.
     */
    private long lastSeekPosition = 0;

    @Override
    public ExportConfiguration getExportConfiguration() {
        return SdkEntry.getSdkService().getExportConfig();
    }

    /**
     * Throttles seeks while dragging. With lastSeekPosition at 1000, a move to 1100 differs by 100
     * and is skipped, while 1200 differs by 200, seeks to 1.2 s and becomes the new reference. The
     * long value is truncated to int milliseconds first.
     */
    private void seekPreview(long position) {
        int time = (int) position;
        // Seek only near the start or when the position moved noticeably
        if (time < 500 || Math.abs(lastSeekPosition - time) > 150) {
            playerView.seekTo(TimeUtils.msToS(time));
            lastSeekPosition = time;
        }
    }

    private void refreshDuration(long start, long end) {
        showDuration(start, end);
    }

    /**
     * If the path is rejected, the exception is only printed and the empty scene is never added,
     * so the composition has no media.
     */
    private void addMusicScene(VirtualVideo compose) {
        Scene scene = VirtualVideo.createScene();
        try {
            scene.addMedia(backgroundMusic.getMusicPath());
            compose.addScene(scene);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the output back under "edit_result"; for album saves this is the content URI string,
     * not a file path.
     */
    private void finishWithResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("edit_result", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clamps negative spans to zero, so start 5000 and end 3000 show a zero length instead of a
     * negative time.
     */
    private void showDuration(long start, long end) {
        long duration = Math.max(0, end - start);
        remainDurationText.setText(getTime((int) duration));
    }

    /**
     * Runs from onPlayerPrepared because it needs the player's video size and duration. It builds
     * a second composition only for thumbnails and resets the seek bar to the whole clip, 0 to
     * duration in ms, with both labels showing the full length.
     */
    private void setupTimeline() {
        VirtualVideo compose = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        try {
            scene.addMedia(backgroundMusic.getMusicPath());
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        compose.addScene(scene);
        // Adding 0.0f forces float division, so a 1280 by 720 frame gives about 1.78 instead of
        // the integer 1.
        float videoWHScale = (playerView.getVideoWidth() + 0.0f) / playerView.getVideoHeight();
        thumbnailView.initThumbnails(videoWHScale, compose);
        thumbnailView.setStartThumb();
        int duration = TimeUtils.sToMs(playerView.getDuration());
        rangeSeekBar.setDuration(duration);
        rangeSeekBar.setSeekBarRangeValues(0, duration);
        rangeSeekBar.setProgress(0);
        interceptTimeText.setText(getTime(duration));
        remainDurationText.setText(getTime(duration));
    }

    /**
     * Registers the playback listener before building previewVideo into the view, so prepared,
     * position and completion events reach the seek bar and the icon.
     */
    private void initPlayer() {
        playerView = $(R.id.mPlayer);
        playerView.setOnClickListener(playToggleListener);
        playerView.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                DialogUtils.dismissDialog();
                setupTimeline();
            }

            @Override
            public void onPlayerCompletion() {
                Log.i(TAG, "onPlayerCompletion:  ->" + playerView.getDuration());
                int length = (int) rangeSeekBar.getSelectedMinValue();
                rangeSeekBar.setProgress(length);
                playerView.seekTo(TimeUtils.msToS(length));
                pausePlayback();
            }

            @Override
            public void onGetCurrentPosition(float curPosition) {
                int newCurrentPosition = TimeUtils.sToMs(curPosition);
                rangeSeekBar.setProgress(newCurrentPosition);
                if (newCurrentPosition >= rangeSeekBar.getSelectedMaxValue()) {
                    pausePlayback();
                    int length = (int) rangeSeekBar.getSelectedMinValue();
                    rangeSeekBar.setProgress(length);
                    playerView.seekTo(TimeUtils.msToS(length));
                }
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                Log.e(TAG, "mute-onPlayerError: " + what + "..." + extra);
                return false;
            }
        });
        previewVideo = new VirtualVideo();
        addMusicScene(previewVideo);
        try {
            previewVideo.build(playerView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        TextView pageTitleText = findViewById(R.id.tvTitle);
        pageTitleText.setText(R.string.veliteuisdk_extract_sound);
        playStateIcon = findViewById(R.id.ivPlayerState);
        playStateIcon.setOnClickListener(playToggleListener);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Right title button that starts the export; it is styled and made visible here.
        ExtButton button = findViewById(R.id.btnRight);
        button.setText(R.string.veliteuisdk_export);
        button.setTextColor(getResources().getColor(R.color.veliteuisdk_black));
        button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.veliteuisdk_btn_export_bg));
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pauses the preview, then hands off to the base class's startExport with argument
                // 3.
                pausePlayback();
                startExport(3);
            }
        });
    }

    /**
     * Stops the player and shows a steady play icon; clearAnimation cancels any fade-out started
     * by startPlayback so the icon stays visible.
     */
    private void pausePlayback() {
        playerView.pause();

        playStateIcon.clearAnimation();
        playStateIcon.setImageResource(R.drawable.veliteuisdk_btn_play);
        playStateIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the icon to pause and fades it out, so the video is unobstructed while playing.
     */
    private void startPlayback() {
        playerView.start();

        playStateIcon.setImageResource(R.drawable.veliteuisdk_btn_pause);
        AnimationUtils3.fadeOut(ExtractSoundActivity.this, playStateIcon);
    }

    /**
     * Shared by the player view and the state icon, so tapping either toggles playback based on
     * the player's actual state.
     */
    private View.OnClickListener playToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (playerView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    };

    /**
     * Picks the output target, crops the source music to the selected range and starts an
     * asynchronous export whose listener handles progress, cancel and cleanup.
     */
    private void exportAudio() {
        if (playerView.isPlaying())
            pausePlayback();
        ExportConfiguration exportConfig = BaseSdkEntry.getSdkService().getExportConfig();
        // Album output needs Android Q or later and the config flag; otherwise a file in saveDir
        // is used.
        saveToAlbum = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && exportConfig.saveToAlbum;
        mediaValues = null;
        if (saveToAlbum) {
            // The new row is marked pending so it stays hidden until the export finishes, and the
            // inserted row's URI string becomes outputPath.
            mediaValues = MediaStoreUtils.buildContentValues(0, 0, 3, exportConfig.getArtist(),
                    StoragePaths.newTimestampAudioName());
            mediaValues.put("relative_path", exportConfig.getRelative_path_audio());
            mediaValues.put("is_pending", 1);
            outputPath = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mediaValues).toString();
        } else {
            outputPath = StoragePaths.newAudioPath(exportConfig.saveDir);
        }

        AudioConfig audioConfig = new AudioConfig();
        audioConfig.setAudioEncodingParameters(2, 44100, 128000);
        final VirtualAudio audio = new VirtualAudio(this);
        Music crop = VirtualVideo.createMusic(backgroundMusic.getMusicPath());
        // Converts the handle positions from ms to seconds and clamps them to the track. A
        // selection of 0 to 95000 ms on a 94.5 s track exports 0 to 94.5 s.
        crop.setTimeRange((Math.max(0, TimeUtils.msToS(rangeSeekBar.getSelectedMinValue()))),
                Math.min(backgroundMusic.getDuration(), TimeUtils.msToS(rangeSeekBar.getSelectedMaxValue())));
        try {
            audio.addMusic(crop, true);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        // The listener callbacks run after this method returns, so they read the saveToAlbum,
        // outputPath and mediaValues fields set above.
        audio.export(this, outputPath, audioConfig, new ExportListener() {
            @Override
            public void onExportEnd(int result, int exportTime, String outPath) {
                // Closes the progress dialog whatever the result, then either finalizes the output
                // or removes the partial file or row.
                if (exportDialog != null) {
                    exportDialog.cancel();
                    exportDialog = null;
                }
                DialogUtils.dismissDialog();
                if (result >= VirtualVideo.RESULT_SUCCESS) {
                    if (saveToAlbum) {
                        // Reopens the exported file to read its real duration, stores it in ms and
                        // clears the pending flag so the entry becomes visible.
                        Music music = VirtualVideo.createMusic(outputPath);
                        mediaValues.put("duration", TimeUtils.sToMs(music.getDuration()));
                        mediaValues.put("is_pending", 0);
                        getContentResolver().update(Uri.parse(outputPath), mediaValues, null, null);
                    } else {
                        MediaStoreUtils.insertToMediaStore(ExtractSoundActivity.this,
                                outputPath, 0, 0, 3, BaseSdkEntry.getSdkService()
                                        .getExportConfig().getArtist());
                    }
                    finishWithResult(outputPath);
                } else {
                    // Failure and cancel share this branch: it closes the canceling spinner,
                    // chooses the toast by whether the result is a cancel, and deletes the
                    // MediaStore row or the file so no partial output is left.
                    if (cancelingDialog != null) {
                        cancelingDialog.cancel();
                        cancelingDialog.dismiss();
                        cancelingDialog = null;
                    }
                    if (result == VirtualVideo.WHAT_EXPORT_CANCEL) {
                        onToast(getString(R.string.veliteuisdk_export_canceled));
                    } else {
                        onToast(getString(R.string.veliteuisdk_export_failed));
                    }
                    if (saveToAlbum) {
                        getContentResolver().delete(Uri.parse(outputPath), null, null);
                    } else {
                        FileUtils2.deleteAll(outputPath);
                    }
                }
            }

            @Override
            public boolean onExporting(int progress, int max) {
                if (exportDialog != null) {
                    exportDialog.updateMax(max);
                    exportDialog.updateProgress(progress);
                }
                return true;
            }

            @Override
            public void onExportStart() {
                exportDialog = DialogUtils.showProgressDialog(ExtractSoundActivity.this,
                        getString(R.string.veliteuisdk_extract_sound), false, false,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });

                exportDialog.setCanceledOnTouchOutside(false);
                exportDialog
                        .setCancelListener(new ProgressDialog3.ProgressCancelListener() {
                            @Override
                            public void onCancelClicked() {
                                DialogUtils.showAlertDialog(ExtractSoundActivity.this,
                                        "",
                                        getString(R.string.veliteuisdk_cancel_export),
                                        getString(R.string.veliteuisdk_no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        },
                                        getString(R.string.veliteuisdk_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                exportDialog.cancel();
                                                exportDialog.dismiss();
                                                audio.cancelExport();
                                                mainHandler.obtainMessage(cancelMessageWhat).sendToTarget();
                                            }
                                        });
                            }
                        });
            }

        });
    }

    /**
     * Message code that mainHandler checks to tell a cancel request apart from other messages.
     */
    private final int cancelMessageWhat = 233;
    /**
     * Shows a non-cancelable "canceling" dialog. If it is still showing 5 seconds later, it
     * becomes cancelable so the user can dismiss it. Its cancel listener clears the field so
     * onExportEnd skips it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == cancelMessageWhat) {
                cancelingDialog = DialogUtils.showLoading(
                        ExtractSoundActivity.this,
                        R.string.veliteuisdk_canceling, false,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelingDialog = null;
                            }
                        });
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelingDialog != null)
                            cancelingDialog.setCancelable(true);
                    }
                }, 5000);
            }
        }
    };

    @Override
    public void onExportRequested() {
        pausePlayback();
        exportAudio();
    }

    @Override
    public void onBackPressed() {
        DialogUtils.showAlertDialog(
                ExtractSoundActivity.this,
                "",
                getString(R.string.veliteuisdk_quit_edit),
                getString(R.string.veliteuisdk_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.veliteuisdk_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (playerView != null)
                            playerView.pause();
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "ExtractSoundActivity";
        if (!BaseSdkEntry.isInitialized()) {
            Log.e(TAG, "onCreate: SdkEntry not initialized!");
            finish();
            return;
        }
        /** 请放到setContentView之前执行*/
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.veliteuisdk_activity_extract_sound);
        MediaObject mediaObject = getIntent().getParcelableExtra(
                "extra_media_list");
        if (mediaObject == null) {
            finish();
            return;
        }
        backgroundMusic = VirtualVideo.createMusic(mediaObject.getMediaPath());
        thumbnailView = $(R.id.split_videoview);
        rangeSeekBar = findViewById(R.id.m_extRangeSeekBar);
        interceptTimeText = findViewById(R.id.tvInterceptBehindTime);
        remainDurationText = findViewById(R.id.tvRemainDuration);
        initViews();
        initPlayer();
        rangeSeekBar.setHorizontalFadingEdgeEnabled(false);
        rangeSeekBar.setMoveMode(true);
        rangeSeekBar.setOnRangSeekBarChangeListener(new RangSeekBarBase.OnRangSeekBarChangeListener() {
            // 1: start handle, 2: end handle, 3: seek, 0: none
            private int handleType;

            @Override
            public boolean onHandleTouched(int handleType) {
                this.handleType = handleType;
                if (this.handleType != 0) {
                    if (playerView.isPlaying()) {
                        pausePlayback();
                        return this.handleType != 3;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onSingleValueChanged(long progress) {
                switch (handleType) {
                    case 1:
                    case 2:
                        seekPreview((int) progress);
                        long start = rangeSeekBar.getSelectedMinValue();
                        long end = rangeSeekBar.getSelectedMaxValue();
                        showDuration(start, end);
                        break;
                    case 3:
                        seekPreview((int) progress);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRangeChanged(long minValue, long maxValue, long currentValue) {
                switch (handleType) {
                    case 1:
                        seekPreview(minValue);
                        refreshDuration(rangeSeekBar.getSelectedMinValue(),
                                rangeSeekBar.getSelectedMaxValue());
                        break;
                    case 2:
                        seekPreview(maxValue);
                        refreshDuration(rangeSeekBar.getSelectedMinValue(),
                                rangeSeekBar.getSelectedMaxValue());
                        break;
                    case 3:
                        seekPreview(currentValue);
                        break;
                    default:
                        break;
                }
                handleType = 0;
            }

        });
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            playerView.stop();
            playerView.cleanUp();
            playerView = null;
        }
        if (previewVideo != null) {
            previewVideo.release();
            previewVideo = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (thumbnailView != null) {
            thumbnailView.recycle();
            thumbnailView = null;
        }
        super.onDestroy();
    }

    /**
     * Player position in seconds saved in onPause; -1 means nothing to restore.
     */
    private float savedPosition = -1;

    @Override
    protected void onPause() {
        super.onPause();
        savedPosition = -1;
        if (playerView != null) {
            if (playerView.isPlaying())
                pausePlayback();
            savedPosition = playerView.getCurrentPosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedPosition != -1) {
            playerView.seekTo(savedPosition);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (playerView.isPlaying())
                startPlayback();
            else
                pausePlayback();
        }
    }


}
