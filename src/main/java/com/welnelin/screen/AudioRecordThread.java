/*
 * Feeds PCM audio to a Recorder from its own thread. The audio is either samples read from an
 * AudioRecord (the camcorder microphone or, on Android Q and later, captured media playback with
 * an optional second microphone recorder) or zero-filled buffers paced by the recorder's push
 * time. setRecorder, setHandler and configure must come before startCapture, which starts the
 * recorders and, when one is configured, blocks until run() signals that it has begun. Each loop
 * hands a main buffer and a mix buffer to the recorder, and running sample totals size the zero
 * buffers so output keeps pace with push time. The loop waits on this object's monitor while the
 * recorder is paused, switchSource and the read step share that monitor, and stopCapture waits for
 * run() to end before releasing the recorders.
 */
package com.welnelin.screen;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welnelin.api.CaptureInfo;
import com.welnelin.utils.AudioConfig2;
import com.alvaza.base.lib.utils.LogUtil;

class AudioRecordThread extends Thread {
    /**
     * Mix mode and gain are passed unchanged to every audioMixEncodeAndTransmit call.
     */
    private final int mixMode = 1;
    private final float mixGain = 1.0f;
    private int fps = 25;
    private int frameIntervalMs = 1000 / fps;
    private int lastPushTime = 0;
    private int pushTime = 0;
    private int resetCount = 0;
    private Recorder recorder;
    private Handler handler;
    private AudioConfig2 audioConfig;
    /**
     * Current source constant; configure and switchSource set it, and switchSource ignores a
     * request equal to it.
     */
    private int audioSource = CaptureInfo.CAPTURE_AUDIO_NONE;
    private AudioRecord primaryRecord = null;

    private int bufferSize = 0;

    private long total_audio_buffer_read = 0;

    private int channelMask;
    private int encoding;
    private MediaProjection projection;

    // microphone recorder mixed in while capturing playback audio
    private AudioRecord micRecord = null;
    /**
     * True while an AudioRecord is configured and the loop reads real audio; false selects the
     * silence path. It is volatile because caller threads change it while run() reads it, and the
     * read block checks it again under the lock.
     */
    private volatile boolean projectionActive = false;
    /**
     * Samples per second across all channels (sample rate times channels), used to turn a push
     * time in ms into an expected sample count.
     */
    private int frameSize = 0;
    /**
     * Running totals of samples handed to the main and mix tracks; the loop uses them to size
     * zero-filled buffers that close the gap to the expected count.
     */
    private long mixSamplesSent;
    private long audioSamplesSent;

    /**
     * Passed with each mix call; only createMicRecord sets these, so they stay 0 when no
     * microphone recorder is built.
     */
    private int sampleRate;
    private int channelCount;

