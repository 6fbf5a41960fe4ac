/*
 * Robolectric tests of SdkEntry2's static API as an app would call it. Each call to init sets two
 * values that later calls read back: a custom storage root, checked through
 * MediaFileHelper.getCustomPath(), and a relative save path. The tests cover the defaults when
 * both are null, a root outside the app that is replaced, and a root inside the app that is kept
 * and created. Recording calls are made after init. The licence check refuses the start, and the
 * pause, resume and stop controls with nothing recording, without any service being started.
 */
package com.sr.uisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sr.uisdk.ScreenRecordActivity;
import com.sr.uisdk.utils.MediaFileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The screen recorder's public SDK calls, as the app makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkEntry2Test {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initOpenTheScreenAndRecordUntilTheLicenceRefuses() {
        // Null root and null save path fall back to the relative path "DCIM/sr" and the app's
        // external "sr" folder.
        SdkEntry2.init(app, "app-id", "app-secret", "licence-key", null, null, false);
        assertEquals("DCIM/sr", SdkEntry2.getSavePath());
        assertEquals(app.getExternalFilesDir("sr").getPath(), MediaFileHelper.getCustomPath());

        SdkEntry2.startScreenRecord(app);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenRecordActivity.class.getName(), screen.getComponent().getClassName());

        // The licence check refuses: the start is dropped without a word.
        assertTrue(SdkEntry2.isInvalid(app));
        SdkEntry2.startRecord(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // After the refused start, the recording core reports that it is not available.
        assertFalse(SdkEntry2.isCoreAvailable());
    }

    @Test
    public void aRootOutsideTheAppIsReplaced() {
        // A folder the app may not write to since Android 10.
        SdkEntry2.init(app, "app-id", "app-secret", "licence-key", "/sdcard/Movies/rec", "Movies/rec", false);
        // The rejected root is swapped for the app's external "sr" folder, while the relative save
        // path given is kept.
        assertEquals(app.getExternalFilesDir("sr").getPath(), MediaFileHelper.getCustomPath());
        assertEquals("Movies/rec", SdkEntry2.getSavePath());

        // One of the app's own folders is kept.
        String own = new File(app.getCacheDir(), "rec").getPath();
        // A second init overwrites the values from the first one; a folder under the app's cache
        // directory is kept as given.
        SdkEntry2.init(app, "app-id", "app-secret", "licence-key", own, null, false);
        assertEquals(own, MediaFileHelper.getCustomPath());
        // init creates the kept folder if it is missing.
        assertTrue(new File(own).isDirectory());
        // The null save path in this call falls back to "DCIM/sr" again.
        assertEquals("DCIM/sr", SdkEntry2.getSavePath());
    }

    @Test
    public void controlsWithNothingRecordingDoNothing() {
        // Each control is called with no recording running, then the looper is drained, so
        // anything they posted would have run before the check.
        SdkEntry2.pauseRecording(app);
        SdkEntry2.resumeRecording(app);
        SdkEntry2.stopRecording(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
