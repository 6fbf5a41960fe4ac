package com.dalrivio.publik.ui.edit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;

import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.listener.DismissListener;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.ToggleListener;
import com.dalrivio.publik.model.CacheEntry;
import com.dalrivio.publik.model.FrameLoadTask;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.extrangseekbar.RangSeekBarBase;
import com.dalrivio.publik.utils.BitmapLoader;
import com.dalrivio.publik.utils.DisplayConfig;
import com.dalrivio.publik.utils.FrameExtractor;
import com.dalrivio.publik.utils.FrameLoadQueue;
import com.dalrivio.publik.utils.PlaybackConfig;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.cache.BitmapCache;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every sub and thumbnail x is drawn shifted right by getSelectedBmpWidth, so the left handle has
 * room before the first frame; trackSize[0] includes that margin on both sides.
 */
public class ThumbNailLines extends RangSeekBarBase {

    /**
     * onDragStart is called on every move event of a pending whole-sub drag until the long press
     * fires, so it can arrive many times in one gesture.
     */
    public interface MoveThumbLineListener {
        void onDragStart();
    }

    /**
     * pressedThumb takes this value for the left handle, Point_X_2 for the right handle, and 0 for
     * a touch on neither handle, which moveSub treats as a drag of the whole body.
     */
    private static final int Point_X_1 = 1;
    private static final int Point_X_2 = 2;

    /**
     * Obtained lazily only when needOverall is set; finishDrag reads its velocity for a fling and
     * then recycles it, and onDetachedFromWindow recycles any leftover one.
     */
    private VelocityTracker velocityTracker;
    private SubInfo hoverSub;
    /**
     * setProgress always stores progress but records lastProgress only when it redraws, so the gap
     * between the two decides when the next redraw happens.
     */
    private int progress;
    private int lastProgress;
    private SubInfo currentSub;
    private ValueAnimator fadeAnimator;
    private int trackHeight;
    /**
     * Must be set through setScrollView before editing touches arrive: the down handler calls
     * fling(0) on it, and both auto-scroll methods read and scroll it without a null check.
     */
    private TimelineHorizontalScrollView scrollView;
    private SubtitleThumbNailListener subtitleListener;
    private MoveThumbLineListener moveListener;
    /**
     * When set, drawVideoFrames draws only a window of thumbnails around callBack.getIndex()
     * instead of the whole scene.
     */
    private IndexProvider callBack;
    /**
     * View-local coordinates of the tracked pointer, set on ACTION_DOWN and moved forward only by
     * the long-press move, so every other move measures offsetX from the down point.
     */
    private float lastX;
    private float lastY;
    // raw x of the last handled touch event
    private float downRawX;
    /**
     * Index of pointerId in the current event; findPointerIndex gives a negative value once that
     * pointer has left, and the move handler then returns false.
     */
    private int pointerIndex;
    private String TAG = "ThumbNailLines";
    /**
     * Set once the finger travels 50 px or more before a long press; from then on the gesture only
     * scrolls the parent and onLongPress refuses to set longPressed.
     */
    private boolean scrollMode = false;
    private boolean isAudio = false;
    private boolean showCurrent = false;
    private Rect trackRect = new Rect();
    private Rect labelRect = new Rect();
    private int pressedThumb = 0;
    private boolean canTouch = false;
    /**
     * True while a handle is being dragged; onTouchEvent returns it, so the view keeps receiving
     * the gesture only during such a drag.
     */
    private boolean thumbDragging = false;
    /**
     * Handles are only drawn and hit-tested while this is true; with it false, touches on the
     * selected sub can only move the whole body.
     */
    private boolean moveEnabled = false;
    private int pointerId = 255;
    private boolean longPressed = false;
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint bgPaint = new Paint();
    private Paint smallTextPaint = new Paint();
    private Paint timeTextPaint = new Paint();
    private Paint maskPaint = new Paint();
    private Paint bitmapPaint = new Paint();
    /**
     * Both handle rects are recomputed in drawCurrentSub, so hitTestThumb uses the positions from
     * the most recent draw.
     */
    private Rect leftHandleRect = new Rect();
    private Rect rightHandleRect = new Rect();
    /**
     * Both stay -1 until updateHeaderBounds runs from layoutTrack or layoutTrackInto; getMaxRight
     * and findLeftBound read them.
     */
    private int lastPx = -1;
    private int headerPx = -1;
    /**
     * Bottom edge of each sub bar in onDraw and the vertical inset of trackRect; setIsAudio
     * assigns 10 for both kinds of track.
     */
    private int topMargin = 10;
    /**
     * Holds the time bubble drawn above a long-pressed handle; its top is negative, so it sits
     * above the view's own top edge.
     */
    private Rect tipRect = new Rect();
    /**
     * Enables velocity tracking, the long press on the selected sub, and the whole-sub drag; with
     * it false, touches inside the sub body fall through to scrolling.
     */
    private boolean needOverall = false;
    private boolean showMask = true;
    private Rect segmentRect = new Rect();
    private Rect hoverRect = new Rect();
    /**
     * Track length in ms; layoutTrack raises it to at least minStep, so the px/time divisions
     * never divide by zero.
     */
    private int totalDuration = 1000;
    private boolean animEnabled = true;
    /**
     * When true, subs may overlap: drag limits use getMaxRight or a fixed left bound instead of
     * the neighbouring subs.
     */
    private boolean repeatEnabled = false;
    /**
     * Each entry keeps start and end in px measured from the same origin as timeToX, plus its
     * timeline in ms; onDraw adds the handle width when painting.
     */
    private ArrayList<SubInfo> subs = new ArrayList<>();
    private List<Scene> scenes = new ArrayList<>();
    private final int minStep = 100;
    /**
     * Shared by both thumbnail drawers; only left and right change, and after a scene is drawn
     * onDraw reads thumbRect.right as the start of that scene's tail fill.
     */
    private RectF thumbRect = new RectF();
    private boolean exMode = false;
    /**
     * Rebuilt by setScene for each scene during onDraw, so it describes whichever scene was set
     * last; drawImageFrames reads index 0 and drawVideoFrames reads its size and last entry.
     */
    private ArrayList<Integer> frameTimes = new ArrayList<>();
    private int animOffset = 0;
    /**
     * Runs from 0 to 1 while fadeAnimator plays; drawCurrentSub turns it into the vertical slide
     * offset animOffset.
     */
    private float animFraction = 0;
    private boolean animReverse = false;
    /**
     * Playback time in ms compared against each sub's timeline in onDraw; set by setDuration and
     * setBelongId and reset to 0 by releaseBitmaps.
     */
    private int currentTime = 0;
    /**
     * On the first move of a gesture moveSub stores in offestorginX the gap between the finger and
     * the edge being dragged, so the edge keeps that gap instead of jumping under the finger.
     */
    private boolean firstMove = true;
    private int offestorginX = 0;
    /**
     * Raw screen x used by the auto-scroll methods: the finger's raw x during a handle drag, or 0
     * or screenWidth during a long-press move near an edge.
     */
    private int scrollOffset = 0;
    private boolean canFastMove = true;
    private boolean autoScrolling = false;
    /**
     * Set while an auto-scroll chain is posted, so later move events do not start a second chain;
     * cleared when the chain ends.
     */
    private boolean scrollScheduled = false;
    /**
     * Between -1 and 0 in the left 20% of the screen and between 0 and 1 in the right 20%; each
     * auto-scroll step moves 60 * scrollSpeed px, e.g. a raw x of 108 on a 1080 px screen gives
     * -0.5, or -30 px per frame.
     */
    private float scrollSpeed = 0;
    /**
     * Set on ACTION_DOWN inside the selected sub's body when needOverall is on; the move handler
     * then waits for a long press or switches to scrolling, and finishDrag clears it.
     */
    private boolean dragPending = false;
    /**
     * Direction of the last non-zero scroll offset; finishDrag takes the absolute velocity and
     * uses this flag for the fling sign.
     */
    private boolean flingRight = false;
    private final int autoScrollStep = 60;
    private boolean canLongPress = false;
    private boolean movable = true;
    private ArrayList<Integer> highlightedIds = new ArrayList<>();
    private boolean isEffect = false;
    /**
     * [0] is the track width in px including a handle width on each side, [1] the track height;
     * every px/time conversion divides by [0] minus both handle widths.
     */
    private int[] trackSize = new int[2];
    /**
     * Time of the thumbnail for a trailing partial segment, placed 30% of a segment before the
     * end, e.g. 2200 ms for a 2500 ms track with 1000 ms segments.
     */
    private int lastFramePos = -1;
    /**
     * Number of exMode thumbnails: one per whole segment plus one when a partial segment remains.
     */
    private int frameCount = 0;
    private int visibleFrames = 2;
    private int segmentCount = 40;
    private int segmentDuration = 100;
    private boolean useExFlag = false;
    private final int msgInvalidate = 6;
    private final int msgAutoScrollLeft = 7;
    private final int msgAutoScrollRight = 8;
    private final int msgReloadThumbs = 9;
    /**
     * Runs on the main looper, so frame loads finishing elsewhere only post msgInvalidate and the
     * invalidate happens on the UI thread; the auto-scroll steps and thumbnail reloads are
     * scheduled through it too.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgInvalidate:
                    invalidate();
                    break;
                case msgAutoScrollLeft:
                    autoScrollLeft();
                    break;
                case msgAutoScrollRight:
                    autoScrollRight();
                    break;
                case msgReloadThumbs:
                    onTimeChanged(0, 0, 4);
                    break;
                default:
                    break;
            }
        }

    };
    private Context context;
    // the screen width
    private final int displayWidth;
    /**
     * Milliseconds of media shown by one thumbnail; onDraw reads it again from DisplayConfig on
     * every draw.
     */
    private int frameWidth;
    private int frameW;
    private int frameH;
    /**
     * Number of whole thumbnails across the screen; both operands are ints, so the division
     * truncates before Math.ceil, e.g. 1080 / 100 gives 10.
     */
    private final int visibleCount;
    /**
     * Its width is getSelectedBmpWidth, the side margin used by every px calculation, so it must
     * stay loaded while the view lays out or draws.
     */
    private Bitmap handleBmp;
    private final int strokeWidth;
    private Bitmap placeholderBmp;
    private Bitmap leftHandlePressed;
    private Bitmap rightHandlePressed;
    private Bitmap leftHandleAlt;
    private Bitmap leftHandle;
    private Bitmap rightHandle;
    private int textHeight;
    private Drawable durationBg;
    private int durationBgWidth;
    private int durationBgHeight;
    private float screenWidth;
    private DrawFilter drawFilter;
    private GestureDetector gestureDetector;

