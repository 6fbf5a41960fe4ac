/*
 * Writes a short WAV, adds it to a VirtualAudio, exports it and lets the main looper run. It then
 * checks that the Result listener saw -401 and the same message AlvaZaAuth.exportFailedMsg
 * returns. setUp stores a CoreConfig with a key and a secret, then initializes the store. writeWav
 * and Result are shared with VirtualAudioTest.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.AudioConfig;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.ve.demo.ToolTestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Export is gated by the licence check; its server here always refuses, and the refusal reaches
 * the export listener as -401 (on a sound export).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExportLicenceTest {

    /**
     * Records only the last onExportEnd call. code starts at Integer.MIN_VALUE, so a test can tell
     * that no end has been reported yet.
     */
    static class Result implements ExportListener {
        int code = Integer.MIN_VALUE;
        int extra;
        String info;

        @Override
        public void onExportStart() {
        }

        @Override
        public boolean onExporting(int progress, int max) {
            // Always answers true; the tests never look at progress.
            return true;
        }

        @Override
        public void onExportEnd(int result, int extra, String info) {
            code = result;
            this.extra = extra;
            this.info = info;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ToolTestMedia.addAvcEncoder();
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "any-key", "any-secret", "", false));
        CoreConfigStore.initialize(app);
    }

    @Test
    public void soundExportReportsTheRefusalMessage() throws Exception {
        File wav = writeWav(new File(app.getCacheDir(), "voice.wav"), 8000, 4000);
        VirtualAudio audio = new VirtualAudio(app);
        audio.addMusic(wav.getPath());
        Result result = new Result();

        audio.export(app, new File(app.getCacheDir(), "out/voice.m4a").getPath(), new AudioConfig(), result);
        // The end is delivered through the main looper, so the assertions hold only after its
        // queued tasks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-401, result.code);
        assertNotNull(result.info);
        assertEquals(AlvaZaAuth.exportFailedMsg(), result.info);
        assertTrue(result.info, result.info.contains("refused"));
    }

    /**
     * 16-bit mono PCM WAV of the given number of samples.
     */
    public static File writeWav(File file, int sampleRate, int samples) throws IOException {
        // A 44-byte header plus 2 bytes per 16-bit mono sample, little-endian as WAV requires. For
        // example, 4000 samples give 8044 bytes, which is 0.5 s at 8000 Hz.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, so 36 header bytes plus the data.
        // The fmt fields are PCM format 1, one channel, the sample rate, a byte rate of rate times
        // 2, block align 2 and 16 bits.
        b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.ISO_8859_1))
                .put("fmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A sine of amplitude 8000, well inside the 16-bit range and repeating about every 50
            // samples (2π times 8), so the file is not silent.
            b.putShort((short) (Math.sin(i / 8.0) * 8000));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
