package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.TextureSource;
import com.alvaza.recorder.modal.PreviewVisual;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Java side of a native player. Native events arrive through postEventFromNative and are handled
 * on the handler's looper. Start, pause and seek calls made before preparation are stored and
 * replayed when MEDIA_PREPARED arrives.
 */
class RecordMediaPlayer {
    protected String logTag = "RecorderCore(player)";
    private static final int MEDIA_INVALIDATE = 0;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_PROGRESS = 5;
    private static final int MEDIA_FRAME = 4;
    private boolean preparing;
    private boolean startRequested;
    private boolean pauseRequested;
    private boolean prepared;
    private PreviewVisual outputFrame;

    private EventHandler handler;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnFrameListener frameListener;
    private boolean looping;
    private RecorderPreviewUtil previewUtil;

    public RecordMediaPlayer() {
        this(null);
    }

    public RecordMediaPlayer(RecorderPreviewUtil previewUtil) {
        setup();
        this.previewUtil = previewUtil;
    }

    /**
     * Throws IllegalStateException unless the editor is initialized. The handler uses the calling
     * thread's looper, falling back to the main looper. Without a handler, native events are
     * dropped and the progress ticker never runs.
     */
    private void setup() {
        if (!EnhanceVideoEditor.isInitialized())
            throw new IllegalStateException("AlvaZa not initialized!");

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else {
            handler = null;
        }
        // native setup
        native_setup(new WeakReference<RecordMediaPlayer>(this),RecorderManager.getInstance().isDebug());
    }

    private interface OnProgressListener {
        void onProgress(RecordMediaPlayer player, int current, int end);
    }

    private OnProgressListener progressListener;

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public final void setCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Register a callback to be invoked when an error occurs
     * during playback or setup.  If no listener is specified,
     * or if the listener returned false, the error is logged.
     *
     * @param listener the callback that will be run
     */
    public final void setErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be run
     */
    public final void setInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public final void setPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    private OnPositionListener positionListener;

    static native void native_init();

    private native void native_setMixHandle(Object object);

    protected native void native_setMixFactor(float factor);

    private synchronized native boolean native_getSnapshot(long time, Bitmap bitmap, boolean exact);

    private native void native_setOutputFrame(Object frame);

    private native void native_setVideoSurface(Surface surface);

    private native void native_setDataSource(String path);

    private native void native_prepareAsync();

    private native void native_setTimeRange(int fromeMillis, int toMillis);

    private native void native_setRateRange(long from, long to, float rate);

    private native void native_setup(Object playerRef, boolean logEnabled);


    /**
     * Starts or resumes playback. If the player is not prepared yet,
     * playback starts once preparation has finished.
     */
    public final void start() {
        log("start");
        if (!prepared) {
            prepare();
            startRequested = true;
        } else {
            if (!isPlaying()) {
                startPlayback();
            }
        }
    }

    /**
     * Stops playback.
     */
    public final void stop() {
        log("stop");
        if (m_nNativeContext != 0) {
            native_stop();
            if (handler != null) {
                handler.removeCallbacks(progressTicker);
            }
        }
    }

    /**
     * Pauses playback.
     * Call start() to resume.
     */
    public final void pause() {
        log("pause");
        if (m_nNativeContext != 0) {
            if (!prepared) {
                prepare();
                pauseRequested = true;
            } else {
                pauseInternal();
            }
        }
    }

    private void pauseInternal() {
        native_pause();
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
    }

    /**
     * Reports the position every 300 ms while playing. Removing before posting keeps only one
     * pending copy of the ticker.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (positionListener != null) {
                positionListener.onPosition(getCurrentPosition());
            }
            if (handler != null) {
                handler.removeCallbacks(progressTicker);
                handler.postDelayed(progressTicker, 300);
            }
        }
    };

    private native void native_start();

    private native void native_pause();

    private native void native_stop();

    /**
     * Returns true if this player is playing.
     *
     * @return true if currently playing, false otherwise
     */
    public final boolean isPlaying() {
        if (m_nNativeContext != 0) {
            return native_isPlaying();
        }
        return false;
    }

