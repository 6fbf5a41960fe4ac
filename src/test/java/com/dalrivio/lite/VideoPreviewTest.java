/*
 * Starts the SDK's preview activity through its start and startWithList calls, then checks what it
 * shows. It checks the seek bar maximum and the duration label for a generated MP4 and a generated
 * MP3, seeking by dragging the bar, skipping a missing path in a list, and closing when storage
 * access is refused. Each test writes its media into a DCIM folder under the app's files
 * directory, and all but the refusal test grant read storage first. open builds the activity and
 * then waits for the bar to reach the expected length, because the length is only set after setup
 * returns.
 */
package com.dalrivio.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvaza.EngineMediaTest;
import com.alvaza.VirtualVideoView;
import com.dalrivio.publik.R;
import com.dalrivio.publik.VideoPreviewActivity;
import com.sr.core.TimeFormatter;
import com.ve.demo.ToolTestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The SDK's preview screen, started with its own start calls (nothing in the app calls them),
 * plays the given video and shows its length.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest {

    /**
     * Runs the tasks queued on the main looper; the waits below call it between sleeps.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), until the bar's max equals length in ms; it
     * returns the screen even if that never happens, leaving the caller's assert to fail.
     */
    private static VideoPreviewActivity open(Intent intent, int length) throws InterruptedException {
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        SeekBar bar = preview.findViewById(R.id.sbEditor);
        for (int i = 0; i < 100 && bar.getMax() != length; i++) {
            Thread.sleep(20);
            idle();
        }
        return preview;
    }

    /**
     * Granted before the screen is built, so it does not stop at the permission request that the
     * last test covers.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static File dir() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        // mkdirs returns false when the folder already exists, so isDirectory covers a second call
        // in the same test.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        return dir;
    }

    /**
     * A 3000 ms clip at 640x360, rewritten at the same path on each call.
     */
    private static String clip() throws Exception {
        return EngineMediaTest.writeMp4(new File(dir(), "clip.mp4"), 640, 360, 3000).getPath();
    }

    @Test
    public void startPlaysTheVideoAndShowsItsLength() throws Exception {
        grantStorage();
        String clip = clip();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start launches through the host, but Robolectric only records the intent, so it is read
        // back and built by hand.
        VideoPreviewActivity.start(host, clip);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(VideoPreviewActivity.class.getName(), started.getComponent().getClassName());

        VideoPreviewActivity preview = open(started, 3000);
        assertEquals(3000, ((SeekBar) preview.findViewById(R.id.sbEditor)).getMax());
        // The label is compared with the output of the same formatter, so the test does not fix
        // the text's layout.
        assertEquals(TimeFormatter.format(3000, false, true),
                ((TextView) preview.findViewById(R.id.tvEditorDuration)).getText().toString());
    }

    /**
     * An MP3 plays alone for its length; a seek goes to the time picked.
     */
    @Test
    public void startPlaysASoundForItsLengthAndSeeks() throws Exception {
        grantStorage();
        String sound = ToolTestMedia.mp3(new File(dir(), "sound.mp3"), 2000).getPath();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPreviewActivity.start(host, sound);
        VideoPreviewActivity preview = open(shadowOf(host).getNextStartedActivity(), 2000);
        SeekBar bar = preview.findViewById(R.id.sbEditor);
        assertEquals(2000, bar.getMax());
        assertEquals(TimeFormatter.format(2000, false, true),
                ((TextView) preview.findViewById(R.id.tvEditorDuration)).getText().toString());
        // A drag on the bar: playback pauses at its start, the player follows it
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 1500, true);
        idle();
        VirtualVideoView player = preview.findViewById(R.id.vvPriview);
        // The player's position is in seconds, so 1500 ms on the bar is 1.5 s.
        assertEquals(1.5f, player.getCurrentPosition(), 0.01f);
    }

    /**
     * A list with a file that no longer exists: that one is skipped, the others still play.
     */
    @Test
    public void aMissingFileInTheListIsSkipped() throws Exception {
        grantStorage();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.mp4").getPath());
        paths.add(clip());
        // startWithList is given the application context, so the started intent is read from the
        // application rather than from an activity.
        VideoPreviewActivity.startWithList(RuntimeEnvironment.getApplication(), paths);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);

        // A max of 3000 means only the existing 3 s clip was loaded, and the missing path added
        // nothing.
        VideoPreviewActivity preview = open(started, 3000);
        assertEquals(3000, ((SeekBar) preview.findViewById(R.id.sbEditor)).getMax());
    }

    /**
     * Storage access refused: the preview says so and closes.
     */
    @Test
    public void refusedStorageClosesThePreview() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class);
        // Built straight from an intent carrying the action_path extra, with no storage granted,
        // so the screen has to ask for it.
        intent.putExtra("action_path", clip());
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers a denial with request code 1, as after the user refuses the prompt; the screen
        // must show its toast and finish.
        preview.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_external_storage_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }
}
