package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A visual layer of the timeline: bounds, position, transparency, filters, animations and key
 * frames. Filters are collected with addFilter and take effect on applyFilters.
 */
public abstract class VisualM extends Clip {
    private final Rect bounds = new Rect();
    private final Rect showRect = new Rect();
    private final Rect cropRect = new Rect();
    private int flipMode;
    private int showAngle;
    private final List<FilterEntry> pendingFilters = new ArrayList<>();
    private final List<FilterEntry> filters = new ArrayList<>();
    private final List<AnimationEntry> animations = new ArrayList<>();
    private List<KeyFrame> keyFrames;
    private VisualM attached;
    private int index = -1;
    private int track;
    private int offsetX;
    private int offsetY;
    private int alpha = 100;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean available = true;
    private boolean overlay;
    private boolean canvasDraw;
    private boolean committed;
    private ContentType contentType = ContentType.DYNAMIC;

    protected VisualM() {
    }

    protected VisualM(VisualM other) {
        super(other);
        bounds.set(other.bounds);
        showRect.set(other.showRect);
        cropRect.set(other.cropRect);
        flipMode = other.flipMode;
        showAngle = other.showAngle;
        filters.addAll(other.filters);
        animations.addAll(other.animations);
        keyFrames = other.keyFrames == null ? null : new ArrayList<>(other.keyFrames);
        index = other.index;
        track = other.track;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        alpha = other.alpha;
        visible = other.visible;
        enabled = other.enabled;
        overlay = other.overlay;
        canvasDraw = other.canvasDraw;
        contentType = other.contentType;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setBounds(Rect rect) {
        if (rect == null) {
            bounds.setEmpty();
        } else {
            bounds.set(rect);
        }
        changeNotifier.notifyChanged(2L);
    }

    /**
     * Output area of the visual and, when given, the part of the source shown in it.
     */
    public void setBounds(Rect rect, Rect clip) {
        setBounds(rect);
        if (clip != null) {
            setRawClipBounds(clip);
        }
    }

    public String getSourcePath() {
        return getPath();
    }

    public VisualM getAttached() {
        return attached;
    }

    /**
     * Makes the visual usable as the second side of a transition: it stands alone and covers the
     * whole transition.
     */
    public void prepareForTransition() {
        attached = null;
        setTimelineRange(0, 0);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Track the visual is drawn on.
     */
    public int getTrack() {
        return track;
    }

    public void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
        changeNotifier.notifyChanged(2L);
    }

    /**
     * Transparency in percent at the start and end of the visual, then the steady value; -1 keeps
     * the steady value for that end.
     */
    public void setTransparency(int begin, int end, int alpha) {
        this.alpha = Math.max(0, Math.min(100, alpha));
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param async apply the change on the engine's worker thread instead of at once
     */
    public void setEnabled(boolean enabled, boolean async) {
        setEnabled(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available && !isReleased();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }

    public void setCanvasDraw(boolean canvasDraw) {
        this.canvasDraw = canvasDraw;
    }

    public void setContentType(ContentType type) {
        contentType = type;
    }

    public void setClip(Rect rect, RectF show) {
        setRawClipBounds(rect);
    }

    /**
     * Part of the source that is shown, in source pixels.
     */
    public void setClipRect(Rect clip) {
        setRawClipBounds(clip);
    }

    /**
     * Part of the source that is shown, as fractions of the source size.
     */
    public void setClipRect(RectF clip) {
        if (clip == null || clip.isEmpty()) {
            setRawClipBounds(null);
            return;
        }
        final int w = Math.max(1, getWidth());
        final int h = Math.max(1, getHeight());
        final boolean relative = clip.right <= 1.0f && clip.bottom <= 1.0f;
        setRawClipBounds(relative ? new Rect((int) (clip.left * w), (int) (clip.top * h),
                (int) (clip.right * w), (int) (clip.bottom * h)) : new Rect((int) clip.left,
                (int) clip.top, (int) clip.right, (int) clip.bottom));
    }

    /**
     * The clip of the source, and the crop of the clipped picture.
     */
    public void setClipRect(Rect clip, Rect crop) {
        setRawClipBounds(clip);
        setCropRectInternal(crop);
    }

    public void setClipRects(Rect clip, Rect crop) {
        setClipRect(clip, crop);
    }

    public void setCropRect(Rect clip, Rect crop) {
        setClipRect(clip, crop);
    }

    private void setCropRectInternal(Rect crop) {
        if (crop == null) {
            cropRect.setEmpty();
        } else {
            cropRect.set(crop);
        }
    }

    /**
     * Where the visual is shown, in output pixels.
     */
    public void setShowRect(Rect rect) {
        if (rect == null) {
            showRect.setEmpty();
        } else {
            showRect.set(rect);
        }
        changeNotifier.notifyChanged(2L);
    }

    public Rect getShowRect() {
        return showRect;
    }

    /**
     * 0 none, 1 horizontal, 2 vertical, 3 both.
     */
    public void setFlipMode(int flipMode) {
        this.flipMode = flipMode;
    }

    /**
     * Angle the visual is shown at, in degrees.
     */
    public void setShowAngle(int angle) {
        showAngle = angle;
    }

    public int getShowAngle() {
        return showAngle;
    }

    /**
     * @param first true replaces the filters collected so far
     */
    public void addFilter(int id, EffectParams params, boolean first) {
        synchronized (pendingFilters) {
            if (first) {
                pendingFilters.clear();
            }
            pendingFilters.add(new FilterEntry(id, params));
        }
    }

    public void addFilter(int id, EffectParams params) {
        addFilter(id, params, false);
    }

    public void setFilter(int id, EffectParams params, boolean apply) {
        addFilter(id, params, true);
        if (apply) {
            applyFilters();
        }
    }

    /**
     * The collected filters replace the applied ones.
     */
    public void applyFilters() {
        synchronized (pendingFilters) {
            filters.clear();
            filters.addAll(pendingFilters);
        }
        changeNotifier.notifyChanged(5L);
    }

    /**
     * Drops the filters from the given position on.
     */
    public void clearFilters(int from) {
        synchronized (pendingFilters) {
            while (pendingFilters.size() > Math.max(0, from)) {
                pendingFilters.remove(pendingFilters.size() - 1);
            }
        }
        applyFilters();
    }

    public void addAnimation(int id, TimeRange range, boolean clear) {
        if (clear) {
            animations.clear();
        }
        animations.add(new AnimationEntry(id, range));
    }

    public void setKeyFrames(List<KeyFrame> keyFrames) {
        this.keyFrames = keyFrames == null ? null : new ArrayList<>(keyFrames);
        changeNotifier.notifyChanged(2L);
    }

    /**
     * Hands the settings made since the last commit to the timeline.
     */
    public void commit() {
        committed = true;
        changeNotifier.notifyChanged(3L);
    }

    @Override
    public void release() {
        synchronized (pendingFilters) {
            pendingFilters.clear();
        }
        filters.clear();
        animations.clear();
        keyFrames = null;
        attached = null;
        super.release();
    }

    private static final class FilterEntry {
        final int id;
        final EffectParams params;

        FilterEntry(int id, EffectParams params) {
            this.id = id;
            this.params = params;
        }
    }

    private static final class AnimationEntry {
        final int id;
        final TimeRange range;

        AnimationEntry(int id, TimeRange range) {
            this.id = id;
            this.range = range;
        }
    }

    public enum AnimationType {
        MOVE, ROTATE, SCALE, FADE
    }

    public enum ContentType {
        DYNAMIC, STATIC
    }

    public enum MotionType {
        NONE, MOVE, EXPAND
    }

    public enum ScaleMode {
        DYNAMIC, STATIC
    }

    /**
     * A time range in ms.
     */
    public static class TimeRange {
        private int start;
        private int end;
        private int duration;

        public TimeRange() {
        }

        public TimeRange(int start, int end) {
            setRange(start, end);
        }

        public void setRange(int start, int end) {
            this.start = start;
            this.end = end;
            duration = Math.max(0, end - start);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getDuration() {
            return duration;
        }
    }

    /**
     * Named values of an effect or filter, valid over a time range.
     */
    public static class EffectParams {
        protected final Map<String, Object> values = new LinkedHashMap<>();
        private int start;
        private int end;

        public EffectParams() {
        }

        public EffectParams setTimeRange(int start, int end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public EffectParams put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public EffectParams setValue(String key, float value) {
            return put(key, value);
        }

        public EffectParams setValue(String key, int value) {
            return put(key, value);
        }

        public Object get(String key) {
            return values.get(key);
        }
    }

    /**
     * Values of a filter.
     */
    public static class FilterParams extends EffectParams {
    }

    /**
     * Values of a mask or shape.
     */
    public static class Params extends EffectParams {
    }

    /**
     * Values that move from a start to an end value over the time range; also carries the area
     * the effect covers.
     */
    public static class Builder extends EffectParams {
        private final RectF rect = new RectF();

        public Builder() {
        }

        public Builder(RectF rect) {
            if (rect != null) {
                this.rect.set(rect);
            }
        }

        public Builder put(String key, Object from, Object to) {
            values.put(key, new Object[]{from, to});
            return this;
        }
    }

    /**
     * Where the visual is at a time: its show rectangle, its angle and its alpha.
     */
    public static class KeyFrame {
        public final int time;
        public final RectF bounds;
        public final float angle;
        private int alpha = 100;

        public KeyFrame(int time, RectF bounds, float angle) {
            this.time = time;
            this.bounds = bounds == null ? new RectF() : new RectF(bounds);
            this.angle = angle;
        }

        public KeyFrame setAlpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        public int getAlpha() {
            return alpha;
        }
    }
}
