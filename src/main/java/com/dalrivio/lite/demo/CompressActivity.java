/*
 * Compresses one video. The screen needs an initialised SDK and a MediaObject extra, and puts that
 * media into a Scene. It reads the source's size, bit rate and frame rate and derives outputConfig
 * from them. The same scene drives a preview built on the VirtualVideoView, where a tap on the
 * view or the state icon toggles play and pause. Next pauses and calls doExport. The scene also
 * goes to VideoBuilder in onExportRequested, which exports it with outputConfig to a new mp4 in
 * the compress folder. onDestroy stops and frees the view and the VirtualVideo.
 */
package com.dalrivio.lite.demo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.lite.R;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.publik.utils.AnimationUtils3;
import com.dalrivio.publik.utils.StoragePaths;

/**
 * 视频压缩: the picked video ("extra_media_list", a MediaObject) is exported at half its width and
 * height and a quarter of its bit rate into the compress folder; the file goes back under
 * "edit_result".
 */
public class CompressActivity extends LiteBaseActivity {
    private PreviewFrameLayout previewFrameLayout;
    private VirtualVideo virtualVideo;
    private VirtualVideoView videoView;
    private ImageView playerStateView;
    private Scene scene;
    private VideoConfig outputConfig;

    /**
     * Shared by the video view and the state icon, so either one toggles playback.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    };

    private PlayerControl.PlayerListener playerListener = new PlayerControl.PlayerListener() {
        @Override
        public void onPlayerPrepared() {
            // The + 0f forces float division: 1920 × 1080 gives about 1.78.
            previewFrameLayout.setAspectRatio(videoView.getVideoWidth() / (videoView.getVideoHeight() + 0f));
        }

        @Override
        public void onPlayerCompletion() {
            // At the end playback goes back to the start and the play icon is shown again.
            videoView.seekTo(0);
            pausePlayback();
        }

        @Override
        public boolean onPlayerError(int what, int extra) {
            onToast(R.string.veliteuisdk_preview_error);
            return false;
        }

        @Override
        public void onGetCurrentPosition(float position) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes before inflating the layout, so every view field stays null.
        if (!BaseSdkEntry.isInitialized()) {
            Log.e(TAG, "onCreate: SdkEntry not initialized!");
            finish();
            return;
        }
        setContentView(R.layout.veliteuisdk_activity_compress);
        // Finishing without setResult hands the caller RESULT_CANCELED.
        MediaObject mediaObject = getIntent().getParcelableExtra("extra_media_list");
        if (mediaObject == null) {
            finish();
            return;
        }
        scene = VirtualVideo.createScene();
        scene.addMedia(mediaObject);

        // The source's shown size and bit rate; the output takes half of each side (kept even) and
        // a quarter of the bit rate, so about the same bits per pixel.
        VideoConfig source = new VideoConfig();
        VirtualVideo.getMediaInfo(mediaObject.getMediaPath(), source);
        outputConfig = new VideoConfig();
        // The integer steps round each side down to an even number: 1920 × 1080 gives 960 × 540,
        // and 1081 gives 540.
        outputConfig.setVideoSize(source.getVideoWidth() / 4 * 2, source.getVideoHeight() / 4 * 2);
        // Integer division, e.g. 8,000,000 gives 2,000,000.
        outputConfig.setVideoEncodingBitRate(source.getVideoEncodingBitRate() / 4);
        outputConfig.setVideoFrameRate(source.getVideoFrameRate());

        setTitleText(R.string.veliteuisdk_compress);
        ((TextView) $(R.id.tvSize)).setText(getString(R.string.veliteuisdk_compress_size,
                source.getVideoWidth(), source.getVideoHeight(),
                outputConfig.getVideoWidth(), outputConfig.getVideoHeight()));
        previewFrameLayout = $(R.id.rlPreviewLayout);
        videoView = $(R.id.epvPreview);
        videoView.setOnClickListener(playClickListener);
        videoView.setOnPlaybackListener(playerListener);
        playerStateView = $(R.id.ivPlayerState);
        playerStateView.setOnClickListener(playClickListener);

        virtualVideo = new VirtualVideo();
        virtualVideo.addScene(scene);
        try {
            // A failed build is only logged; the screen stays open with an empty preview.
            virtualVideo.build(videoView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
        showWatermark(previewFrameLayout);
    }

    private void pausePlayback() {
        videoView.pause();
        // Stops any fade-out still running, so the play icon stays visible.
        playerStateView.clearAnimation();
        playerStateView.setImageResource(R.drawable.veliteuisdk_btn_play);
        playerStateView.setVisibility(View.VISIBLE);
    }

    private void startPlayback() {
        videoView.start();
        playerStateView.setImageResource(R.drawable.veliteuisdk_btn_pause);
        // The pause icon fades away once playback starts.
        AnimationUtils3.fadeOut(this, playerStateView);
    }

    @Override
    protected void onNextClick() {
        pausePlayback();
        doExport();
    }

    @Override
    public void onExportRequested() {
        // The preview's own scene object is added to the export's VirtualVideo. The file gets a
        // new name in the compress folder, and the watermark flag comes from the base class.
        new VideoBuilder(this, new VideoBuilder.ExportCallback() {
            @Override
            public void prepare(VirtualVideo video) {
                video.addScene(scene);
            }
        }).export(outputConfig, StoragePaths.createFilePath(StoragePaths.getCompressDir(), "VIDEO", "mp4", true),
                hasWatermark());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView is null when onCreate ended early.
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // The view is stopped before cleanUp, and the VirtualVideo is released before
            // super.onDestroy.
            videoView.stop();
            videoView.cleanUp();
        }
        if (virtualVideo != null) {
            virtualVideo.release();
        }
        super.onDestroy();
    }
}
