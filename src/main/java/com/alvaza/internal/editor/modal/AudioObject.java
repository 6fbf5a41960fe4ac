package com.alvaza.internal.editor.modal;

import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.utils.curve.SpeedCurveConverter;
import com.alvaza.models.SpeedCurvePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio source on the timeline: volume, fades, speed, sound filter and noise suppression.
 */
public class AudioObject extends Clip {
    public static final Creator<AudioObject> CREATOR = new Creator<AudioObject>() {
        @Override
        public AudioObject createFromParcel(Parcel parcel) {
            final AudioObject object = new AudioObject();
            object.readFromParcel(parcel);
            return object;
        }

        @Override
        public AudioObject[] newArray(int i) {
            return new AudioObject[i];
        }
    };

    // Keys of the store, besides those of Clip.
    private static final int KEY_FADE = 21;
    private static final int KEY_FILTER = 22;
    private static final int KEY_NS_LEVEL = 23;
    private static final int KEY_REPEAT_MODE = 24;
    private static final int KEY_TRACK_TYPE = 25;
    private static final int KEY_VOLUME_END = 26;
    private static final long FLAG_PITCHLESS = 32768L;
    private static final long FLAG_LINKED = 64L;

    private FilterParams filterParams;
    private List<SpeedCurvePoint> speedCurvePoints;
    private long curveDuration;

    private AudioObject() {
    }

    /**
     * @param duration source length in ms
     */
    public AudioObject(String path, int duration) {
        setType(duration);
        setMediaSource(path);
    }

    public AudioObject(AudioObject other) {
        super(other);
        filterParams = other.filterParams;
        speedCurvePoints = other.speedCurvePoints == null ? null : new ArrayList<>(other.speedCurvePoints);
        curveDuration = other.curveDuration;
    }

    @Override
    public AudioObject copy() {
        return new AudioObject(this);
    }

    @Override
    protected int getType() {
        return 1;
    }

    /**
     * Volume in percent, 0 to 500.
     */
    public void setVolume(int volume) {
        setVolume(volume, volume);
    }

    /**
     * Volume at the start and at the end of the clip, in percent.
     */
    public void setVolume(int begin, int end) {
        native_setData(KEY_VOLUME, Math.max(0, Math.min(500, begin)));
        native_setData(KEY_VOLUME_END, Math.max(0, Math.min(500, end)));
        changeNotifier.notifyChanged(4L);
    }

    public int getVolume() {
        return native_getInteger(KEY_VOLUME);
    }

    public void setMixFactor(int factor) {
        native_setData(KEY_MIX_FACTOR, factor);
        changeNotifier.notifyChanged(4L);
    }

    public int getMixFactor() {
        return native_getInteger(KEY_MIX_FACTOR);
    }

    /**
     * Fade-in and fade-out lengths in ms, packed in the high and low word.
     */
    public void setFade(int fadeIn, int fadeOut) {
        native_setData(KEY_FADE, ((long) Math.max(0, fadeIn) << 32) | (Math.max(0, fadeOut) & 0xffffffffL));
        changeNotifier.notifyChanged(4L);
    }

    /**
     * 0 plays once, 1 loops the range, 2 repeats the range to fill the timeline.
     */
    public void setRepeatMode(int mode) {
        native_setData(KEY_REPEAT_MODE, mode);
    }

    public void setTrackType(int type) {
        native_setData(KEY_TRACK_TYPE, type);
    }

    /**
     * A linked audio follows the visual it came from (trim, speed, removal).
     */
    public void setLinked(boolean linked) {
        if (linked) {
            setFlag(FLAG_LINKED);
        } else {
            clearFlag(FLAG_LINKED);
        }
    }

    /**
     * Noise suppression level, 0 (off) to 4.
     */
    public void setNsLevel(byte level) {
        native_setData(KEY_NS_LEVEL, level);
    }

    /**
     * @param index sound filter (its ordinal); params only for the custom filter
     */
    public void setFilter(int index, FilterParams params) {
        applyFilterParams(this, params);
        native_setData(KEY_FILTER, index);
        changeNotifier.notifyChanged(4L);
    }

    public void setMusicFilter(int index, FilterParams params) {
        setFilter(index, params);
    }

    public int getFilterIndex() {
        return native_getInteger(KEY_FILTER);
    }

    /**
     * Stores the custom filter values on a clip; null clears them.
     */
    public static void applyFilterParams(Clip clip, FilterParams params) {
        if (clip instanceof AudioObject) {
            ((AudioObject) clip).filterParams = params;
        }
        clip.native_setData(FilterParams.KEY_PITCH, params == null ? 0 : Math.round(params.pitch * 10000));
    }

    public boolean setSpeed(float speed, boolean pitchless) {
        if (!setSpeed(speed)) {
            return false;
        }
        if (pitchless) {
            setFlag(FLAG_PITCHLESS);
        } else {
            clearFlag(FLAG_PITCHLESS);
        }
        speedCurvePoints = null;
        curveDuration = 0;
        return true;
    }

    /**
     * A null or empty list drops the curve.
     */
    public void setSpeedCurve(List<SpeedCurvePoint> points) {
        if (points == null || points.isEmpty()) {
            speedCurvePoints = null;
            curveDuration = 0;
        } else {
            speedCurvePoints = new ArrayList<>(points);
            final long[] result = {0};
            SpeedCurveConverter.convert(speedCurvePoints, Math.max(0, getRangeEnd() - getRangeStart()), result, false);
            curveDuration = result[0];
        }
        changeNotifier.notifyChanged(1L);
    }

    @Override
    public int getDuration(boolean onlyOne) {
        if (!onlyOne && speedCurvePoints != null) {
            return (int) curveDuration;
        }
        return super.getDuration(onlyOne);
    }

    /**
     * Beat times of the source range in ms, found by the engine; null when it finds none.
     */
    public int[] getCadenceTimes(float speed) {
        return EnhanceVideoEditor.getCadenceTimes(getPath(), getRangeStart(), getRangeEnd(), speed);
    }

    /**
     * Values of the custom sound filter: pitch, echoes and reverbs.
     */
    public static class FilterParams {
        static final int KEY_PITCH = 27;

        private float pitch = 0.5f;
        private final List<ReverbOption> echoes = new ArrayList<>();
        private final List<ReverbOption> reverbs = new ArrayList<>();

        public FilterParams() {
        }

        public FilterParams(float pitch) {
            this.pitch = pitch;
        }

        public FilterParams(float pitch, ReverbOption[] echoes, ReverbOption[] reverbs) {
            this.pitch = pitch;
            if (echoes != null) {
                for (ReverbOption option : echoes) {
                    addEcho(option);
                }
            }
            if (reverbs != null) {
                for (ReverbOption option : reverbs) {
                    addReverb(option);
                }
            }
        }

        public float getPitch() {
            return pitch;
        }

        public FilterParams addEcho(ReverbOption option) {
            if (option != null) {
                echoes.add(option);
            }
            return this;
        }

        public FilterParams addReverb(ReverbOption option) {
            if (option != null) {
                reverbs.add(option);
            }
            return this;
        }

        /**
         * One echo or reverb: its delay in seconds and how much it is weakened.
         */
        public static class ReverbOption {
            public final float delaySecond;
            public final float attenuation;

            public ReverbOption(float delaySecond, float attenuation) {
                this.delaySecond = delaySecond;
                this.attenuation = attenuation;
            }
        }
    }
}
