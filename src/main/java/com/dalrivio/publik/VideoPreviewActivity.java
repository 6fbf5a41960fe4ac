/*
 * Plays a preview of one or more media paths, or of a single mp3 as music only, with a seek bar,
 * time labels and a play button toggled by tapping the video. onCreate collects paths from a VIEW
 * intent, an "action_path" extra or a "param_list_path" list and binds the views. Once
 * read-storage permission is held, it calls buildTimeline, which makes one VirtualVideo scene per
 * path and builds it into the view. The player listener then drives the screen: prepare sets the
 * duration and starts playback, position updates move the bar, and completion rewinds.
 * resumePosition carries the pause point from onPause to onResume; -1 means none is pending.
 */
package com.dalrivio.publik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.Scene;
import com.alvaza.utils.Log;
import com.dalrivio.publik.utils.FileUtils2;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.UriUtils2;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class VideoPreviewActivity extends BaseActivity {

    /**
     * Static, so the flags outlive any one instance and apply to whichever preview is closed next
     * until setDeleteFlags changes them.
     */
    private static boolean shouldDelete = false, isContentUri = false;
    TextView currentPosText, durationText;
    SeekBar seekBar;
    ImageView playButton;
    /**
     * 预览视频
     */
    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    private String actionPath;
    private String musicPath;
    private List<String> pathList;
    /**
     * Holds -1 when no resume is pending. onPause stores the current position and onResume
     * consumes it and resets it.
     */
    private float resumePosition;
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VideoPreviewActivity.this.clickView(view);
        }
    };
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Remembers whether a drag interrupted playback, so that releasing the bar resumes only in
        // that case.
        private boolean wasPlaying;

        // Seek-bar values are passed through TimeUtils.convertTime before seeking. The bar's
        // maximum also comes from convertTime of the duration in onPlayerPrepared.
        private void seekPreview(int value) {
            currentPosText.setText(TimeFormatter.format(value, false, true));
            videoView.seekTo(TimeUtils.convertTime(value));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            // Only user drags seek. The setProgress calls from position updates also reach this
            // method, and would otherwise loop back into seeks.
            if (fromUser) {
                seekPreview(value);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback pauses while the thumb is held, so frames do not advance under the user's
            // finger.
            if (videoView.isPlaying()) {
                pausePlayback();
                wasPlaying = true;
            } else {
                wasPlaying = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final position is seeked once more on release in case the last progress event
            // was missed, then playback resumes if it was running.
            seekPreview(seekBar.getProgress());
            if (wasPlaying) {
                startPlayback();
            }
        }
    };

    /**
     * Pausing and resetting first lets this run again on the same VirtualVideo. Each path becomes
     * its own scene. Content URIs are resolved only for the log, and the scene gets the original
     * string. A path that fails is skipped and the rest still build. If build fails, the user gets
     * an error toast.
     */
    private void buildTimeline() {
        pausePlayback();
        virtualVideo.reset();
        final int size = pathList.size();
        for (int i = 0; i < size; i++) {
            String path = pathList.get(i);
            Scene scene = VirtualVideo.createScene();
            try {
                if (path.startsWith("content")) {
                    Uri uri = Uri.parse(path);
                    String realPath = UriUtils2.getPath(this, uri.toString());
                    LogUtil.i(TAG, "reload: " + i + " uri: " + uri + " path:" + realPath);
                }
                scene.addMedia(path);
                virtualVideo.addScene(scene);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        if (FileUtils.isExist(musicPath)) {
            try {
                virtualVideo.addMusic(VirtualVideo.createMusic(musicPath));
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        try {
            virtualVideo.build(videoView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
            onToast(R.string.preview_error);
        }
    }

    /**
     * Runs when the player is prepared. It rewinds to 0, fills the time labels and bar maximum
     * only when no resume is pending, and then starts playback.
     */
    private void showDuration(int duration) {
        if (playButton.getVisibility() != View.VISIBLE) {
            playButton.setVisibility(View.VISIBLE);
        }
        seekToPosition(0);
        if (resumePosition == -1) {
            currentPosText.setText(formatTime(0));
            durationText.setText(formatTime(duration));
            seekBar.setMax(duration);
        }
        startPlayback();
    }

    public static void start(Context context, String path) {
        Intent starter = new Intent(context, VideoPreviewActivity.class);
        starter.putExtra("action_path", path);
        context.startActivity(starter);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
     */
    public static void startWithList(Context context, ArrayList<String> list) {
        Intent starter = new Intent(context, VideoPreviewActivity.class);
        starter.putStringArrayListExtra("param_list_path", list);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    /**
     * Must be called before the preview is closed. On back, the action path is then deleted
     * through the ContentResolver when isContentUri is set, or as a file otherwise.
     */
    public static void setDeleteFlags(boolean delete, boolean isContentUri) {
        VideoPreviewActivity.shouldDelete = delete;
        VideoPreviewActivity.isContentUri = isContentUri;
    }

    private String formatTime(int duration) {
        return TimeFormatter.format(duration, false, true);
    }

    private void bindPlayerListener() {
        videoView.setPreviewAspectRatio(0f);
        videoView.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onGetCurrentPosition(float time) {
                // The player's float time goes through TimeUtils.convertTime, and the result
                // drives both the bar and the label, so they stay in the same unit as the bar's
                // maximum.
                int progress = TimeUtils.convertTime(time);
                seekBar.setProgress(progress);
                currentPosText.setText(formatTime(progress));
            }

            @Override
            public void onPlayerCompletion() {
                onPlaybackComplete();
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                Log.e(TAG, "onPlayerError: " + what + " extra:" + extra);
                onToast(R.string.preview_error);
                // Returning false after the toast and log.
                return false;
            }

            @Override
            public void onPlayerPrepared() {
                float duration = VideoPreviewActivity.this.videoView.getDuration();
                showDuration(TimeUtils.convertTime(duration));
            }
        });
        videoView.setOnClickListener(viewClickListener);
    }

    /**
     * Rewinds to the start and shows the play icon, so the next tap replays from 0.
     */
    private void onPlaybackComplete() {
        seekToPosition(0);
        seekBar.setProgress(0);
        playButton.setImageResource(R.drawable.vepub_btn_play);
        playButton.setVisibility(View.VISIBLE);
        currentPosText.setText(TimeFormatter.format(0L, false, true));
    }


    private void seekToPosition(int val) {
        videoView.seekTo(TimeUtils.convertTime(val));
    }

    /**
     * The button fades out and is hidden while playing, and pausePlayback shows it again. Its
     * visibility therefore marks the paused state.
     */
    private void startPlayback() {
        videoView.start();
        playButton.setImageResource(R.drawable.vepub_btn_pause);
        playButton.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        playButton.setVisibility(View.INVISIBLE);
    }

    private void pausePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        playButton.setImageResource(R.drawable.vepub_btn_play);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping the video comes here through viewClickListener and toggles between play and pause.
     */
    @Override
    public void clickView(View v) {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    @Override
    public void onBackPressed() {
        // Playback is paused before any deletion, so the player is not reading a file while it is
        // being removed. actionPath is only set for "action_path" launches.
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }

        if (shouldDelete) {
            if (isContentUri) {
                Uri uri = Uri.parse(actionPath);
                getContentResolver().delete(uri, null, null);
            } else {
                FileUtils2.deleteAll(actionPath);
            }
        }

        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStrActivityPageName = getString(R.string.priview_title);
        setContentView(R.layout.vepub_activity_video_prieview);

        Intent launchIntent = getIntent();

        if (Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
            Uri uri = launchIntent.getData();
            pathList = new ArrayList<>();
            pathList.add("content".equals(uri.getScheme()) ? uri.toString() : uri.getPath());
        } else {
            actionPath = launchIntent.getStringExtra("action_path");
            if (!TextUtils.isEmpty(actionPath)) {
                pathList = new ArrayList<>();

                // Audio is detected by an "mp3" suffix, checked on the resolved path for content
                // URIs. An mp3 becomes musicPath and pathList stays empty, so the timeline holds
                // only music.
                boolean isAudio = actionPath.endsWith("mp3");
                if (!isAudio && actionPath.startsWith("content")) {
                    Uri uri = Uri.parse(actionPath);
                    isAudio = UriUtils2.getPath(this, uri.toString()).endsWith("mp3");
                }

                if (isAudio) {
                    musicPath = actionPath;
                } else {
                    pathList.add(actionPath);
                }
            } else {
                pathList = launchIntent.getStringArrayListExtra("param_list_path");
            }
        }

        currentPosText = findViewById(R.id.tvEditorCurrentPos);
        durationText = findViewById(R.id.tvEditorDuration);
        seekBar = findViewById(R.id.sbEditor);
        playButton = findViewById(R.id.ivPlayerState);
        videoView = findViewById(R.id.vvPriview);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tvTitle)).setText(mStrActivityPageName);

        seekBar.setOnSeekBarChangeListener(seekListener);
        // A provisional maximum until showDuration replaces it with the real duration.
        seekBar.setMax(100);
        resumePosition = -1;

        // With nothing to play, the screen closes before a VirtualVideo is created. onDestroy
        // null-checks virtualVideo for this case.
        if ((pathList == null || pathList.isEmpty()) && TextUtils.isEmpty(musicPath)) {
            finish();
            return;
        }
        virtualVideo = new VirtualVideo();
        bindPlayerListener();
        // On Android M and later, the timeline is built only once read-storage permission is held.
        // Otherwise the build waits for onRequestPermissionsResult with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
            } else {
                buildTimeline();
            }
        } else {
            buildTimeline();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view is stopped and cleaned up before the VirtualVideo that was built into it is
        // released.
        if (videoView != null) {
            videoView.stop();
            videoView.cleanUp();
            videoView = null;
        }
        if (virtualVideo != null) {
            virtualVideo.release();
            virtualVideo = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is saved before pausing, so onResume can seek back and continue.
            resumePosition = videoView.getCurrentPosition();
            pausePlayback();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result, as when the request is interrupted, is treated like a denial
                // and the screen closes.
                if (grantResults.length == 0) {
                    finish();
                    return;
                }
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onToast(R.string.permission_external_storage_error);
                        finish();
                        return;
                    }
                }
                buildTimeline();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a positive saved position triggers a resume; 0 and -1 are skipped. The value is
        // reset afterwards so that a later prepare still fills the duration labels.
        if (resumePosition > 0 && videoView != null) {
            seekToPosition(TimeUtils.convertTime(resumePosition));
            startPlayback();
        }
        resumePosition = -1;
    }

}