    /**
     * Uses the same encoding choice, channel layout and bufferSize as the main recorder, so both
     * reads fill buffers of equal length.
     */
    private void createMicRecord(AudioConfig2 audioConfig) {

        int encoding = audioConfig.getFrameSize() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int ChannelMask = audioConfig.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        sampleRate = audioConfig.getSampleRate();
        micRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                sampleRate,
                ChannelMask,
                encoding,
                bufferSize);
        channelCount = audioConfig.getChannels();
    }

    private Boolean running = false;

    private void setRunning(boolean running) {
        synchronized (this.running) {
            this.running = running;
        }
    }

    /**
     * Builds primaryRecord for the source. On Android Q and later, sources ALL and
     * MICROPHONE_AND_ALL capture media-usage playback through the MediaProjection, and
     * MICROPHONE_AND_ALL also builds micRecord; every other case, including those sources on M to
     * P, records the camcorder microphone. configure must already have set encoding, channelMask,
     * bufferSize and projection.
     */
    @SuppressLint("NewApi")
    private void createRecord(int source) {
        audioSource = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioRecord.Builder builder = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(audioConfig.getSampleRate())
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(bufferSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (source == CaptureInfo.CAPTURE_AUDIO_ALL || source == CaptureInfo.CAPTURE_AUDIO_MICROPHONE_AND_ALL)) {
                AudioPlaybackCaptureConfiguration.Builder configBuilder = new AudioPlaybackCaptureConfiguration.Builder(projection);
                configBuilder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
                builder.setAudioPlaybackCaptureConfig(configBuilder.build());
                if (source == CaptureInfo.CAPTURE_AUDIO_MICROPHONE_AND_ALL) {
                    createMicRecord(audioConfig);
                }
            } else {
                builder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            primaryRecord = builder.build();
        } else {
            primaryRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, audioConfig.getSampleRate(), channelMask, encoding, bufferSize);
        }
    }

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    /**
     * Drops to the silence path and releases both recorders; callers decide whether to build new
     * ones.
     */
    private void resetState() {
        (projectionActive) = false;
        resetCount++;
        total_audio_buffer_read = 0;
        releaseRecords();
    }

    private synchronized void releaseRecords() {
        if (primaryRecord != null) {
            primaryRecord.stop();
            primaryRecord.release();
            primaryRecord = null;
        }
        if (micRecord != null) {
            micRecord.stop();
            micRecord.release();
            micRecord = null;
        }
    }

    private void beginRecording() {
        primaryRecord.startRecording();
        if (micRecord != null) {
            micRecord.startRecording();
        }
    }

    private void notifyWaiters() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Starts the recorders if any, then the thread. With a recorder, it starts the thread while
     * holding primaryRecord's monitor and waits; run() notifies that monitor once it has set its
     * priority, so this returns only when the loop is about to begin.
     */
    public void startCapture() {
        if (projectionActive) {
            beginRecording();
        }
        setRunning(true);
        if (projectionActive) {
            synchronized (primaryRecord) {
                this.start();
                try {
                    primaryRecord.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.start();
        }
    }

    /**
     * Synchronized on this, so it cannot run while the loop is inside its read block. Switching to
     * NONE moves to the silence path; any other source builds and starts new recorders before
     * projectionActive goes true, so the loop sees the flag only once a recorder is running.
     */
    public synchronized void switchSource(int newSource) {
        if (newSource != audioSource) {
            if (newSource == CaptureInfo.CAPTURE_AUDIO_NONE) {
                resetState();
            } else {
                resetState();
                createRecord(newSource);
                beginRecording();
                projectionActive = true;
            }
            audioSource = newSource;
        } else {
            Log.w("AudioRecordThread", "swtichAudioRecord:Two audio sources, no changes");
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * @param audioConfig
     * @param audioSource 0: silence; 1: microphone; 2: playback capture; 3: playback capture mixed with microphone
     */
    public void configure(AudioConfig2 audioConfig, int audioSource, MediaProjection mMediaProjection) throws UnsupportedOperationException {

        // Must run before startCapture. Encoding is 8-bit only for frame size 8 and mono only for
        // 1 channel, otherwise 16-bit stereo. For 44100 Hz mono, frameSize is 44100 samples per
        // second.
        this.encoding = AudioFormat.ENCODING_PCM_16BIT;
        this.channelMask = AudioFormat.CHANNEL_IN_STEREO;
        if (audioConfig.getFrameSize() == 8) {
            this.encoding = AudioFormat.ENCODING_PCM_8BIT;
        }
        if (audioConfig.getChannels() == 1) {
            this.channelMask = AudioFormat.CHANNEL_IN_MONO;
        }

        resetCount = 0;
        this.audioConfig = audioConfig;
        this.projection = mMediaProjection;
        this.bufferSize = AudioRecord.getMinBufferSize(audioConfig.getSampleRate(), this.channelMask, this.encoding);

        frameSize = audioConfig.getSampleRate() * audioConfig.getChannels();
        this.audioSource = audioSource;
        if (audioSource == CaptureInfo.CAPTURE_AUDIO_NONE) {
            projectionActive = (false);
            resetCount++;
        } else {
            createRecord(audioSource);
            projectionActive = (true);
        }
    }

    /**
     * Under primaryRecord's monitor, clears running, wakes a paused loop and waits for run() to
     * notify the same monitor as it exits; only then are the recorders released.
     */
    public void stopCapture() {
        if (isRunning()) {
            if (primaryRecord != null) {
                synchronized (primaryRecord) {
                    setRunning(false);
                    notifyWaiters();
                    try {
                        primaryRecord.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                setRunning(false);
                notifyWaiters();
            }
        }
        releaseRecords();
    }

    public void wakeUp() {
        notifyWaiters();
    }

    @Override
    public void run() {
        // Sample counts from the main and mix reads, or sizes of the zero buffers; a count of 0 or
        // less skips that track's encode call.
        int readBuffResultM = 0;
        int readBuffResultS = 0;

        LogUtil.i("AudioRecordThread", "AudioRecordThread: 录音中>" + this + " 0");

        short[] audioDecBuffer;

        audioDecBuffer = new short[bufferSize];

        // Takes urgent audio priority before signalling startCapture, which is blocked on
        // primaryRecord's monitor.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        if (projectionActive) {
            synchronized (primaryRecord) {
                primaryRecord.notifyAll();
            }
        }

        audioSamplesSent = 0;
        mixSamplesSent = 0;
        total_audio_buffer_read = 0;

        short[] audioMixBuffer = new short[bufferSize];

        // buffers handed to the encoder in the current loop
        short[] audioOutBuffer = null;
        short[] mixOutBuffer = null;
        long loopCount = 0;

        // running is cleared by stopCapture, by a failed first read or by a read exception.
        while (isRunning()) {
            // While the recorder is paused the loop waits on this object's monitor until wakeUp or
            // stopCapture notifies it, then checks again.
            if (recorder.isPaused()) {
                try {
                    synchronized (this) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (projectionActive) {
                synchronized (this) {
                // switchSource may have moved to silence between the unlocked check and taking the
                // lock.
                if (!projectionActive) {
                    continue;
                }
                try {
                    readBuffResultM = primaryRecord.read(audioDecBuffer, 0, bufferSize);
                    audioOutBuffer = audioDecBuffer;

                    pushTime = recorder.getRecordPushTime();
                    // samples expected up to the current push time
                    long expectedSamples =0;
                    if (pushTime > 0) {
                        expectedSamples = (long) (frameSize * (pushTime / 1000.0f));
                    }

                    int missingAudioSamples = Math.max(1, (int) (expectedSamples - audioSamplesSent));

                    // Only a failure on the first loop ends the thread; later failed reads just
                    // skip the encode and leave audioSamplesSent unchanged.
                    if (readBuffResultM <= 0) {
                        Log.e("AudioRecordThread", "AudioRecordThread: " + loopCount + " ,Read PCM data failed! result = " + readBuffResultM);
                        // a failed first read ends the thread
                        if (loopCount == 0) {
                            setRunning(false);
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("AudioRecordThread", "AudioRecordThread: exception: " + "Read PCM data failed! " + loopCount + "  result = " + readBuffResultM);

                    // -100 reaches ScreenRecorder's main handler, which stops the recorder and
                    // reports an audio failure.
                    handler.sendEmptyMessage(-100);
                    setRunning(false);
                    break;
                }

                if (micRecord != null) {
                    try {
                        readBuffResultS = micRecord.read(audioMixBuffer, 0, bufferSize);
                        mixOutBuffer = audioMixBuffer;

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed microphone read sends nothing to the mix track this loop.
                        readBuffResultS = 0;
                    }

                } else {

                    // Without a microphone recorder, the mix track gets a zero-filled buffer that
                    // covers the gap: at 1000 ms and 44100 samples per second with 43000 already
                    // sent, that is 1100 shorts. The minimum is 1, so a zero or negative gap still
                    // sends one sample.
                    int mixPushTime = recorder.getRecordPushTime();
                    // samples expected up to the current push time
                    long expectedSamples =0;
                    if (mixPushTime > 0) {
                        expectedSamples = (long) (frameSize * (mixPushTime / 1000.0f));
                    }

                    readBuffResultS = Math.max(1, (int) (expectedSamples - mixSamplesSent));
                    mixOutBuffer = new short[readBuffResultS];

                }
                }
            } else {
                try {
                    // Silence mode sleeps one frame interval (1000 / 25 = 40 ms), then sends zero
                    // buffers for the gap. At 2000 ms and 44100 Hz, expectedSamples is 88200, so
                    // with 86000 already sent the buffer holds 2200 shorts.
                    this.sleep(1000 / fps);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int currentPushTime = recorder.getRecordPushTime();
                // samples expected up to the current push time
                long expectedSamples =0;
                if (currentPushTime > 0) {
                    expectedSamples = (long) (frameSize * (currentPushTime / 1000.0f));
                }
                readBuffResultM = Math.max(1, (int) (expectedSamples - audioSamplesSent));
                audioOutBuffer = new short[readBuffResultM];

                readBuffResultS = Math.max(1, (int) (expectedSamples - mixSamplesSent));
                mixOutBuffer = new short[readBuffResultS];

                total_audio_buffer_read += readBuffResultM;
                lastPushTime = currentPushTime;
            }

            // Nothing is encoded while the recorder is not recording, but the sent totals below
            // still advance.
            if (recorder.isRecording()) {
                if (readBuffResultM > 0) {
                    recorder.audioEncodeAndTransmit(audioOutBuffer, readBuffResultM);
                }
                if (readBuffResultS > 0) {
                    recorder.audioMixEncodeAndTransmit(mixOutBuffer, readBuffResultS,mixMode,mixGain,sampleRate,channelCount);
                }
            }


            audioSamplesSent += Math.max(0, readBuffResultM);

            mixSamplesSent += Math.max(0, readBuffResultS);

            loopCount++;
        }

        // Wakes stopCapture, which waits on this monitor until the loop has ended.
        if (primaryRecord != null) {
            synchronized (primaryRecord) {
                primaryRecord.notifyAll();
            }
        }
    }
}
