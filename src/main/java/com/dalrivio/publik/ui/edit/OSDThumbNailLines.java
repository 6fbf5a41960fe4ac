/*
 * Draws a horizontal strip of video or image frame thumbnails for a list of scenes, with subtitle
 * blocks on top as rectangles. The user can select one block, resize it with its two handles, or
 * move it whole after a long press. Thumbnails come from the shared BitmapCache, keyed by an MD5
 * of media path plus time. On a cache miss a FrameLoadTask is queued on FrameLoadQueue; it
 * extracts the frame through FrameExtractor and posts a redraw to the main-looper handler. Pixel
 * and time positions convert through duration and thumbSize[0], so configureTimeline must run
 * before blocks are added or moved. Each edit updates both the list entry and the separate
 * selectedSub copy, and reports through saveSelection to the SubtitleThumbNailListener.
 */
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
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
import com.dalrivio.publik.listener.ToggleListener;
import com.dalrivio.publik.model.FrameLoadTask;
import com.dalrivio.publik.model.CacheEntry;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.extrangseekbar.RangSeekBarBase;
import com.dalrivio.publik.utils.FrameExtractor;
import com.dalrivio.publik.utils.PlaybackConfig;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.FrameLoadQueue;
import com.dalrivio.publik.utils.DisplayConfig;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.cache.BitmapCache;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * on screen display Thumbnail
 */
public class OSDThumbNailLines extends RangSeekBarBase {
    /**
     * Values of pressedThumb: no handle, left handle, right handle, as returned by hitTestThumb.
     */
    private static final int THUMB_NULL = 0;
    private static final int THUMB_LEFT = 1;
    private static final int THUMB_RIGHT = 2;

    private String tag = "OSDThumbNailLines";

    /**
     * Playhead time in ms, compared against each block's timeline range in onDraw; setDuration
     * writes it and release resets it to 0.
     */
    public int currentTime = 0;

    /**
     * Called from onTouchEvent on each move while a press on the selected block has not yet become
     * a long press.
     */
    public interface TouchCallback {
        void onPress();
    }

    /**
     * Set when a press on the selection travels 150px before a long press fires; the gesture then
     * scrolls the parent and onLongPress refuses to start a move.
     */
    private boolean isScrolling = false;
    /**
     * Set by GestureHandler.onLongPress; while true, move events shift the whole selected block
     * instead of scrolling.
     */
    private boolean longPressed = false;

    public boolean showCurrent = false;
    /**
     * Which handle the current gesture grabbed; chosen on ACTION_DOWN and cleared in finishTouch
     * once the edit is reported.
     */
    private int pressedThumb = THUMB_NULL;
    /**
     * When false, or when nothing is shown as selected, every touch only scrolls the enclosing
     * HorizontalScrollView.
     */
    private boolean canTouch = false;
    /**
     * True while a handle drag is in progress; dragHandle's return value keeps it alive across
     * moves and ACTION_UP clears it.
     */
    private boolean draggingThumb = false;
    /**
     * Set on ACTION_DOWN when needOverall is on and the finger lands strictly inside the selected
     * block's horizontal span.
     */
    private boolean pressedOnSelection = false;
    /**
     * Direction of the last scroll step, kept when a step is zero, so finishTouch can fling the
     * parent the same way.
     */
    private boolean flingRight;
    /**
     * Enables velocity tracking, press-on-selection handling and long-press moves, and hides the
     * handles while the selection is pressed.
     */
    private boolean needOverall = false;
    /**
     * Handles are only hit-tested and drawn when this is true; without it a press cannot become a
     * handle drag.
     */
    private boolean moveItem = false;

    public void setMoveItem(boolean moveItem) {
        this.moveItem = moveItem;
    }

    /**
     * Used as the bottom edge of unselected block bars, as the bgRect top inset and as the
     * vertical offset of the duration label.
     */
    public int topOffset = 10;
    private int topPadding;

    public Paint itemPaint = new Paint();
    public Paint borderPaint = new Paint();
    public Paint textPaint = new Paint();
    public Paint bgPaint = new Paint();
    public Paint timeTextPaint = new Paint();
    public Paint durationPaint = new Paint();

    /**
     * Resets the border paint to a white anti-aliased stroke; onDraw later overrides the width
     * with strokeWidth before drawing the selection border.
     */
    private void initBorderPaint() {
        borderPaint.reset();
        borderPaint.setColor(getResources().getColor(R.color.white));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setAntiAlias(true);
    }

    public Paint selectionFillPaint = new Paint();
    /**
     * Set to itemHeight at the start of each onDraw; drawSubtitleText places its text baselines at
     * fractions of it.
     */
    private int drawHeight;
    /**
     * Shared destination rectangle for frame drawing. Its right edge after the last scene marks
     * where the filler tiles of onDraw begin.
     */
    private RectF thumbRect = new RectF();
    /**
     * Width of the selection border; half of it widens the drawn box so the stroke sits outside
     * the block's edges.
     */
    private final int strokeWidth;

    /**
     * Toggles the translucent fill behind the selected block and redraws at once.
     */
    public void setMask(boolean mask) {
        this.showMask = mask;
        invalidate();
    }

    private boolean showMask = true;

    /**
     * Vertical shift applied to the selection box and its text during the show and hide
     * animations; derived from animFraction in onDraw.
     */
    private int animOffsetY = 0;
    private Bitmap placeholderBitmap;
    private Bitmap leftHandleBitmap;
    private Bitmap rightHandleBitmap;
    private Rect leftHandleRect = new Rect();
    private Rect rightHandleRect = new Rect();
    /**
     * Created once by animateSelection and reused; runs 0 to 1 over 500ms, and each update stores
     * the fraction and redraws.
     */
    private ValueAnimator fadeAnimator;
    /**
     * Bounds of the duration label that onDraw computes when the selected block has no text.
     */
    private Rect timeTextRect = new Rect();
    private int textHeight;
    /**
     * Current animator progress, 0 to 1; onDraw turns it into animOffsetY, and when a hide reaches
     * 1 it clears the selection.
     */
    private float animFraction = 0f;
    /**
     * Direction of the running animation: true slides the selection in, false slides it out.
     */
    private boolean animShow = false;
    private SubtitleThumbNailListener thumbNailListener;
    /**
     * Reset to true on every ACTION_DOWN; the auto-scroll loops stop and clear their flags when it
     * is false.
     */
    private boolean edgeScrollEnabled = true;
    /**
     * Distance between finger and dragged edge, captured by dragHandle while firstMove is true so
     * the edge keeps that distance from the finger.
     */
    private int moveOffset = 0;
    private boolean firstMove = true;
    /**
     * True while the finger sits in a track edge zone during a drag; the handler-driven scroll
     * loops repost themselves only while it holds.
     */
    private boolean edgeScrolling = false;
    /**
     * Signed fraction of trackWidth describing how deep the finger is in an edge zone; multiplied
     * by 60 it gives pixels per scroll step.
     */
    private float scrollSpeed = 0f;
    /**
     * Guards the scroll loops so that repeated move events inside an edge zone start only one
     * chain of delayed messages.
     */
    private boolean scrollScheduled = false;
    /**
     * Computed on ACTION_DOWN; GestureHandler.onLongPress ignores long presses unless it is true.
     */
    private boolean canLongPress = false;

    /**
     * Pixel positions of the Timeline's start and end on the strip, refreshed by
     * updateHeaderAndLast from duration and thumbSize.
     */
    private int lastPx = -1;
    private int headerPx = -1;

    /**
     * Strip size in pixels: [0] is the total width of all thumbnail items, [1] the item height;
     * configureTimeline fills and returns it.
     */
    private int[] thumbSize;

    /**
     * Returns [start, end] in ms of the given scene on the combined timeline by summing the
     * durations of the earlier scenes. The index is clamped into the list, so sceneList must not
     * be empty. For scenes of 2s and 3s, index 1 gives [2000, 5000], and index 5 is clamped to 1
     * with the same result.
     */
    private int[] getSceneRange(int sceneIndex) {//一个段落的Range
        sceneIndex = Math.max(0, Math.min(sceneIndex, sceneList.size() - 1));
        int prefix = 0;
        for (int i = 0; i < sceneIndex; i++) {
            prefix += TimeUtils.toMillis(sceneList.get(i).getDuration());
        }
        int end = prefix + TimeUtils.toMillis(sceneList.get(sceneIndex).getDuration());
        return new int[]{prefix, end};
    }

    private Paint bitmapPaint = new Paint();
    /**
     * Sample times in ms for the scene currently being drawn; setScene rebuilds it before each
     * scene is drawn in onDraw.
     */
    private ArrayList<Integer> frameTimes;
    /**
     * When true, onDraw draws one continuous frame sequence keyed with a null media object instead
     * of per-scene frames; frame loads then go to memory and disk rather than memory only.
     */
    private boolean overallMode = false;
    private OSDThumbNailLines.TouchCallback pressCallback;
    private final int defaultFps = 60;
    private final float edgeRatio = 0.3f;
    /**
     * Passed through to FrameExtractor.extractFrame for every queued frame load.
     */
    private boolean extractFrameFlag = false;
    /**
     * Blocks whose ids are listed here, or every block when highlightAll is set, take the
     * highlight branch of the colour choice in onDraw.
     */
    public ArrayList<Integer> highlightedIds;
    public boolean highlightAll;