    private native boolean native_isPlaying();

    private native void native_mute(boolean value);

    /**
     * @return the current playback position
     */
    public final int getCurrentPosition() {
        // Native time is scaled by speed and truncated. For example, 4000 at speed 2.0 gives 8000.
        return (int) (native_getCurrentPosition() * speed);
    }

    private native int native_getCurrentPosition();

    /**
     * @return the duration of this file in milliseconds.
     */
    public final int getDuration() {
        // Scaled by speed like the position. For example, a native 10000 at speed 0.5 gives 5000.
        return (int) (native_getDuration() * speed);
    }

    private native int native_getDuration();

    /**
     * Marks the player as looping or non-looping.
     *
     * @param looping whether to loop or not
     */
    public RecordMediaPlayer setLooping(boolean looping) {
        this.looping = looping;
        return this;
    }

    /**
     * @return true if the player is marked as looping
     */
    public boolean isLooping() {
        return looping;
    }

    /**
     * Seeks to the position specified.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */

    public final void seekTo(int msec) {
        if (prepared) {
            log("seekTo " + msec);
            seekInternal(msec);
        } else {
            pendingSeek = msec;
            prepare();
        }
    }


    /**
     * Sets the data source as a file to use for playback.
     *
     * @param path the path of an existing file
     * @throws IOException if the path is null or the file does not exist
     */
    public final void setDataSource(String path) throws IOException {
        if (path != null && new File(path).exists()) {
            native_setDataSource(path.trim());
        } else {
            throw new IOException("Invalid path: " + path);
        }
    }

