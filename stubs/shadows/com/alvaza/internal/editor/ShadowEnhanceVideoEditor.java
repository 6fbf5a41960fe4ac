// Robolectric shadow standing in for the native side of com.alvaza.internal.editor.EnhanceVideoEditor
// (the engine's .so is not built here). It keeps the playback state the Java side reads back -
// prepared timeline length, position, playing / looping / mute flags - and sends the events the Java
// side waits for (prepared, seek complete, completion, export start and end). It decodes, draws and
// encodes nothing: snapshots fail, no file is written and an export ends with -1. Beat points are
// found in 16-bit PCM WAV music from its loudness.
package com.alvaza.internal.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alvaza.internal.editor.modal.AudioConfiguration;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VideoConfiguration;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AudioWavePointInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One shadow per editor keeps a timeline length and a position; while playing, the position
 * advances with SystemClock uptime. A main-looper Handler runs endOfTimeline once the rest of the
 * timeline has passed: when looping it restarts at 0, otherwise it stops and posts completion.
 * Events reach the editor through its static postEventFromNative with the weak reference stored by
 * native_setup, so none are sent before setup. Beat finding walks the WAV file chunk by chunk: fmt
 * gives channels, rate and bit depth, and the first data chunk after a 16-bit fmt chunk is
 * scanned.
 */
@Implements(value = EnhanceVideoEditor.class, isInAndroidSdk = false)
public class ShadowEnhanceVideoEditor {
    // Event numbers shared with EnhanceVideoEditor.postEventFromNative.
    private static final int EVENT_PREPARED = 1;
    private static final int EVENT_COMPLETION = 2;
    private static final int EVENT_SEEK_COMPLETE = 3;
    private static final int EVENT_EXPORT_START = 6;
    private static final int EVENT_EXPORT_END = 8;

    @RealObject
    private EnhanceVideoEditor realEditor;
    private Object weakRef;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endOfTimeline = new Runnable() {
        @Override
        public void run() {
            onEndOfTimeline();
        }
    };
    private int duration;
    private int position;
    private long playStartUptime;
    private boolean playing;
    private boolean looping;
    private boolean mute;
    private boolean exporting;
    private SurfaceRenderer renderer;
    private TimelineM[] items = new TimelineM[0];

    @Implementation
    protected static boolean loadLibrary() {
        return true;
    }

    @Implementation
    protected static void native_init(boolean enableLog) {
    }

    @Implementation
    protected static void native_notifyState(int state) {
    }

    /**
     * Nothing is decoded, so no frame is drawn into the bitmap.
     */
    @Implementation
    protected static boolean native_getSnapshot(String path, Bitmap bitmap, int time, boolean fast) {
        return false;
    }