    /**
     * Sizes the strip for a total time: duration is at least 100ms, an item covers secondsPerItem,
     * there is at least one whole item, and a trailing partial item adds a proportional width.
     * With secondsPerItem of 1 and 5500ms: itemTime 1000, maxCount 5, leftover 500, width 5.5
     * items, itemCount 6, lastItemTime 5200. For 500ms, maxCount is forced to 1 and the width
     * becomes 1.5 items.
     */
    public int[] configureTimeline(int totalTime, int startTime) {
        duration = Math.max(100, totalTime);
        itemTime = (int) (PlaybackConfig.secondsPerItem * 1000);
        maxCount = Math.max(1, duration / itemTime);
        thumbSize[0] = PlaybackConfig.pixelsPerItem * maxCount;
        thumbSize[1] = itemHeight;
        int leftover = duration % itemTime;
        if (leftover > 0) {
            // The partial last item is sampled 30% of an item before the end so the sample time
            // stays inside the media.
            this.lastItemTime = duration - (int) (itemTime * 0.3);//最后一帧往前推
            thumbSize[0] = (int) (thumbSize[0] + leftover * 1.0f / itemTime * PlaybackConfig.pixelsPerItem);
            itemCount = maxCount + 1;
        } else {
            itemCount = maxCount;
        }

        // Number of items that fit on the screen plus one; it sets the near-progress load range
        // and the redraw threshold in setProgress.
        visibleCount = CoreUtils.getMetrics().widthPixels / PlaybackConfig.pixelsPerItem + 1;
        bgRect.set(getpadding(), topOffset + 2, thumbSize[0] + getpadding(),
                PlaybackConfig.pixelsPerItem - topOffset - 2);

        Log.e(tag, "setDuration: " + duration + " itemTime:" + itemTime + " maxCount:" + maxCount + " >" + Arrays.toString(thumbSize));
        // Must follow the assignments above, because the header and last pixel positions are
        // scaled by the new duration and thumbSize[0].
        updateHeaderAndLast();
        return thumbSize;
    }

    /**
     * Narrows the long times to int and delegates to applySubRange.
     */
    public SubInfo updateSubRange(int id, long start, long end) {
        return applySubRange(id, (int) start, (int) end);
    }

    private Rect bgRect = new Rect();//背景

    public void setCantouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    /**
     * Maps a time in ms to a pixel offset on the strip, without padding. With width 1000 and
     * duration 10000, 2500ms gives 250px.
     */
    private int timeToPx(long time) {
        return (int) (getThumbWidth() * time / duration);
    }

    /**
     * Truncates to a multiple of 100 so frame times match the cache keys used elsewhere; 1299
     * becomes 1200.
     */
    private int roundDownTo100(int v) {
        return (v / 100) * 100;
    }

    /**
     * 移除指定id的字幕块
     *
     * @param id 字幕id
     */
    public void removeSub(int id) {
        // An unknown id yields -1 and falls to the last branch, which only redraws.
        int index = indexOfSub(id);
        if (-1 < index && index <= subInfos.size() - 1) {
            SubInfo info = subInfos.remove(index);
            // Removing the selected block plays the hide animation, which clears the selection
            // when it ends. With animations off, the selection is cleared at once.
            if (info == null || selectedSub == null || info.getId() != selectedSub.getId()) {
                invalidate();
            } else if (enableAnim) {
                resetSelection();
            } else {
                showCurrent = false;
                selectedSub = null;
                invalidate();
            }
        } else {
            invalidate();
        }
    }

    /**
     * Skips the request when a live bitmap is already cached. If the key's entry is still loading,
     * it only raises or lowers that task's priority, so one frame is never queued twice. Otherwise
     * it stores a loading placeholder entry before enqueueing, so draws in the meantime see the
     * load in flight. The cache key uses time, while extraction uses time + idx, where idx is the
     * scene's start on the combined timeline.
     */
    private void loadFrameAsync(final MediaObject obj, final int time, final int idx, int priority) {
        final String key = buildCacheKey(obj, time);
        Bitmap existing = getBitmapFromCache(key);
        if (existing != null && !existing.isRecycled()) {
            return;
        }

        CacheEntry exist = BitmapCache.getInstance().getEntry(key);
        if (exist != null && exist.loading) {
            if (exist.getTask() instanceof FrameLoadTask) {
                ((FrameLoadTask) exist.getTask()).setPriority(priority);
            }
            return;
        }

        CacheEntry loading = new CacheEntry(null);
        loading.setLoading(true);
        final int frameTime = time + idx;
        FrameLoadTask task = new FrameLoadTask(priority, frameTime, new ToggleListener() {
            @Override
            public void onToggle() {
                // Allocates a fresh bitmapWidth x bitmapHeight buffer for each extraction; on
                // failure the buffer is recycled and the loading entry is replaced by an idle one.
                Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                if (FrameExtractor.getInstance().extractFrame(getContext(), frameTime, bmp, extractFrameFlag)) {
                    putBitmapToCache(key, bmp, !overallMode);
                    // The redraw goes through the main-looper handler so invalidate runs on the UI
                    // thread.
                    handler.sendEmptyMessage(msgInvalidate);
                } else {
                    CacheEntry entry = new CacheEntry(null);
                    entry.setLoading(false);
                    BitmapCache.getInstance().putEntry(key, entry);
                    bmp.recycle();
                }
            }
        });
        loading.setTask(task);
        BitmapCache.getInstance().putEntry(key, loading);
        FrameLoadQueue.getInstance().enqueue(task);
    }

    /**
     * A handle counts only when moveItem is on; draggingThumb starts true exactly when a handle
     * was hit.
     */
    private void updatePressedThumb(float x, float y) {
        pressedThumb = THUMB_NULL;
        if (moveItem) {
            pressedThumb = hitTestThumb(x, y);
        }
        draggingThumb = moveItem && pressedThumb != THUMB_NULL;
    }

    /**
     * 判断触摸点落在哪个拖动按钮上
     */
    private int hitTestThumb(float x, float y) {
        if (selectedSub != null) {
            int touchPx = (int) x;
            int touchPy = (int) y;
            boolean inLeft = leftHandleRect.contains(touchPx, touchPy);
            boolean inRight = rightHandleRect.contains(touchPx, touchPy);
            if (inLeft) {
                return THUMB_LEFT;
            }
            if (inRight) {
                return THUMB_RIGHT;
            }
        }
        return THUMB_NULL;
    }

    /**
     * Reused rectangle for each unselected block bar in onDraw.
     */
    public Rect itemRect = new Rect();
    private Context context;
    /**
     * TimeUtils.toMillis of DisplayConfig.frameIntervalUs, refreshed in every onDraw and used as
     * the time step between sampled video frames.
     */
    private int frameWidthPx;
    private boolean enableAnim = true;
    /**
     * When true, blocks may overlap: edges and moves are bounded only by the strip limits instead
     * of by neighbouring blocks.
     */
    private boolean enableRepeat = false;
    /**
     * Blocks hold horizontal positions in strip pixels that include the padding, plus their
     * timeline range in ms.
     */
    private ArrayList<SubInfo> subInfos = new ArrayList<SubInfo>();
    private List<Scene> sceneList = new ArrayList<>();
    /**
     * Must be set through setScrollView before editing touches, because the down handler, the
     * acceleration checks and the scroll loops call it.
     */
    private TimelineHorizontalScrollView scrollView;
    /**
     * Obtained lazily on touch while needOverall is on; recycled in finishTouch after a fling
     * check and in onDetachedFromWindow.
     */
    private VelocityTracker velocityTracker;