    /**
     * Prepares the player asynchronously.
     */
    public final void prepare() {
        // The preparing flag makes repeated calls do nothing until MEDIA_PREPARED clears it.
        // Without a native context nothing is started.
        if (!preparing && m_nNativeContext != 0) {
            native_prepareAsync();
            preparing = true;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    private native void native_setAutoRepeat(boolean repeat);

    /**
     * The recorder this player's sound is mixed into, or null for none.
     */
    final void setRecorder(Recorder recorder) {
        if (m_nNativeContext != 0)
            native_setMixHandle(recorder);
    }

    final void setAudioEnabled(boolean enabled) {
        if (m_nNativeContext != 0)
            native_mute(!enabled);
    }

    /**
     * The preview layer this player's frames are drawn into.
     */
    final void setVisual(PreviewVisual visual) {
        outputFrame = visual;
        if (m_nNativeContext != 0)
            native_setOutputFrame(visual != null ? visual.getVisual() : null);
    }

    public final void setAutoRepeat(boolean repeat) {
        native_setAutoRepeat(repeat);
    }

    /**
     * Resets the player to its unprepared state.
     */
    public final void reset() {
        // Clears the prepared state, the pending start, pause and seek, and the cached position. A
        // later start or seekTo prepares again.
        log("resetAndPlay");
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
        if (m_nNativeContext != 0)
            native_reset();
        resetPosition();
        prepared = false;
        preparing = false;
        pauseRequested = false;
        startRequested = false;
        pendingSeek = -1;
    }

    private native void native_reset();

    /**
     * Releases resources associated with this player.
     */
    public void release() {
        resetPosition();
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        progressListener = null;
        frameListener = null;
        positionListener = null;
        if (m_nNativeContext != 0) {
            setMixHandle((Recorder)null);
            native_release();
        }
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
    }

    private native void native_release();

    private int pendingSeek = -1;

    /*
     * Called from native code. Event 300 asks for the output target;
     * other events are posted to the handler.
     */
    private static Object postEventFromNative(Object mediaplayerRef,
                                              int what, int arg1, int arg2, Object obj) {
        // Called on a native thread. Event 300 is answered at once with the return value, and arg1
        // == 0 asks for a Surface. All other events are posted to the handler and return null.
        RecordMediaPlayer player = (RecordMediaPlayer) ((WeakReference) mediaplayerRef).get();
        if (player == null) {
            return null;
        } else if (what == 300) {
            return player.resolveOutput(arg1 == 0);
        } else if (player.handler != null) {
            Message m = player.handler.obtainMessage(what, arg1, arg2, obj);
            player.handler.sendMessage(m);
        }
        return null;
    }

    public interface OnPositionListener {
        void onPosition(int pos);
    }


    private void log(String s) {
        if (RecorderManager.getInstance().isDebug()) {
            Log.d(logTag, s);
        }
    }

    /**
     * -1 marks position and duration as unknown until the next MEDIA_PREPARED or MEDIA_PROGRESS.
     */
    private final void resetPosition() {
        position = -1;
        duration = -1;
    }

    /**
     * A playing player is paused first and is not resumed. The caller must call start() again.
     */
    public RecordMediaPlayer setSpeed(double speed) {
        if (isPlaying()) {
            pause();
        }
        this.speed = speed;
        log("Play speed:" + speed);
        native_setSpeed(speed);
        return this;
    }

    private native void native_setSpeed(double speed);

    public double getSpeed() {
        return speed;
    }

    private int position = -1;
    private int duration = -1;
    private double speed = 1;
    long reserved;
    /**
     * Recording time (ms) at which this player's media started; its position follows from it.
     */
    long startPosition;

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
        private RecordMediaPlayer player;

        public EventHandler(RecordMediaPlayer recordPlayer, Looper loop) {
            super(loop);
            player = recordPlayer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the native context is cleared are dropped.
            if (player.m_nNativeContext == 0) {
                return;
            }
            switch (msg.what) {
                // Caches the native position and duration and passes them to the listener and the
                // output frame.
                case MEDIA_PROGRESS:
                    position = msg.arg1;
                    duration = msg.arg2;
                    if (progressListener != null) {
                        progressListener.onProgress(player, position, duration);
                    }
                    if (outputFrame != null) {
                        outputFrame.setPosition(position, duration);
                    }
                    break;
                case MEDIA_FRAME:
                    if (frameListener != null) {
                        frameListener.onFrame(player, msg.arg1);
                    }
                    break;
                // The prepared flags are set first, so the replayed calls see a prepared player.
                // Order of replay: start or pause, then the pending seek, then the listener.
                case MEDIA_PREPARED:
                    position = msg.arg1;
                    duration = msg.arg2;
                    prepared = true;
                    preparing = false;
                    if (startRequested) {
                        startRequested = false;
                        pauseRequested = false;
                        startPlayback();
                    }else if(pauseRequested){
                        pauseRequested = false;
                        startRequested = false;
                        pauseInternal();
                    }
                    if (pendingSeek >= 0) {
                        seekInternal(pendingSeek);
                        pendingSeek = -1;
                    }
                    if (preparedListener != null) {
                        preparedListener.onPrepared(player);
                    }

                    return;

                // Playback has ended, so the position ticker is stopped.
                case MEDIA_PLAYBACK_COMPLETE:
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                    if (handler != null) {
                        handler.removeCallbacks(progressTicker);
                    }
                    return;

                // The error is logged unless a listener returns true. The ticker is stopped either
                // way.
                case MEDIA_ERROR:
                    boolean error_was_handled = false;
                    if (errorListener != null) {
                        error_was_handled = errorListener.onError(player,
                                msg.arg1, msg.arg2);
                    }
                    if (!error_was_handled) {
                        Log.e(logTag, "Player error (" + msg.arg1 + ","
                                + msg.arg2 + ")");
                    }
                    if (handler != null) {
                        handler.removeCallbacks(progressTicker);
                    }
                    return;

                case MEDIA_INFO:
                    if (infoListener != null) {
                        infoListener.onInfo(player, msg.arg1, msg.arg2);
                    }
                    // No real default action so far.
                    return;
                case MEDIA_INVALIDATE:
                    break;
                default:
                    Log.e(logTag, "Unknown message type " + msg.what);
            }

        }
    }

    /**
     * Callback to be notified when playback completes.
     */
    public interface OnCompletionListener {
        /**
         * Callback to be notified when resource completes.
         *
         * @param mp the player that completed
         */
        void onCompletion(RecordMediaPlayer mp);
    }

    /**
     * Interface definition of a callback to be notified when there
     * has been an error during an asynchronous operation.
     */
    public interface OnErrorListener {
        /**
         * @param mp    the player the error pertains to
         * @param what  the type of error that has occurred
         * @param extra an extra code
         * @return True if the method handled the error, false if it didn't.
         *         Returning false causes the error to be logged.
         */
        boolean onError(RecordMediaPlayer mp, int what, int extra);
    }

    /**
     * Interface definition of a callback to be notified of info.
     */
    public interface OnInfoListener {
        /**
         * Invoked if information is available.
         *
         * @param mp   the player the information pertains to
         * @param info The information
         * @param arg  An additional argument
         * @return True if the method handled the information, false if it didn't.
         */
        boolean onInfo(RecordMediaPlayer mp, int info, int arg);
    }

    /**
     * Callback to be notified of frame events.
     */
    public interface OnFrameListener {

        /**
         * @param mp the player the frame belongs to
         * @param timeMs   The information
         */
        void onFrame(RecordMediaPlayer mp, int timeMs);

    }

    /**
     * Callback to be notified when media source
     * is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * @param mp the player that is ready for playback
         */
        void onPrepared(RecordMediaPlayer mp);
    }