    /**
     * Beat times of the range from..to (ms) of a 16-bit PCM WAV file, in ms from the range start;
     * null when there are none or the file is no such WAV.
     */
    @Implementation
    protected static int[] native_getCadenceTimes(String path, int from, int to, float speed) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            int channels = 0;
            int rate = 0;
            int bits = 0;
            long pos = 12;
            byte[] header = new byte[16];
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(header, 0, 8);
                String id = new String(header, 0, 4, StandardCharsets.ISO_8859_1);
                long size = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
                if ("fmt ".equals(id)) {
                    raf.readFully(header);
                    ByteBuffer fmt = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    channels = fmt.getShort(2);
                    rate = fmt.getInt(4);
                    bits = fmt.getShort(14);
                } else if ("data".equals(id) && bits == 16 && channels > 0) {
                    return findBeats(raf, pos + 8, Math.min(size, raf.length() - pos - 8), channels * 2,
                            rate, from, to, speed);
                }
                // Odd-sized chunks carry one pad byte, so a 9-byte chunk moves pos on by 8 + 9 + 1
                // = 18.
                pos += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            // unreadable: no beats
        }
        return null;
    }

    @Implementation
    protected static AudioWavePointInfo native_getWavePointInfo(String path, int start, int duration, int count) {
        return null;
    }

    @Implementation
    protected void native_setup(Object weakThis) {
        weakRef = weakThis;
        ReflectionHelpers.setField(realEditor, "m_lNativeContext", 1L);
    }

    @Implementation
    protected void native_finalize() {
        handler.removeCallbacks(endOfTimeline);
    }

    @Implementation
    protected void native_release() {
        handler.removeCallbacks(endOfTimeline);
        playing = false;
        exporting = false;
        ReflectionHelpers.setField(realEditor, "m_lNativeContext", 0L);
    }

    @Implementation
    protected int native_prepare(TimelineM[] items, int duration, float aspectRatio, int frameRate,
                                 int swDecoderSize, boolean fastPreview, boolean calcSquare, int maxSize) {
        this.items = items;
        this.duration = duration;
        position = 0;
        playing = false;
        handler.removeCallbacks(endOfTimeline);
        post(EVENT_PREPARED, duration, 0);
        return 0;
    }

    @Implementation
    protected void native_updateItems(TimelineM[] items) {
        this.items = items;
    }

    @Implementation
    protected void native_start() {
        if (!playing && duration > 0) {
            if (position >= duration) {
                position = 0;
            }
            playing = true;
            playStartUptime = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    @Implementation
    protected void native_pause() {
        position = currentPosition();
        playing = false;
        handler.removeCallbacks(endOfTimeline);
    }

    @Implementation
    protected void native_stop() {
        native_pause();
        position = 0;
    }

    @Implementation
    protected void native_seekTo(int time, int mode) {
        position = Math.max(0, duration > 0 ? Math.min(time, duration) : time);
        if (playing) {
            playStartUptime = SystemClock.uptimeMillis();
            scheduleEnd();
        }
        post(EVENT_SEEK_COMPLETE, position, 0);
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return currentPosition();
    }

    /**
     * Nothing is drawn.
     */
    @Implementation
    protected boolean native_render() {
        return false;
    }

    @Implementation
    protected void native_setRenderer(SurfaceRenderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void native_setMute(boolean mute) {
        this.mute = mute;
    }

    @Implementation
    protected void native_setLooping(boolean looping) {
        this.looping = looping;
    }

    @Implementation
    protected boolean native_setTransition(Clip last, Clip video, VisualM vf, boolean reverse, boolean delayAutoPlay) {
        return true;
    }

    @Implementation
    protected int native_buildSnapshot(TimelineM[] items, int duration, float aspectRatio, boolean combination,
                                       boolean fast, int backgroundColor, int maxSize) {
        this.items = items;
        this.duration = duration;
        return 0;
    }

    @Implementation
    protected boolean native_snapshot(int time, Bitmap bitmap, boolean fast) {
        return false;
    }

    /**
     * The export starts and ends at once with -1: nothing is encoded and no file is written.
     */
    @Implementation
    protected int native_export(String path, VideoConfiguration video, AudioConfiguration audio, TimelineM[] items,
                                int duration, float aspectRatio, boolean square, String description) {
        exporting = true;
        post(EVENT_EXPORT_START, 0, 0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (exporting) {
                    exporting = false;
                    post(EVENT_EXPORT_END, -1, 0);
                }
            }
        });
        return 0;
    }

    @Implementation
    protected void native_cancel() {
        if (exporting) {
            exporting = false;
            post(EVENT_EXPORT_END, -1, 0);
        }
    }

    /**
     * Onsets in the loudness (mean size of the first channel's samples) of 10 ms windows: a window
     * twice as loud as the one before and over a quarter of the loudest is a beat, when it comes
     * speed seconds or more after the last beat.
     */
    private static int[] findBeats(RandomAccessFile raf, long data, long size, int frame, int rate,
                                   int from, int to, float speed) throws IOException {
        int frames = rate / 100;
        byte[] window = new byte[frames * frame];
        long end = Math.min(size, (long) to * rate / 1000 * frame);
        List<Float> loudness = new ArrayList<>();
        float loudest = 0;
        // With 44100 Hz stereo (frame 4 bytes), each window is 441 frames or 1764 bytes, and from
        // = 1000 starts at byte 176400; a beat at list index i is i * 10 ms after that start.
        for (long at = (long) from * rate / 1000 * frame; at + window.length <= end; at += window.length) {
            raf.seek(data + at);
            raf.readFully(window);
            float sum = 0;
            for (int i = 0; i < window.length; i += frame) {
                sum += Math.abs((short) ((window[i] & 0xff) | window[i + 1] << 8));
            }
            loudness.add(sum / frames);
            loudest = Math.max(loudest, sum / frames);
        }
        List<Integer> beats = new ArrayList<>();
        for (int i = 1; i < loudness.size(); i++) {
            if (loudness.get(i) > 2 * loudness.get(i - 1) && loudness.get(i) > loudest / 4
                    && (beats.isEmpty() || i * 10 - beats.get(beats.size() - 1) >= speed * 1000)) {
                beats.add(i * 10);
            }
        }
        if (beats.isEmpty()) {
            return null;
        }
        int[] times = new int[beats.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = beats.get(i);
        }
        return times;
    }

    private int currentPosition() {
        if (!playing) {
            return position;
        }
        // For example, position 2000 with 500 ms of uptime since the start gives 2500, capped at
        // duration.
        final long played = position + SystemClock.uptimeMillis() - playStartUptime;
        return (int) Math.min(played, duration);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfTimeline);
        handler.postDelayed(endOfTimeline, Math.max(0, duration - position));
    }

    private void onEndOfTimeline() {
        if (!playing) {
            return;
        }
        if (looping) {
            position = 0;
            playStartUptime = SystemClock.uptimeMillis();
            scheduleEnd();
            return;
        }
        playing = false;
        position = duration;
        post(EVENT_COMPLETION, 0, 0);
    }

    private void post(int what, int arg1, int arg2) {
        if (weakRef == null) {
            return;
        }
        ReflectionHelpers.callStaticMethod(EnhanceVideoEditor.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakRef),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }
}
