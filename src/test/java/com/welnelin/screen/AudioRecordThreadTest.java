/*
 * Checks that the microphone capture thread can still be stopped after its very first read fails.
 * The test replaces Robolectric's ShadowAudioRecord read source with one that always returns
 * ERROR_INVALID_OPERATION. It sets up a mono capture at 44100 Hz with frame size 16, starts it,
 * then calls stopCapture from a separate thread. It passes if that thread has finished within five
 * seconds. The read source is static state, so tearDown clears it after each test.
 */
package com.welnelin.screen;

import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.welnelin.utils.AudioConfig2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The screen recording's microphone thread over the recorder's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecorder.class})
public class AudioRecordThreadTest {

    @After
    public void tearDown() {
        // The source is static, so clearing it keeps the failing reads from reaching other tests
        // run in the same process.
        ShadowAudioRecord.clearSource();
    }

    // A microphone whose first read fails: stopping the recording afterwards still returns.
    @Test
    public void stopAfterAFailedFirstReadReturns() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                                        boolean isBlocking) {
                // Every read, blocking or not, gets this error code, so the capture thread's first
                // read already fails.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        Handler handler = new Handler(Looper.getMainLooper());
        AudioConfig2 config = new AudioConfig2();
        config.reset();
        config.setSampleRate(44100);
        config.setFrameSize(16);
        config.setChannels(1);
        final AudioRecordThread audio = new AudioRecordThread();
        audio.setRecorder(new Recorder(RuntimeEnvironment.getApplication(), 0, handler));
        audio.setHandler(handler);
        audio.configure(config, 1, null);
        audio.startCapture();
        // join(5000) returns after at most five seconds whether or not the capture thread has
        // ended; nothing is asserted here.
        audio.join(5000);

        // stopCapture runs on its own thread so that a hang shows up as a live thread after the
        // timed join, rather than blocking the test runner forever.
        Thread stop = new Thread(new Runnable() {
            @Override
            public void run() {
                audio.stopCapture();
            }
        });
        stop.start();
        stop.join(5000);
        assertFalse("stopCapture hangs", stop.isAlive());
    }
}
