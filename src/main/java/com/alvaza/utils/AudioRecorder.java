package com.alvaza.utils;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to a file (AAC).
 */
public class AudioRecorder {

    private final File mFile;
    private MediaRecorder mRecorder;

    public AudioRecorder(File file) {
        mFile = file;
    }

    /**
     * @throws IOException           when the file cannot be written
     * @throws IllegalStateException when the microphone cannot be opened
     */
    @SuppressWarnings("deprecation")
    public void start() throws IOException {
        File parent = mFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(mFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            throw e;
        }
        mRecorder = recorder;
    }

    /**
     * Ends the recording and closes the file.
     *
     * @throws IllegalStateException when nothing was recorded
     */
    public void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } finally {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
