// Robolectric shadow standing in for the native media player behind
// com.alvaza.recorder.RecordMediaPlayer (and MusicRecorder) - the engine's .so is not built here.
// It decodes nothing: a source is prepared with the length the engine reads from the file's
// header (EnhanceVideoEditor.probeDuration), a file it cannot read reports an error, and play,
// pause, seek and speed only change the state the Java side reads back. No frame is drawn.
package com.alvaza.recorder;

import com.alvaza.internal.editor.EnhanceVideoEditor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = RecordMediaPlayer.class, isInAndroidSdk = false)
public class ShadowRecordMediaPlayer {
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_ERROR = 100;

    @RealObject
    private RecordMediaPlayer realPlayer;
    private Object playerRef;
    private String dataSource;
    private int duration;
    private int position;
    private boolean playing;
    private boolean muted;
    private boolean autoRepeat;
    private double speed = 1;
    private Object mixHandle;
    private Object outputFrame;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object playerRef, boolean logEnabled) {
        this.playerRef = playerRef;
        ReflectionHelpers.setField(realPlayer, "m_nNativeContext", 1L);
    }

    @Implementation
    protected void native_setDataSource(String path) {
        dataSource = path;
    }

    /**
     * Answers at once through postEventFromNative: prepared with the probed length, or an error.
     */
    @Implementation
    protected void native_prepareAsync() {
        int length = dataSource != null ? EnhanceVideoEditor.probeDuration(dataSource, null, null) : -1;
        if (length > 0) {
            duration = length;
            position = 0;
            post(MEDIA_PREPARED, 0, duration);
        } else {
            post(MEDIA_ERROR, length, 0);
        }
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(RecordMediaPlayer.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, playerRef),
                ReflectionHelpers.ClassParameter.from(int.class, what),
                ReflectionHelpers.ClassParameter.from(int.class, arg1),
                ReflectionHelpers.ClassParameter.from(int.class, arg2),
                ReflectionHelpers.ClassParameter.from(Object.class, null));
    }

    @Implementation
    protected void native_start() {
        playing = true;
    }

    @Implementation
    protected void native_pause() {
        playing = false;
    }

    @Implementation
    protected void native_stop() {
        playing = false;
        position = 0;
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return position;
    }

    @Implementation
    protected int native_getDuration() {
        return duration;
    }

    @Implementation
    protected void native_seekTo(int msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
    }

    @Implementation
    protected void native_setSpeed(double speed) {
        this.speed = speed;
    }

    @Implementation
    protected void native_mute(boolean value) {
        muted = value;
    }

    @Implementation
    protected void native_setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
    }

    @Implementation
    protected void native_setMixHandle(Object object) {
        mixHandle = object;
    }

    @Implementation
    protected void native_setMixFactor(float factor) {
    }

    @Implementation
    protected void native_setOutputFrame(Object frame) {
        outputFrame = frame;
    }

    @Implementation
    protected void native_setTimeRange(int fromMillis, int toMillis) {
    }

    @Implementation
    protected void native_enableHWDecoder(boolean hwdecode) {
    }

    /**
     * Nothing is decoded, so no snapshot is drawn.
     */
    @Implementation
    protected boolean native_getSnapshot(long time, android.graphics.Bitmap bitmap, boolean exact) {
        return false;
    }

    @Implementation
    protected void native_reset() {
        playing = false;
        position = 0;
    }

    @Implementation
    protected void native_release() {
        playing = false;
        ReflectionHelpers.setField(realPlayer, "m_nNativeContext", 0L);
    }

    @Implementation
    protected void native_finalize() {
    }
}