    private native void native_enableHWDecoder(boolean hwdecode);

    /**
     * @param camera true: hardware decoder will be used;
     *               false: software decoder will be used;
     */

    public final void setHardwareDecoder(boolean camera) {
        native_enableHWDecoder(camera);
    }

    private native void native_enableDropFrame(boolean open);


    /**
     * Ignored when there is no native context.
     */
    private void seekInternal(int msec) {
        if (m_nNativeContext != 0) {
            native_seekTo(msec);
        }
    }

    private native void native_seekTo(int msec);

    /**
     * Seconds are truncated to milliseconds. For example, 1.5 and 4.25 become 1500 and 4250.
     */
    public final void setTimeRange(float from, float to) {
        native_setTimeRange((int) (from * 1000), (int) (to * 1000));
    }

    /**
     * Sets the recorder that mixes this player's output; null detaches it.
     *
     * @param recorder1 the recorder that takes the video frame
     */
    void setMixHandle(Recorder recorder1) {
        native_setMixHandle(recorder1);
    }

    /**
     * visual must be non-null. It is kept for resolveOutput and for the progress updates.
     */
    final void setOutputFrame(PreviewVisual visual) {
        outputFrame = visual;
        native_setOutputFrame(visual.getVisual());
    }

    /**
     * With costTexture, the output target is wrapped in a new Surface, and any other target type
     * gives null. Without it, the result is true if prepareOutput succeeds, else null. No output
     * frame also gives null.
     */
    private Object resolveOutput(boolean costTexture) {
        if (outputFrame != null && previewUtil != null) {
            if (costTexture) {
                final Object obj = previewUtil.applyLayer(outputFrame);
                if (obj instanceof TextureSource) {
                    return new Surface(((TextureSource) obj).getSurfaceTexture());
                } else if (obj instanceof SurfaceTexture) {
                    return new Surface((SurfaceTexture) obj);
                }
            } else {
                return previewUtil.attachLayer(outputFrame) ? true : null;
            }
        }
        return null;
    }

    @Override
    protected void finalize() {
        if (m_nNativeContext != 0) {
            native_finalize();
        }
    }

    private native void native_finalize();

    /**
     * The first position tick comes 100 ms after start, then every 300 ms.
     */
    private void startPlayback() {
        if (m_nNativeContext != 0) {
            native_start();
            if (handler != null) {
                handler.postDelayed(progressTicker, 100);
            }
        }
    }

    /**
     * Set and read by native code. Zero means there is no native instance, and every native call
     * is guarded by it.
     */
    private long m_nNativeContext; // accessed by native methods

}
