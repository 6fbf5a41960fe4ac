// Robolectric shadow standing in for the native screen encoder behind com.welnelin.screen.Recorder
// (the .so is not built here). It keeps the state the Java side sets and reads back - configuration,
// recording / paused flags, push time, muting, voice effect, clip and show rects, counts of frames
// handed over - and encodes nothing: no file is written.
package com.welnelin.screen;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps in memory the calls made to the screen recorder and encodes nothing.
 * startStreamTransmission resets the frame counts and the pause total and stamps the uptime. Pause
 * and continue must alternate after a start, or they return -1. Frame calls return -1 until a
 * start. getRecordPushTime subtracts the start time and the paused spans from the current uptime,
 * or from the pause moment while paused. For example, starting at 0, pausing from 3000 to 4000 and
 * reading at 5000 gives 4000.
 */
@Implements(value = Recorder.class, isInAndroidSdk = false)
public class ShadowRecorder {
    private final Map<Integer, int[]> config = new HashMap<>();
    private boolean streaming;
    private boolean paused;
    private boolean muted;
    private boolean mixAudio;
    private int musicFilterType;
    private String url;
    private long videoBitrate;
    private int audioSourceType;
    private final RectF clipRect = new RectF();
    private final RectF showRect = new RectF();
    private long startUptime;
    private long pausedUptime;
    private long pausedTotal;
    private int videoFrames;
    private int audioFrames;
    private int osdUpdates;

    /**
     * Keeps each key's values (2 audio, 3 video, 5 rotation, 7 init, 9 frame interval); 0 is
     * success.
     */
    @Implementation
    protected int initialize(int key, int[] vals) {
        config.put(key, vals != null ? vals.clone() : null);
        return 0;
    }

    @Implementation
    protected int startStreamTransmission(String url, int videoColorFormat, long phoneHandle,
                                          long activity, int requestedCodecId, Object yuvConvertOps,
                                          long videoBitrate, int audioSourceType, boolean videoEncode) {
        this.url = url;
        this.videoBitrate = videoBitrate;
        this.audioSourceType = audioSourceType;
        streaming = true;
        paused = false;
        startUptime = SystemClock.uptimeMillis();
        pausedTotal = 0;
        videoFrames = 0;
        audioFrames = 0;
        return 0;
    }

    @Implementation
    protected int stopStreamTransmission(Object surfaceOps, boolean bPause) {
        streaming = false;
        paused = false;
        return 0;
    }

    @Implementation
    protected int pauseStreamTransmission(Object surfaceOps) {
        if (!streaming || paused) {
            return -1;
        }
        paused = true;
        pausedUptime = SystemClock.uptimeMillis();
        return 0;
    }

    @Implementation
    protected int continueStreamTransmission(Object yuvConvertOps) {
        if (!streaming || !paused) {
            return -1;
        }
        paused = false;
        pausedTotal += SystemClock.uptimeMillis() - pausedUptime;
        return 0;
    }

    /**
     * A positive result is a frame taken; nothing is encoded.
     */
    @Implementation
    protected int videoTextureEncodeAndTransmit(int nTextureId, long timestamp, float[] pTransformMatrix) {
        if (!streaming) {
            return -1;
        }
        videoFrames++;
        return 1;
    }

    @Implementation
    protected int audioEncodeAndTransmit(short[] pAudioData, int nAudioFrameCnt) {
        if (!streaming) {
            return -1;
        }
        audioFrames++;
        return 0;
    }

    @Implementation
    protected int audioMixEncodeAndTransmit(short[] pAudioData, int nAudioLength, int wavTotal,
                                            float defaultVolumeBGM, int guideShowCountDownNumber,
                                            int guideCountDownTime) {
        return audioEncodeAndTransmit(pAudioData, nAudioLength);
    }

    @Implementation
    protected void enableMixAudio(boolean isMute) {
        mixAudio = isMute;
    }

    /**
     * Recorded ms since the start, pauses left out.
     */
    @Implementation
    protected int getRecordPushTime() {
        if (!streaming) {
            return 0;
        }
        long now = paused ? pausedUptime : SystemClock.uptimeMillis();
        return (int) (now - startUptime - pausedTotal);
    }

    @Implementation
    protected int setAudioMute(boolean mute) {
        muted = mute;
        return 0;
    }

    @Implementation
    protected void setMusicFilterType(int musicFilterType) {
        this.musicFilterType = musicFilterType;
    }

    @Implementation
    protected void setClipRectF(float left, float top, float right, float bottom) {
        clipRect.set(left, top, right, bottom);
    }

    @Implementation
    protected void setShowRectF(float left, float top, float right, float bottom) {
        showRect.set(left, top, right, bottom);
    }

    @Implementation
    protected int updateOSD(Bitmap bitmap, float x, float y, float width, float height) {
        osdUpdates++;
        return 0;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isMuted() {
        return muted;
    }

    public int getMusicFilterType() {
        return musicFilterType;
    }

    public long getVideoBitrate() {
        return videoBitrate;
    }

    public int[] getConfig(int key) {
        return config.get(key);
    }
}
