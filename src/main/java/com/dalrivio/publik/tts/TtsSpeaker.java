package com.dalrivio.publik.tts;

import android.content.Context;
import android.text.TextUtils;

import com.dalrivio.publik.utils.StoragePaths;
import com.ve.stub.CloudTtsService;

/**
 * Turns a subtitle's text into speech through the cloud text-to-speech service: a preview that is
 * played, or a dubbing saved as an audio file (audioPath). Results go to the TtsListener.
 */
public class TtsSpeaker {

    private static boolean sInitialized;

    /**
     * Whether the service can be used on this build.
     */
    public static boolean isSupported() {
        return CloudTtsService.isAvailable();
    }

    /**
     * Sets the service up once; it stays not initialized when the service is not there.
     */
    public static synchronized void initSdk(Context context) {
        sInitialized = isSupported();
    }

    /**
     * A preview is playing.
     */
    public boolean playing;
    /**
     * A dubbing is under way; clearing it drops the result.
     */
    public boolean running;
    /**
     * The file of the last dubbing.
     */
    public String audioPath;

    private final AudioPlayer mPlayer;
    private final TtsListener mListener;

    public TtsSpeaker(Context context, AudioPlayer player, TtsListener listener) {
        mPlayer = player;
        mListener = listener;
    }

    public boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Speaks text in voice: saved as a format file (dubbing, save true) or played (preview).
     * Blocks while the service answers; call it off the main thread.
     */
    public void synthesize(String text, final boolean save, String voice, String format, String sampleRate) {
        if (!sInitialized) {
            reportError(TtsErrorMapper.ERROR_NOT_INITIALIZED);
            return;
        }
        if (TextUtils.isEmpty(text)) {
            reportError(TtsErrorMapper.ERROR_EMPTY_TEXT);
            return;
        }
        running = save || running;
        if (save && mListener != null) {
            mListener.onStateChanged(true);
        }
        final String path = StoragePaths.newTempFilePath("tts", TextUtils.isEmpty(format) ? "mp3" : format);
        CloudTtsService.synthesize(text, voice, format, sampleRate, path, new CloudTtsService.Callback() {
            @Override
            public void onSynthesized(String outputPath) {
                if (save) {
                    boolean wanted = running;
                    running = false;
                    if (mListener != null) {
                        mListener.onStateChanged(false);
                    }
                    if (wanted) {
                        audioPath = outputPath;
                        if (mListener != null) {
                            mListener.onSuccess();
                        }
                    }
                } else if (mPlayer != null) {
                    playing = mPlayer.play(outputPath);
                    if (!playing) {
                        reportError(TtsErrorMapper.ERROR_PLAY);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (save) {
                    running = false;
                    if (mListener != null) {
                        mListener.onStateChanged(false);
                    }
                }
                reportError(code);
            }
        });
    }

    private void reportError(int code) {
        if (mListener != null) {
            mListener.onError(code);
        }
    }

    /**
     * Drops a dubbing under way and stops a preview.
     */
    public void cancel() {
        running = false;
        stop();
    }

    /**
     * Stops the preview being played.
     */
    public void stop() {
        playing = false;
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }
}
