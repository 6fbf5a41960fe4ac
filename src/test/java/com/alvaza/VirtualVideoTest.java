/*
 * Checks a video project under Robolectric. setUp stores a core config, registers an AVC encoder
 * and writes a 4 s 640x360 clip, which the scene helper wraps in one-clip scenes with a given trim
 * and speed. One test sums such scenes into a duration, builds them into a view, and then tries to
 * export the same project. Another exports twice and expects the same licence refusal each time. A
 * third feeds two truncated files to the media probe and to the clip constructor. Every test needs
 * setUp to have run first, since the scene helper reads the clip field.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.ve.demo.ToolTestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A video project: the clips' trim and speed set the preview's length, a project built for
 * preview does not export, a refused export stays refused, and odd files give no media facts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualVideoTest {
    /**
     * Robolectric's application, used by setUp and by the export calls for their context and cache
     * directory.
     */
    private Application app;
    private File mp4;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before any project is built, because the tests below both preview and export.
        ToolTestMedia.addAvcEncoder();
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "any-key", "any-secret", "", false));
        CoreConfigStore.initialize(app);
        // A 4000 ms clip; the duration test's expected 5 s is derived from these 4 s.
        mp4 = EngineMediaTest.writeMp4(new File(app.getCacheDir(), "clip.mp4"), 640, 360, 4000);
    }

    /**
     * Builds a one-clip scene from the shared clip, where trimStart and trimEnd are seconds within
     * the 4 s clip and speed is a playback multiplier.
     */
    private Scene scene(float trimStart, float trimEnd, float speed) throws InvalidArgumentException {
        Scene scene = VirtualVideo.createScene();
        MediaObject media = new MediaObject(mp4.getPath());
        media.setTimeRange(trimStart, trimEnd);
        media.setSpeed(speed);
        scene.addMedia(media);
        return scene;
    }

    /**
     * 1..3 s at 2x lasts 1 s; a trim whose start is past its end (a slip) uses the whole 4 s.
     */
    @Test
    public void previewLastsAsLongAsTheTrimmedScenes() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(scene(1, 3, 2));
        video.addScene(scene(3, 1, 1));
        // Expected 5 s = (3 - 1) / 2 = 1 s for the first scene, plus the untrimmed 4 s of the
        // second.
        assertEquals(5f, video.getDuration(), 0.001f);

        // A real activity is needed because the view is attached with setContentView before build.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualVideoView view = new VirtualVideoView(activity);
        activity.setContentView(view);
        // A one-element array lets the anonymous listener set a flag that the test method reads
        // afterwards.
        final boolean[] prepared = {false};
        view.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                prepared[0] = true;
            }
        });
        video.build(view);
        // Drains the main looper so that any posted preparation has run before the flag and the
        // view's duration are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prepared[0]);
        // The view reports the same 5 s as the project, so the trim and speed reach the player.
        assertEquals(5f, view.getDuration(), 0.001f);

        // A project built for the preview cannot also export.
        try {
            // A null listener is passed; the refusal surfaces as an IllegalArgumentException
            // thrown by export itself.
            video.export(app, new File(app.getCacheDir(), "out.mp4").getPath(), new VideoConfig(), null);
            fail("a project built for playback must not export");
        } catch (IllegalArgumentException e) {
            // Matches a fragment of the message rather than the full wording.
            assertTrue(e.getMessage(), e.getMessage().contains("using for playback"));
        }
    }

    /**
     * Asking again after the licence refused gets the same refusal, not "Exporting".
     */
    @Test
    public void refusedExportStaysRefusedWhenAskedAgain() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(scene(0, 4, 1));
        // Two rounds, because the second export call on the same project must give the same code
        // and text as the first.
        for (int i = 0; i < 2; i++) {
            // A fresh result each round, so a value left from round one cannot satisfy round two.
            ExportLicenceTest.Result result = new ExportLicenceTest.Result();
            video.export(app, new File(app.getCacheDir(), "out.mp4").getPath(), new VideoConfig(), result);
            // The refusal code and its text come back through the result listener; the text is
            // compared exactly.
            assertEquals(VirtualVideo.WHAT_CODE_AUTH_FAILED, result.code);
            assertEquals("AlvaZa auth faild", result.info);
        }
    }

    /**
     * An MP4 cut off before its moov box and a WAV with no format chunk give -1, and neither
     * becomes a clip.
     */
    @Test
    public void oddFilesGiveNoMediaFacts() throws Exception {
        // Both files are written fresh on each run, and FileOutputStream overwrites any earlier
        // copy.
        File cut = new File(app.getCacheDir(), "cut.mp4");
        File bare = new File(app.getCacheDir(), "bare.wav");
        try (FileOutputStream out = new FileOutputStream(cut)) {
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        }
        try (FileOutputStream out = new FileOutputStream(bare)) {
            out.write("RIFF\4\0\0\0WAVE".getBytes(StandardCharsets.ISO_8859_1));
        }
        // Each file gets its own VideoConfig, so one probe cannot carry facts into the next.
        for (File file : new File[]{cut, bare}) {
            VideoConfig config = new VideoConfig();
            // Compared with a zero delta; the file name labels any failure.
            assertEquals(file.getName(), -1f, VirtualVideo.getMediaInfo(file.getPath(), config), 0f);
            try {
                // The constructor alone must throw, and its result is never kept.
                new MediaObject(file.getPath());
                fail(file.getName() + " must be refused");
            } catch (InvalidArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("is not image or video"));
            }
        }
    }
}
