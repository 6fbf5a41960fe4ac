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
import com.dalrivio.publik.R;
import com.dalrivio.publik.VideoPreviewActivity;
import com.sr.core.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * D9: the SDK's preview screen, started with its own start calls (nothing in the app calls them),
 * plays the given video and shows its length.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VideoPreviewActivity open(Intent intent) throws InterruptedException {
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        SeekBar bar = preview.findViewById(R.id.sbEditor);
        for (int i = 0; i < 100 && bar.getMax() != 3000; i++) {
            Thread.sleep(20);
            idle();
        }
        return preview;
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static String clip() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        return EngineMediaTest.writeMp4(new File(dir, "clip.mp4"), 640, 360, 3000).getPath();
    }

    @Test
    public void startPlaysTheVideoAndShowsItsLength() throws Exception {
        grantStorage();
        String clip = clip();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPreviewActivity.start(host, clip);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(VideoPreviewActivity.class.getName(), started.getComponent().getClassName());

        VideoPreviewActivity preview = open(started);
        assertEquals(3000, ((SeekBar) preview.findViewById(R.id.sbEditor)).getMax());
        assertEquals(TimeFormatter.format(3000, false, true),
                ((TextView) preview.findViewById(R.id.tvEditorDuration)).getText().toString());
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
        VideoPreviewActivity.startWithList(RuntimeEnvironment.getApplication(), paths);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);

        VideoPreviewActivity preview = open(started);
        assertEquals(3000, ((SeekBar) preview.findViewById(R.id.sbEditor)).getMax());
    }

    /**
     * Storage access refused: the preview says so and closes.
     */
    @Test
    public void refusedStorageClosesThePreview() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class);
        intent.putExtra("action_path", clip());
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);
        preview.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_external_storage_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }
}
