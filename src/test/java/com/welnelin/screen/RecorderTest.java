/*
 * Exercises Recorder and ScreenRecorder with ShadowRecorder registered through Robolectric.
 * Listener callbacks count down latches, so the test thread can wait up to five seconds for a
 * start or a stop. One test runs start, a refused second start (ServiceException code -4) and
 * stop, then checks the output path list. Another pauses a recording before stopping it and
 * expects the recorder to be unpaused afterwards. The last stops a ScreenRecorder and reads the
 * Recorder's private workerThread by reflection to check that the thread has ended.
 */
package com.welnelin.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.welnelin.api.CaptureInfo;
import com.welnelin.utils.ServiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The recorder's Java side over the encoder's stand-in: a start and a stop run on the worker thread
 * and report back, and a second start is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecorder.class})
public class RecorderTest {

    // Only onStartSuccess and onStopped are recorded; the other callbacks do nothing.
    static class Events implements Recorder.Listener {
        /**
         * Each latch has count 1, so await returns true on the first matching callback and false
         * after its timeout.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);

        @Override
        public void onTextureReady(int textureID) {
        }

        @Override
        public void onStartSuccess() {
            started.countDown();
        }

        @Override
        public void onRecordFailed(boolean isLiving, int errCode, String errMsg) {
        }

        @Override
        public void onStopped() {
            stopped.countDown();
        }

        @Override
        public void onSegmentReady() {
        }
    }

    @Test
    public void startAndStopReachTheEncoder() throws Exception {
        Recorder recorder = new Recorder(RuntimeEnvironment.getApplication(), 0, new Handler(Looper.getMainLooper()));
        Events events = new Events();
        recorder.setListener(events);
        recorder.setRecordType(2);
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/Video_test.mp4";
        recorder.setOutput(path, 3500, null);

        recorder.startRecord();
        // await returns false if onStartSuccess has not arrived within five seconds, which fails
        // the assertion.
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        assertTrue(recorder.isRecording());

        try {
            // While a recording runs, this call must throw ServiceException with code -4; reaching
            // the next line means the second start was accepted.
            recorder.startRecord();
            throw new AssertionError("a second start was accepted");
        } catch (ServiceException e) {
            assertEquals(-4, e.getCode());
        }

        // requestStop must return true here, and the stop is then confirmed through onStopped.
        assertTrue(recorder.requestStop(true, false));
        assertTrue(events.stopped.await(5, TimeUnit.SECONDS));
        assertFalse(recorder.isRecording());
        // The output list holds exactly the one path given to setOutput.
        assertEquals(Collections.singletonList(path), recorder.getOutputPaths());
    }

    // A recording paused and then stopped leaves the recorder unpaused for its next recording.
    @Test
    public void stopEndsThePause() throws Exception {
        Recorder recorder = new Recorder(RuntimeEnvironment.getApplication(), 0, new Handler(Looper.getMainLooper()));
        Events events = new Events();
        recorder.setListener(events);
        recorder.setOutput(RuntimeEnvironment.getApplication().getCacheDir() + "/Video_test.mp4", 3500, null);
        recorder.startRecord();
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        // pauseRecord returns 0 for this running recording.
        assertEquals(0, recorder.pauseRecord());
        recorder.requestStop(true, false);
        assertTrue(events.stopped.await(5, TimeUnit.SECONDS));
        assertFalse(recorder.isPaused());
    }

    // Stopping a screen recording ends the worker thread of its recorder.
    @Test
    public void stopEndsTheWorkerThread() throws Exception {
        ScreenRecorder screen = new ScreenRecorder(RuntimeEnvironment.getApplication(), null);
        CaptureInfo info = new CaptureInfo();
        info.setVideoPath(RuntimeEnvironment.getApplication().getCacheDir() + "/Video_test.mp4");
        screen.startRecording(info, null, Shadow.newInstanceOf(MediaProjection.class));
        // idle runs the tasks queued on the main looper, so work posted there while starting is
        // done before the stop is requested.
        shadowOf(Looper.getMainLooper()).idle();
        screen.stopRecording(true, false);
        // workerThread is private, so it is read by reflection from screen.recorder.
        Field field = Recorder.class.getDeclaredField("workerThread");
        field.setAccessible(true);
        HandlerThread worker = (HandlerThread) field.get(screen.recorder);
        // join waits up to five seconds; a thread still alive after that fails the assertion
        // below.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
