/*
 * Lets the user trim the first media of a scene passed in the launching intent, then returns the
 * scene as the activity result. onCreate reads the scene, seeds trimStart and trimEnd from the
 * media and builds a preview of the whole source through build(). It then installs the trim panel,
 * whose callbacks pause, seek and update the range that the playback listener keeps playback
 * inside. The panel finally either writes the range into the media and returns RESULT_OK, or
 * returns RESULT_CANCELED. playerView and virtualVideo are made in onCreate and released in
 * onDestroy.
 */
package com.dalrivio.publik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.publik.fragment.MediaTrimFragment;

/**
 * Trims the one media of a scene: a preview with the trim panel below it. The scene comes and
 * goes back in "intent_extra_scene"; its media takes the confirmed range.
 */
public class TrimMediaActivity extends BaseActivity {
    private static final String EXTRA_SCENE = "intent_extra_scene";

    private VirtualVideoView playerView;
    private VirtualVideo virtualVideo;
    private Scene scene;
    private MediaObject media;
    /**
     * The range being chosen, in seconds of the source.
     */
    private float trimStart, trimEnd;

    /**
     * Callers get the edited scene back in onActivityResult under the same request code, read with
     * the same extra key.
     */
    public static void start(Activity activity, Scene scene, int requestCode) {
        Intent intent = new Intent(activity, TrimMediaActivity.class);
        intent.putExtra(EXTRA_SCENE, scene);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor12_activity_trim_media);
        scene = getIntent().getParcelableExtra(EXTRA_SCENE);
        // Without a scene, or with a scene that has no media, the activity closes before
        // playerView and virtualVideo are set, which is why onPause and onDestroy check them for
        // null.
        if (scene == null || scene.getAllMedia().isEmpty()) {
            finish();
            return;
        }
        // Only the first media is edited; any other media in the scene are left as they are.
        media = scene.getAllMedia().get(0);
        trimStart = media.getTrimStart();
        trimEnd = media.getTrimEnd();
        playerView = $(R.id.vvMediaPlayer);
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView.isPlaying()) {
                    playerView.pause();
                } else {
                    playerView.start();
                }
            }
        });
        playerView.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onGetCurrentPosition(float position) {
                // Playback stays inside the chosen range.
                if (trimEnd > trimStart && position >= trimEnd) {
                    // Example: with a range of 2 to 5 s, a position report of 5.04 pauses and
                    // jumps back to 2. If trimEnd is not above trimStart (say both 0), playback is
                    // not held in.
                    playerView.pause();
                    playerView.seekTo(trimStart);
                }
            }
        });
        virtualVideo = new VirtualVideo();
        // build() must run after trimStart is set, since it seeks there once the preview is built.
        build();

        MediaTrimFragment fragment = MediaTrimFragment.newInstance(media);
        fragment.setOnTrimListener(new MediaTrimFragment.OnTrimListener() {
            @Override
            public void onSeekStart() {
                playerView.pause();
            }

            @Override
            public void onTrimConfirmed(float start, float end) {
                media.setTimeRange(start, end);
                Intent data = new Intent();
                // RESULT_OK with the scene extra is the only result that carries an edit; the
                // other exits report RESULT_CANCELED, including the early finish in onCreate,
                // which sets no result.
                data.putExtra(EXTRA_SCENE, scene);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onProgressChanged(int progress) {
                // The preview plays the full source from 0, so a bar value maps straight to a
                // preview time.
                playerView.seekTo(MiscUtils.ms2s(progress));
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onTrimRangeChanged(float start, float end) {
                // The panel gives the bar's values, in milliseconds.
                trimStart = MiscUtils.ms2s((int) start);
                // E.g. a bar value of 2500 becomes 2.5, the unit that onGetCurrentPosition
                // compares against.
                trimEnd = MiscUtils.ms2s((int) end);
            }
        });
        // The panel fills fl_trim_panel; a second replace into the same container would swap it
        // out.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_trim_panel, fragment).commit();
    }

    /**
     * Plays the whole source, so the panel's range maps to the preview's time.
     */
    private void build() {
        playerView.reset();
        virtualVideo.reset();
        Scene preview = VirtualVideo.createScene();
        // A copy gets the full source range, so the edited media keeps its own range until the
        // trim is confirmed.
        MediaObject source = media.copy();
        source.setTimeRange(0, source.getIntrinsicDuration());
        preview.addMedia(source);
        virtualVideo.addScene(preview);
        try {
            // If the build throws, the error is only printed and the activity carries on.
            virtualVideo.build(playerView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
        // On the first build this is the media's old trim start, so the preview opens at the
        // current cut.
        playerView.seekTo(trimStart);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null && playerView.isPlaying()) {
            playerView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            playerView.cleanUp();
            playerView = null;
        }
        if (virtualVideo != null) {
            virtualVideo.release();
            virtualVideo = null;
        }
        super.onDestroy();
    }
}