    /**
     * Centres text over the block. If the text at 14sp is wider than the block, it switches to
     * 12sp on two lines. If it is still wider than twice the block, it cuts the string to the
     * number of wide glyphs that fit in two block widths. With a 100px block and a 12px glyph,
     * 200/12 keeps 16 characters.
     */
    private void drawSubtitleText(SubInfo subInfo, Canvas canvas) {
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.sp_14));
        int measureText = (int) textPaint.measureText(subInfo.getStr());
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int subLenth = subInfo.getEnd() - subInfo.getStart();//条幅长度
        int baseY = 0;
        int y;
        int x;
        if (measureText > subLenth) {
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.sp_12));
            int textLength = (int) textPaint.measureText(subInfo.getStr());
            String strPrint = subInfo.getStr();
            if (subLenth * 2 < textLength) {
                int charIndex = subLenth * 2 / (int) textPaint.measureText("串");
                // Keeps the cut index within the string before substring is called.
                if (charIndex > strPrint.length()) {
                    charIndex = strPrint.length() - 1;
                }
                try {
                    strPrint = strPrint.substring(0, charIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    strPrint = subInfo.getStr();
                }
            }

            // The first line takes the floor of half the characters and the second the rest; seven
            // characters split 3 and 4.
            int len = strPrint.length();
            int halfLen = len / 2;
            for (int line = 0; line < 2; line++) {
                String substring;
                if (line == (2 - 1)) {
                    substring = strPrint.substring(line * halfLen);
                } else {
                    substring = strPrint.substring(line * halfLen, line * halfLen + halfLen);
                }
                int measureText2 = (int) textPaint.measureText(substring);
                int lenths = subInfo.getEnd() - subInfo.getStart() - measureText2;
                int lineX = subInfo.getStart() + lenths / 2;
                // The two lines sit at one third and two thirds of drawHeight, nudged by the font
                // metrics and shifted by the animation offset.
                y = (int) (baseY + drawHeight * (line + 1) / 3 + Math.abs(fontMetrics.ascent) / 2.0f) - (int) Math.abs(fontMetrics.descent);
                canvas.drawText(substring, lineX, y + animOffsetY, textPaint);
            }
        } else {
            int lenth = subLenth - measureText;
            x = subInfo.getStart() + lenth / 2;
            // Single-line text is centred vertically, with the baseline at half drawHeight
            // adjusted by half the ascent and descent.
            y = (int) (baseY + drawHeight / 2 + Math.abs(fontMetrics.ascent) / 2.0f) - (int) Math.abs(fontMetrics.descent) / 2;
            canvas.drawText(subInfo.getStr(), x, y + animOffsetY, textPaint);
        }
    }

    /**
     * Finger position in view coordinates at ACTION_DOWN, updated only during long-press moves; xP
     * is measured against touchX.
     */
    private float touchX;
    private float touchY;
    private int pointerIndex;
    private int pointerId = 255;
    private int itemWidth;
    private int itemHeight;
    private int trackHeight;
    private int bitmapWidth;//bitmap宽高
    private int bitmapHeight;
    /**
     * Playback position from setProgress; overall-mode loading favours frames around it.
     */
    private int progress;
    private int itemCount = 0;
    private int visibleCount = 2;
    private int maxCount = 40;
    private int duration = 1000;

    public OSDThumbNailLines(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Main-looper handler that serves four purposes: redraws after frame loads, the two edge
     * auto-scroll loops, and the delayed refresh from reloadScenes. release removes everything
     * queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgInvalidate:
                    invalidate();
                    break;

                case msgScrollLeft:
                    autoScrollLeft();
                    break;

                case msgScrollRight:
                    autoScrollRight();
                    break;
                case msgRefresh:
                    refreshOnChange(0, 0, 4);
                    break;
                default:
                    break;
            }
        }
    };
    private final int minDuration = 100;
    private final int baseDuration = 1000;

    /**
     * Steps the grabbed handle by delta pixels during the handle-drag auto-scroll loop. The left
     * handle moving right stops getMin() before the end; moving left it stops at the previous
     * block's end, or at the padding when repeats are allowed. The right handle moving right stops
     * at the next block's start or the strip limit, and moving left keeps getMin() width. A step
     * is multiplied by accelerationFactor when the finger leads the edge. With scrollSpeed 0.1,
     * delta is 6px.
     */
    private boolean dragSelectedHandle(float delta) {
        if (selectedSub == null) return true;
        if (THUMB_LEFT == pressedThumb) {
            if (delta > 0) {
                float accelRawX = 1f;
                boolean needAccelerationRawX = lastRawX < metricsWidth;
                if (needAccelerationRawX) {
                    int offsetRawX = scrollView.getScrollX();
                    // Puts the finger and the block start in one coordinate space: the finger's
                    // content position is scroll plus screen x, and the start maps to trackOffset
                    // plus half the parent width plus its pixel x.
                    boolean isTouchTrigger = offsetRawX + lastRawX > trackOffset + scrollView.getHalfParentWidth() + selectedSub.getStart();
                    if (isTouchTrigger) {
                        accelRawX = accelerationFactor;
                    }
                }
                int originalStart = selectedSub.getStart();
                float rawNewStart = originalStart + delta * accelRawX;
                // Keeps the block at least getMin() wide when its start moves right.
                float maxAllowedStart = selectedSub.getEnd() - getMin();
                float acc = Math.min(maxAllowedStart, rawNewStart);
                selectedSub.setStart((int) acc);
                selectedSub.setTimelinefrom(xToTime(selectedSub.getStart()));
                int subIndex1 = indexOfSub(selectedSub.getId());
                SubInfo updatedSubInfo1 = getSubInfo(subIndex1);
                if (updatedSubInfo1 != null) {
                    updatedSubInfo1.setStart(selectedSub.getStart());
                    updatedSubInfo1.setTimelinefrom(selectedSub.getTimelinefrom());
                    // The list entry and selectedSub are separate instances, so the new start and
                    // time are copied into the list entry too.
                    subInfos.set(subIndex1, updatedSubInfo1);
                }
            } else if (delta < 0) {
                // Without repeats the left edge cannot cross the end of the nearest earlier block.
                int rightBoundary = enableRepeat ? getpadding() : findLeftBoundary(false, selectedSub.getEnd());
                int allowMoveTo = (int) Math.max(rightBoundary, selectedSub.getStart() + delta * getLeftAcceleration());
                selectedSub.setStart(allowMoveTo);
                selectedSub.setTimelinefrom(xToTime(selectedSub.getStart()));
                int subIndex2 = indexOfSub(selectedSub.getId());
                SubInfo updatedSubInfo2 = getSubInfo(subIndex2);
                if (updatedSubInfo2 != null) {
                    updatedSubInfo2.setStart(selectedSub.getStart());
                    updatedSubInfo2.setTimelinefrom(selectedSub.getTimelinefrom());
                    subInfos.set(subIndex2, updatedSubInfo2);
                }
            }
            return true;
        } else if (THUMB_RIGHT == pressedThumb) {
            if (delta > 0) {
                int originalStart = selectedSub.getStart();
                int snapEnd;
                // The right edge stops at the strip limit when overlaps are allowed, otherwise at
                // the start of the next block after this one.
                if (enableRepeat) {
                    snapEnd = getMaxRight();
                } else {
                    snapEnd = getNextStart(originalStart);
                }
                float rawNewEnd = selectedSub.getEnd() + delta * getRightAcceleration();
                int allowMoveTo = (int) Math.min(rawNewEnd, snapEnd);
                selectedSub.setEnd(allowMoveTo);
                selectedSub.setTimelineTo(xToTime(allowMoveTo));
                int subIndex3 = indexOfSub(selectedSub.getId());
                SubInfo updatedSubInfo3 = getSubInfo(subIndex3);
                if (updatedSubInfo3 != null) {
                    updatedSubInfo3.setEnd(allowMoveTo);
                    updatedSubInfo3.setTimelineTo(selectedSub.getTimelineTo());
                    subInfos.set(subIndex3, updatedSubInfo3);
                }
            } else if (delta < 0) {
                float accelRawX = 1f;
                boolean needAccelerationRawX = lastRawX > trackOffset;
                if (needAccelerationRawX) {
                    int offsetRawX = scrollView.getScrollX();
                    boolean isTouchTrigger = offsetRawX + lastRawX < trackOffset + scrollView.getHalfParentWidth() + selectedSub.getEnd();
                    if (isTouchTrigger) {
                        accelRawX = accelerationFactor;
                    }
                }
                float rawNewEnd = selectedSub.getEnd() + delta * accelRawX;
                // Moving the right edge left never makes the block narrower than getMin().
                float minAllowedEnd = selectedSub.getStart() + getMin();
                float acc = Math.max(rawNewEnd, minAllowedEnd);
                selectedSub.setEnd((int) acc);
                selectedSub.setTimelineTo(xToTime(selectedSub.getEnd()));
                int subIndex4 = indexOfSub(selectedSub.getId());
                SubInfo updatedSubInfo4 = getSubInfo(subIndex4);
                if (updatedSubInfo4 != null) {
                    updatedSubInfo4.setEnd(selectedSub.getEnd());
                    updatedSubInfo4.setTimelineTo(selectedSub.getTimelineTo());
                    subInfos.set(subIndex4, updatedSubInfo4);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Screen width in pixels; the right handle and the whole-block move accelerate only while the
     * finger is left of it.
     */
    private final int metricsWidth;
    private final int displayWidth;
    /**
     * Last raw screen x of the finger, used by the acceleration checks and as the base for
     * long-press move deltas.
     */
    private float lastRawX;
    /**
     * Left inset of the track on screen; the edge zones are measured from here across trackWidth.
     */
    private float trackOffset;
    private float trackWidth;

    /**
     * Minimum block width: the pixel width of one second. With a 2000px strip over 20000ms this is
     * 100px.
     */
    private int getMin() {
        return timeToPx(1000L);
    }

    /**
     * Applied to the canvas in each onDraw so that bitmaps and shapes are drawn with anti-aliasing
     * and bitmap filtering.
     */
    private DrawFilter drawFilter;

    /**
     * Reads sizes from resources and sets up paints, bitmaps and the track geometry. The
     * placeholder is scaled uniformly to itemWidth, and the source is recycled when scaling
     * produced a new bitmap. The inherited padding is set to the left handle's width.
     */
    public OSDThumbNailLines(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        topPadding = (int) getResources().getDimension(R.dimen.dp_6);
        frameTimes = new ArrayList<>();
        highlightedIds = new ArrayList<>();
        highlightAll = false;
        thumbSize = new int[2];
        trackHeight = itemHeight = (int) getResources().getDimension(R.dimen.dp_54);
        this.context = context;
        displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        frameWidthPx = TimeUtils.toMillis(DisplayConfig.frameIntervalUs);//每帧
        itemWidth = DisplayConfig.defaultItemWidth;
        bitmapWidth = itemWidth;
        bitmapHeight = trackHeight;
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        thumbRect.set(0, topPadding, 0, trackHeight);//滚动矩形
        itemPaint.setColor(getResources().getColor(R.color.vepub_main_orange_transparent_66));
        itemPaint.setAntiAlias(true);

        strokeWidth = 6;

        initBorderPaint();

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        int textSizePx = getResources().getDimensionPixelSize(R.dimen.sp_14);
        textPaint.setTextSize(textSizePx);
        timeTextPaint.setColor(Color.BLACK);
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.sp_12));
        Bitmap ph0 = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_placeholder);
        float sc = itemWidth * 1.0f / ph0.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(sc, sc);
        placeholderBitmap = Bitmap.createBitmap(ph0, 0, 0, ph0.getWidth(), ph0.getHeight(), matrix, false);
        if (placeholderBitmap != ph0 && !ph0.isRecycled()) {
            ph0.recycle();
        }
        leftHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ve_icon_hand_left_white);
        rightHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ve_icon_hand_right);
        padding = leftHandleBitmap.getWidth();

        bgPaint.setColor(Color.BLACK);
        bgPaint.setAntiAlias(true);
        textHeight = (int) getTextHeight(timeTextPaint);
        setCantouch(true);
        // Scales the duration text size from a layout dimension relative to 52; a 104px dimension
        // gives 36px text.
        double scale = getResources().getDimensionPixelSize(R.dimen.preview_intercept_margintop) / 52.0;
        durationPaint.setColor(Color.BLACK);
        durationPaint.setAntiAlias(true);
        durationPaint.setTextSize((int) (scale * 18.0));
        metricsWidth = CoreUtils.getMetrics().widthPixels;
        trackOffset = getResources().getDimension(R.dimen.dp_73);
        // Track width is the screen width minus the track's left inset; the edge zones take 30% at
        // each side.
        trackWidth = metricsWidth - trackOffset + 0;
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        // The detector only exists so that GestureHandler.onLongPress can turn a press on the
        // selection into a move.
        GestureHandler gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureHandler);
    }

    /**
     * Draws one video scene from its start pixel, one sample per item. Samples outside the trim
     * range are skipped without using width. Within the last second of the media the last
     * frameTimes entry is reused. Drawing stops at the scene's right pixel, and the final tile is
     * clipped there. Tiles away from the scroll position are not drawn but still load at low
     * priority. Missing frames show the scene's first frame or the placeholder. Returns the last
     * bitmap placed.
     */
    private Bitmap drawVideoFrames(Canvas canvas, MediaObject mediaObject, int timeOffset, int clipStart, int sceneIndex) {
        if (mediaObject == null) {
            Log.e(tag, "drawVideoImage:  mediaobject is null");
            return null;
        }
        int startOffsetTimeConst = TimeUtils.toMillis(mediaObject.getTrimStart());
        int durationMs = TimeUtils.toMillis(mediaObject.getIntrinsicDuration());
        int startOff = getpadding();
        int[] boundsTopBottom = getSceneRange(sceneIndex);
        int startOfSceneBoundsRight = timeToWidthPx(boundsTopBottom[1]) + getpadding();
        int lastFrameIndex = frameTimes.size() - 1;
        int lastFrameTime = MiscUtils.s2ms(mediaObject.getTrimEnd());
        // Pixel offset of the scene's start on the strip; a scene starting at 2000ms of 10000 on a
        // 1000px strip starts 200px in.
        int pixelOffsetTime = (int) (getThumbWidthPx() * ((float) boundsTopBottom[0] / duration));
        // Time step between samples, scaled by playback speed: a 1000ms interval at speed 2 gives
        // 2000ms per item.
        int deltaFrameTime = (int) (frameWidthPx * mediaObject.getSpeed());//加速后的每帧的时长
        float speed = mediaObject.getSpeed();
        // Number of items for the scene: 10 samples at speed 2 with secondsPerItem 1 gives 5.
        int totalSceneFramesCount = (int) (frameTimes.size() / speed / PlaybackConfig.secondsPerItem);
        Bitmap lastFrame = null;
        for (int i = 0; i < totalSceneFramesCount; i++) {//遍历片段的帧
            // Sample i sits at i*step + 100, rounded to 100: with a step of 1000, i = 3 gives
            // 3100.
            int frameTime = roundDownTo100(i * deltaFrameTime + 100);
            if (startOffsetTimeConst > frameTime || frameTime > lastFrameTime) {
                continue;
            }
            if (durationMs - frameTime < 1000) {//最后不足一秒，复用最后一帧
                frameTime = frameTimes.get(lastFrameIndex);
            }

            int frameStartX = startOff + pixelOffsetTime;
            if (frameStartX >= startOfSceneBoundsRight) {
                return lastFrame;
            }
            thumbRect.left = frameStartX;
            thumbRect.right = thumbRect.left + itemWidth;
            float max = startOfSceneBoundsRight;
            if (thumbRect.right > max) {
                thumbRect.right = max;
            }

            Bitmap frame = getFrameBitmap(mediaObject, frameTime);
            // Tiles whose centre lies within one display width of the scroll position are drawn,
            // and the first tile always is; the rest only raise load requests.
            boolean needDraw = Math.abs(clipStart - thumbRect.centerX()) < displayWidth || i == 0;
            if (frame == null) {
                if (needDraw) {
                    loadFrameAsync(mediaObject, frameTime, timeOffset, 10);
                } else {
                    loadFrameAsync(mediaObject, frameTime, timeOffset, 1);
                }
                // 暂用片段第一帧代替
                frame = getFrameBitmap(mediaObject, roundDownTo100(100));
                // Fallback chain for a missing frame: the scene's frame at 100ms, then the
                // placeholder bitmap.
                if (frame == null || frame.isRecycled()) {
                    frame = placeholderBitmap;
                }
            }

            if (frame != null) {
                if (needDraw) {
                    canvas.drawBitmap(frame, null, thumbRect, bitmapPaint);
                }
                lastFrame = frame;
            }
            startOff += itemWidth;
        }
        return lastFrame;
    }

    /**
     * Converts a time in ms to a block x on the strip, adding the padding. xToTime is its inverse.
     */
    private int getLeftBoundaryOf(long newStart) {
        int subStart = timeToPx(newStart);
        subStart += getpadding();
        return subStart;
    }

    /**
     * Selects a block by id through a copy of the list entry, marks it shown and plays the show
     * animation. For an unknown id, selectedSub is left null.
     */
    public void selectSub(int id) {
        int index = indexOfSub(id);
        SubInfo orignal = getSubInfo(index);
        selectedSub = null;
        if (orignal != null) {
            selectedSub = new SubInfo(orignal, itemHeight);
            showCurrent = true;
            animateSelection(true);
        }

        invalidate();
    }

    /**
     * Fills an image scene with one bitmap tiled item by item from the scene's start pixel to its
     * end pixel. The last tile is clipped to the scene end. Only tiles within a display width of
     * the scroll position are drawn. Returns the bitmap used, or null when no tile fits.
     */
    private Bitmap drawImageFrames(Canvas canvas, MediaObject mediaObject, int timeOffset, int clipStart, int sceneIndex) {
        if (mediaObject == null) {
            Log.e(tag, "drawImage ==>mediaObject is  null");
            return null;
        }
        int front = getpadding();
        int itemWidthByThumbWidth = getThumbWidthPx();
        int[] sceneRange = getSceneRange(sceneIndex);//毫秒
        int startX0 = timeToWidthPx(sceneRange[1]) + getpadding();
        float thumbWidth = itemWidthByThumbWidth;
        int startX = (int) ((float) sceneRange[0] / duration * thumbWidth);
        int endX = (int) (thumbWidth * ((float) sceneRange[1] / duration));
        // Tile count is endX / itemWidth plus one when the span leaves a remainder. With startX 0,
        // endX 250 and itemWidth 100, that is 2 + 1 = 3, and the loop's break at the scene end
        // limits it further.
        int totalItems = endX / itemWidth;
        if ((endX - startX) % itemWidth != 0) {
            totalItems += 1;
        }
        // For images setScene stores the single time 100, so this is the one sample drawn;
        // frameTimes must be filled before this call.
        int lastTime = frameTimes.get(0);
        Bitmap bitmap = getFrameBitmap(mediaObject, lastTime);
        if (bitmap == null) {
            loadFrameAsync(mediaObject, lastTime, timeOffset, 10);
            bitmap = placeholderBitmap;
        }
        Bitmap last = null;
        for (int i = 0; i < totalItems && frameTimes.size() > 0; i++) {
            int moveLeft = front + startX;
            if (moveLeft >= startX0) {
                break;
            }
            thumbRect.left = moveLeft;
            thumbRect.right = thumbRect.left + itemWidth;
            float max = startX0;
            if (thumbRect.right > max) {
                thumbRect.right = max;
            }

            boolean needDraw = Math.abs(clipStart - thumbRect.centerX()) < displayWidth;
            if (bitmap != null) {
                if (needDraw) {
                    canvas.drawBitmap(bitmap, null, thumbRect, bitmapPaint);
                }
                last = bitmap;
            }
            front += itemWidth;
        }
        return last;
    }


    /**
     * Draws in order: black background, thumbnails (one overall sequence or per scene plus
     * filler), a bar for each unselected block, then the selected block with its animation offset,
     * optional fill, border, handles and text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int clipStart;
        try {
            // The scroll position of the grandparent HorizontalScrollView decides which tiles are
            // drawn; any other parent chain falls back to 0.
            clipStart = ((HorizontalScrollView) getParent().getParent()).getScrollX();
        } catch (Exception e) {
            e.printStackTrace();
            clipStart = 0;
        }
        drawHeight = itemHeight;
        canvas.setDrawFilter(drawFilter);
        canvas.drawRect(bgRect, bgPaint);
        this.frameWidthPx = TimeUtils.toMillis(DisplayConfig.frameIntervalUs);
        // Overall mode keys frames with a null media object at itemTime*i, and the partial last
        // item uses lastItemTime. Cache misses queue loads, with a computed priority inside range
        // of the progress and priority 1 outside.
        if (overallMode) {
            //全局视频帧画布
            int left = getpadding();
            boolean noX = duration % itemTime > 0;
            int range = frameWidthPx * visibleCount * 2 / 3;
            for (int i = 0; i < itemCount; i++) {
                int time;
                if (noX && i == itemCount - 1) {
                    time = lastItemTime;
                } else {
                    time = itemTime * i;
                }
                Bitmap bmp = getBitmapFromCache(buildCacheKey(null, time));
                boolean hit = bmp != null && !bmp.isRecycled();
                int right = PlaybackConfig.pixelsPerItem + left;
                // Each tile spans one item from the current left, clipped to the strip width and
                // full item height.
                Rect dst = new Rect(left, 0, Math.min(right, thumbSize[0]), thumbSize[1]); // 左, 上, 右, 下
                if (hit) {
                    canvas.drawBitmap(bmp, null, dst, bitmapPaint);
                } else {
                    // Priority grows with time ahead of progress: with duration 10000 and progress
                    // 5000, time 3000 gives |1-0.2|*10 = 8 and time 7000 gives |1+0.2|*10 = 12.
                    int priority = (int) (Math.abs(1.0f - (progress - time + 0.0f) / duration) * 10.0f);
                    if (Math.abs(time - progress) < range) {
                        loadFrameAsync(null, time, 0, priority);
                    } else {
                        loadFrameAsync(null, time, 0, 1);
                    }
                }
                left = right;
            }
        } else {
            int timeOffsetStart = 0;
            Bitmap last = null;
            float clipEndX = 0;
            for (int i = 0; i < sceneList.size(); i++) {
                Scene scene = sceneList.get(i);
                // Rebuilds frameTimes for this scene before its frames are drawn, since both draw
                // methods read it.
                setScene(scene);
                MediaObject mediaObject = scene.getAllMedia().get(0);

                if (TimeUtils.isImage(mediaObject)) {
                    last = drawImageFrames(canvas, mediaObject, timeOffsetStart, clipStart, i);
                } else {
                    //绘制的每一帧都是个图片
                    last = drawVideoFrames(canvas, mediaObject, timeOffsetStart, clipStart, i);
                }
                clipEndX = thumbRect.right;
                // Running timeline offset passed as idx to the loads, so each scene's frames are
                // extracted at their position on the combined timeline.
                timeOffsetStart += TimeUtils.toMillis(mediaObject.getIntrinsicDuration());
            }
            // Covers the gap between the last drawn tile and the strip end with repeats of the
            // last bitmap. With clipEndX 950, end 1200 and itemWidth 100, the 250px gap takes 3
            // tiles, the last clipped to 1200.
            if (last != null) {//空缺区域
                float maxTimeDraw = (int) (getThumbWidth() + getpadding());
                int totalWidth = (int) (maxTimeDraw - clipEndX);
                int spaceItemCount = totalWidth / itemWidth;
                if (totalWidth % itemWidth != 0) {
                    spaceItemCount += 1;
                }
                for (int k = 0; k < spaceItemCount; k++) {
                    RectF sceneRect = new RectF(clipEndX, thumbRect.top,
                            Math.min(itemWidth + clipEndX, maxTimeDraw), thumbRect.bottom);
                    canvas.drawBitmap(last, null, sceneRect, bitmapPaint);
                    clipEndX = sceneRect.right;
                }
            }
        }

        int size = subInfos.size();
        int maskColor = getResources().getColor(R.color.vepub_mask_color);
        for (int i = 0; i < size; i++) {
            SubInfo sub = subInfos.get(i);
            // The shown selection is skipped here because it is drawn separately below with its
            // animation.
            if (showCurrent && selectedSub != null && selectedSub.getId() == sub.getId()) {
                continue;
            }
            // Unselected blocks appear as thin bars from their rect top down to topOffset, shifted
            // by a sixth of topPadding.
            itemRect.set(sub.getRect().left, sub.getRect().top + topPadding / 6, sub.getRect().right, topOffset + topPadding / 6);
            if (highlightedIds.contains(sub.getId())) {
                itemPaint.setColor(maskColor);
            } else if ((sub.getTimelinefrom() <= currentTime && sub.getTimelineTo() >= currentTime) || highlightAll) {
                itemPaint.setColor(maskColor);
            } else {
                itemPaint.setColor(maskColor);
            }

            canvas.drawRect(itemRect, itemPaint);
        }
        if (showCurrent && selectedSub != null) {
            Rect rect = selectedSub.getRect();
            if (rect != null) {
                // Showing slides the box from one view height above to its place; hiding slides it
                // up by the same amount. Fraction 0.5 with height 100 gives -50 in both cases.
                if (animShow) {
                    animOffsetY = (int) ((animFraction - 1f) * getHeight());
                } else {
                    // When the hide animation completes, the selection is cleared and a redraw is
                    // scheduled; this pass stops here.
                    if (animFraction >= 1f) {
                        showCurrent = false;
                        selectedSub = null;
                        animFraction = 0f;
                        invalidate();
                        return;
                    }
                    animOffsetY = (int) (-animFraction * getHeight());
                }

                int half = (int) (strokeWidth * 0.5);
                // The box is widened by half the stroke on each side, pushed down by topPadding
                // and moved by the animation offset.
                Rect animRect = new Rect(rect.left - half,
                        rect.top + half + topPadding,
                        rect.right + half,
                        rect.bottom - half + animOffsetY);
                borderPaint.setStrokeWidth(strokeWidth);
                RectF rectF = new RectF();
                rectF.left = animRect.left;
                rectF.right = animRect.right;
                rectF.top = animRect.top;
                rectF.bottom = animRect.bottom;
                if (showMask) {
                    // 填充选中框背景
                    selectionFillPaint.setAntiAlias(true);
                    selectionFillPaint.setStyle(Paint.Style.FILL);
                    selectionFillPaint.setColor(getResources().getColor(R.color.transparent_blue));
                    canvas.drawRect(rectF, selectionFillPaint);
                }
                // 绘制边框
                canvas.drawRect(rectF, borderPaint);
                // A block without text gets a duration label area, in whole seconds of the block
                // span, only if the text plus 25px fits inside the box.
                if (TextUtils.isEmpty(selectedSub.getStr())) {
                    int spanMs = xToTime(selectedSub.getEnd()) - xToTime(selectedSub.getStart());
                    if (spanMs > 0) {
                        String timeStr = TimeFormatter.formatSeconds(spanMs) + "S";
                        int textlenth = (int) timeTextPaint.measureText(timeStr);
                        int textExtraPadding = 25;
                        if ((textlenth + textExtraPadding) < animRect.right - animRect.left) {
                            int timeLeft;
                            int timeTop = animRect.top + topOffset;
                            int timeRight;
                            int timeBottom = animRect.top + topOffset + textHeight + 10;
                            // While the left handle is dragged the label sits at the left edge,
                            // otherwise at the right edge.
                            if (moveItem && draggingThumb && pressedThumb == THUMB_LEFT) {
                                timeLeft = (animRect.left + half) + 5;
                                timeRight = (animRect.left + textlenth + textExtraPadding) + half + 5;
                            } else {
                                timeLeft = (animRect.right - (textlenth + textExtraPadding) - 5) - half;
                                timeRight = (animRect.right - 5) - half;
                            }
                            timeTextRect.set(timeLeft, timeTop, timeRight, timeBottom);
                        }
                    }
                }
                // Handles are hidden while the selection itself is pressed in overall mode, and
                // are drawn only when moveItem is on; these rects also serve hitTestThumb.
                if (!needOverall || !pressedOnSelection) {
                    if (moveItem) {
                        // 绘制左侧拖动放大按钮
                        int widthChange = leftHandleBitmap.getWidth();
                        // The left handle sits just outside the box's left edge, overlapping by
                        // half the stroke, and spans the box height plus the stroke.
                        int lefttop = animRect.left - widthChange + half;
                        int toptop = animRect.top - half;
                        int leftbottom = lefttop + widthChange - half;
                        int bottomtop = (animRect.bottom + half);
                        leftHandleRect.set(lefttop, toptop, leftbottom, bottomtop);
                        canvas.drawBitmap(leftHandleBitmap, null, leftHandleRect, null);

                        int cha = animRect.width() - half * 2;
                        // The right handle mirrors the left one, shifted by the box's inner width
                        // so it hugs the right edge.
                        int righttopleft = leftHandleRect.left + widthChange + cha + half;
                        int righttoptop = leftHandleRect.top;
                        int rightbottomright = leftHandleRect.right + cha + widthChange;
                        int rightbottombottom = leftHandleRect.bottom;
                        rightHandleRect.set(righttopleft, righttoptop, rightbottomright, rightbottombottom);
                        // 绘制右侧拖动放大按钮
                        canvas.drawBitmap(rightHandleBitmap, null, rightHandleRect, null);
                    }
                }
            }
            // The text is drawn whenever a selection is shown, using the block's own start and end
            // and the current animation offset.
            drawSubtitleText(selectedSub, canvas);
        }
    }

    /**
     * Same width rule as configureTimeline applied to any duration. With secondsPerItem of 1,
     * 2500ms gives 2.5 items of width and 50ms gives 1 item, because the count is at least one. It
     * also overwrites lastItemTime, based on the duration field.
     */
    private int timeToWidthPx(int Duration) {
        Duration = Math.max(100, Duration);
        int itemMs = (int) (PlaybackConfig.secondsPerItem * 1000);
        int allCount = Math.max(1, Duration / itemMs);
        int px = PlaybackConfig.pixelsPerItem * allCount;
        int remainder = Duration % itemMs;
        if (remainder > 0) {
            lastItemTime = duration - (int) (itemMs * 0.3);//最后一帧的
            px = (int) (px + remainder * 1.0f / itemMs * PlaybackConfig.pixelsPerItem);
        }
        return px;
    }

    /**
     * Moves the grabbed edge to follow the finger x while keeping the offset captured on the first
     * move. The left edge moving left stops at the previous block's end, or the padding with
     * repeats. A block under the minimum width stays put. Moving right, the left edge stops
     * getMin() before the end. The right edge is bounded the same way. Returns true when a handle
     * is grabbed, and the caller stores this in draggingThumb.
     */
    private boolean dragHandle(int touchX) {
        if (selectedSub == null) {
            return true;
        }
        if (THUMB_LEFT == pressedThumb) {
            if (firstMove) {
                moveOffset = selectedSub.getStart() - touchX;
                firstMove = false;
            }
            int newLeft = touchX + moveOffset;//新的左边边界位置
            if (newLeft < selectedSub.getStart()) {//向左移动
                firstMove = false;
                int left = getpadding();
                if (!enableRepeat) {
                    left = findLeftBoundary(false, selectedSub.getEnd());
                }
                // Hitting the left limit snaps the edge to it, unless the block is already
                // narrower than getMin().
                if (newLeft < left) {
                    if ((selectedSub.getEnd() - selectedSub.getStart()) < getMin()) {//小于最小显示
                        newLeft = selectedSub.getStart();//停在原地
                    } else {
                        newLeft = left;
                    }
                }
                int subIndex2 = indexOfSub(selectedSub.getId());
                SubInfo updatedSubInfo2 = getSubInfo(subIndex2);
                if (updatedSubInfo2 != null) {
                    updatedSubInfo2.setStart(newLeft);
                    updatedSubInfo2.setTimeLine(xToTime(newLeft), updatedSubInfo2.getTimelineTo());
                    subInfos.set(subIndex2, updatedSubInfo2);
                    selectedSub.setStart(newLeft);
                    selectedSub.setTimeLine(xToTime(newLeft), selectedSub.getTimelineTo());
                }
            } else if (newLeft > selectedSub.getStart()) {//向右移动
                int rightBoundary = selectedSub.getEnd() - getMin();
                if (selectedSub.getStart() <= rightBoundary) {
                    if (newLeft > rightBoundary) {
                        newLeft = rightBoundary;
                    }
                    int subIndex = indexOfSub(selectedSub.getId());
                    SubInfo updatedSubInfo = getSubInfo(subIndex);
                    if (updatedSubInfo != null) {
                        updatedSubInfo.setStart(newLeft);
                        updatedSubInfo.setTimeLine(xToTime(newLeft), updatedSubInfo.getTimelineTo());
                        subInfos.set(subIndex, updatedSubInfo);
                        selectedSub.setStart(newLeft);
                        selectedSub.setTimeLine(xToTime(newLeft), selectedSub.getTimelineTo());
                    }
                }
            }
            return true;
        } else if (THUMB_RIGHT == pressedThumb) {
            if (firstMove) {
                moveOffset = touchX - selectedSub.getEnd();
                firstMove = false;
            }
            int newRight = touchX - moveOffset;//新的右边边界位置
            if (newRight > selectedSub.getEnd()) {//向右移动
                int rightBoundary;
                int subStart = selectedSub.getStart();
                if (enableRepeat) {
                    rightBoundary = getMaxRight();
                } else {
                    rightBoundary = getNextStart(subStart);
                }

                // The right limit applies only when it lies past the block's start, so a limit
                // left of the block never inverts it.
                if (rightBoundary > selectedSub.getStart()) {
                    newRight = Math.min(rightBoundary, newRight);
                }
                int subIndex2 = indexOfSub(selectedSub.getId());
                SubInfo updatedSubInfo2 = getSubInfo(subIndex2);
                if (updatedSubInfo2 != null) {
                    updatedSubInfo2.setEnd(newRight);
                    updatedSubInfo2.setTimeLine(updatedSubInfo2.getTimelinefrom(), xToTime(newRight));
                    subInfos.set(subIndex2, updatedSubInfo2);

                    selectedSub.setEnd(newRight);
                    selectedSub.setTimeLine(selectedSub.getTimelinefrom(), xToTime(newRight));
                }
            } else if (newRight < selectedSub.getEnd()
                    && (selectedSub.getEnd() - selectedSub.getStart()) >= getMin()) {//向左移动
                int subIndex2 = indexOfSub(selectedSub.getId());
                SubInfo updatedSubInfo2 = getSubInfo(subIndex2);
                if (updatedSubInfo2 != null) {
                    int insistMin = selectedSub.getStart() + getMin();
                    if (newRight < insistMin) {
                        newRight = insistMin;
                    }
                    updatedSubInfo2.setEnd(newRight);
                    updatedSubInfo2.setTimeLine(updatedSubInfo2.getTimelinefrom(), xToTime(newRight));
                    subInfos.set(subIndex2, updatedSubInfo2);

                    selectedSub.setEnd(newRight);
                    selectedSub.setTimeLine(selectedSub.getTimelinefrom(), xToTime(newRight));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * One step of the whole-block auto-scroll loop. It moves the selection by scrollSpeed*60 px,
     * scrolls the parent the same amount, and reposts itself every 30ms while edgeScrolling holds.
     * A speed of 0.2 gives 12px per 30ms.
     */
    private void autoScrollRight() {
        if (edgeScrolling) {
            float delta = scrollSpeed * 60;
            moveSelected(delta);
            if (edgeScrollEnabled) {
                scrollView.scrollByDelta((int) delta, true);
            } else {
                edgeScrolling = false;
                scrollScheduled = false;
            }
            if (edgeScrolling) {
                handler.sendEmptyMessageDelayed(msgScrollRight, 30);
            }
        } else {
            scrollScheduled = false;
        }
    }

    /**
     * 整体平移选中的字幕块
     */
    private void moveSelected(float delta) {
        if (pressedThumb != THUMB_NULL) {
            return;
        }
        if (delta > 0) {
            int rightBoundary = enableRepeat ? getMaxRight() : getNextStart(selectedSub.getStart());
            float move = Math.min(rightBoundary - selectedSub.getEnd(), delta * getRightAcceleration());
            selectedSub.offset(move);
            selectedSub.setTimeLine(xToTime(selectedSub.getStart()), xToTime(selectedSub.getEnd()));
            int subIndex = indexOfSub(selectedSub.getId());
            SubInfo updatedSubInfo = getSubInfo(subIndex);
            if (updatedSubInfo != null) {
                updatedSubInfo.setEnd(selectedSub.getEnd());
                updatedSubInfo.setStart(selectedSub.getStart());
                updatedSubInfo.setTimeLine(selectedSub.getTimelinefrom(), selectedSub.getTimelineTo());
                subInfos.set(subIndex, updatedSubInfo);
            }
        } else if (delta < 0) {
            float move = Math.max(findLeftBoundary(false, selectedSub.getEnd()) - selectedSub.getStart(), delta * getLeftAcceleration());
            selectedSub.offset(move);
            selectedSub.setTimeLine(xToTime(selectedSub.getStart()), xToTime(selectedSub.getEnd()));
            int subIndex = indexOfSub(selectedSub.getId());
            SubInfo updatedSubInfo = getSubInfo(subIndex);
            if (updatedSubInfo != null) {
                updatedSubInfo.setEnd(selectedSub.getEnd());
                updatedSubInfo.setStart(selectedSub.getStart());
                updatedSubInfo.setTimeLine(selectedSub.getTimelinefrom(), selectedSub.getTimelineTo());
                subInfos.set(subIndex, updatedSubInfo);
            }
        }
    }

    /**
     * Returns the smallest start strictly greater than x among blocks other than the selection, or
     * getMaxRight() when none exists. With starts 100, 300 and 500 and x 250, the result is 300.
     */
    private int getNextStart(int end) {
        int min = end;
        int count = subInfos.size();
        SubInfo next = null;
        boolean flag = true;
        if (selectedSub != null) {
            flag = false;
        }
        for (int i = 0; i < count; i++) {
            SubInfo subInfo = subInfos.get(i);
            if (!flag && selectedSub.getId() == subInfo.getId()) {//自身的
                continue;
            }
            if (min < subInfo.getStart() && (next == null || next.getStart() > subInfo.getStart())) {
                next = subInfo;
            }
        }
        if (next != null) {
            return next.getStart();
        }
        return getMaxRight();
    }

    /**
     * Right limit for block edges, from the strip width, lastPx and the padding;
     * updateHeaderAndLast must have run for lastPx to be set.
     */
    private int getMaxRight() {
        return getThumbWidthPx() - getLastPx() + getpadding();
    }

    /**
     * Returns accelerationFactor when the finger is right of the track inset and its content
     * position is left of the block start's mapped position; otherwise 1.
     */
    private float getLeftAcceleration() {
        float accelLeft = 1f;
        boolean needAccelerationRawX = lastRawX > trackOffset;
        if (needAccelerationRawX) {
            boolean isTouchTrigger = scrollView.getScrollX() + lastRawX < trackOffset + scrollView.getHalfParentWidth() + selectedSub.getStart();
            if (isTouchTrigger) {
                accelLeft = accelerationFactor;
            }
        }

        return accelLeft;
    }

    /**
     * Mirror of getLeftAcceleration for the block end: faster while the finger's content position
     * is right of the end's mapped position and the finger is within the screen width.
     */
    private float getRightAcceleration() {
        float accelRight = 1f;
        boolean needAccelerationRawX = lastRawX < metricsWidth;
        if (needAccelerationRawX) {
            boolean isTouchTrigger = scrollView.getScrollX() + lastRawX > trackOffset + scrollView.getHalfParentWidth() + selectedSub.getEnd();
            if (isTouchTrigger) {
                accelRight = accelerationFactor;
            }
        }
        return accelRight;
    }

    /**
     * One step of the handle-drag auto-scroll loop. It moves the grabbed edge by scrollSpeed*60 px
     * through dragSelectedHandle, scrolls the parent by the same amount, and reposts every 30ms
     * while edgeScrolling holds.
     */
    private void autoScrollLeft() {
        if (edgeScrolling) {
            float delta = scrollSpeed * 60;
            dragSelectedHandle(delta);
            if (edgeScrollEnabled) {
                scrollView.scrollByDelta((int) delta, true);
            } else {
                edgeScrolling = false;
                scrollScheduled = false;
            }
            if (edgeScrolling) {
                handler.sendEmptyMessageDelayed(msgScrollLeft, 30);
            }
        } else {
            scrollScheduled = false;
        }
    }

    /**
     * 重新加载所有场景缩略图
     */
    public void reloadScenes() {
        overallMode = false;
        prepareScenes(sceneList, new DismissListener() {
            @Override
            public void onDismiss() {
                handler.removeMessages(msgRefresh);
                handler.sendEmptyMessage(msgRefresh);
            }
        });
        setScene(sceneList.get(0));
        handler.removeMessages(msgRefresh);
        handler.sendEmptyMessageDelayed(msgRefresh, 500);
        invalidate();
    }

    /**
     * Builds frameTimes for the scene's first media. An image gets the single time 100. A video
     * gets 100 plus every full second, and a trailing partial second adds its midpoint. 3500ms
     * gives 100, 1100, 2100 and 3250.
     */
    private void setScene(Scene scene) {
        if (scene == null) {
            return;
        }
        List<MediaObject> allMedia = scene.getAllMedia();
        MediaObject obj = allMedia.get(0);
        frameTimes.clear();
        if (TimeUtils.isImage(obj)) {
            frameTimes.add(100);
        } else {
            int duration = TimeUtils.toMillis(scene.getAllMedia().get(0).getIntrinsicDuration());
            int count = duration / 1000;
            for (int i = 0; i < count; i++) {
                frameTimes.add((1000 * i) + 100);
            }
            int leaveTime = duration % 1000;
            if (leaveTime > 0) {
                frameTimes.add(duration - (int) (leaveTime * 0.5));
            }
        }
    }

    /**
     * Ignores its arguments and only schedules a redraw; the msgRefresh handler calls it.
     */
    public void refreshOnChange(int sceneIndex, int curTime, int totalTime) {
        invalidate();
    }

    /**
     * Progress at the last redraw that setProgress triggered.
     */
    private int lastProgress;

    /**
     * Ends a gesture. A handle drag, or a long-press move on the selection, reports the range and
     * calls onEditFinished, so thumbNailListener must be set. A plain press on the selection
     * flings the parent at twice the measured speed. Velocity is capped at 8000 px/s and needs
     * more than 50 px/s: 3000 px/s flings at 6000.
     */
    private void finishTouch() {
        edgeScrolling = false;
        this.canLongPress = false;
        if (draggingThumb) {
            if (pressedThumb != THUMB_NULL) {
                saveSelection();
                thumbNailListener.onEditFinished();
                pressedThumb = THUMB_NULL;
            }
        } else if (pressedOnSelection) {
            if (longPressed) {
                saveSelection();
                thumbNailListener.onEditFinished();
            } else if (velocityTracker != null) {
                velocityTracker.computeCurrentVelocity(1000, 8000);
                float xVelocity = Math.abs(velocityTracker.getXVelocity());
                if (xVelocity > 50.0f) {
                    HorizontalScrollView scrollView = (HorizontalScrollView) getParent().getParent();
                    float v = Math.min(xVelocity * 2.0f, 8000.0f);
                    if (flingRight) {
                        scrollView.fling((int) v);
                    } else {
                        scrollView.fling((int) -v);
                    }
                }
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        pressedOnSelection = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the gesture detector first, so a long press can fire while a press
        // on the selection is held.
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (this.needOverall) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
        }
        int xP = 0;
        int xM = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(pointerId);
                touchX = event.getX(pointerIndex);
                touchY = event.getY(pointerIndex);
                lastRawX = event.getRawX();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                performClick();
                if (!canTouch || !showCurrent) {
                    finishTouch();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                pointerIndex = event.findPointerIndex(pointerId);
                if (pointerIndex >= 0) {
                    xM = (int) event.getX(pointerIndex);
                    // xP is the finger's total displacement since ACTION_DOWN, negated. Down at
                    // 200 and now at 150 gives 50, which scrolls the content along with the
                    // finger.
                    xP = -(int) (xM - touchX);
                }
                break;
            default:
                break;
        }

        // Without an editable selection the view only forwards horizontal movement to the scroll
        // parent and declines the event.
        if (!canTouch || !showCurrent) {//预览滑动
            HorizontalScrollView scrollView = (HorizontalScrollView) getParent().getParent();
            if (xP != 0) {
                scrollView.smoothScrollBy(xP, 0);
            }
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (thumbNailListener != null) {
                    thumbNailListener.onEditStarted();
                }
                edgeScrollEnabled = true;
                edgeScrolling = false;
                longPressed = false;
                isScrolling = false;
                moveOffset = 0;
                pressedOnSelection = false;
                scrollView.fling(0);
                updatePressedThumb(touchX, touchY);
                // A long press may start only with a shown selection in overall mode, with the
                // finger inside the block's span or on a handle.
                canLongPress = showCurrent && needOverall && selectedSub != null
                        && (selectedSub.getStart() < touchX && selectedSub.getEnd() > touchX || pressedThumb == THUMB_LEFT || pressedThumb == THUMB_RIGHT);

                // Claiming the event here keeps the rest of the gesture for the press-on-selection
                // logic.
                if (!draggingThumb && needOverall && selectedSub != null) {
                    if (touchX < selectedSub.getEnd() && touchX > selectedSub.getStart()) {
                        pressedOnSelection = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                finishTouch();
                draggingThumb = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointerIndex >= 0) {
                    // Edge zones take the outer 30% of the track at each side. With trackOffset
                    // 200 and trackWidth 800, the left zone ends at 440 and the right one starts
                    // at 760. A finger at 400 gives speed -40/800 = -0.05, or -3px per step.
                    float edgeZonePx = trackWidth * 0.3f;
                    float leftPxListener = trackOffset + edgeZonePx;
                    float rightPxListener = trackWidth * 0.7f + trackOffset;
                    int xM2 = (int) event.getRawX();

                    if (draggingThumb) {
                        if (scrollView != null && selectedSub != null
                                && (THUMB_LEFT == pressedThumb || THUMB_RIGHT == pressedThumb)) {
                            isScrolling = true;
                            if (xM2 < leftPxListener) {
                                edgeScrolling = true;
                                float edgeDepth = Math.min(leftPxListener - xM2, edgeZonePx);
                                scrollSpeed = -(edgeDepth / trackWidth);//变化的
                            } else if (xM2 > rightPxListener) {
                                edgeScrolling = true;
                                scrollSpeed = ((xM2 - rightPxListener) / trackWidth);
                            } else {
                                edgeScrolling = false;
                            }
                            lastRawX = xM2;
                        } else {
                            edgeScrolling = false;
                        }

                        // Entering an edge zone starts the handle loop once; outside the zones the
                        // handle follows the finger directly whenever it has moved.
                        if (edgeScrolling && edgeScrollEnabled) {
                            if (!scrollScheduled) {
                                scrollScheduled = true;
                                autoScrollLeft();
                            }
                        } else if (Math.abs(xP) > 0) {
                            draggingThumb = dragHandle(xM);
                        }

                        // While a handle drag lasts, each move reports the new range and redraws.
                        if (draggingThumb) {
                            saveSelection();
                            invalidate();
                        }
                        break;
                    }
                    if (pressedOnSelection) {
                        if (!longPressed) {
                            if (pressCallback != null) {
                                pressCallback.onPress();
                            }
                            // Moving 150px or more before a long press turns the gesture into a
                            // parent scroll, and the press-on-selection path stops consuming
                            // events.
                            if (!isScrolling) {
                                if (Math.abs(xP) >= 150) {
                                    isScrolling = true;//点击微微移动的无效
                                    longPressed = false;
                                    return false;
                                }
                                isScrolling = false;
                            }
                        }
                        // Long-press move: the block follows the change in raw x since the last
                        // event. Edge zones start the whole-block loop. In the middle the block
                        // shifts with its width kept, bounded by getMaxRight() on the right and
                        // the padding on the left. From 300 to 500, +20px gives 320 to 520.
                        if (longPressed) {
                            int subIndex = indexOfSub(selectedSub.getId());
                            SubInfo updatedSubInfo = getSubInfo(subIndex);
                            if (updatedSubInfo != null) {
                                int positionRawX = (int) event.getRawX();
                                float rawXDiff = positionRawX - lastRawX;

                                float newTouchX = event.getX(pointerIndex);
                                float newTouchY = event.getY(pointerIndex);
                                if (positionRawX < leftPxListener) {//左边界越过30%
                                    edgeScrolling = true;
                                    float offset = Math.min(leftPxListener - positionRawX, edgeZonePx);
                                    scrollSpeed = -(offset / trackWidth);//变化的速度
                                    if (!scrollScheduled) {
                                        scrollScheduled = true;
                                        autoScrollRight();
                                    }
                                } else if (positionRawX > rightPxListener) {//右边界越过70%
                                    scrollSpeed = ((positionRawX - rightPxListener) / trackWidth);
                                    edgeScrolling = true;
                                    if (!scrollScheduled) {
                                        scrollScheduled = true;
                                        autoScrollRight();
                                    }
                                } else {
                                    scrollSpeed = 0;
                                    edgeScrolling = false;
                                    if (rawXDiff != 0) {
                                        int oldStart = updatedSubInfo.getStart();
                                        int oldEnd = updatedSubInfo.getEnd();
                                        int duration = oldEnd - oldStart;
                                        int newStart = 0;
                                        int newEnd = 0;
                                        if (rawXDiff > 0) {
                                            newEnd = (int) Math.min(oldEnd + rawXDiff, getMaxRight());
                                            newStart = newEnd - duration;
                                        } else if (rawXDiff < 0) {
                                            newStart = (int) Math.max(getpadding(), oldStart + rawXDiff);
                                            newEnd = newStart + duration;
                                        }
                                        updatedSubInfo.setStart(newStart);
                                        updatedSubInfo.setEnd(newEnd);
                                        int timeFram = xToTime(newStart);
                                        int timeTo = xToTime(newEnd);
                                        updatedSubInfo.setTimeLine(timeFram, timeTo);
                                        subInfos.set(subIndex, updatedSubInfo);
                                        selectedSub.setStart(newStart);
                                        selectedSub.setEnd(newEnd);
                                        selectedSub.setTimeLine(timeFram, timeTo);
                                    }
                                }
                                saveSelection();
                                invalidate();
                                // The baseline advances on each move so the next delta covers only
                                // the new movement.
                                lastRawX = positionRawX;
                                touchX = newTouchX;
                                touchY = newTouchY;
                            }
                        } else if (isScrolling) {
                            HorizontalScrollView scrollView = (HorizontalScrollView) getParent().getParent();
                            scrollView.scrollBy(xP, 0);
                            // A zero step keeps the previous direction so finishTouch still flings
                            // the right way.
                            flingRight = xP > 0 || (xP == 0 && flingRight);//为0时保持原有
                            return false;
                        }
                        return true;
                    }
                    ((HorizontalScrollView) getParent().getParent()).smoothScrollBy(xP, 0);
                    return false;
                }
                return false;
            default:
                draggingThumb = false;
                break;
        }
        // Reached on ACTION_DOWN and ACTION_UP; true only while a handle drag is active.
        return draggingThumb;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * True when pressedThumb holds one of the three defined values.
     */
    public boolean isValidState() {
        return pressedThumb == THUMB_RIGHT
                || pressedThumb == THUMB_LEFT
                || pressedThumb == THUMB_NULL;
    }

    /**
     * Full line height from the font metrics; ascent is negative, so ascent -30 and descent 8 give
     * 38. A null paint gives 0.
     */
    public float getTextHeight(Paint paint) {
        if (paint == null) {
            return 0;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }

    public void setNeedOverall(boolean needOverall) {
        this.needOverall = needOverall;
    }

    /**
     * 播放选中框的隐藏动画并刷新当前视图
     */
    public void resetSelection() {
        animateSelection(false);
        invalidate();
    }

    /**
     * Cancels the running selection animation, if any, and the view's own animation.
     */
    private void cancelAnimation() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            clearAnimation();
        }
    }

    /**
     * @param select true 播放选中框显示动画
     *               false 播放选中框隐藏动画
     */
    private void animateSelection(boolean select) {
        if (enableAnim) {
            cancelAnimation();
            if (!showCurrent) {
                return;
            }
            animShow = select;
            if (fadeAnimator == null) {
                fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
                fadeAnimator.setDuration(500);
                fadeAnimator.setInterpolator(new DecelerateInterpolator());
                fadeAnimator.addUpdateListener(animation -> {
                    animFraction = animation.getAnimatedFraction();
                    invalidate();
                });
            }
            fadeAnimator.start();
        }
    }

    private SubInfo selectedSub;

    /**
     * Returns [from, to] in ms from pixel positions. When any selection exists, its range is
     * returned whatever id is passed. Otherwise the range comes from the matching block's rect, or
     * null when the id is unknown or an exception occurs.
     */
    public int[] getSubTimeRange(int id) {
        try {
            if (selectedSub != null) {
                return new int[]{xToTime(selectedSub.getStart()), xToTime(selectedSub.getEnd())};
            } else {
                int index = indexOfSub(id);
                SubInfo subInfo = getSubInfo(index);
                if (subInfo == null) {
                    return null;
                } else {
                    Rect rect = subInfo.getRect();
                    return new int[]{xToTime(rect.left), xToTime(rect.right)};//绝对时间
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取拖动的位置 ,获取触摸位置是左边还是右边的滑块  0代表为空
     *
     * @return 触摸的位置 左边 == 1  右边 == 2   else 0 备用
     */
    public int getPressedThumb() {
        return pressedThumb;
    }

    /**
     * Converts a strip x, padding included, back to ms. With padding 40, width 1000 and duration
     * 10000, x 290 gives 2500.
     */
    public int xToTime(int x) {
        return (int) (duration * ((x - getpadding()) / (getThumbWidth() + 0)));
    }

    private int itemTime = 100;

    /**
     * Ignored while an edge auto-scroll is running, so a drag near the edge keeps its selection.
     */
    public void setShowCurrentFalse() {
        if (!edgeScrolling) {
            setHideCurrent();
            invalidate();
        }
    }

    private int lastItemTime = -1;
    private final float accelerationFactor = 1.2f;

    /**
     * 取消字幕选定
     */
    public void setHideCurrent() {
        showCurrent = false;
        cancelAnimation();
    }

    public void setEnableAnim(boolean enableAnim) {
        this.enableAnim = enableAnim;
    }

    public void setEnableRepeat(boolean enableRepeat) {
        this.enableRepeat = enableRepeat;
    }

    /**
     * Despite its parameter name this sets the playhead time used for block highlighting, then
     * redraws.
     */
    public void setDuration(int duration) {
        this.currentTime = duration;
        invalidate();
    }

    public void recycleBitmaps() {
        release(false);
    }

    /**
     * Returned as a double so the divisions in timeToPx and xToTime keep their fraction before the
     * final cast.
     */
    public double getThumbWidth() {
        return thumbSize[0] + 0.0;
    }

    /**
     * Recycles the handle bitmaps only when asked. It resets the playhead and animation state, and
     * drops all queued handler messages, which stops the scroll loops and pending redraws.
     */
    public void release(boolean recycleIcons) {
        if (recycleIcons) {
            if (leftHandleBitmap != null && !leftHandleBitmap.isRecycled()) {
                leftHandleBitmap.recycle();
                leftHandleBitmap = null;
            }
            if (rightHandleBitmap != null && !rightHandleBitmap.isRecycled()) {
                rightHandleBitmap.recycle();
                rightHandleBitmap = null;
            }
        }
        currentTime = 0;
        animFraction = 0f;
        animShow = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Message codes for the main-looper handler.
     */
    private final int msgInvalidate = 6;
    private final int msgScrollLeft = 7;
    private final int msgScrollRight = 8;
    private final int msgRefresh = 9;

    /**
     * Stores the list reference as given; onDraw and reloadScenes read it directly.
     */
    public void setSceneList(List<Scene> sceneList) {
        this.sceneList = sceneList;
        invalidate();
    }

    private GestureDetector gestureDetector;

    public void setScrollView(TimelineHorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Releases a velocity tracker still held when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void setSubtitleThumbNailListener(SubtitleThumbNailListener listener) {
        this.thumbNailListener = listener;
    }

    /**
     * 获取时间轴上所有字幕块
     *
     * @return 字幕块列表
     */
    public ArrayList<SubInfo> getData() {
        ArrayList<SubInfo> list = new ArrayList<>();
        for (int i = 0; i < subInfos.size(); i++) {
            SubInfo info = subInfos.get(i);
            SubInfo subInfo = new SubInfo(xToTime(info.getStart()), xToTime(info.getEnd()), info.getId());
            subInfo.setStart(info.getStart());
            subInfo.setEnd(info.getEnd());
            subInfo.setStr(info.getStr());
            list.add(subInfo);
        }
        return list;
    }

    /**
     * Moves block id to the given times, converted to strip pixels. The selection receives the
     * same range whether or not it is that block. Returns the updated entry, or null for an
     * unknown id.
     */
    public SubInfo applySubRange(int id, int start, int end) {
        int index = indexOfSub(id);
        int axisStart = getLeftBoundaryOf(start);
        int axisEnd = getLeftBoundaryOf(end);
        SubInfo sub = null;
        if (index > -1 && index <= subInfos.size() - 1) {
            sub = subInfos.get(index);
            sub.setStart(axisStart);
            sub.setEnd(axisEnd);
            sub.setTimeLine(start, end);
            subInfos.set(index, sub);
        }
        if (selectedSub != null) {
            selectedSub.setStart(axisStart);
            selectedSub.setEnd(axisEnd);
            selectedSub.setTimeLine(start, end);
        }
        invalidate();
        return sub;
    }

    /**
     * Adds a block and makes it the shown selection without animation. Its end is pulled back to
     * the next block's start, or the strip limit with repeats, and the end time is recomputed from
     * that pixel. The time is then capped at duration. With a neighbour starting at 400px and a
     * requested end at 450px, the end becomes 400px.
     */
    public void addSub(final int start, final int end, String str, final int id) {
        int axisStart = getLeftBoundaryOf(start);
        int axisEnd = getLeftBoundaryOf(end);

        int others;
        if (enableRepeat) {
            others = getMaxRight();
        } else {
            others = getNextStart(axisStart);
        }
        int timeEnd = end;
        if (axisEnd >= others) {
            axisEnd = others;
            timeEnd = xToTime(axisEnd);
        }
        SubInfo sub = new SubInfo(axisStart, axisEnd, itemHeight, str, id);
        sub.setTimeLine(start, timeEnd > duration ? duration : timeEnd);
        subInfos.add(sub);
        selectedSub = new SubInfo(sub, itemHeight);
        showCurrent = true;
        invalidate();
    }


    /**
     * Same update as applySubRange without returning the entry.
     */
    public void setSubRange(int id, int start, int end) {
        int index = indexOfSub(id);
        int axisStart = getLeftBoundaryOf(start);
        int axisEnd = getLeftBoundaryOf(end);
        if (index > -1 && index <= subInfos.size() - 1) {
            SubInfo sub = subInfos.get(index);
            sub.setStart(axisStart);
            sub.setEnd(axisEnd);
            sub.setTimeLine(start, end);
            subInfos.set(index, sub);
        }
        if (selectedSub != null) {
            selectedSub.setStart(axisStart);
            selectedSub.setEnd(axisEnd);
            selectedSub.setTimeLine(start, end);
        }
        invalidate();
    }

    /**
     * Sets text on the matching block and also on the selection, whatever block is selected.
     */
    public void setSubText(int id, String str) {
        int index = indexOfSub(id);
        if (index > -1 && index <= subInfos.size() - 1) {
            SubInfo sub = subInfos.get(index);
            sub.setStr(str);
            subInfos.set(index, sub);
        }
        if (selectedSub != null) {
            selectedSub.setStr(str);
        }
        invalidate();
    }

    private int getLastPx() {
        return lastPx;
    }

    private int getThumbWidthPx() {
        return thumbSize[0];
    }

    /**
     * Scales the Timeline's start and end times to strip pixels; with duration 10000 and width
     * 1000, a start at 2000ms gives 200px.
     */
    private void updateHeaderAndLast() {
        headerPx = (int) (Timeline.getInstance().getTimelineStart() / (duration + 0.0) * thumbSize[0]);
        lastPx = (int) (Timeline.getInstance().getTimelineEnd() / (duration + 0.0) * thumbSize[0]);
    }

    /**
     * Redraws only after progress moves more than a third of the visible span. With itemTime 1000
     * and visibleCount 8, that is 2666ms.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (Math.abs(progress - lastProgress) > itemTime * visibleCount / 3) {
            lastProgress = progress;
            postInvalidate();
        }
    }

    /**
     * Returning true from onDown lets the detector follow the gesture and report a long press.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            if (!canLongPress) {
                longPressed = false;
                return;
            }
            boolean movePre = isScrolling;
            if (!movePre) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(50);
                }
                longPressed = true;
                invalidate();
            } else {
                longPressed = false;
            }
        }
    }

    private void prepareScenes(List<Scene> scenes, DismissListener dismissListener) {
        FrameExtractor.getInstance().loadScenes(context, scenes, dismissListener);
    }


    // ================== 缓存接口 ==================

    private String buildCacheKey(MediaObject obj, int time) {
        String key = obj != null ? obj.getMediaPath() : "null";
        return MD5.getMD5(key + time);
    }

    private Bitmap getFrameBitmap(MediaObject obj, int timeMs) {
        return getBitmapFromCache(buildCacheKey(obj, timeMs));
    }

    private Bitmap getBitmapFromCache(String key) {
        return BitmapCache.getInstance().get(key);
    }

    private void putBitmapToCache(String key, Bitmap bmp, boolean justMemory) {
        BitmapCache.getInstance().putBitmap(key, bmp, justMemory);
    }

    /**
     * Replaces all blocks with the given instances. Blocks with a nonzero end time get their rect
     * recomputed from their times at item height; others are kept as they are.
     */
    public void setSubs(ArrayList<SubInfo> subs) {
        subInfos.clear();
        for (SubInfo sub : subs) {
            if (sub.getTimelineTo() != 0) {
                int axisStart = getLeftBoundaryOf(sub.getTimelinefrom());
                int axisEnd = getLeftBoundaryOf(sub.getTimelineTo());
                sub.getRect().set(axisStart, 0, axisEnd, itemHeight);
            }
            subInfos.add(sub);
        }
        invalidate();
    }

    /**
     * Linear search returning the index of the first block with this id, or -1.
     */
    private synchronized int indexOfSub(int id) {
        int max = subInfos.size();
        for (int i = 0; i < max; i++) {
            SubInfo subInfo = subInfos.get(i);
            if (id == subInfo.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for any index outside the list, including the -1 from indexOfSub.
     */
    private SubInfo getSubInfo(int index) {
        return index >= 0 && index <= subInfos.size() - 1 ? subInfos.get(index) : null;
    }

    private int getHeaderPx() {
        return headerPx;
    }

    /**
     * Among blocks other than the selection that start before x, returns the greatest end. Without
     * such a block it returns the padding plus headerPx. With blocks at 100 to 250 and 300 to 420,
     * x 500 gives 420.
     */
    public int findLeftBoundary(boolean allowEquals, int start) {
        int count = subInfos.size();
        SubInfo left = null;
        for (int i = 0; i < count; i++) {
            SubInfo subInfo = subInfos.get(i);
            if ((selectedSub == null || selectedSub.getId() != subInfo.getId())
                    && start > subInfo.getStart()
                    && (left == null || left.getEnd() < subInfo.getEnd())) {
                left = subInfo;//取结束位置最大的
            }
        }
        if (left != null) {
            if (allowEquals) {
                return left.getEnd();
            } else {
                return left.getEnd();
            }
        }
        return getpadding() + getHeaderPx();
    }

    /**
     * Reports the selection's range in ms to the listener; thumbNailListener must be set when a
     * selection exists.
     */
    private void saveSelection() {
        if (selectedSub != null) {
            thumbNailListener.onSubRangeChanged(selectedSub.getId(), xToTime(selectedSub.getStart()), xToTime(selectedSub.getEnd()));
        }
    }
}
