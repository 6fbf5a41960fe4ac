package com.alvaza.internal.editor.modal;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A caption or sticker layer: one picture, or a sequence of frames, shown in a rectangle or a
 * quadrilateral that can move over time.
 */
public class SEO extends SubtitleSegment {
    private final List<Frame> frames = new ArrayList<>();
    private final List<Position> positions = new ArrayList<>();
    private final RectF showRect = new RectF();
    private final RectF clipRect = new RectF();
    private final RectF endRect = new RectF();
    private int frameEnd;
    private QuadPoints position;
    private int angle;
    private int endAngle;
    private final PointF angleCenter = new PointF(0.5f, 0.5f);
    private int alpha = 100;
    private int fadeIn;
    private int fadeOut;
    private int mode;
    private int duration;
    private boolean keyFrameMode;
    private boolean showByRect;
    private MotionType motionType = MotionType.NONE;
    private ExpandAnimation.Params motionParams;

    public SEO(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public SEO(String path, int width, int height) {
        this(width, height);
        if (path != null) {
            setMediaSource(path);
        }
    }

    public SEO(SEO other) {
        super(other);
        frames.addAll(other.frames);
        positions.addAll(other.positions);
        showRect.set(other.showRect);
        clipRect.set(other.clipRect);
        endRect.set(other.endRect);
        frameEnd = other.frameEnd;
        position = other.position;
        angle = other.angle;
        endAngle = other.endAngle;
        angleCenter.set(other.angleCenter);
        alpha = other.alpha;
        fadeIn = other.fadeIn;
        fadeOut = other.fadeOut;
        mode = other.mode;
        duration = other.duration;
        keyFrameMode = other.keyFrameMode;
        showByRect = other.showByRect;
        motionType = other.motionType;
        motionParams = other.motionParams;
    }

    @Override
    public Clip copy() {
        return new SEO(this);
    }

    @Override
    protected int getType() {
        return 7;
    }

    /**
     * Adds a frame shown from time ms (relative to the segment) on.
     */
    public void addFrame(long time, String path) {
        frames.add(new Frame(time, path));
    }

    /**
     * Length of one pass through the frames, in ms.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 0 plays the frames once, 1 repeats them, 2 holds the last one.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Opacity in percent.
     */
    public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(100, alpha));
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAngle(int angle) {
        this.angle = angle;
        this.endAngle = angle;
    }

    /**
     * Angle at the start and at the end of the segment.
     */
    public void setAngle(int angle, int endAngle) {
        this.angle = angle;
        this.endAngle = endAngle;
    }

    /**
     * Angle applied around the given centre (relative to the segment, 0..1).
     */
    public void setAngle(int angle, PointF center) {
        setAngle(angle);
        if (center != null) {
            angleCenter.set(center);
        }
    }

    public PointF getCenter() {
        return new PointF(angleCenter.x, angleCenter.y);
    }

    public int getAngle() {
        return angle;
    }

    public void setFade(int fadeIn, int fadeOut) {
        this.fadeIn = Math.max(0, fadeIn);
        this.fadeOut = Math.max(0, fadeOut);
    }

    public void setFadeTimes(int fadeIn, int fadeOut) {
        setFade(fadeIn, fadeOut);
    }

    public void setKeyFrameMode(boolean keyFrameMode) {
        this.keyFrameMode = keyFrameMode;
    }

    public void setShowByRect(boolean showByRect) {
        this.showByRect = showByRect;
    }

    public void setShowRect(RectF rect) {
        if (rect != null) {
            showRect.set(rect);
            endRect.set(rect);
        }
    }

    /**
     * Where the segment is shown, and which part of its picture.
     */
    public void setRect(RectF show, RectF clip) {
        setShowRect(show);
        if (clip != null) {
            clipRect.set(clip);
        }
    }

    /**
     * Show rectangle at the start and at the end of the segment.
     */
    public void setRects(RectF from, RectF to) {
        setShowRect(from);
        if (to != null) {
            endRect.set(to);
        }
    }

    /**
     * Time (relative to the segment) at which the last frame ends, in ms.
     */
    public void setFrameEnd(int time) {
        frameEnd = time;
    }

    public void setPosition(QuadPoints position) {
        this.position = position;
    }

    /**
     * A corner position reached at time ms with the given transparency (0 opaque).
     */
    public void addPosition(QuadPoints position, int time, int transparency) {
        positions.add(new Position(position, time, transparency));
    }

    public void setAnimation(MotionType type) {
        setAnimation(type, null);
    }

    public void setAnimation(MotionType type, ExpandAnimation.Params params) {
        motionType = type == null ? MotionType.NONE : type;
        motionParams = params;
    }

    public void setTimeRange(int start, int end) {
        setTimelineRange(start, end);
    }

    public int getStartTime() {
        return getTimelineStart();
    }

    public int getEndTime() {
        return getTimelineEnd();
    }

    /**
     * Takes the filters and settings made so far into use.
     */
    public void apply() {
        applyFilters();
        commit();
    }

    @Override
    public void release() {
        frames.clear();
        positions.clear();
        super.release();
    }

    private static final class Frame {
        final long time;
        final String path;

        Frame(long time, String path) {
            this.time = time;
            this.path = path;
        }
    }

    private static final class Position {
        final QuadPoints points;
        final int time;
        final int transparency;

        Position(QuadPoints points, int time, int transparency) {
            this.points = points;
            this.time = time;
            this.transparency = transparency;
        }
    }
}
