/*
 * Initialises the licence check, then starts a Recorder that runs with a shadow in place. It
 * drains the recorder's own handler thread so that the start request runs and its result reaches
 * the listener. The listener's code and message, together with isRecording, show the refused
 * start.
 */
package com.alvaza.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;

import com.alvaza.base.auth.AlvaZaAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera recording is gated by the licence. Its server here always
 * refuses: the encoder refuses to start with -401 "auth failed", which is what the camera screen
 * hears.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowRecorder.class})
public class RecorderLicenceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AlvaZaAuth.init(app, "any-key", "any-secret", "");
    }

    @Test
    public void startingARecordingIsRefusedWithAuthFailed() throws Exception {
        Recorder recorder = new Recorder(app, 0);
        // Arrays let the anonymous listener store values that the test reads after the thread has
        // run; code starts at 0, so an event that never fires fails the first assert.
        final int[] code = {0};
        final String[] info = {null};
        recorder.setListener(new Recorder.RecordListener() {
            @Override
            public void onRecordEvent(int c, String message) {
                code[0] = c;
                info[0] = message;
            }
        });

        recorder.startRecord();
        // The start work runs on the recorder's private handler thread, which is reached by
        // reflection, so its looper is drained rather than the main one.
        HandlerThread thread = ReflectionHelpers.getField(recorder, "handlerThread");
        shadowOf(thread.getLooper()).idle();

        assertEquals(NativeErrorInfo.ERROR_AUTH_FAILED, code[0]);
        assertEquals("auth failed", info[0]);
        assertFalse(recorder.isRecording());
        // Released even though recording never started.
        recorder.release();
    }
}
