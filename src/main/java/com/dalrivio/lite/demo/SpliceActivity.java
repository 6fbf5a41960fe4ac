/*
 * Lays several picked media out in one square frame. Paths that give no MediaObject are dropped.
 * createModes builds the candidate layouts for the remaining count, and each one gets a numbered
 * radio button. applyMode places every media at its cell and sets its timeline range, then resets
 * and rebuilds the preview from a new Scene. That scene field is also what onExportRequested hands
 * to VideoBuilder, so the export follows the last layout chosen. Playback controls, pausing and
 * cleanup match the other single-scene screens.
 */
package com.dalrivio.lite.demo;

import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.lite.R;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.lite.model.SpliceGridMediaInfo;
import com.dalrivio.lite.model.SpliceModeInfo;
import com.dalrivio.publik.model.GridInfo;
import com.dalrivio.publik.utils.AnimationUtils3;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼接: the picked media ("extra_media_list", paths) laid into one square frame by a grid layout,
 * all playing at once. The layouts offered depend on the count; the export goes back under
 * "edit_result".
 */
public class SpliceActivity extends LiteBaseActivity {
    /**
     * Length of a splice of pictures only, in seconds; with videos it lasts as long as the
     * longest.
     */
    private static final float PICTURE_DURATION = 3f;
    private PreviewFrameLayout previewFrameLayout;
    private VirtualVideo virtualVideo;
    private VirtualVideoView videoView;
    private ImageView playerStateView;
    private Scene scene;
    /**
     * Built once in onCreate from the media count; the radio button at position i applies entry i.
     */
    private List<SpliceModeInfo> modeList;
    /**
     * One entry per usable path, in input order; cell i of a layout goes to entry i.
     */
    private ArrayList<SpliceGridMediaInfo> gridMediaList = new ArrayList<>();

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
        }

        @Override
        public void onPlayerCompletion() {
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

    /**
     * The cells of count items in rows of columns each, row by row; the last row's items share
     * its whole width. Transposed, the rows become columns.
     */
    private static SpliceModeInfo createMode(int count, int columns, boolean transposed) {
        // Cells are fractions of the frame, 0 to 1.
        List<GridInfo> cells = new ArrayList<>();
        // Ceiling division: 5 items in 3 columns make 2 rows.
        int rows = (count + columns - 1) / columns;
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            // A full row holds columns items and the last row holds what is left. With 5 items in
            // 3 columns, items 3 and 4 share row 1 as halves: item 4 spans x 0.5–1 and y 0.5–1.
            int inRow = row == rows - 1 ? count - row * columns : columns;
            int column = i % columns;
            float left = column / (float) inRow, right = (column + 1) / (float) inRow;
            float top = row / (float) rows, bottom = (row + 1) / (float) rows;
            // Transposing swaps x and y, so row bands become column bands.
            cells.add(new GridInfo(transposed ? new RectF(top, left, bottom, right)
                    : new RectF(left, top, right, bottom)));
        }
        return new SpliceModeInfo(null, null, cells);
    }

    /**
     * The layouts for count items: a near-square grid and its transpose, one row and one column;
     * those that would repeat another are left out.
     */
    private static List<SpliceModeInfo> createModes(int count) {
        List<SpliceModeInfo> modes = new ArrayList<>();
        // Worked counts: 5 gives 3 columns, then a transpose (9 ≠ 5), a row and a column, for 4
        // layouts. 4 gives 3 layouts, because a full square grid transposes to the same cells. 1
        // gives a single layout.
        int columns = (int) Math.ceil(Math.sqrt(count));
        modes.add(createMode(count, columns, false));
        if (columns * columns != count) {
            modes.add(createMode(count, columns, true));
        }
        // With count ≤ 3 the grid is already one row; with 2 items the grid and its transpose are
        // the row and the column, so nothing more is added.
        if (columns < count) {
            modes.add(createMode(count, count, false));
            modes.add(createMode(count, count, true));
        }
        return modes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!BaseSdkEntry.isInitialized()) {
            Log.e(TAG, "onCreate: SdkEntry not initialized!");
            finish();
            return;
        }
        setContentView(R.layout.veliteuisdk_activity_splice);
        ArrayList<String> input = getIntent().getStringArrayListExtra("extra_media_list");
        if (input != null) {
            for (String path : input) {
                // A path that MediaObject rejects is logged and skipped.
                try {
                    SpliceGridMediaInfo info = new SpliceGridMediaInfo();
                    info.setThumb(new MediaObject(path), null, path);
                    gridMediaList.add(info);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no usable media the screen closes.
        if (gridMediaList.isEmpty()) {
            finish();
            return;
        }
        setTitleText(R.string.veliteuisdk_splice);
        previewFrameLayout = $(R.id.rlPreviewLayout);
        // Square preview, matching setDisAspectRatio(1f) in applyMode.
        previewFrameLayout.setAspectRatio(1.0);
        videoView = $(R.id.epvPreview);
        videoView.setOnClickListener(playClickListener);
        videoView.setOnPlaybackListener(playerListener);
        playerStateView = $(R.id.ivPlayerState);
        playerStateView.setOnClickListener(playClickListener);
        virtualVideo = new VirtualVideo();

        modeList = createModes(gridMediaList.size());
        RadioGroup modeGroup = $(R.id.rgSpliceMode);
        for (int i = 0; i < modeList.size(); i++) {
            RadioButton button = new RadioButton(this);
            // RadioGroup needs distinct ids to keep only one button checked.
            button.setId(View.generateViewId());
            button.setText(String.valueOf(i + 1));
            // Captured as a final copy for the listener.
            final int mode = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyMode(mode);
                }
            });
            modeGroup.addView(button);
        }
        ((RadioButton) modeGroup.getChildAt(0)).setChecked(true);
        applyMode(0);
        showWatermark(previewFrameLayout);
    }

    /**
     * Puts each item in its cell of the layout, covering it, from 0 to its end: a video for its
     * length, a picture for the whole splice. The preview is built again.
     */
    private void applyMode(int index) {
        // Holds as many cells as gridMediaList has items, because modeList was built from that
        // size; cells.get(i) relies on this.
        List<GridInfo> cells = modeList.get(index).getGridInfoList();
        float duration = 0;
        // Videos 4.2 s and 7.5 s with a picture give 7.5 s, so the picture stays on screen for the
        // longest video. With only pictures, duration stays 0 and PICTURE_DURATION is used.
        for (SpliceGridMediaInfo info : gridMediaList) {
            if (info.getMediaObject().getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                duration = Math.max(duration, info.getMediaObject().getDuration());
            }
        }
        if (duration <= 0) {
            duration = PICTURE_DURATION;
        }
        // A new scene each time, while the same MediaObject instances are reused; their fit, rect
        // and range are overwritten on every call.
        scene = VirtualVideo.createScene();
        scene.setDisAspectRatio(1f);
        for (int i = 0; i < gridMediaList.size(); i++) {
            SpliceGridMediaInfo info = gridMediaList.get(i);
            info.setGridInfo(cells.get(i));
            MediaObject media = info.getMediaObject();
            media.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
            media.setShowRectF(info.getGridInfo().getRectF());
            media.setTimelineRange(0, media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE
                    ? media.getDuration() : duration);
            scene.addMedia(media);
        }
        // The view and the VirtualVideo are reset before the new scene is added, so the old
        // layout's scene is no longer part of the preview.
        pausePlayback();
        videoView.reset();
        virtualVideo.reset();
        virtualVideo.addScene(scene);
        try {
            // A failed build is only logged; the preview stays empty.
            virtualVideo.build(videoView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    private void pausePlayback() {
        videoView.pause();
        playerStateView.clearAnimation();
        playerStateView.setImageResource(R.drawable.veliteuisdk_btn_play);
        playerStateView.setVisibility(View.VISIBLE);
    }

    private void startPlayback() {
        videoView.start();
        playerStateView.setImageResource(R.drawable.veliteuisdk_btn_pause);
        AnimationUtils3.fadeOut(this, playerStateView);
    }

    @Override
    protected void onNextClick() {
        pausePlayback();
        doExport();
    }

    @Override
    public void onExportRequested() {
        // Uses the scene from the last applyMode, with 1f, the same value applyMode gives
        // setDisAspectRatio.
        new VideoBuilder(this, new VideoBuilder.ExportCallback() {
            @Override
            public void prepare(VirtualVideo video) {
                video.addScene(scene);
            }
        }).export(1f, hasWatermark());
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
        // The same null guards cover an early return from onCreate; release happens before
        // super.onDestroy.
        if (videoView != null) {
            videoView.stop();
            videoView.cleanUp();
        }
        if (virtualVideo != null) {
            virtualVideo.release();
        }
        super.onDestroy();
    }
}