    public ThumbNailLines(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbNailLines(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        frameWidth = TimeUtils.toMs(DisplayConfig.frameDuration);
        frameW = DisplayConfig.thumbWidth;
        frameH = DisplayConfig.thumbHeight;
        visibleCount = (int) Math.ceil(displayWidth / frameW);
        handleBmp = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ve_hand_right);
        padding = 0;
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Top and bottom are fixed at 0 and frameH here; the drawers only move left and right.
        thumbRect.set(0, 0, 0, frameH);
        // 选中框内的颜色
        fillPaint.setColor(getResources().getColor(
                R.color.vepub_main_orange_transparent_66));
        fillPaint.setAntiAlias(true);
        strokeWidth = 6;
        initStrokePaint();

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimensionPixelSize(
                R.dimen.text_size_14));

        smallTextPaint.setColor(Color.WHITE);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(getResources().getDimensionPixelSize(
                R.dimen.text_size_12));
        Bitmap copy = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_placeholder);
        // Scales the placeholder so its width equals frameW while keeping its aspect ratio.
        float scale = (float) (1f * frameW / copy.getWidth());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        placeholderBmp = Bitmap.createBitmap(copy, 0, 0, copy.getWidth(), copy.getHeight(), matrix, false);
        // Bitmap.createBitmap may return its source when nothing changes, so the source is
        // recycled only when a different bitmap came back.
        if (placeholderBmp != copy && !copy.isRecycled()) {
            copy.recycle();
        }

        leftHandlePressed = BitmapFactory.decodeResource(getResources(),
                R.drawable.vepub_ve_hand_left);
        rightHandlePressed = BitmapFactory.decodeResource(getResources(),
                R.drawable.vepub_ve_hand_right);
        leftHandleAlt = BitmapFactory.decodeResource(getResources(),
                R.drawable.vepub_ve_hand_left);
        leftHandle = BitmapFactory.decodeResource(getResources(),
                R.drawable.vepub_ve_hand_left);
        rightHandle = BitmapFactory.decodeResource(getResources(),
                R.drawable.vepub_ve_hand_right);

        bgPaint.setColor(Color.BLACK);
        bgPaint.setAntiAlias(true);

        textHeight = (int) getTextHeight(smallTextPaint);

        setCantouch(true);
        durationBg = getResources().getDrawable(
                R.drawable.vepub_edit_duration_bg_white);
        // Sizes the time bubble from one dimension in a fixed 52:84 ratio, with text at 18/52 of
        // it; a 52 px dimension gives an 84 x 52 bubble and 18 px text.
        durationBgHeight = (int) (getResources().getDimensionPixelSize(
                R.dimen.preview_intercept_margintop) / 52.0 * 52);
        durationBgWidth = (int) (getResources().getDimensionPixelSize(
                R.dimen.preview_intercept_margintop) / 52.0 * 84);
        timeTextPaint.setColor(Color.BLACK);
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextSize((int) (getResources().getDimensionPixelSize(
                R.dimen.preview_intercept_margintop) / 52.0 * 18));
        screenWidth = CoreUtils.getMetrics().widthPixels + 0.0f;
        // Set on each canvas in onDraw so scaled thumbnails are drawn with anti-aliasing and
        // bitmap filtering.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        // Feeds LongPressGestureListener, whose onLongPress is the only place that sets
        // longPressed to true.
        gestureDetector = new GestureDetector(context,
                new LongPressGestureListener());
    }

    /**
     * Scales a time onto the track without its handles, e.g. a 1000 px thumb width, a 10000 ms
     * total and 2500 ms give 250 px; timeToX adds the padding on top.
     */
    private int timeToPx(long time) {
        return (int) (getThumbWidth() * time / totalDuration);
    }

    /**
     * Draws the thumbnails of a picture scene.
     */
    private Bitmap drawImageFrames(Canvas canvas, MediaObject mediaObject,
                                   int duration, int scrollX, int sceneIndex, int thumbWidthPx) {
        if (mediaObject == null) {
            Log.e(TAG,
                    "drawImage ==>mediaObject is  null");
            return null;
        }
        // Starts one handle width in and grows by frameW per thumbnail, so the first thumbnail
        // sits just right of the left handle.
        int padding = getSelectedBmpWidth();
        // range holds the scene's start and end in ms; videoDurationPx is the px of the scene end,
        // handle included, and no thumbnail may extend past it.
        int[] range = getSceneRange(sceneIndex);
        int videoDurationPx = durationToPx(range[1]) + getSelectedBmpWidth();

        // Px of the scene's start on the thumbnail strip; each thumbnail lands at this offset plus
        // the running padding.
        int timeOffset = (int) (thumbWidthPx * ((float) range[0] / totalDuration));
        int offetPx = (int) (thumbWidthPx * ((float) range[1] / totalDuration));
        // Upper bound on the thumbnail count, computed from the scene end and rounded up when the
        // scene width is not a whole number of frames; the break at videoDurationPx is what
        // actually stops the loop.
        int size = offetPx / frameW;
        if (((offetPx - timeOffset) % frameW) != 0) {
            size += 1;
        }
        // setScene leaves a single entry (100 ms) in frameTimes for an image, so every thumbnail
        // of the scene shows the same bitmap.
        int hTime = frameTimes.get(0);
        Bitmap bitmap = getFrameBitmap(mediaObject, hTime);
        if (bitmap == null) {
            // A missing image is queued at priority 10 and the placeholder stands in until the
            // handler redraws with the cached bitmap.
            loadFrame(mediaObject, hTime, duration,
                    10);
            bitmap = placeholderBmp;
        }
        Bitmap drawn = null;
        for (int position = 0; position < size && frameTimes.size() > 0; position++) {
            int firstPx = timeOffset + padding;
            if (firstPx >= videoDurationPx) {
                break;
            }

            thumbRect.left = firstPx;
            thumbRect.right = thumbRect.left + frameW;
            if (thumbRect.right > videoDurationPx) {
                thumbRect.right = videoDurationPx;
            }

            // Draws only thumbnails whose centre lies within one screen width of the scroll
            // position, e.g. with scrollX 2000 and a 1080 px display, centres from 921 to 3079 px;
            // the loop still walks the rest to advance padding.
            boolean canDraw = (Math.abs(scrollX - thumbRect.centerX()) < displayWidth);
            if (null != bitmap) {
                if (canDraw) {
                    canvas.drawBitmap(bitmap, null, thumbRect, this.bitmapPaint);
                }
                // The bitmap is returned even when nothing was drawn on screen, so onDraw can fill
                // the scene's tail with it.
                drawn = bitmap;
            }
            padding += frameW;
        }
        return drawn;
    }

    /**
     * Draws the thumbnails of a video scene; returns null when the visible window was passed.
     */
    private Bitmap drawVideoFrames(Canvas canvas, MediaObject mediaObject,
                                   int shotDuration, int duration, int scrollX, int sceneIndex, int thumbWidthPx) {
        if (null == mediaObject) {
            Log.e(TAG, "drawVideoImage:  mediaobject is null");
            return null;
        }
        // 视频的裁剪起始时间
        int trimStartTime = TimeUtils.toMs(mediaObject.getTrimStart());
        // maxcount is the last index of frameTimes; it supplies the time of the final sample when
        // a thumbnail falls in the last second.
        int intrinsicDuration = TimeUtils.toMs(mediaObject.getIntrinsicDuration());
        int[] range = getSceneRange(sceneIndex);
        int videoDurationPx = durationToPx(range[1]) + getSelectedBmpWidth();
        int maxcount = frameTimes.size() - 1;
        int trimEndTime = MiscUtils.s2ms(mediaObject.getTrimEnd());
        int padding = getSelectedBmpWidth();
        int timeOffset = (int) (thumbWidthPx * ((float) range[0] / totalDuration));
        // Source milliseconds covered by one thumbnail after speed, e.g. frameWidth 1000 at speed
        // 2 gives 2000 ms per thumbnail.
        int sTime = (int) (frameWidth * mediaObject.getSpeed());
        float speed = mediaObject.getSpeed();
        // Thumbnail count for the scene: with 30 frame times, speed 1 and one-second segments it
        // is 30; at speed 2 it is 15.
        int size = (int) ((frameTimes.size() / speed) / PlaybackConfig.segmentSeconds);

        int position;
        int end;
        // With an IndexProvider the loop starts one screen of thumbnails before the provider's
        // index and runs for three screens, e.g. index 20000, duration 0, frameWidth 1000 and
        // visibleCount 10 start at position 10 plus the trim offset and end 30 later.
        if (null != callBack) {
            // 只取当前位置前后各一屏
            position = Math.max(0, (callBack.getIndex() - duration) / frameWidth - visibleCount * 1)
                    + trimStartTime / frameWidth;
            // Moves padding forward by the skipped thumbnails so the first drawn one still lands
            // at its true px.
            padding += (position - trimStartTime / frameWidth) * frameW;
            end = visibleCount * 3 + position;
        } else {
            end = size;
            position = 0;
        }

        Bitmap bitmap = null;
        for (; position < size && position < end; position++) {
            // 100ms 的补偿
            int hTime = roundToHundred((position * sTime) + 100);
            // Times outside the trim window are skipped without advancing padding, so the
            // trimmed-in part starts at the scene's left edge.
            if (trimStartTime <= hTime && hTime <= trimEndTime) {
                if (intrinsicDuration - hTime < 1000) {
                    // 剩余1s内时，直接取帧序列的最后一帧
                    hTime = frameTimes.get(maxcount);
                }
                int firstPx = timeOffset + padding;
                if (firstPx >= videoDurationPx) {
                    Log.e(TAG, "drawVideoImage: " + firstPx + " >" + videoDurationPx + " >" + position + "/" + size);
                    break;
                }
                thumbRect.left = firstPx;
                thumbRect.right = thumbRect.left + frameW;
                if (thumbRect.right > videoDurationPx) {
                    thumbRect.right = videoDurationPx;
                }
                Bitmap frame = getFrameBitmap(mediaObject, hTime);
                // The first position is always drawn so the scene's start is covered even when it
                // lies outside the scroll window.
                boolean canDraw = Math.abs(scrollX - thumbRect.centerX()) < displayWidth || position == 0;
                if (null == frame) {
                    // Thumbnails near the screen are queued at priority 10 and distant ones at 1,
                    // so visible frames are extracted first.
                    if (canDraw) {
                        loadFrame(mediaObject, hTime, shotDuration, 10);
                    } else {
                        loadFrame(mediaObject, hTime, shotDuration, 1);
                    }
                    // fall back to the first frame
                    frame = getFrameBitmap(mediaObject, roundToHundred(100));
                    if (null == frame || frame.isRecycled()) {
                        frame = placeholderBmp;
                    }
                }

                if (null != frame) {
                    if (canDraw) {
                        canvas.drawBitmap(frame, null, thumbRect, bitmapPaint);
                    }
                    bitmap = frame;
                }
                padding += frameW;
            }
        }
        // Returns null when the window end stopped the loop, which makes onDraw skip the tail
        // fill; otherwise it returns the last bitmap handled.
        if (position >= end) {
            return null;
        } else {
            return bitmap;
        }
    }

    private Bitmap getFrameBitmap(MediaObject mediaObject, Integer sTime) {
        return getCachedBitmap(getFrameKey(mediaObject, sTime.intValue()));
    }

    private Bitmap getCachedBitmap(String key) {
        return BitmapCache.getInstance().getBitmap(key);
    }

    /**
     * Keys combine media path and time, e.g. a path followed by 3100; exMode passes null media, so
     * its keys depend on the time alone.
     */
    private String getFrameKey(MediaObject mediaObject, int time) {
        return MD5.getMD5(new StringBuilder()
                .append(mediaObject != null ? mediaObject.getMediaPath() : "null").append(time)
                .toString());
    }

    /**
     * Only when moves are enabled can a handle be hit; thumbDragging then starts true exactly when
     * one was.
     */
    private void updatePressedThumb(float x, float y) {
        pressedThumb = 0;
        if (moveEnabled) {
            pressedThumb = hitTestThumb(x, y);
        }
        thumbDragging = moveEnabled && pressedThumb != 0;
    }

    private void drawCurrentTime(Canvas canvas, int offstartX) {
        // Callers pass the handle's left edge plus its width, so subtracting the width gives the
        // handle's own x; times below 0 are clamped to 0.
        String dragText = TimeFormatter.format(Math.max(0,
                xToTime(offstartX - leftHandle.getWidth())), true, true);

        int len = (int) timeTextPaint.measureText(dragText);

        // Centres the text horizontally in tipRect and puts its baseline at the rect's vertical
        // middle.
        canvas.drawText(
                dragText,
                tipRect.left + tipRect.width() / 2f - len / 2f,
                tipRect.top + tipRect.height() / 2f,
                timeTextPaint);
    }

    /**
     * Queues the extraction of a thumbnail unless it is cached or already queued.
     */
    private void loadFrame(final MediaObject mediaObject, final int hTime,
                           int timeOffset, final int size) {
        final String key = getFrameKey(mediaObject, hTime);
        Bitmap bitmap = getCachedBitmap(key);
        // A live cached bitmap means nothing is queued; a recycled one counts as missing.
        boolean exist = null != bitmap && !bitmap.isRecycled();
        if (exist) {
            return;
        }
        // A task already in flight only gets its priority updated, so repeated draws of the same
        // frame never queue duplicates.
        CacheEntry cacheEntry = BitmapCache.getInstance().getEntry(key);
        if (null != cacheEntry && cacheEntry.loading) {
            if (cacheEntry.getTask() instanceof FrameLoadTask) {
                FrameLoadTask task = (FrameLoadTask) cacheEntry.getTask();
                task.setPriority(size);
            }
            return;
        }
        // Registered as loading before the task is submitted, so any call in the meantime takes
        // the in-flight branch.
        CacheEntry newEntry = new CacheEntry(null);
        newEntry.setLoading(true);
        // The extraction time is the sample time plus timeOffset, which onDraw passes as the sum
        // of earlier scenes' intrinsic durations.
        final int fsTime = hTime + timeOffset;
        FrameLoadTask task = new FrameLoadTask(size, fsTime,
                new ToggleListener() {

                    @Override
                    public void onToggle() {
                        Bitmap bitmap;
                        boolean loaded;
                        // Decodable images are read from the file at thumbnail size; anything else
                        // is extracted at fsTime into a new frameW x frameH ARGB bitmap.
                        if (mediaObject != null && TimeUtils.isDecodableImage(mediaObject)) {
                            bitmap = BitmapLoader.decodeBitmap(
                                    getContext(),
                                    mediaObject.getMediaPath(), frameW,
                                    frameH);
                            loaded = bitmap != null;
                        } else {
                            bitmap = Bitmap.createBitmap(frameW, frameH,
                                    Bitmap.Config.ARGB_8888);
                            loaded = FrameExtractor.getInstance().extractFrame(getContext(),
                                    fsTime, bitmap, useExFlag);
                        }
                        if (loaded) {
                            // Fading is requested for scene thumbnails but not for exMode ones.
                            cacheBitmap(key, bitmap, !exMode);
                            handler.sendEmptyMessage(msgInvalidate);
                        } else {
                            // 失败也保存缓存
                            CacheEntry cacheEntry = new CacheEntry(null);
                            cacheEntry.setLoading(false);
                            BitmapCache.getInstance().putEntry(key, cacheEntry);
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    }

                });
        newEntry.setTask(task);
        BitmapCache.getInstance().putEntry(key, newEntry);
        FrameLoadQueue.getInstance().submit(task);
    }

    /**
     * Draws the text of a sub, on two lines when it does not fit its width.
     */
    private void drawSubtitle(SubInfo info, Canvas canvas) {
        // Text is only drawn for non-audio tracks, at 14 px when it fits the sub's width and at 12
        // px on two lines otherwise.
        if (!isAudio) {
            textPaint.setTextSize(getResources().getDimensionPixelSize(
                    R.dimen.text_size_14));
            int textWidth = (int) textPaint.measureText(info.getStr());
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // cutwidth is the sub's width in px, the space the text has to fit.
            int cutwidth = info.getEnd() - info.getStart();
            if (textWidth > cutwidth) {// 两行
                textPaint.setTextSize(getResources().getDimensionPixelSize(
                        R.dimen.text_size_12));
                textWidth = (int) textPaint.measureText(info.getStr());
                String text = info.getStr();
                if (cutwidth * 2 < textWidth) {// 文字太长，截断
                    int maxWidth = (int) textPaint.measureText("串");
                    // Estimates how many characters fit on two lines from the width of one wide
                    // glyph, e.g. a 100 px sub and a 12 px glyph keep 200 / 12 = 16 characters.
                    int length = (int) (cutwidth * 2) / maxWidth;
                    try {
                        if (length > text.length()) {
                            length = text.length() - 1;
                        }
                        text = text.substring(0, length);
                    } catch (Exception e) {
                        e.printStackTrace();
                        text = info.getStr();
                    }

                }
                // The text is split at half its length and the second line takes the rest, e.g. 7
                // characters give lines of 3 and 4.
                int off = text.length() / 2;
                for (int i = 0; i < 2; i++) {
                    String sub;
                    if (i == 1) {
                        sub = text.substring(i * off);
                    } else {
                        sub = text.substring(i * off, (i + 1) * off);
                    }
                    int center = info.getRect().centerX();
                    int start = center - ((int) textPaint.measureText(sub)) / 2;
                    start += getSelectedBmpWidth();
                    // Baselines sit near one third and two thirds of the track height and move
                    // with animOffset during the slide animation.
                    int y = (int) (trackHeight * (i + 1) / 3 + Math
                            .abs(fontMetrics.ascent) / 2)
                            - (int) Math.abs(fontMetrics.descent)
                            + animOffset;
                    canvas.drawText(sub, start, y, textPaint);
                }
            } else {// 单行
                // A single line is centred in the sub's width and shifted right by the handle
                // margin.
                int start = info.getStart() + (cutwidth - textWidth) / 2;
                start += getSelectedBmpWidth();
                int y = (int) (trackHeight / 2 + 0 + Math
                        .abs(fontMetrics.ascent) / 2)
                        - (int) Math.abs(fontMetrics.descent) / 2 + animOffset;
                canvas.drawText(info.getStr(), start, y, textPaint);
            }
        }
    }

    private void cacheBitmap(String key, Bitmap bitmap, boolean fade) {
        BitmapCache.getInstance().putBitmap(key, bitmap, fade);
    }

    /**
     * Hands the scene list to FrameExtractor; the listener fires when loading is dismissed.
     */
    private void loadScenes(List<Scene> scenes, DismissListener listener) {
        FrameExtractor.getInstance().loadScenes(context, scenes, listener);
    }

    /**
     * Moves the current sub or one of its edges to the given position.
     */
    private boolean moveSub(float dx, int offsetscrollx) {
        // offsetscrollx is the finger's track x and dx only gives the direction of a body drag;
        // the return value becomes thumbDragging and is true for pressedThumb 0, 1 or 2 and when
        // nothing is selected.
        if (null == currentSub) {
            return true;
        }
        if (Point_X_1 == pressedThumb) {// 左侧
            if (firstMove) {
                // 第一次需要记录差值；
                offestorginX = currentSub.getStart() - offsetscrollx;
                firstMove = false;
            }
            offsetscrollx += offestorginX;
            // Moving the start left is bounded by the end of the closest sub to the left, or by
            // the padding when overlaps are allowed.
            if (offsetscrollx < currentSub.getStart()) {
                int padding = this.padding;
                firstMove = false;
                if (!repeatEnabled) {
                    padding = findLeftBound(false, currentSub.getEnd());
                }
                if (offsetscrollx < padding) {
                    // A sub already shorter than the minimum keeps its start instead of snapping
                    // to the bound.
                    if (currentSub.getEnd() - currentSub.getStart() < getMin()) {
                        offsetscrollx = currentSub.getStart();
                    } else {
                        offsetscrollx = padding;
                    }
                }
                // 更新subs
                int posinsubs = indexOfSubId(currentSub.getId());
                SubInfo info = getSubAt(posinsubs);
                if (info != null) {
                    info.setStart(offsetscrollx);
                    info.setTimeLine(pxToTime(offsetscrollx), info.getTimelineTo());
                    subs.set(posinsubs, info);
                    currentSub.setStart(offsetscrollx);
                    currentSub.setTimeLine(pxToTime(offsetscrollx), currentSub.getTimelineTo());
                }
            } else if (offsetscrollx > currentSub.getStart()) { // 右移
                // touchStart is the furthest right the start may go while leaving getMin() px,
                // e.g. an end of 500 and a 30 px minimum allow a start of 470.
                int touchStart = currentSub.getEnd() - getMin();
                if (currentSub.getStart() > touchStart) {
                    return true;
                }
                if (offsetscrollx > touchStart) {
                    offsetscrollx = touchStart;
                }
                // 更新subs
                int pos = indexOfSubId(currentSub.getId());
                SubInfo info = getSubAt(pos);
                if (info != null) {
                    info.setStart(offsetscrollx);
                    info.setTimeLine(pxToTime(offsetscrollx), info.getTimelineTo());
                    subs.set(pos, info);
                    currentSub.setStart(offsetscrollx);
                    currentSub.setTimeLine(pxToTime(offsetscrollx), currentSub.getTimelineTo());
                }
            }
            return true;
        } else if (Point_X_2 == pressedThumb) {
            if (firstMove) {
                // 第一次需要记录差值；
                offestorginX = offsetscrollx - currentSub.getEnd();
                firstMove = false;
            }
            offsetscrollx -= offestorginX;
            if (offsetscrollx > currentSub.getEnd()) { // 右移
                // Growing to the right stops at the start of the next sub after this one, or at
                // getMaxRight when overlaps are allowed.
                int offsetDragX = currentSub.getStart();
                int rightbounds;
                if (repeatEnabled) {
                    rightbounds = getMaxRight();
                } else {
                    rightbounds = nextSubStart(offsetDragX);
                }
                int touchEnd;
                // The clamp only applies when the bound lies right of the start; otherwise the
                // finger's x is used unchanged.
                if (rightbounds > currentSub.getStart()) {
                    touchEnd = Math.min(rightbounds, offsetscrollx);
                    offsetscrollx = touchEnd;
                }
                int pos = indexOfSubId(currentSub.getId());
                SubInfo info = getSubAt(pos);
                if (info != null) {
                    info.setEnd(offsetscrollx);
                    info.setTimeLine(info.getTimelinefrom(), pxToTime(offsetscrollx));
                    subs.set(pos, info);
                    currentSub.setEnd(offsetscrollx);
                    currentSub.setTimeLine(currentSub.getTimelinefrom(), pxToTime(offsetscrollx));
                }
            } else if (offsetscrollx < currentSub.getEnd()) { // 左移,最短时限制
                int touchEnd = currentSub.getStart();
                // Shrinking stops getMin() px after the start; a sub already below that length is
                // left untouched.
                if (currentSub.getEnd() - touchEnd < getMin()) {
                    return true;
                }
                int pos = indexOfSubId(currentSub.getId());
                SubInfo info = getSubAt(pos);
                if (info != null) {
                    if (offsetscrollx < touchEnd + getMin()) {
                        offsetscrollx = touchEnd + getMin();
                    }
                    info.setEnd(offsetscrollx);
                    info.setTimeLine(info.getTimelinefrom(), pxToTime(offsetscrollx));
                    subs.set(pos, info);
                    currentSub.setEnd(offsetscrollx);
                    currentSub.setTimeLine(currentSub.getTimelinefrom(), pxToTime(offsetscrollx));
                }
            }
            return true;
        } else if (pressedThumb == 0) {// 拖动
            // A body drag to the right anchors on the end: the new end follows the finger within
            // the right bound and the start is recomputed so the length stays fixed.
            if (dx > 0) {
                if (firstMove) {
                    // 第一次需要记录差值；
                    offestorginX = offsetscrollx - currentSub.getEnd();
                    firstMove = false;
                }
                offsetscrollx -= offestorginX;
                // 拖动向右移动
                int touchEnd;
                int time = currentSub.getStart();
                int rightbounds;
                if (repeatEnabled) {
                    rightbounds = getMaxRight();
                } else {
                    rightbounds = nextSubStart(time);
                }
                if (rightbounds > currentSub.getStart()) {
                    touchEnd = Math.min(rightbounds, offsetscrollx);
                    offsetscrollx = touchEnd;
                }
                int pos = indexOfSubId(currentSub.getId());
                SubInfo info = getSubAt(pos);
                if (info != null) {
                    int len = info.getEnd() - info.getStart();
                    info.setEnd(offsetscrollx);
                    // E.g. a 100 px long sub whose end moves to 600 gets its start at 500.
                    int small = (offsetscrollx) - len;
                    info.setStart(small);
                    info.setTimeLine(pxToTime(info.getStart()), pxToTime(info.getEnd()));
                    subs.set(pos, info);
                    currentSub.setEnd(offsetscrollx);
                    currentSub.setStart(small);
                    currentSub.setTimeLine(pxToTime(currentSub.getStart()), pxToTime(currentSub.getEnd()));
                }
            } else if (dx < 0) {// 左移
                if (firstMove) {
                    // 第一次需要记录差值；
                    offestorginX = currentSub.getStart() - offsetscrollx;
                    firstMove = false;
                }
                offsetscrollx += offestorginX;
                // With overlaps allowed the left bound is a fixed 50 px; otherwise it is the end
                // of the closest sub to the left.
                int leftbounds = 50;
                if (!repeatEnabled) {
                    leftbounds = findLeftBound(false, currentSub.getEnd());
                }
                if (offsetscrollx < leftbounds) {
                    if (currentSub.getEnd() - currentSub.getStart() < getMin()) {
                        offsetscrollx = currentSub.getStart();
                    } else {
                        offsetscrollx = leftbounds;
                    }
                }
                // 更新subs
                int pos = indexOfSubId(currentSub.getId());
                SubInfo info = getSubAt(pos);
                if (info != null) {
                    int len = info.getEnd() - info.getStart();
                    // The start is never allowed below getpadding(), and the end follows at the
                    // original length.
                    int leftsmall = (int) Math
                            .max(getpadding(), offsetscrollx);
                    int largemask = leftsmall + len;
                    info.setEnd(largemask);
                    info.setStart(leftsmall);
                    info.setTimeLine(pxToTime(info.getStart()), pxToTime(info.getEnd()));
                    subs.set(pos, info);
                    currentSub.setEnd(largemask);
                    currentSub.setStart(leftsmall);
                    currentSub.setTimeLine(pxToTime(currentSub.getStart()), pxToTime(currentSub.getEnd()));
                }
            }
            return true;
        }
        return false;
    }

    private int hitTestThumb(float x, float y) {
        if (null != currentSub) {
            // When both rects contain the point the left handle wins; without a current sub
            // nothing is hit.
            boolean lefthand = leftHandleRect.contains((int) x, (int) y);
            boolean righthand = rightHandleRect.contains((int) x, (int) y);
            if (lefthand) {
                return Point_X_1;
            }
            if (righthand) {
                return Point_X_2;
            }
        }
        return 0;
    }

    /**
     * Puts the px on the same origin as the sub rects by adding the padding to timeToPx.
     */
    private int timeToX(long time) {
        return timeToPx(time) + getpadding();
    }

    private void animateCurrent(final boolean reverse) {
        // reverse true slides the selection down into place from one view height above; false
        // slides it up out of view, after which drawCurrentSub clears currentSub.
        if (animEnabled) {
            cancelAnimation();
            if (!showCurrent) {
                return;
            }
            animReverse = reverse;
            // The animator is built once and reused; its update listener only stores the fraction
            // and redraws.
            if (fadeAnimator == null) {
                fadeAnimator = ValueAnimator.ofFloat(0, 1);
                fadeAnimator.setDuration(500);
                fadeAnimator.setInterpolator(new DecelerateInterpolator());
                fadeAnimator
                        .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                animFraction = animation.getAnimatedFraction();
                                invalidate();
                            }
                        });
            }
            fadeAnimator.start();
        }
    }

    private void initStrokePaint() {
        // reset clears every earlier setting, so colour, style, width and anti-aliasing are all
        // set again after it.
        strokePaint.reset();
        if (isAudio) {
            strokePaint.setColor(getResources().getColor(R.color.white));
            strokePaint.setStyle(Paint.Style.STROKE);
        } else {
            strokePaint.setColor(getResources().getColor(R.color.white));
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
    }

    /**
     * Returns the index of the first sub with the id, or -1, which getSubAt turns into null.
     */
    private synchronized int indexOfSubId(int id) {
        int index = -1;
        int size = subs.size();
        for (int i = 0; i < size; i++) {
            if (id == subs.get(i).getId()) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void cancelAnimation() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            clearAnimation();
        }
    }

    private int getHeaderPx() {
        return headerPx;
    }

    private int getLastPx() {
        return lastPx;
    }

    private int getMaxRight() {
        // Depends on lastPx, so it only gives a usable right limit after updateHeaderBounds has
        // run.
        return trackSize[0] - getLastPx() + getpadding() - getSelectedBmpWidth() * 2;
    }

    private int getMin() {
        // The shortest allowed sub, 300 ms in px, e.g. 30 px on a 1000 px thumb width for a 10000
        // ms track.
        return timeToPx(300);
    }

    private int getThumbWidthPx() {
        return (int) (trackSize[0] - getSelectedBmpWidth() * 2);
    }

    private SubInfo getSubAt(int pos) {
        // Also covers the -1 that indexOfSubId returns for an unknown id.
        if (pos < 0 || pos > subs.size() - 1) {
            return null;
        }
        return subs.get(pos);
    }

    /**
     * 松开之后
     */
    private void finishDrag() {
        // Whatever the branch, auto-scrolling, long-press eligibility and dragPending are cleared;
        // subtitleListener must be set before a drag can finish, as it is called without a null
        // check.
        autoScrolling = false;
        canLongPress = false;
        if (thumbDragging) {
            if (pressedThumb != 0) {
                notifySubEdited();
                subtitleListener.onDragFinished();
                pressedThumb = 0;
            }
            invalidate();
        } else if (dragPending && longPressed) {
            notifySubEdited();
            subtitleListener.onDragFinished();
            dragPending = false;
            invalidate();
        } else if (dragPending) {// 滚动状态
            if (velocityTracker != null) {
                // Velocity in px per second capped at 8000; only the magnitude is used and
                // flingRight supplies the sign.
                velocityTracker.computeCurrentVelocity(1000, 8000f);
                float xVelocity = Math.abs(velocityTracker
                        .getXVelocity());
                if (xVelocity > 50) {
                    HorizontalScrollView scrollView = (HorizontalScrollView) getParent()
                            .getParent();
                    // The fling doubles the release speed up to the cap, e.g. 3000 px/s flings at
                    // 6000 and 5000 px/s at 8000.
                    float fling = Math.min(xVelocity * 2, 8000);
                    if (flingRight) {
                        scrollView.fling((int) fling);
                    } else {
                        scrollView.fling((int) (-fling));
                    }
                }
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }
        dragPending = false;
    }

    // 找到对应item的后边的最近位置
    private int nextSubStart(int offsetLeft) {
        // Skips the current sub and returns the smallest start greater than offsetLeft, e.g.
        // starts 100, 400 and 250 with offsetLeft 200 give 250; with none it returns
        // getMaxRight().
        SubInfo result = null;
        int length = subs.size();
        boolean currentnull = currentSub == null;
        for (int pos = 0; pos < length; pos++) {
            SubInfo info = subs.get(pos);
            if (!currentnull && currentSub.getId() == info.getId()) {
                continue;
            }
            if (offsetLeft < info.getStart()) {
                if (null == result || result.getStart() > info.getStart()) {
                    result = info;
                }
            }
        }
        if (result != null) {
            return result.getStart();
        } else {
            return getMaxRight();
        }
    }

    /**
     * Keeps scrolling while an edge of the current sub is dragged near the screen border.
     */
    private void autoScrollLeft() {
        if (autoScrolling) {
            // Steps a handle drag: the scroll position minus half a screen, plus the finger's raw
            // x, gives a track x; adding dragged then gives the target edge position.
            float max = 60;
            float dragged = max * scrollSpeed;
            int scrollx = (int) (scrollView.getScrollX() + getpadding() - screenWidth / 2) + scrollOffset;
            // Keeps target between 0 and trackSize[0] plus half a screen, e.g. scrollX 500,
            // padding 0, a 1080 px screen and raw x 100 give 60, and speed -0.5 makes the target
            // 30.
            if (scrollx + dragged < 0) {
                scrollx = (int) -dragged;
            } else if (scrollx + dragged > trackSize[0] + screenWidth / 2) {
                scrollx = (int) (trackSize[0] + screenWidth / 2 - dragged);
            }
            // Steps only while the sub is longer than the minimum, so shrinking stops instead of
            // scrolling on.
            if (currentSub.getStart() < currentSub.getEnd() - getMin()) {
                float target = scrollx + dragged;
                if (target != 0 && !(target >= trackSize[0] + screenWidth / 2)) {
                    // The scroll view is then scrolled by the inverse of the same mapping, so the
                    // moved edge stays under the finger.
                    moveSub(scrollSpeed, (int) target);
                    if (canFastMove) {
                        scrollView.scrollToX((int) (target - getpadding()
                                - scrollOffset + screenWidth / 2), true);
                        postInvalidate();
                    } else {
                        autoScrolling = false;
                        scrollScheduled = false;
                    }
                    if (autoScrolling) {
                        // The method re-posts itself one animation frame later, taking one step
                        // per frame until autoScrolling turns false. removeMessages keeps a
                        // single chain, and scrollScheduled stops touch events from starting
                        // another.
                        handler.removeMessages(msgAutoScrollLeft);
                        handler.sendEmptyMessageDelayed(msgAutoScrollLeft, ValueAnimator.getFrameDelay());
                    }
                    return;
                }
            }
            // Reaching either end or the minimum length ends the chain, and the next qualifying
            // move starts a new one.
            scrollScheduled = false;
            return;
        }
        scrollScheduled = false;
    }

    /**
     * Keeps scrolling while the whole current sub is dragged near the screen border.
     */
    private void autoScrollRight() {
        // Steps a long-press move of the whole sub; the caller sets scrollOffset to 0 or
        // screenWidth and the sign of scrollSpeed tells moveSub which way to shift.
        if (autoScrolling) {
            float max = 60;
            float dragged = max * scrollSpeed;
            int scrollx = (int) (scrollView.getScrollX() + getpadding() - screenWidth / 2) + scrollOffset;
            if (scrollx + dragged < 0) {
                scrollx = (int) -dragged;
            } else if (scrollx + dragged > trackSize[0] + screenWidth / 2) {
                scrollx = (int) (trackSize[0] + screenWidth / 2 - dragged);
            }
            float target = scrollx + dragged;
            // The chain stops once the target reaches the left padding or the far end.
            if (target <= -getpadding() || target >= trackSize[0] + screenWidth / 2) {
                scrollScheduled = false;
                return;
            }

            moveSub(scrollSpeed, (int) target);
            if (canFastMove) {
                // Scrolls back using the parent's half width instead of half the screen width.
                int moveX = (int) (target - getpadding() - scrollOffset + scrollView.getHalfParentWidth());
                scrollView.scrollToX(moveX, true);
                postInvalidate();
            } else {
                autoScrolling = false;
                scrollScheduled = false;
            }
            if (autoScrolling) {
                handler.removeMessages(msgAutoScrollRight);
                handler.sendEmptyMessageDelayed(msgAutoScrollRight, ValueAnimator.getFrameDelay());
            }
        } else {
            scrollScheduled = false;
        }
    }

    /**
     * Reports the current sub's start and end as ms to the listener, which must be set.
     */
    private void notifySubEdited() {
        if (currentSub != null) {
            subtitleListener.onSubEdited(currentSub.getId(),
                    xToTime(currentSub.getStart()),
                    xToTime(currentSub.getEnd()));
        }
    }

    /**
     * Sums the durations of the scenes before the clamped index, e.g. durations 3000, 5000, 2000
     * with position 1 give [3000, 8000] and position 7 gives [8000, 10000]; an empty list makes
     * scenes.get(0) throw.
     */
    private int[] getSceneRange(int position) {
        int sTime = 0;
        int index = Math.max(0, Math.min(position, scenes.size() - 1));
        for (int i = 0; i < index; i++) {
            Scene scene = scenes.get(i);
            sTime += TimeUtils.toMs(scene.getDuration());
        }
        int eTime = sTime + TimeUtils.toMs(scenes.get(index).getDuration());
        return new int[]{sTime, eTime};
    }

    // 四舍到百位
    private int roundToHundred(int number) {
        // Integer division drops the last two digits, e.g. 3199 gives 3100.
        return (number / 100) * 100;
    }

    private int durationToPx(int duration) {
        // Whole segments take segmentWidth each and a remainder adds its share, e.g. one-second
        // 100 px segments turn 2500 ms into 250 px; anything under 100 ms is treated as 100 ms,
        // giving 110 px. A remainder also updates lastFramePos.
        int max = Math.max(100, duration);
        int segment = (int) (PlaybackConfig.segmentSeconds * 1000.0F);
        int count = Math.max(1, max / segment);
        int px = PlaybackConfig.segmentWidth * count;
        int remainder = max % segment;
        if (remainder > 0) {
            lastFramePos = totalDuration - (int) (segment * 0.3);
            px = (int) (px + remainder * 1.0F / segment * PlaybackConfig.segmentWidth);
        }
        return px;
    }

    private void updateHeaderBounds() {
        // Maps the global timeline start and end onto the track width, e.g. 2500 ms of 10000 on a
        // 1200 px track gives 300 px.
        headerPx = (int) ((Timeline.getInstance().getTimelineStart() / (totalDuration + 0.0)) * trackSize[0]);
        lastPx = (int) ((Timeline.getInstance().getTimelineEnd() / (totalDuration + 0.0)) * trackSize[0]);
    }

    private void setScene(Scene scene) {
        if (null == scene) {
            return;
        }
        // Only the first media object is read, so an empty media list throws.
        List<MediaObject> list = scene.getAllMedia();
        MediaObject obj = list.get(0);
        frameTimes.clear();
        if (TimeUtils.isImage(obj)) {
            frameTimes.add(100);
        } else {
            int totalDuration = TimeUtils.toMs(scene.getAllMedia().get(0).getIntrinsicDuration());
            // Video samples fall 100 ms into each whole second, plus one in the middle of any
            // leftover part, e.g. 3400 ms gives 100, 1100, 2100 and 3200.
            int size = totalDuration / (1000);
            for (int i = 0; i < size; i++) {
                frameTimes.add((1000 * i) + 100);
            }
            if ((totalDuration % 1000) > 0) {
                frameTimes.add(totalDuration - (int) (0.5 * (totalDuration % 1000)));
            }
        }
    }

    /**
     * 文本的高度；
     */
    public float getTextHeight(Paint paint) {
        // Returns descent minus ascent; ascent is negative, so this is the full line height, or 0
        // for a null paint.
        if (paint == null) {
            return 0;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public int findLeftBound(boolean isOut, int offsetLeft) {
        // Skips the current sub and, among subs starting before offsetLeft, returns the largest
        // end; with none it returns the padding plus headerPx.
        SubInfo result = null;
        int length = subs.size();
        for (int i = 0; i < length; i++) {
            SubInfo info = subs.get(i);
            if (currentSub != null && currentSub.getId() == info.getId()) {
                continue;
            }
            if (offsetLeft > info.getStart()) {
                if (result == null || result.getEnd() < info.getEnd()) {
                    result = info;
                }
            }
        }
        if (null != result) {
            if (isOut) {
                return result.getEnd();
            } else {
                return result.getEnd();
            }
        } else {
            return getpadding() + getHeaderPx();
        }
    }

    public SubInfo setSubTime(int desc, long start, long end) {
        // The long times are cast to int before the update.
        return applySubTime(desc, (int) start, (int) end);
    }

    public void selectSub(int desc) {
        selectSub(desc, true);
    }

    public void updateSubTime(int desc, int start, int end) {
        // Updates the entry with the id and also writes the new range into currentSub whenever one
        // is set, whatever its id.
        int pos = indexOfSubId(desc);
        int sPx = timeToX(start);
        int ePx = timeToX(end);
        if (pos > -1 && pos <= subs.size() - 1) {
            SubInfo subInfo = subs.get(pos);
            subInfo.setStart(sPx);
            subInfo.setEnd(ePx);
            subInfo.setTimeLine(start, end);
            subs.set(pos, subInfo);
        }
        if (null != currentSub) {
            currentSub.setStart(sPx);
            currentSub.setEnd(ePx);
            currentSub.setTimeLine(start, end);
        }
        invalidate();
    }

    public void addSub(int start, int end, String str, int id) {
        // The new sub is appended without sorting; nextSubStart and findLeftBound scan the whole
        // list, so order does not affect the bounds.
        int sPx = timeToX(start);
        int ePx = timeToX(end);
        // The end px is cut at the next sub's start or at getMaxRight, and the end time with it;
        // the end time is also capped at totalDuration.
        int rightbounds;
        if (repeatEnabled) {
            rightbounds = getMaxRight();
        } else {
            rightbounds = nextSubStart(sPx);
        }
        if (ePx >= rightbounds) {
            ePx = rightbounds;
            end = xToTime(ePx);
        }
        SubInfo info = new SubInfo(sPx, ePx, PlaybackConfig.segmentHeight, str, id);
        info.setTimeLine(start, end > totalDuration ? totalDuration
                : end);
        subs.add(info);
        // The new sub becomes the current one and is shown at once, without the slide animation.
        currentSub = new SubInfo(info, PlaybackConfig.segmentHeight);
        showCurrent = true;
        invalidate();
    }

    public void setSubText(int desc, String text) {
        int pos = indexOfSubId(desc);
        SubInfo subInfo;
        if (pos > -1 && pos <= subs.size() - 1) {
            subInfo = subs.get(pos);
            subInfo.setStr(text);
            subs.set(pos, subInfo);
        }
        if (null != currentSub) {
            currentSub.setStr(text);
        }
        invalidate();
    }

    public void selectSub(int desc, boolean append) {
        // Any earlier selection is dropped first, so an unknown id leaves nothing selected; append
        // picks the slide direction.
        int pos = indexOfSubId(desc);
        SubInfo subInfo = getSubAt(pos);
        currentSub = null;
        if (null != subInfo) {
            currentSub = new SubInfo(subInfo, PlaybackConfig.segmentHeight);
            showCurrent = true;
            animateCurrent(append);
        }
        invalidate();
    }

    public void setSubs(ArrayList<SubInfo> list) {
        // Keeps the given objects; entries whose end time is 0 keep the rect they came with, the
        // rest get px from their times.
        subs.clear();
        for (SubInfo subInfo : list) {
            if (subInfo.getTimelineTo() != 0) {
                int offsetsub = timeToX((long) subInfo.getTimelinefrom());
                int offsetend = timeToX((long) subInfo.getTimelineTo());
                subInfo.getRect().set(offsetsub, 0, offsetend, PlaybackConfig.segmentHeight);
            }
            subs.add(subInfo);
        }
        invalidate();
    }

    /**
     * Only finishing recycles the handle bitmaps; both paths reset the time and animation state
     * and drop every pending handler message, which stops auto-scroll chains and queued redraws.
     */
    public void releaseBitmaps(boolean finishing) {
        if (finishing) {
            if (null != leftHandleAlt) {
                leftHandleAlt.recycle();
            }
            if (null != handleBmp) {
                handleBmp.recycle();
            }
            if (null != leftHandlePressed && !leftHandlePressed.isRecycled()) {
                leftHandlePressed.recycle();
                leftHandlePressed = null;
            }
            if (null != rightHandlePressed && !rightHandlePressed.isRecycled()) {
                rightHandlePressed.recycle();
                rightHandlePressed = null;
            }
            if (null != leftHandle && !leftHandle.isRecycled()) {
                leftHandle.recycle();
                leftHandle = null;
            }
            if (null != rightHandle && !rightHandle.isRecycled()) {
                rightHandle.recycle();
                rightHandle = null;
            }
        }
        currentTime = 0;
        animFraction = 0f;
        animReverse = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isDraggable() {
        // && binds tighter than ||, so this is true for a body touch, or for a handle touch before
        // any long press.
        return (pressedThumb == Point_X_2 || pressedThumb == Point_X_1) && !longPressed || pressedThumb == 0;
    }

    public boolean shouldClampSub(int touchPx, int trackSize, int screenWidth, int mode, int limit) {
        if (screenWidth == 0) {
            return false;
        }
        // trackSize / screenWidth is integer division, so e.g. 5400 over 1080 gives 50 and mode >=
        // 0 doubles it to 100; the result is then true above 5400 or below 5300.
        double min = ((trackSize / screenWidth) * 10d);
        if (mode >= 0) {
            min *= 2;
        } else {
            limit = 0;
        }
        return touchPx > trackSize || (!(touchPx >= trackSize - (mode < 0 ? limit
                : min)));
    }

    public int[] layoutTrack(int total, @Deprecated int axisOffset) {
        // E.g. 2500 ms with one-second 100 px segments and 20 px handles gives 2 segments (200 px)
        // plus 50 px for the remainder, frameCount 3, lastFramePos 2200 and a final width of 290
        // px.
        totalDuration = Math.max(minStep, total);// 最小百毫秒
        segmentDuration = (int) (PlaybackConfig.segmentSeconds * 1000.0F); // 每段时长
        segmentCount = Math.max(1, totalDuration / segmentDuration);
        trackSize[0] = PlaybackConfig.segmentWidth * segmentCount;
        trackSize[1] = PlaybackConfig.segmentHeight;
        int remainder = totalDuration % segmentDuration;
        if (remainder > 0) {
            lastFramePos = totalDuration - (int) (segmentDuration * 0.3);
            trackSize[0] = (int) (trackSize[0] + remainder * 1.0F / segmentDuration * PlaybackConfig.segmentWidth);
            frameCount = segmentCount + 1;
        } else {
            frameCount = segmentCount;
        }
        // One more than the number of whole segments across the screen.
        visibleFrames = CoreUtils.getMetrics().widthPixels / PlaybackConfig.segmentWidth + 1;
        trackSize[0] += (getSelectedBmpWidth() * 2);
        // The black background is inset by a handle width on each side and by topMargin plus 2 px
        // top and bottom.
        trackRect.set(getSelectedBmpWidth(), topMargin + 2,
                trackSize[0] - getSelectedBmpWidth(), PlaybackConfig.segmentHeight - topMargin - 2);
        updateHeaderBounds();
        return trackSize;
    }

    public int[] layoutTrackInto(int total, int[] outTrackSize) {
        totalDuration = Math.max(minStep, total);// 最小百毫秒
        segmentDuration = (int) (PlaybackConfig.segmentSeconds * 1000.0F); // 每段时长
        segmentCount = Math.max(1, totalDuration / segmentDuration);
        // Keeps the caller's array as trackSize and computes no width, so outTrackSize[0] must
        // already hold the full width with both handles.
        trackSize = outTrackSize;
        if (totalDuration % segmentDuration > 0) {
            lastFramePos = totalDuration - (int) (segmentDuration * 0.3);
            frameCount = segmentCount + 1;
        } else {
            frameCount = segmentCount;
        }
        visibleFrames = CoreUtils.getMetrics().widthPixels / PlaybackConfig.segmentWidth + 1;
        trackRect.set(getSelectedBmpWidth(), topMargin + 2, trackSize[0] - getSelectedBmpWidth(),
                PlaybackConfig.segmentHeight - topMargin - 2);
        updateHeaderBounds();
        return trackSize;
    }

    public SubInfo applySubTime(int desc, int start, int end) {
        // Same update as updateSubTime, but returns the updated entry, or null for an unknown id.
        int pos = indexOfSubId(desc);
        int sPx = timeToX(start);
        int ePx = timeToX(end);
        SubInfo subInfo = null;
        if (pos > -1 && pos <= subs.size() - 1) {
            subInfo = subs.get(pos);
            subInfo.setStart(sPx);
            subInfo.setEnd(ePx);
            subInfo.setTimeLine(start, end);
            subs.set(pos, subInfo);
        }
        if (null != currentSub) {
            currentSub.setStart(sPx);
            currentSub.setEnd(ePx);
            currentSub.setTimeLine(start, end);
        }
        invalidate();
        return subInfo;
    }

    public void clearCurrentSub() {
        // With animations on, this starts the slide-out and drawCurrentSub clears currentSub when
        // it ends; with them off, the selection is cleared at once.
        animateCurrent(false);
        if (!animEnabled) {
            showCurrent = false;
            currentSub = null;
        }
        invalidate();
    }

    public void editSub(int desc) {
        editSub(desc, false);
    }

    public void editSub(int desc, boolean append) {
        // Unlike selectSub, an unknown id keeps the current selection; the slide-in only plays
        // when append is true.
        int pos = indexOfSubId(desc);
        SubInfo subInfo = getSubAt(pos);
        if (null != subInfo) {
            currentSub = new SubInfo(subInfo, PlaybackConfig.segmentHeight);
            showCurrent = true;
            if (append) {// 增加动画效果
                animateCurrent(true);
            }
            invalidate();
        } else {
            Log.e(TAG, "editSub: 未找到原subInfo>>>>>>>>" + desc + " >" + subs.size());
        }
    }

    public void clearSubs() {
        subs.clear();
        clearCurrentSub();
    }

    public void removeSub(int desc) {
        int pos = indexOfSubId(desc);
        if (-1 < pos && pos <= subs.size() - 1) {
            SubInfo del = subs.remove(pos);
            // Removing the selected sub also clears the selection, which redraws through
            // clearCurrentSub.
            if (del != null && currentSub != null && del.getId() == currentSub.getId()) {
                clearCurrentSub();
            } else {
                invalidate();
            }
        } else {
            invalidate();
        }
    }

    /**
     * Ignores its arguments and only redraws; the handler's reload message calls it with zeros.
     */
    public void onTimeChanged(int scrollx, int picW, int type) {
        invalidate();
    }

    public int pxToTime(int offsetX) {
        // This divides by the track width without its handles, as xToTime does. With 1200 px
        // including two 100 px handles, a 10000 ms total and x 500 px past the padding, both
        // give 5000.
        return (int) (totalDuration * ((offsetX - getpadding()) / (trackSize[0] + 0.0 - getSelectedBmpWidth() * 2)));
    }

    public void reloadThumbs() {
        // Returns to scene thumbnails and requires at least one scene, since scenes.get(0) is
        // read.
        exMode = false;
        loadScenes(scenes, new DismissListener() {
            @Override
            public void onDismiss() {
                // The reload message is sent when loading is dismissed and also 500 ms later;
                // removeMessages first keeps only one copy pending.
                handler.removeMessages(msgReloadThumbs);
                handler.sendEmptyMessage(msgReloadThumbs);
            }
        });
        Scene scene = scenes.get(0);
        setScene(scene);
        handler.removeMessages(msgReloadThumbs);
        handler.sendEmptyMessageDelayed(msgReloadThumbs, 500);
        invalidate();
    }

    public int xToTime(int offsetX) {
        // Same arithmetic as pxToTime: px minus the padding, over the thumb width, times the total
        // duration.
        return (int) (totalDuration * ((offsetX - getpadding()) / (trackSize[0] + 0.0 - getSelectedBmpWidth() * 2)));
    }

    public void resetState() {
        releaseBitmaps(false);
    }

    public int[] getSubRange(int desc) {
        // A current sub is returned whatever desc is; otherwise the rect of the sub with that id,
        // or null when it is missing or anything throws.
        try {
            if (currentSub != null) {
                return new int[]{xToTime(currentSub.getStart()), xToTime(currentSub.getEnd())};
            }
            int pos = indexOfSubId(desc);
            SubInfo subInfo = getSubAt(pos);
            if (subInfo == null) {
                return null;
            }
            Rect rect = subInfo.getRect();
            return new int[]{xToTime(rect.left), xToTime(rect.right)};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public SubInfo getCurrentSub() {
        return currentSub;
    }

    public ArrayList<SubInfo> getData() {
        // Builds new SubInfo objects with times recomputed from px, so callers can change the list
        // without touching the view's subs.
        ArrayList<SubInfo> list = new ArrayList<>();
        for (int i = 0; i < subs.size(); i++) {
            SubInfo info = subs.get(i);
            SubInfo copy = new SubInfo(pxToTime(info.getStart()), pxToTime(info.getEnd()), info.getId());
            copy.setStart(info.getStart());
            copy.setEnd(info.getEnd());
            copy.setStr(info.getStr());
            list.add(copy);
        }
        return list;
    }

    public int getPressedThumb() {
        return pressedThumb;
    }

    public int getSelectedBmpWidth() {
        return handleBmp.getWidth();
    }

    public double getThumbWidth() {
        // Width of the track without either handle, the divisor used for every px/time conversion.
        return trackSize[0] - getSelectedBmpWidth() * 2;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != velocityTracker) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void drawCurrentSub(Canvas canvas) {
        // The whole frame slides with animOffset, e.g. with a 100 px view, fraction 0.25 and
        // reverse on, the offset is -75.
        Rect rect = currentSub.getRect();
        if (null != rect) {
            // 增加动画效果
            if (animReverse) {
                animOffset = (int) ((animFraction - 1) * (getHeight()));
            } else {
                // The slide-out clears the selection once it finishes and redraws without it.
                if (animFraction >= 1) {
                    showCurrent = false;
                    currentSub = null;
                    animFraction = 0;
                    invalidate();
                    return;
                }
                animOffset = (int) (-animFraction * (getHeight()));
            }
            // Half the stroke width; the frame grows by it at the sides and shrinks by it at top
            // and bottom, and the handles overlap the frame by the same amount.
            int outable = (int) ((0.5) * (strokeWidth));
            Rect currentRect = new Rect(rect.left - outable + getSelectedBmpWidth(),
                    rect.top + outable + animOffset, rect.right + outable + getSelectedBmpWidth(),
                    rect.bottom - outable + animOffset);
            // 框
            strokePaint.setStrokeWidth(strokeWidth);
            RectF rectF = new RectF();
            rectF.left = currentRect.left;
            rectF.right = currentRect.right;
            rectF.top = currentRect.top;
            rectF.bottom = currentRect.bottom;

            if (showMask) {
                maskPaint.setColor(getResources().getColor(R.color.vepub_mask_color));
                maskPaint.setStrokeWidth(1);
                maskPaint.setAntiAlias(true);
                canvas.drawRect(rectF, maskPaint);
            }
            canvas.drawRect(rectF, strokePaint);

            // A sub with no text shows its length in seconds instead; the label is drawn only if
            // it fits inside the frame.
            if (TextUtils.isEmpty(currentSub.getStr())) {
                int spanMs = xToTime(currentSub.getEnd()) - xToTime(currentSub.getStart());
                if (spanMs > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(TimeFormatter.formatSeconds(spanMs));
                    String sub = sb.append("S").toString();
                    int labelWidth = (int) smallTextPaint.measureText(sub) + 25;
                    if (labelWidth < currentRect.right - currentRect.left) {
                        // While the left handle is dragged the label sits at the left edge;
                        // otherwise it sits at the right edge.
                        if (moveEnabled && thumbDragging && pressedThumb == Point_X_1) {
                            labelRect.set(currentRect.left + outable + 5, currentRect.top + topMargin,
                                    currentRect.left + labelWidth + outable + 5, currentRect.top
                                            + topMargin + textHeight + 10);
                        } else {
                            labelRect.set(currentRect.right - labelWidth - 5 - outable, currentRect.top
                                    + topMargin, currentRect.right - 5 - outable, currentRect.top
                                    + topMargin + textHeight + 10);
                        }
                        canvas.drawText(sub, labelRect.left + 10, labelRect.top + 5
                                - smallTextPaint.getFontMetrics().ascent, smallTextPaint);
                    }
                }
            }
            // Handles are drawn whenever moves are enabled, except during a long-press move of the
            // whole sub with needOverall on.
            if ((!needOverall || !dragPending || !longPressed) && moveEnabled) {
                int leftWidth = leftHandle.getWidth();
                int left = currentRect.left - leftWidth + outable;
                int top = currentRect.top - outable;
                int bottom = currentRect.bottom + outable;
                leftHandleRect.set(left, top, left + leftWidth - outable,
                        bottom);
                // A long-pressed handle is drawn in its pressed state with a time bubble above it
                // showing the time at its position.
                if (pressedThumb == Point_X_1 && longPressed) {
                    canvas.drawBitmap(leftHandlePressed, null, leftHandleRect, null);
                    int startX = (leftHandleRect.right - durationBgWidth / 2);
                    tipRect.set(startX, -durationBgHeight, startX + durationBgWidth, 0);
                    durationBg.setBounds(tipRect);
                    durationBg.draw(canvas);
                    drawCurrentTime(canvas, (leftHandleRect.left + leftWidth));
                } else {
                    canvas.drawBitmap(leftHandle, null, leftHandleRect, null);
                }
                int width = currentRect.width() - outable * 2;
                // The right handle sits just past the frame's right edge, using the frame width
                // minus both stroke halves.
                rightHandleRect.set(leftHandleRect.left + leftWidth + width + outable,
                        leftHandleRect.top, leftHandleRect.right + width + leftWidth,
                        leftHandleRect.bottom);
                if (pressedThumb == Point_X_2 && longPressed) {
                    canvas.drawBitmap(rightHandlePressed, null, rightHandleRect, null);
                    int startx = rightHandleRect.left + outable - durationBgWidth / 2;
                    tipRect.set(startx, -durationBgHeight, startx + durationBgWidth, 0);
                    durationBg.setBounds(tipRect);
                    durationBg.draw(canvas);
                    drawCurrentTime(canvas, (rightHandleRect.left + outable));
                } else {
                    canvas.drawBitmap(rightHandle, null, rightHandleRect, null);
                }
            }
        }
        // The text is drawn even when the rect is null, using the sub's own start and end.
        drawSubtitle(currentSub, canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int offsetX;
        try {
            // The scroll position comes from the grandparent; any failure there, such as a missing
            // or different parent, falls back to 0.
            HorizontalScrollView scrollView = (HorizontalScrollView) getParent().getParent();
            offsetX = scrollView.getScrollX();
        } catch (Exception e) {
            e.printStackTrace();
            offsetX = 0;
        }
        trackHeight = PlaybackConfig.segmentHeight;
        canvas.setDrawFilter(drawFilter);
        canvas.drawRect(trackRect, bgPaint);
        frameWidth = TimeUtils.toMs(DisplayConfig.frameDuration);
        if (exMode) {
            int offsetX_origin = getSelectedBmpWidth();
            boolean haveLastFrame = totalDuration % segmentDuration > 0;// 是否有尾部
            // Thumbnails within this many ms of progress load first, e.g. 1000 ms frames and 11
            // visible frames give 7333 ms.
            int off = frameWidth * visibleFrames * 2 / 3;
            int lastFrameX = trackSize[0] - getSelectedBmpWidth();
            for (int i = 0; i < frameCount; i++) {
                // The last thumbnail of a track with a partial segment uses lastFramePos instead
                // of a multiple of the segment length.
                int hTime = haveLastFrame && i == frameCount - 1 ? lastFramePos : i * segmentDuration;
                Bitmap bitmap = getCachedBitmap(getFrameKey(null, hTime));
                boolean hasCache = bitmap != null && !bitmap.isRecycled();
                int nextX = offsetX_origin + PlaybackConfig.segmentWidth;
                Rect mDstRect = new Rect(offsetX_origin, 0, Math.min(nextX, lastFrameX),
                        trackSize[1]);
                if (hasCache) {
                    canvas.drawBitmap(bitmap, null, mDstRect, bitmapPaint);
                } else {
                    int current = progress - hTime;
                    // Priority is |1 - (progress - hTime) / total| * 10, e.g. a 10000 ms track at
                    // progress 5000 gives 7 for a frame at 2000 and 13 for one at 8000.
                    int priority = (int) (Math.abs(1f - (current + 0f) / totalDuration) * 10);
                    if (Math.abs(hTime - progress) < off) {
                        loadFrame(null, hTime, 0, priority);
                    } else {
                        loadFrame(null, hTime, 0, 1);
                    }
                }
                offsetX_origin = nextX;
            }
        } else {
            int thumbWidthPx = getThumbWidthPx();
            int offsetSum = 0;
            int timeOffset = 0;
            for (int i = 0; i < scenes.size(); i++) {
                Scene scene = scenes.get(i);
                // setScene must run before each scene is drawn, because both drawers read the
                // frameTimes it rebuilds.
                setScene(scene);
                MediaObject mediaObject = scene.getAllMedia().get(0);

                Bitmap thumbnailBitmap;
                if (TimeUtils.isImage(mediaObject)) {
                    thumbnailBitmap = this.drawImageFrames(canvas, mediaObject, offsetSum, offsetX, i,
                            thumbWidthPx);
                } else {
                    thumbnailBitmap = this.drawVideoFrames(canvas, mediaObject, offsetSum, timeOffset, offsetX,
                            i, thumbWidthPx);
                }
                // offsetSum sums intrinsic durations and is passed on as the extraction offset;
                // timeOffset sums durations and is passed as the time base for the IndexProvider
                // window.
                offsetSum += TimeUtils.toMs(mediaObject.getIntrinsicDuration());
                timeOffset += TimeUtils.toMs(mediaObject.getDuration());
                if (thumbnailBitmap != null) {
                    // fill the rest of the scene with its last drawn thumbnail
                    float sPx = thumbRect.right;
                    int[] range = getSceneRange(i);
                    int ePx = getSelectedBmpWidth() + thumbWidthPx;
                    if (i != scenes.size() - 1) {
                        ePx = (int) (thumbWidthPx * ((float) range[1] / totalDuration));
                        ePx += getSelectedBmpWidth();
                    }
                    int width = (int) (ePx - sPx);
                    if (width > 0) {
                        int num = width / (frameW);
                        if (width % (frameW) != 0) {
                            num += 1;
                        }
                        for (int l = 0; l < num; l++) {
                            RectF rect = new RectF(sPx, thumbRect.top, Math.min(sPx + frameW, ePx), thumbRect.bottom);
                            canvas.drawBitmap(thumbnailBitmap, null, rect, bitmapPaint);
                            sPx = rect.right;
                        }
                    }
                }
            }
        }
        // Each sub except the shown current one is drawn as a bar from its top to topMargin,
        // shifted right by the handle width.
        final int itemCount = subs.size();
        int fillColor = Color.parseColor("#8cb27b");

        for (int i = 0; i < itemCount; i++) {
            SubInfo curSub = subs.get(i);
            if (showCurrent && currentSub != null) {
                if (currentSub.getId() == curSub.getId()) {
                    continue;
                }
            }
            segmentRect.set(curSub.getRect().left + getSelectedBmpWidth(), curSub.getRect().top,
                    curSub.getRect().right + getSelectedBmpWidth(), topMargin);
            if (highlightedIds.contains(curSub.getId())) {
                fillPaint.setColor(fillColor);
            } else if ((curSub.getTimelinefrom() <= currentTime && curSub
                    .getTimelineTo() >= currentTime) || isEffect) {
                fillPaint.setColor(fillColor);
            } else {
                fillPaint.setColor(fillColor);
            }
            canvas.drawRect(segmentRect, fillPaint);
        }

        if (hoverSub != null) {// 绘制hoverRect
            hoverRect.set(hoverSub.getRect().left, hoverSub.getRect().top,
                    hoverSub.getRect().right, topMargin);
            fillPaint.setColor(Color.parseColor("#96ffd500"));
            canvas.drawRect(hoverRect, fillPaint);
        }

        // The current sub is drawn last so its frame and handles sit above the bars and
        // thumbnails.
        if (showCurrent && null != currentSub) {
            drawCurrentSub(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector first so its long-press timer sees the whole
        // gesture.
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (needOverall) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            // 记录用户滑动
            velocityTracker.addMovement(event);
        }
        if (movable) {
            int activeX;
            int offsetX;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Tracks the last pointer that went down; later moves look it up by id,
                    // because its index can change.
                    pointerId = event.getPointerId(event.getPointerCount() - 1);
                    pointerIndex = event.findPointerIndex(pointerId);
                    lastX = event.getX(pointerIndex);
                    lastY = event.getY(pointerIndex);
                    downRawX = event.getRawX();
                    activeX = 0;
                    offsetX = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    performClick();
                    if (!canTouch || !showCurrent) {
                        finishDrag();
                    }
                    activeX = 0;
                    offsetX = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    pointerIndex = event.findPointerIndex(pointerId);
                    if (pointerIndex >= 0) {
                        activeX = (int) event.getX(pointerIndex);
                        // Negated movement since lastX, so passing it to scrollBy moves the
                        // content with the finger, e.g. lastX 200 and x 260 give -60.
                        offsetX = -(int) (activeX - lastX);
                        break;
                    }
                    activeX = 0;
                    offsetX = 0;
                    break;
                default:
                    activeX = 0;
                    offsetX = 0;
                    break;
            }

            // Without an editable selection the event only scrolls the parent and returns false.
            if (!canTouch || !showCurrent) {
                HorizontalScrollView parent = (HorizontalScrollView) getParent().getParent();
                if (offsetX != 0) {
                    parent.smoothScrollBy(offsetX, 0);
                }
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (null != subtitleListener) {
                        subtitleListener.onTouchDown();
                    }
                    // Resets the per-gesture drag, scroll and long-press state before the new
                    // touch is classified.
                    canFastMove = true;
                    autoScrolling = false;
                    longPressed = false;
                    scrollMode = false;
                    firstMove = true;
                    offestorginX = 0;
                    dragPending = false;
                    // 停止scrollview的继续滚动
                    scrollView.fling(0);
                    updatePressedThumb(lastX, lastY);
                    // A long press is only accepted inside the current sub's body or on one of its
                    // handles.
                    canLongPress = showCurrent && needOverall && currentSub != null &&
                            ((currentSub.getStart() + getSelectedBmpWidth() < lastX
                                    && currentSub.getEnd() + getSelectedBmpWidth() > lastX)
                                    || pressedThumb == Point_X_1
                                    || pressedThumb == Point_X_2);
                    // A touch on the body, not on a handle, waits for a long press and consumes
                    // the event.
                    if (!thumbDragging && needOverall && null != currentSub
                            && lastX < currentSub.getEnd() + getSelectedBmpWidth()
                            && lastX > currentSub.getStart() + getSelectedBmpWidth()) {
                        dragPending = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    finishDrag();
                    thumbDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pointerIndex < 0) {
                        return false;
                    }
                    if (thumbDragging) {
                        scrollOffset = (int) event.getRawX();
                        // Before a long press, moving 50 px or more turns the handle drag into a
                        // scroll and gives the event away.
                        if (!longPressed && !scrollMode) {
                            if (Math.abs(offsetX) >= 50) {
                                scrollMode = true;
                                longPressed = false;
                                return false;
                            }
                            scrollMode = false;
                        }
                        if (null != scrollView && null != currentSub
                                && (Point_X_1 == pressedThumb || Point_X_2 == pressedThumb)) {
                            // Only the outer 20% of the screen on either side starts
                            // auto-scrolling, at a speed that grows toward the edge.
                            if (scrollOffset < screenWidth * 0.2f) {
                                autoScrolling = true;
                                scrollSpeed = scrollOffset * 5 / screenWidth - 1;
                            } else if (scrollOffset > screenWidth * 0.8f) {
                                autoScrolling = true;
                                scrollSpeed = (scrollOffset * 5 / (screenWidth + 0f) - 4);
                            } else {
                                autoScrolling = false;
                            }
                        } else {
                            autoScrolling = false;
                        }
                        // A single auto-scroll chain is started; between chains the edge follows
                        // the finger directly through moveSub.
                        if (autoScrolling && canFastMove) {
                            if (!scrollScheduled) {
                                scrollScheduled = true;
                                autoScrollLeft();
                            }
                        } else if (Math.abs(offsetX) > 0) {
                            thumbDragging = moveSub(0, activeX);
                        }
                        // Reports new times on every move of a handle drag, not only on release.
                        if (thumbDragging) {
                            notifySubEdited();
                            invalidate();
                        }
                        break;
                    }
                    if (dragPending) {
                        if (!longPressed) {
                            if (null != moveListener) {
                                moveListener.onDragStart();
                            }
                            if (!scrollMode) {
                                if (Math.abs(offsetX) >= 50) {
                                    scrollMode = true;
                                    longPressed = false;
                                    return false;
                                }
                                scrollMode = false;
                            }
                        }
                        if (longPressed) {
                            int pos = indexOfSubId(currentSub.getId());
                            SubInfo sub = getSubAt(pos);
                            if (null != sub) {
                                int rawX = (int) event.getRawX();
                                float rawXf = rawX;
                                float moveX = rawXf - downRawX;
                                float x = event.getX(pointerIndex);
                                float y = event.getY(pointerIndex);
                                // Near the edges the whole sub is moved by the auto-scroll chain,
                                // with firstMove reset so moveSub measures a fresh offset.
                                if (rawXf < screenWidth * 0.2f) {
                                    autoScrolling = true;
                                    scrollSpeed = ((rawX * 5) / (screenWidth + 0f) - 1);
                                    scrollOffset = 0;
                                    if (!scrollScheduled) {
                                        firstMove = true;
                                        scrollScheduled = true;
                                        autoScrollRight();
                                    }
                                } else if (rawXf > screenWidth * 0.8f) {
                                    scrollSpeed = ((rawX * 5) / (screenWidth + 0f) - 4);
                                    scrollOffset = (int) (screenWidth * (1));
                                    autoScrolling = true;
                                    if (!scrollScheduled) {
                                        scrollScheduled = true;
                                        firstMove = true;
                                        autoScrollRight();
                                    }
                                } else {
                                    autoScrolling = false;
                                    int end;
                                    int start;
                                    // Elsewhere the sub moves by the raw x change since the last
                                    // event while keeping its length, capped at getMaxRight on the
                                    // right and the padding on the left, e.g. a 30 px move turns
                                    // 100..200 into 130..230.
                                    if (moveX > 0) {// 向右移动
                                        end = (int) Math.min(sub.getEnd() + moveX, getMaxRight());
                                        start = sub.getStart() + end - sub.getEnd();
                                    } else if (moveX < 0) {
                                        start = (int) Math.max(getpadding(), sub.getStart() + moveX);
                                        end = sub.getEnd() + start - sub.getStart();
                                    } else {
                                        start = 0;
                                        end = 0;
                                    }
                                    if (moveX != 0) {
                                        autoScrolling = false;
                                        sub.setStart(start);
                                        sub.setEnd(end);
                                        sub.setTimeLine(pxToTime(start), pxToTime(end));
                                        subs.set(pos, sub);
                                        currentSub.setStart(start);
                                        currentSub.setEnd(end);
                                        currentSub.setTimeLine(pxToTime(start), pxToTime(end));
                                    }
                                }
                                // The baseline moves to this event so the next move is measured
                                // from here.
                                downRawX = rawXf;
                                lastX = x;
                                lastY = y;
                                notifySubEdited();
                                invalidate();
                            }
                        } else if (scrollMode) {
                            ((HorizontalScrollView) getParent().getParent()).scrollBy(offsetX, 0);
                            // A zero offset keeps the earlier direction, so a pause before release
                            // does not reverse the fling.
                            flingRight = offsetX > 0 || (offsetX >= 0 && flingRight);
                            return false;
                        }
                        return true;
                    }
                    ((HorizontalScrollView) getParent().getParent()).smoothScrollBy(offsetX, 0);
                    return false;
                default:
                    thumbDragging = false;
                    break;
            }
        }
        // Only while a handle is being dragged does the view keep claiming the gesture.
        return thumbDragging;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 用于文字播放的时候锁定为某一帧的位置，如果-1则不用；
     */
    public void setBelongId(int desc) {
        if (desc == -1) {
            showCurrent = false;
            currentSub = null;
        } else {
            int pos = indexOfSubId(desc);
            SubInfo subInfo = getSubAt(pos);
            if (null != subInfo) {
                // Playback time is set to the middle of the sub, e.g. 2000..4000 gives 3000; the
                // sub is then selected without animation.
                currentTime = (subInfo.getTimelinefrom() + subInfo.getTimelineTo()) / 2;
            }
            editSub(desc);
        }
        invalidate();
    }

    public void setCallBack(IndexProvider callBack) {
        this.callBack = callBack;
    }

    public void setCanFastMove(boolean canFastMove) {
        this.canFastMove = canFastMove;
    }

    public void setCantouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setDuration(int duration) {
        // Stores the value as currentTime, the playback time compared against sub ranges in
        // onDraw.
        this.currentTime = duration;
        invalidate();
    }

    public void setEnableAnim(boolean enableAnim) {
        this.animEnabled = enableAnim;
    }

    public void setEnableRepeat(boolean enableRepeat) {
        repeatEnabled = enableRepeat;
    }

    public void setExMode(boolean exMode, boolean init) {
        // The first flag is passed to the frame extractor and the second switches onDraw to
        // per-segment thumbnails.
        this.useExFlag = exMode;
        this.exMode = init;
        invalidate();
    }

    public void setHideCurrent() {
        // Hides the selection without clearing currentSub and without redrawing.
        showCurrent = false;
        cancelAnimation();
    }

    public void setIsAudio(boolean audio) {
        isAudio = audio;
        if (audio) {
            topMargin = 10;
        } else {
            topMargin = 10;
        }
        initStrokePaint();
    }

    public void setIsEffect(boolean isEffect) {
        this.isEffect = isEffect;
    }

    public void setIsMoved(boolean isMoved) {
        this.movable = isMoved;
    }

    public void setMask(boolean mask) {
        this.showMask = mask;
        invalidate();
    }

    public void setMoveItem(boolean moveItem) {
        moveEnabled = moveItem;
    }

    public void setNeedOverall(boolean needOverall) {
        this.needOverall = needOverall;
    }

    public void setOnMoveThumbLineListener(MoveThumbLineListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Redraws only when progress moves more than a third of the visible span, e.g. 1000 ms
        // segments and 11 visible frames give 3666 ms.
        int off = segmentDuration * visibleFrames / 3;
        if (Math.abs(progress - lastProgress) > off) {
            lastProgress = progress;
            postInvalidate();
        }
    }

    public void setSceneList(List<Scene> scenes) {
        // Keeps the caller's list itself, so later changes to it show on the next draw.
        this.scenes = scenes;
        invalidate();
    }

    public void setScrollView(TimelineHorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setShowCurrentFalse() {
        // Ignored during auto-scrolling, so an edge drag near the screen border keeps its
        // selection.
        if (autoScrolling)
            return;
        setHideCurrent();
        invalidate();
    }

    public void setSubtitleThumbNailListener(
            SubtitleThumbNailListener subtitleThumbNailListener) {
        subtitleListener = subtitleThumbNailListener;
    }

    public class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // The long press is refused outside the selected sub or once the gesture has turned
            // into a scroll; when accepted it vibrates and redraws the pressed handles.
            if (!canLongPress) {
                longPressed = false;
                return;
            }
            if (!scrollMode) {
                TimeUtils.vibrate(getContext());
                longPressed = true;
                invalidate();
            } else {
                longPressed = false;
            }
        }
    }
}
