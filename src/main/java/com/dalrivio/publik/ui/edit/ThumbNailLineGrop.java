/*
 * Lays out one ThumbNailLineItem child per Scene in a horizontal strip, with half a screen width
 * of padding on each side, and draws transition icons on the seams between items and a selection
 * frame with left and right trim handles. Touches run in a fixed order: ACTION_DOWN calls
 * resetTouchState and may arm a handle drag, ACTION_MOVE goes to handleDrag, and ACTION_UP or
 * ACTION_CANCEL calls commitTrim and then endDrag; every event that is not returned early also
 * reaches the GestureDetector for taps and long presses. Dragging a handle runs applyTrim, which
 * rewrites the selected scene's trim range (video) or duration (image). onMeasure and onLayout
 * read dragMode, scrollOffset, leftOffset, rightOffset and trimEdgeX to widen the strip while a
 * drag is in progress. A long press reorders the scenes.
 */
package com.dalrivio.publik.ui.edit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.utils.Log;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.DismissListener;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.model.ExtSceneParam;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.DisplayConfig;
import com.dalrivio.publik.utils.FrameExtractor;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThumbNailLineGrop extends ViewGroup {
    private String logTag = ThumbNailLineGrop.class.getSimpleName();
    private Context context;
    private RectF leftHandleRect = new RectF(); //左拖动把手对象
    private RectF rightHandleRect = new RectF();//右拖动把手对象
    /**
     * items, itemRects and thumbRects are kept the same length: each method that adds a scene adds
     * one entry to all three, and replaceScene removes one from each. itemRects entries are only
     * placeholders until onLayout fills them with each child's bounds.
     */
    private ArrayList<ThumbNailLineItem> items = new ArrayList<>(); //item集合
    private ArrayList<RectF> itemRects = new ArrayList<>(); //itemRect集合
    /**
     * -1 means nothing is selected. During a long-press reorder this holds the current slot of the
     * dragged thumbnail in dragThumbs, not its original position.
     */
    private int selectedIndex = -1; //选择的位置
    private RectF tmpRect = new RectF(); //临时
    private RectF selectRect = new RectF();
    private IndexProvider itemCallBack;

    private int contentWidth; //GROUP宽度
    private int itemHeight; //item高度
    private int screenWidth; //screen宽度

    private Bitmap transitionAddIcon;
    private Bitmap transitionOnIcon;
    private Bitmap musicAddIcon;
    private int transitionIconWidth;
    private int transitionIconHeight;

    /**
     * Entry i is the hit area of the transition icon on the seam between item i and item i+1.
     * drawThumbs fills it and sets it to an empty rect for the seams next to the selected item, so
     * taps there do not hit it.
     */
    private ArrayList<RectF> thumbRects = new ArrayList<>();

    private boolean hideHandle = false;

    private Paint selectPaint;

    private Paint backgroundPaint;
    private RectF textRect = new RectF();
    private RectF trimRect = new RectF();
    private Rect bgRect = new Rect();

    private Paint textPaint;

    private String coverText;
    private String addEndingText;
    private float textOffsetY;

    private ThumbNailListener listener;
    private GestureDetector gestureDetector;

    private SceneProvider videoHandleListener;

    //移动滑块
    private Bitmap handLeftIcon;
    private Bitmap handRightIcon;
    private Bitmap handLeftActiveIcon;
    private Bitmap handRightActiveIcon;

    private Bitmap muteEnabledIcon;
    private Bitmap muteDisabledIcon;

    //拖拽状态
    private int dragMode = 0;  //0-未拖拽 1-左滑块拖拽 2-右滑块拖拽 3-长按排序
    private float touchDownX;
    private float touchDownY;
    //屏幕移动偏移
    private float scrollOffset = 0;

    //是否拖拽状态
    private boolean dragging = false;

    //长按 拖拽
    private ArrayList<Bitmap> dragThumbs = new ArrayList<>();
    private Rect thumbDrawRect = new Rect();
    private float dragX = 0;
    private int originalIndex = 0; //拖动起始点对应的原始位置
    /**
     * -100 means drawDragging has not yet placed the non-dragged thumbnails. The first frame of a
     * drag sets it to the leftmost x, and later frames lay the row out from there.
     */
    private int thumbStartX = -100; //拖动块渲染起始位置

    private boolean muted = false;

    private long touchTime = 0;

    /**
     * Passes 1 as the count to each item's loadVisibleThumbs; refreshAll passes 5.
     */
    public void refreshThumbs() {
        updateTimeInfo(1);
    }

    /**
     * 刷新缩略图
     */
    public void updateTimeInfo(int num) {

        // Without a listener there is no scroll view to read the visible center from, so nothing
        // can be loaded.
        if (listener == null) {
            return;
        }
        List<Scene> list = listener.getScenes();
        // Returns when items and scenes differ in count, for example after the scene list changed
        // but before setSceneList or addScene rebuilt the items, so that index i always refers to
        // the same scene in both lists.
        if (list == null || list.size() <= 0 || items.size() != list.size()) {
            return;
        }
        if (listener != null && listener.getScrollView() != null) {

            // Center of the visible window in this group's coordinates, because the group starts
            // at the scroll view's origin and the screen is screenWidth wide.
            float centerX = listener.getScrollView().getScrollX() + screenWidth / 2.0f;
            // Milliseconds covered by one thumbnail width; thumbDuration is in seconds.
            int msPerDp = TimeUtils.secondsToMillis(DisplayConfig.thumbDuration);

            int timeMs = 0;
            int timeIndex = 0; //时间轴位置(时间)
            for (int i = 0; i < itemRects.size(); i++) {
                if (i >= items.size()) {
                    break;
                }
                // Time in ms from the item's left edge to the visible center, floored at 0 for
                // items that lie to the right of the center. Example: thumbWidth 100,
                // thumbDuration 1 s, centerX 750, item left 500 gives 250 / 100 * 1000 = 2500 ms.
                int scrollMs = (int) Math.max((centerX - itemRects.get(i).left) / DisplayConfig.thumbWidth * msPerDp, 0);
                if (i < items.size()) {
                    items.get(i).loadVisibleThumbs(scrollMs, timeMs, timeIndex, num);
                }
                if (i < list.size()) {
                    Scene scene = list.get(i);
                    // Only the first media of each scene counts, so every scene must have at least
                    // one media object.
                    MediaObject mediaObject = scene.getAllMedia().get(0);
                    if (TimeUtils.isImage(mediaObject)) {
                        // Images always advance timeMs by 3000 ms, whatever their duration, while
                        // timeIndex below still advances by the media duration. setSceneList
                        // accumulates the same way, so both paths give each item the same offsets.
                        timeMs = timeMs + 3000;
                    } else {
                        timeMs = timeMs + TimeUtils.secondsToMillis(mediaObject.getIntrinsicDuration());
                    }
                    timeIndex = timeIndex + TimeUtils.secondsToMillis(mediaObject.getDuration());
                }

            }
        }
    }

    /**
     * 刷新所有可见缩略图（包含预加载）
     */
    public void refreshAll() {
        updateTimeInfo(5);
    }

    public ThumbNailLineGrop(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThumbNailLineGrop(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Extra width added to the strip while the left handle is dragged. ACTION_DOWN sets it to the
     * trimmed-off head in pixels plus one screen width for a video, or 30 s worth of pixels for an
     * image.
     */
    private int leftOffset = 0; //移动左滑块位置 右侧为正值
    private int rightOffset = 0; //移动右滑块

    /**
     * Set whenever a drag starts. The first handleDrag call afterwards reports listener.onDragEnd
     * once and then clears the flag.
     */
    boolean needInit = true;

    /**
     * Runs the auto-scroll loop on message 31. On each frame it moves scrollOffset by scrollSpeed
     * * 70 px, reapplies the trim and schedules the next frame after one animation frame delay.
     * Removing pending messages first keeps at most one queued. Example: scrollSpeed 0.5 moves 35
     * px per frame. The loop stops once autoScrolling is cleared or the speed is 0.
     */
    private Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 31) {
                if (autoScrolling) {
                    if (scrollSpeed != 0) {
                        scrollOffset += scrollSpeed * 70;
                        applyTrim();
                        scrollHandler.removeMessages(31);
                        scrollHandler.sendEmptyMessageDelayed(31, ValueAnimator.getFrameDelay());
                    } else {
                        autoScrolling = false;
                    }
                }
            }
            return false;
        }
    });

    /**
     * Decodes every icon once. The placement size of both transition icons is taken from
     * transitionAddIcon alone.
     */
    private void init(Context ctx) {
        context = ctx;
        screenWidth = CoreUtils.getMetrics().widthPixels;
        itemHeight = DisplayConfig.thumbHeight; //获取item基础高度

        transitionAddIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_transition_add);
        transitionOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_transition_on);
        musicAddIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ic_add_music);
        transitionIconWidth = transitionAddIcon.getWidth(); //获取转场图标宽度
        transitionIconHeight = transitionAddIcon.getHeight(); //获取转场图标高度


        muteEnabledIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ic_enable_mute);
        muteDisabledIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ic_unable_mute);

        handLeftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ve_hand_left);
        handRightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ve_hand_right);
        handLeftActiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ve_hand_left);
        handRightActiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ve_hand_right);


        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.vepub_bg_edit_menu));
        backgroundPaint.setStyle(Paint.Style.FILL);

        selectPaint = new Paint();
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeWidth(8);
        selectPaint.setColor(ContextCompat.getColor(ctx, R.color.white));
        selectPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(CoreUtils.dip2px(getContext(), 8));
        textPaint.setStyle(Paint.Style.FILL);

        coverText = getContext().getString(R.string.cover);
        Rect coverRect = new Rect();
        textPaint.getTextBounds(coverText, 0, coverText.length(), coverRect);

        textRect.set(coverRect);


        addEndingText = getContext().getString(R.string.add_ending);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textOffsetY = (fm.bottom - fm.top) / 2 - fm.bottom;// 计算出baseline的偏置量
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Receives every event that onTouchEvent does not return early. onDown returns true so the
     * detector keeps tracking the gesture for long presses and confirmed taps.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //快速滑动时，需要拦截触摸事件
            listener.getScrollView().setIntercept(true);
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * With no selection, a long press starts a reorder (mode 3) on the item under the finger.
         * With a selection, it only marks an already armed handle drag as dragging, and only when
         * moveEnabled allows it.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // While handles are hidden, long presses are ignored.
            if (hideHandle) {
                //长按无响应
                return;
            }


            if (selectedIndex == -1) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                {
                    // hasAddItem returns false, so every item rect is a candidate.
                    int size = hasAddItem() ? (itemRects.size() - 1) : itemRects.size();
                    for (int i = 0; i < size; i++) {
                        if (itemRects.get(i).contains(x, y)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
                if (selectedIndex == -1) {
                    return;
                }
                dragMode = 3;
                dragging = true;
                // Because the selection exists only for this reorder, selectCleared makes endDrag
                // clear it again when the finger lifts.
                selectCleared = true;
                originalIndex = selectedIndex;
                dragX = touchDownX; //初始化拖动位置
                // Each item's current thumb is captured and the item is hidden, so dispatchDraw
                // draws this bitmap row through drawDragging instead of the children.
                dragThumbs.clear();
                int endIndex = hasAddItem() ? (items.size() - 1) : items.size();
                for (int i = 0; i < endIndex; i++) {
                    ThumbNailLineItem item = items.get(i);
                    dragThumbs.add(item.getThumb());
                    item.setVisibility(View.GONE);
                }
                postInvalidate();
                vibrate();

            } else {

                if (!moveEnabled) {
                    return;
                }
                // dragMode is nonzero here only if ACTION_DOWN landed on a handle; otherwise the
                // long press does nothing.
                if (dragMode == 0) {
                    return;
                }
                if (dragMode == 3) {
                    //长按排序
                    int endIndex = hasAddItem() ? (items.size() - 1) : items.size();
                    for (int i = 0; i < endIndex; i++) {
                        ThumbNailLineItem item = items.get(i);
                        dragThumbs.add(item.getThumb());
                        item.setVisibility(View.GONE);
                    }
                }
                dragging = true;
                // Setting needInit again makes the next move report onDragEnd again.
                needInit = true;
                postInvalidate();
                vibrate();
            }
        }

        /**
         * Seams are tested before items at each index. Each icon straddles the boundary between
         * two items, so a tap on an icon reaches the seam branch before the item beneath it can
         * claim the tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            //判断是否点击转场
            for (int i = 0; i < itemRects.size(); i++) {
                if (i >= thumbRects.size()) {
                    break;
                }
                RectF thumbRectF = thumbRects.get(i);
                if (thumbRectF.contains(x, y)) {
                    //点击转场区域
                    listener.onScrollTo(i);

                    selectedIndex = -1;
                    invalidate();
                    return true;


                }

                if (itemRects.get(i).contains(x, y)) {
                    // Tapping the selected item while its handles are visible deselects it.
                    // Tapping it while the handles are hidden only shows them again.
                    if (!hideHandle && selectedIndex == i) {
                        //如果原始选中位置i相同则取消
                        selectedIndex = -1;

                    } else {
                        selectedIndex = i;
                    }
                    hideHandle = false;
                    listener.onItemSelected(selectedIndex);
                    for (int j = 0; j < items.size(); j++) {
                        // The second argument is true for the item just after the selected one, so
                        // that item can mark the seam it shares with the selection.
                        items.get(j).setSelect(selectedIndex == j, j > 0 && selectedIndex == j - 1);
                    }
                    invalidate();
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Draws the transition icons on the seams and, for the selected item, the frame and the two
     * handles. Returns early while the scene, item and seam-rect counts disagree, because the loop
     * indexes all three lists together.
     */
    private void drawThumbs(Canvas canvas) {
        List<Scene> scenes = null;
        if (videoHandleListener != null) {
            scenes = videoHandleListener.getScenes();
        }
        if (scenes == null) {
            return;
        }
        if (scenes.size() != items.size()
                || scenes.size() != thumbRects.size()) {
            //大小不一致待刷新
            return;
        }
        // A strip of n items has n - 1 seams, so the last entry of thumbRects is never filled
        // here.
        for (int i = 0; i < items.size() - 1; i++) {

            // The seam on each side of the selected item is skipped and its hit area set to empty,
            // so the handles drawn there take the touch instead.
            if (selectedIndex == i || selectedIndex - 1 == i) {
                thumbRects.get(i).set(0, 0, 0, 0);
                continue;
            }

            RectF currentRect = itemRects.get(i);

            // The icon is centered on the item's right edge and vertically within itemHeight.
            // Example: right 600, icon 40x40, itemHeight 100 gives (580, 30, 620, 70).
            float left = currentRect.right - transitionIconWidth / 2;
            float right = currentRect.right + transitionIconWidth / 2;
            float top = (itemHeight - transitionIconHeight) / 2;
            float bottom = (itemHeight + transitionIconHeight) / 2;

            tmpRect.set(left, top, right, bottom);
            if (scenes != null) {
                Transition transition = scenes.get(i).getTransition();
                if (transition == null || transition.getType() == TransitionType.TRANSITION_NULL) {
                    canvas.drawBitmap(transitionAddIcon, null, tmpRect, null);
                } else {
                    canvas.drawBitmap(transitionOnIcon, null, tmpRect, null);
                }
            }

            thumbRects.get(i).set(tmpRect);

        }

        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            RectF currentRect = itemRects.get(selectedIndex);
            //选中边框
            int yOffset = 4;
            // The frame sits 4 px outside the item horizontally and 4 px inside the view
            // vertically, drawn with the 8 px stroke of selectPaint.
            selectRect.set(currentRect.left - yOffset, yOffset, currentRect.right + yOffset, getHeight() - yOffset);
            canvas.drawRect(new RectF(selectRect), selectPaint);
            // hasAddItem returns false, so handles are drawn for any selected item unless
            // hideHandle is set.
            if (!hideHandle && (!hasAddItem() || selectedIndex < items.size() - 1)) {
                //如果未添加覆盖
                //左侧滑块
                float leftX = currentRect.left - handLeftIcon.getWidth() - 8.0f;
                leftHandleRect.set(leftX, 0, leftX + handLeftIcon.getWidth(), getHeight());
                Bitmap leftBitmap = handLeftIcon;
                if (dragging && dragMode == 1) {
                    leftBitmap = handLeftActiveIcon;
                }
                canvas.drawBitmap(leftBitmap, null, leftHandleRect, null);
                //右侧滑块
                float rightX = currentRect.right + 8.0f;
                rightHandleRect.set(rightX, 0, rightX + handRightIcon.getWidth(), getHeight());
                Bitmap rightBitmap = handRightIcon;
                if (dragging && dragMode == 2) {
                    rightBitmap = handRightActiveIcon;
                }
                canvas.drawBitmap(rightBitmap, null, rightHandleRect, null);

            }

        }


    }


    /**
     * 滚动到最左或最右侧
     */
    private void scrollToEdge(boolean isRight) {
        // The target scroll position is rebuilt from the scroll at touch down, the handle offset,
        // the raw finger travel and leftOffset, then moved 20 px further toward the requested
        // side.
        int scrollToX = (int) (scrollStartX + scrollOffset - scrollDelta + leftOffset);
        if (isRight) {
            scrollToX += 20;
        } else {
            scrollToX -= 20;
        }
        listener.getScrollView().scrollToPosition(scrollToX, false);
    }

    private float scrollSpeed = 0;
    private boolean autoScrolling = false;

    /**
     * @return true-拦截，false-不拦截，中断return
     */
    private boolean handleDrag(MotionEvent event) {
        if (dragging) {
            if (needInit) {
                listener.onDragEnd();
                needInit = false;
            }
            if (dragMode == 1 || dragMode == 2) {//拖拽滑块
                //滑动至左1/5或右1/5，自动滚动
                if (event.getRawX() > (screenWidth / 5f) * 4) {
                    scrollSpeed = (event.getRawX() - (screenWidth / 5f) * 4) / (screenWidth / 5f);
                } else if (event.getRawX() < screenWidth / 5f) {
                    scrollSpeed = (event.getRawX() / (screenWidth / 5f)) - 1;
                } else {
                    scrollSpeed = 0;
                }
                float offset = 0;
                // dragAnchor is set on ACTION_DOWN from the touch point and the handle edge. When
                // the finger's distance from it comes within 30 px of half the screen, offset
                // snaps the handle exactly onto that distance and a throttled vibration signals
                // the snap.
                float gap = event.getRawX() - dragAnchor;
                if (gap > (screenWidth / 2) - 30 && gap < (screenWidth / 2) + 30) {
                    //滑动位置接近(screenWidth / 2)，自动回到中心
                    //提示停靠在中心
                    vibrate();
                    offset = (screenWidth / 2) - gap;
                }
                // Raw finger travel since ACTION_DOWN; applyTrim and scrollToEdge subtract it to
                // work out a scroll target.
                scrollDelta = event.getRawX() - rawDownX;
                // Auto-scroll needs more than 10 px of movement first, so a press that starts near
                // a screen edge does not scroll straight away.
                if (!moved && (Math.abs(event.getX() - touchDownX) > 10)) {
                    moved = true;
                }
                if (!moved) {
                    scrollSpeed = 0;
                }
                if (scrollSpeed != 0) {
                    if (!autoScrolling) {
                        autoScrolling = true;
                        scrollHandler.removeMessages(31);
                        scrollHandler.sendEmptyMessage(31);
                    }
                } else {
                    // Without auto-scroll, the handle follows the finger directly, plus any snap
                    // offset.
                    scrollOffset = event.getX() - touchDownX + offset;
                    autoScrolling = false;
                    applyTrim();
                }


            } else if (dragMode == 3) { //长按排序
                // Each time the finger passes half a thumb width beyond the anchor, the dragged
                // bitmap swaps with its neighbor and the anchor moves a full thumb width. Example:
                // thumbWidth 100, anchor 300, finger at 360: swap with the next item,
                // selectedIndex + 1, anchor 400; the next swap needs x > 450 or x < 350.
                dragX = event.getX();
                if (dragging) {
                    //重画缩略图
                    final float step = ((float) DisplayConfig.thumbWidth) / 2;
                    if (Math.abs(dragX - touchDownX) > step) {
                        if (selectedIndex >= 0 && selectedIndex < dragThumbs.size()) {
                            if (dragX > touchDownX) {
                                if (selectedIndex < dragThumbs.size() - 1) {
                                    Collections.swap(dragThumbs, selectedIndex, ++selectedIndex);
                                    touchDownX += DisplayConfig.thumbWidth;
                                }
                            } else if (dragX < touchDownX) {
                                if (selectedIndex > 0) {
                                    Collections.swap(dragThumbs, selectedIndex, --selectedIndex);
                                    touchDownX -= DisplayConfig.thumbWidth;
                                }
                            }
                        }

                    }
                    invalidate();
                }

            }
        } else {//点击和滚动


            // A touch that moves more than 10 px in either axis, or is held for more than 500 ms,
            // is handed to the scroll view.
            if (Math.abs(event.getX() - touchDownX) > 10 || Math.abs(event.getY() - touchDownY) > 10 || System.currentTimeMillis() - touchTime > 500) {
                //拦截触摸事件
                listener.getScrollView().setIntercept(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the reorder overlay. The dragged bitmap is centered on dragX, and the other thumbs are
     * laid out in a row with 10 px gaps around an empty slot at selectedIndex, so they appear to
     * shift as swaps move that index.
     */
    private void drawDragging(Canvas canvas) {
        Bitmap draggingBitmap;
        draggingBitmap = dragThumbs.get(selectedIndex);
        if (draggingBitmap == null) {
            Log.e(logTag, "mBitmaps.size()==>" + dragThumbs.size());
            return;
        }
        int curLeft = (int) (dragX - (draggingBitmap.getWidth() / 2));
        int curRight = (int) (dragX + (draggingBitmap.getWidth() / 2));
        // On the first frame, the thumbs before the dragged one are drawn leftward from it and
        // those after it rightward, and the leftmost x is recorded in thumbStartX. Later frames
        // rebuild the row from that fixed start.
        if (thumbStartX == -100) {
            thumbStartX = curLeft;
            for (int i = selectedIndex - 1; i >= 0; i--) {
                curLeft = curLeft - 10;
                draggingBitmap = dragThumbs.get(i);
                if (draggingBitmap == null) {
                    Log.e(logTag, "mBitmaps.size()==>" + dragThumbs.size());
                    return;
                }
                thumbDrawRect.set(curLeft - draggingBitmap.getWidth(), 0, curLeft, draggingBitmap.getHeight());
                curLeft -= draggingBitmap.getWidth();
                thumbStartX = curLeft;
                canvas.drawBitmap(draggingBitmap, null, thumbDrawRect, null);
            }
            for (int i = (selectedIndex + 1); i < dragThumbs.size(); i++) {
                curRight = curRight + 10;
                draggingBitmap = dragThumbs.get(i);
                thumbDrawRect.set(curRight, 0, curRight + draggingBitmap.getWidth(), draggingBitmap.getHeight());
                curRight += draggingBitmap.getWidth();
                canvas.drawBitmap(draggingBitmap, null, thumbDrawRect, null);
            }
        } else {
            int left = thumbStartX;
            int right;
            for (int i = 0; i < dragThumbs.size(); i++) {
                if (i == selectedIndex) {
                    left += draggingBitmap.getWidth() + 10;
                } else {
                    draggingBitmap = dragThumbs.get(i);
                    right = left + draggingBitmap.getWidth();
                    thumbDrawRect.set(left, 0, right, draggingBitmap.getHeight());
                    left += draggingBitmap.getWidth() + 10;
                    canvas.drawBitmap(draggingBitmap, null, thumbDrawRect, null);
                }
            }
        }
        //绘制拖动项目
        draggingBitmap = dragThumbs.get(selectedIndex);
        curLeft = (int) (dragX - (draggingBitmap.getWidth() / 2));
        curRight = (int) (dragX + (draggingBitmap.getWidth() / 2));
        thumbDrawRect.set(curLeft, 0, curRight, draggingBitmap.getHeight());
        canvas.drawBitmap(draggingBitmap, null, thumbDrawRect, null);
        //边框
        canvas.drawRect(thumbDrawRect, selectPaint);
    }

    /**
     * scrollStartX is the scroll view's x at touch down. scrollDelta is the raw finger travel
     * since then; handleDrag updates it.
     */
    int scrollStartX = 0;
    float scrollDelta = 0;

    /**
     * Set only when a long press created the selection. endDrag then resets selectedIndex to -1.
     */
    boolean selectCleared = false;

    /**
     * 重置触摸状态
     */
    private void resetTouchState(MotionEvent event) {
        //还原触摸状态
        dragMode = 0;
        leftHit = false;
        rightHit = false;
        dragging = false;
        touchDownX = event.getX();
        touchDownY = event.getY();
        originalIndex = selectedIndex;
        thumbStartX = -100;
        leftOffset = 0;
        touchTime = System.currentTimeMillis();
        selectCleared = false;
        moved = false;
        scrollStartX = listener.getScrollView().getScrollX();
        scrollOffset = 0;
        scrollDelta = 0;
        autoScrolling = false;
        rawDownX = event.getRawX();
        pending = false;
        trimEdgeX = 0;
        rightOffset = 0;
        lastScrollOffset = 0;
        rawDownX2 = event.getRawX();
        trimChanged = false;

        if (selectedIndex == -1) {
            //当前未选择缩略图
        } else {
            leftHit = leftHandleRect.contains(touchDownX, touchDownY);
            rightHit = rightHandleRect.contains(touchDownX, touchDownY);
        }
    }


    private void refreshLayout() {
        requestLayout();
        invalidate();
    }


    /**
     * Turns the handle offset into time. It works from editingMedia, the copy taken at touch down,
     * so each call computes the full change since the press rather than adding to earlier calls.
     * The result is written to the live scene's first media, and scrollOffset is rewritten so the
     * handle stops at the clamped limit.
     */
    private void applyTrim() {
        if (selectedIndex < 0 || selectedIndex >= videoHandleListener.getScenes().size()) {
            return;
        }
        // ACTION_DOWN sets scrollLimitReached, so this block runs only after the first left-handle
        // auto-scroll frame below clears it. While the offset shrinks back below the recorded one,
        // it is held there and the view scrolled to match; once it grows past it, the limit counts
        // as reached.
        if (leftOffset > 0 && !scrollLimitReached) {
            //到达左侧尽头后开始执行本缩略图裁剪
            if (Math.abs(scrollOffset) < Math.abs(lastScrollOffset)) {
                //缩略图到达最右侧
                scrollOffset = lastScrollOffset;
                int scrollToX = (int) (scrollStartX - scrollDelta + leftOffset + scrollOffset);
                listener.getScrollView().scrollTo(scrollToX, 0);
            } else {
                scrollLimitReached = true;
            }
        }
        //偏移对应的时间 毫秒
        int distance = (int) ((scrollOffset / DisplayConfig.thumbWidth) * TimeUtils.secondsToMillis(DisplayConfig.thumbDuration));
        float time = TimeUtils.millisToSeconds(distance);  //秒

        if (editingMedia.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            float startTime = editingMedia.getTrimStart();
            float endTime = editingMedia.getTrimEnd();

            //拖动左滑块
            if (dragMode == 1) {
                // The new start is kept between 0 and 0.1 s before the trim end. Example: trim 2
                // to 10 s, time -3 gives -1, clamped to 0, so scrollOffset becomes (0 - 2) / 1 *
                // 100 = -200 px.
                startTime = editingMedia.getTrimStart() + time;
                boolean hit = false;

                if (startTime <= 0) {
                    startTime = 0;
                    autoScrolling = false;
                    hit = false;
                } else if (startTime >= editingMedia.getTrimEnd() - 0.1) {
                    startTime = (float) (editingMedia.getTrimEnd() - 0.1);
                    hit = true;
                }

                scrollOffset = ((startTime - editingMedia.getTrimStart()) / DisplayConfig.thumbDuration) * DisplayConfig.thumbWidth;
                // hit is true only at the clamp next to the other handle. There auto-scroll stops
                // and, if it was running, the view is nudged toward that side.
                if (hit) {
                    if (autoScrolling) {
                        scrollToEdge(true);
                    }
                    autoScrolling = false;

                }
                // Reported in whole milliseconds of the new start; the right-handle branch reports
                // the new end the same way.
                listener.onTrimChanged((int) (startTime * 1000));


            } else if (dragMode == 2) {
                // The new end is kept between 0.1 s after the trim start and the media's full
                // length.
                endTime = editingMedia.getTrimEnd() + time;
                boolean hit = false;

                if (endTime >= editingMedia.getIntrinsicDuration()) {
                    endTime = (float) editingMedia.getIntrinsicDuration();
                    hit = true;
                } else if (endTime <= editingMedia.getTrimStart() + 0.1) {
                    endTime = (float) (editingMedia.getTrimStart() + 0.1);
                    autoScrolling = false;
                    hit = false;
                }
                scrollOffset = ((endTime - editingMedia.getTrimEnd()) / DisplayConfig.thumbDuration) * DisplayConfig.thumbWidth;
                if (hit) {
                    if (autoScrolling) {
                        scrollToEdge(false);
                    }
                    autoScrolling = false;

                }
                listener.onTrimChanged((int) (endTime * 1000));
            }
            // Only video trims record these; commitTrim uses them and leaves scenes alone while
            // they are still -1.
            trimStart = startTime;
            trimEnd = endTime;
            //应用到真实数据
            videoHandleListener.getScenes().get(selectedIndex).getAllMedia().get(0).setTimeRange(startTime, endTime);
        } else {
            // For images the handles change the duration, which is kept between 0.1 and 30 s.
            // Every branch other than the left handle is treated as the right handle.
            float currentTime = 0;
            //拖动左滑块
            if (dragMode == 1) {
                //从右向左滑动
                currentTime = (float) (editingMedia.getIntrinsicDuration() - time);
                boolean hit = false;
                if (currentTime <= 0.1) {
                    currentTime = 0.1f;
                    hit = false;
                    autoScrolling = false;
                } else if (currentTime >= 30) {
                    currentTime = 30.0f;
                    hit = true;
                }

                scrollOffset = -((currentTime - editingMedia.getIntrinsicDuration()) / DisplayConfig.thumbDuration) * DisplayConfig.thumbWidth;

                if (hit) {
                    if (autoScrolling) {
                        scrollToEdge(true);
                    }
                    autoScrolling = false;
                }

            } else {
                currentTime = (float) (editingMedia.getIntrinsicDuration() + time);
                boolean hit = false;
                if (currentTime <= 0.1) {
                    currentTime = 0.1f;
                    hit = true;
                } else if (currentTime >= 30) {
                    currentTime = 30.0f;
                    hit = false;
                    autoScrolling = false;
                }
                scrollOffset = ((currentTime - editingMedia.getIntrinsicDuration()) / DisplayConfig.thumbDuration) * DisplayConfig.thumbWidth;

                if (hit) {
                    if (autoScrolling) {
                        scrollToEdge(false);
                    }
                    autoScrolling = false;
                }

            }

            if (dragMode == 1) {
                //图片时间改变，动态计算trimOffset
                float newTrim = ((float) (videoHandleListener.getScenes().get(selectedIndex).getAllMedia().get(0).getIntrinsicDuration()) - currentTime) / DisplayConfig.thumbDuration * DisplayConfig.thumbWidth;
                items.get(selectedIndex).setImageTrimDistance(newTrim);
            }
            videoHandleListener.getScenes().get(selectedIndex).getAllMedia().get(0).setIntrinsicDuration(currentTime);
        }

        // On the first auto-scroll frame of a left-handle drag, the listener gets leftOffset, the
        // limit flag is cleared and the current offset is recorded for the check at the top.
        if (autoScrolling && lastScrollOffset == 0 && dragMode == 1 && leftOffset != 0) {
            listener.onItemMoved(leftOffset);
            scrollLimitReached = false;
            lastScrollOffset = scrollOffset;
        }
        // Once the limit is reached, the scroll view follows the handle during auto-scroll.
        if (autoScrolling && scrollLimitReached) {
            int scrollToX = (int) (scrollStartX + scrollOffset - scrollDelta + leftOffset);
            listener.getScrollView().scrollToPosition(scrollToX, false);
        }

        // The selected item resizes to its new time range and the strip lays itself out again.
        refreshItem();
    }

    /**
     * Right edge of the selected item captured when the left handle is pressed. onLayout pins the
     * item's right side there; 0 means no pin.
     */
    boolean trimChanged = false;
    float trimEdgeX = 0;

    /**
     * -1 marks that no video trim is waiting to be committed.
     */
    float trimStart = -1;
    float trimEnd = -1;

    /**
     * Runs on ACTION_UP and ACTION_CANCEL before endDrag, while selectedIndex still names the
     * trimmed scene. When the scene's tag is an ExtSceneParam with a blur value other than -1 and
     * the scene has a background, the background gets the clip rect and time range of the trimmed
     * media.
     */
    private void commitTrim() {

        if (trimStart == -1 || trimEnd == -1) {
            return;
        }
        if (selectedIndex >= 0 && selectedIndex <= videoHandleListener.getScenes().size() - 1) {
            Scene scene = videoHandleListener.getScenes().get(selectedIndex);
            Object tag = scene.getTag();
            if (tag instanceof ExtSceneParam) {
                ExtSceneParam param = (ExtSceneParam) tag;
                MediaObject background = scene.getBackground();
                if (param.getBgBlur() != -1 && background != null) {
                    background.setClipRectF(scene.getAllMedia().get(0).getClipRectF());
                    background.setTimeRange(trimStart, trimEnd);
                    scene.setBackground(background);
                }

            }
        }
        trimEnd = -1;
        trimStart = -1;
    }

    boolean moved = false;

    float rawDownX = 0;
    float rawDownX2 = 0;
    float lastScrollOffset = 0;
    boolean pending = false; //等待拖动
    /**
     * Reference x for the centre snap in handleDrag, taken from the touch point and the pressed
     * handle's edge on ACTION_DOWN.
     */
    float dragAnchor = 0f;

    boolean leftHit = false;
    boolean rightHit = false;

    /**
     * Always false, so every branch that would reserve a trailing add item treats all items as
     * scenes.
     */
    private boolean hasAddItem() {
        return false;
    }

    /**
     * Copy of the selected scene's first media taken on handle ACTION_DOWN. applyTrim measures
     * every change against it.
     */
    MediaObject editingMedia;

    boolean scrollLimitReached = false;

    /**
     * Set by setMoveLong. When false, a long press on an already selected item does nothing.
     */
    public boolean moveEnabled = true;

    private long lastVibrateTime = 0;

    /**
     * At most one vibration per second. Any call that is not throttled also stops auto-scroll, so
     * snapping to the center halts an auto-scroll in progress.
     */
    private void vibrate() {

        if (System.currentTimeMillis() - lastVibrateTime < 1000) {
            //1秒之内重复震动会自动忽略

            return;
        }
        lastVibrateTime = System.currentTimeMillis();
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            TimeUtils.vibrate(getContext());
            autoScrolling = false;
        } else {
            autoScrolling = false;
        }
    }

    /**
     * Ends whichever drag is in progress. A left-handle drag scrolls back by leftOffset and
     * reports 0 to onItemMoved, and each handle drag reports onSelectTransition with the side it
     * moved. A reorder shows the items again and commits the new order. All offsets are then
     * reset.
     */
    public void endDrag() {
        trimEdgeX = 0;
        rightOffset = 0;
        autoScrolling = false;

        if (dragMode != 0 && dragging) {
            //如果选中的是起/止滑块，需要回退
            if (dragMode == 1) {
                //起始位置
                listener.getScrollView().scrollTo(listener.getScrollView().getScrollX() - leftOffset, 0);
                leftOffset = 0;
                listener.onItemMoved(leftOffset);
                listener.onSelectTransition(true, selectedIndex);
                dragMode = 0;
                refreshItem();

            } else if (dragMode == 2) {
                //终点位置
                listener.onSelectTransition(false, selectedIndex);
                dragMode = 0;
                refreshItem();

            } else if (dragMode == 3) {
                //长按拖动 排序

                for (int i = 0; i < items.size(); i++) {
                    ThumbNailLineItem item = items.get(i);
                    item.setVisibility(View.VISIBLE);
                }
                dragThumbs.clear();
                dragMode = 0;

                dragging = false;

                // Moves the scene from originalIndex to selectedIndex by adjacent swaps, shifting
                // the scenes in between by one. Example: original 1, target 3 swaps (1,2) then
                // (2,3); the item lists and scene lists are swapped together so they stay aligned.
                if (originalIndex != selectedIndex) {
                    if (originalIndex > selectedIndex) {
                        for (int i = originalIndex; i > selectedIndex; i--) {
                            if (i > 0) {
                                Collections.swap(items, i, i - 1);
                                Collections.swap(videoHandleListener.getScenes(), i, i - 1);
                            }
                        }
                    } else {
                        for (int i = originalIndex; i < selectedIndex; i++) {
                            if (i >= 0) {
                                Collections.swap(items, i, i + 1);
                                Collections.swap(videoHandleListener.getScenes(), i, i + 1);
                            } else {
                                return;
                            }
                        }
                    }


                    // After reordering, each transition except the last scene's is capped to the
                    // scene's duration minus the previous transition, then to half the next
                    // scene's duration. Example: durations 4 and 1 s with a 2 s transition on the
                    // first scene: cap 4, then 1 < 4 gives 0.5 s.
                    List<Scene> scenes = listener.getScenes();
                    //更新对应item的转场时长
                    float lastDuration = 0;
                    for (int i = 0; i < scenes.size() - 1; i++) {
                        Scene scene = scenes.get(i);
                        Transition transition = scene.getTransition();
                        float duration = 0;
                        if (transition != null) {
                            duration = transition.getDuration();
                        }
                        if (duration > 0) {
                            float maxDuration = scene.getDuration() - lastDuration;
                            if (duration > maxDuration) {
                                transition.setDuration(maxDuration);
                                duration = transition.getDuration();
                            }

                            if (hasAddItem() && i == scenes.size() - 2) {
                                float nextMax = 1.0f;
                                if (duration > nextMax) {
                                    transition.setDuration(nextMax);
                                    duration = transition.getDuration();
                                }
                            } else {
                                float nextDuration = scenes.get(i + 1).getDuration();
                                if (nextDuration < duration * 2) {
                                    transition.setDuration(nextDuration / 2);
                                    duration = transition.getDuration();
                                }
                            }

                        }
                        lastDuration = duration;
                    }
                    // The child views are re-added in the new list order because onLayout places
                    // children by child index, not by the items list.
                    removeAllViews();
                    for (int i = 0; i < items.size(); i++) {
                        addView(items.get(i));
                    }
                    setThumbNail(listener.getScenes());
                    listener.onSelectTransition(true, selectedIndex);
                    refreshItem();
                } else {
                    invalidate();
                }
            }
        }
        //复原在scrollView中的位置
        scrollOffset = 0;

        // A selection made only by the long press is cleared here so the reorder leaves nothing
        // selected.
        if (selectCleared) {
            selectedIndex = -1;
            selectCleared = false;
        }
        dragging = false;
        thumbStartX = -100;
        leftOffset = 0;
    }


    /**
     * Frames for the given scenes are loaded asynchronously, and visible thumbnails are refreshed
     * once loading finishes.
     */
    private void setThumbNail(List<Scene> scenes) {
        FrameExtractor.getInstance().loadScenes(context, scenes, new DismissListener() {
            @Override
            public void onDismiss() {
                refreshThumbs();
            }
        });
    }


    public void setCallBack(IndexProvider itemCallBack) {
        this.itemCallBack = itemCallBack;
    }

    /**
     * 设置缩略图是否显示左右滑块
     */
    public void setHideHandle(boolean flag) {
        hideHandle = flag;
        invalidate();
    }

    /**
     * Selecting an index also shows the handles again; -1 deselects without changing hideHandle.
     * Each item is told whether it, or the item before it, is selected.
     */
    public void setIndex(int index) {
        selectedIndex = index;
        if (index != -1) {
            //设置选中后需要显示
            hideHandle = false;
        }
        for (int i = 0; i < items.size(); i++) {
            ThumbNailLineItem item = items.get(i);
            // 转场高亮逻辑
            item.setSelect(selectedIndex == i, i > 0 && selectedIndex == i - 1);
        }
        invalidate();
    }

    public void setListener(ThumbNailListener listener) {
        this.listener = listener;
    }

    public void setMoveLong(boolean aBoolean) {
        moveEnabled = aBoolean;
    }

    public void setMute(boolean mute) {
        muted = mute;
        for (ThumbNailLineItem item : items) {
            item.setMute(muted);
            item.invalidate();
        }
        invalidate();
    }

    /**
     * 设置场景列表缩略图
     */
    public void setSceneList(List<Scene> scenes) {
        items.clear();
        itemRects.clear();
        thumbRects.clear();
        removeAllViews();
        if (scenes == null) {
            Log.e(logTag, "setSceneList: list is null " );
            return;
        }

        int timeMs = 0;
        int timeIndex = 0; //时间轴位置(时间)
        for (int i = 0; i < scenes.size(); i++) {
            ThumbNailLineItem item = new ThumbNailLineItem(context, null);
            item.setCallBack(itemCallBack);
            Scene scene = scenes.get(i);
            item.setScene(scene);
            // Each item gets its start offsets before the sums advance. Example: an image then a
            // video: item 0 gets (0, 0) and item 1 gets 3000 ms and the image's duration in ms.
            item.setTimeInfo(timeMs, timeIndex);

            MediaObject mediaObject = scene.getAllMedia().get(0);
            if (TimeUtils.isImage(mediaObject)) {
                timeMs = timeMs + 3000;
            } else {
                timeMs = timeMs + TimeUtils.secondsToMillis(mediaObject.getIntrinsicDuration());
            }
            timeIndex = timeIndex + TimeUtils.secondsToMillis(mediaObject.getDuration());
            items.add(item);
            itemRects.add(new RectF());
            thumbRects.add(new RectF());
            addView(item);
        }

        setThumbNail(scenes);
        invalidate();
    }

    /**
     * Removes the entry at index from every parallel list, then reinserts through addScene so the
     * counts stay equal. The selection is re-applied so item highlight flags match the new item.
     */
    public void replaceScene(int index, Scene scene) {
        items.remove(index);
        removeViewAt(index);
        itemRects.remove(index);
        thumbRects.remove(index);
        addScene(index, scene);
        if (listener != null) {
            setThumbNail(listener.getScenes());
        }
        setIndex(selectedIndex);

    }

    public void addScene(int index, Scene scene) {
        ThumbNailLineItem item = new ThumbNailLineItem(context, null);
        item.setCallBack(itemCallBack);
        addView(item, index);
        item.setScene(scene);
        items.add(index, item);
        // Appending rather than inserting is enough here, because onLayout overwrites each rect by
        // position; only the count has to match items.
        itemRects.add(new RectF());
        thumbRects.add(new RectF());
        refreshLayout();
        if (listener != null) {
            setThumbNail(listener.getScenes());
        }
    }

    public void addScenes(List<Scene> scenes) {
        if (scenes != null && scenes.size() > 0) {

            boolean hasCountItem = hasAddItem();

            for (int i = 0; i < scenes.size(); i++) {
                ThumbNailLineItem item = new ThumbNailLineItem(context, null);
                item.setCallBack(itemCallBack);
                // Items are appended at the end, since hasAddItem returns false. The selection is
                // cleared afterwards.
                addView(item, items.size() - (hasCountItem ? 1 : 0));
                item.setScene(scenes.get(i));

                items.add(items.size() - (hasCountItem ? 1 : 0), item);
                itemRects.add(new RectF());
                thumbRects.add(new RectF());
            }
        }
        setIndex(-1);
        refreshLayout();
    }

    /**
     * Resizes only the selected item from its scene and requests a new layout. Does nothing
     * without a selection or a listener.
     */
    public void refreshItem() {
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }

        if (listener == null) {
            return;
        }
        List<Scene> scenes = videoHandleListener.getScenes();
        items.get(selectedIndex).updateSceneSize(scenes.get(selectedIndex));

        requestLayout();
        invalidate();
    }

    public void setVideoHandleListener(SceneProvider videoHandleListener) {
        this.videoHandleListener = videoHandleListener;
    }

    /**
     * Hides the handles, cancels a reorder in progress, refreshes every item and resizes the
     * selected one.
     */
    public void hideAll() {
        hideHandle = true;
        if (dragMode == 3) {
            endDrag();
        }
        for (int i = 0; i < items.size(); i++) {
            ThumbNailLineItem item = items.get(i);
            item.refresh();
        }
        refreshItem();
    }

    /**
     * 绘制事件
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Background fills the strip between the two half-screen paddings, inset 6 px on each
        // side.
        bgRect.set(screenWidth / 2 + 6, 0, getWidth() - 6 - screenWidth / 2, getHeight());
        canvas.drawRect(bgRect, backgroundPaint);
        super.dispatchDraw(canvas);
        //绘制选择状态

        int mode = dragMode;
        // While a reorder is running, the bitmap overlay replaces the seams, frame and handles;
        // otherwise drawThumbs draws them on top of the children.
        if (dragging) {
            if (dragThumbs.size() > 0 && selectedIndex >= 0 && selectedIndex < dragThumbs.size()) {
                //拖动时draging
                drawDragging(canvas);
                return;
            }
        }

        drawThumbs(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int left = screenWidth / 2;
        if (dragMode == 1) {
            left = Math.round(left + scrollOffset);
        }
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            int itemWidth = child.getMeasuredWidth();
            if (selectedIndex == i && trimEdgeX != 0) {
                //编辑中
                child.layout(left, 0, (int) trimEdgeX, itemHeight);
                itemRects.get(i).set(left, 0, (int) trimEdgeX, itemHeight);
                left = (int) trimEdgeX;
            } else {
                child.layout(left, 0, left + itemWidth, itemHeight);
                itemRects.get(i).set(left, 0, (left + itemWidth), itemHeight);
                left = left + itemWidth;
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false here also keeps the event from the gesture detector.
        if (listener == null || listener.isInterceptBlocked()) {
            //拦截触摸事件，不做处理
            return false;
        }

        int count = event.getPointerCount();
        if (count != 1) {
            //多指触摸不响应
            return false;
        }
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                resetTouchState(event);
                // Parsed as (not dragging and leftHit) or rightHit; resetTouchState has just
                // cleared dragging, so either handle hit enters this block.
                if (!dragging && leftHit || rightHit) {
                    //点击到左右滑块
                    scrollLimitReached = true;
                    trimEdgeX = 0;
                    if (leftHit) {
                        //拖动左侧滑块
                        if (selectedIndex != -1) {
                            dragMode = 1;
                            trimEdgeX = itemRects.get(selectedIndex).right;
                            MediaObject object = videoHandleListener.getScenes().get(selectedIndex).getAllMedia().get(0);
                            if (object.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                                // Room for the strip to grow left: 30 s worth of pixels for an
                                // image, or the trimmed-off head plus one screen width for a
                                // video. Example: thumbWidth 100, thumbDuration 1 s, trimStart 2 s
                                // gives 200 + screenWidth.
                                leftOffset = (int) ((float) TimeUtils.secondsToMillis(30.0f) / (TimeUtils.secondsToMillis(DisplayConfig.thumbDuration) + 0.0f) * DisplayConfig.thumbWidth);
                            } else {
                                leftOffset = (int) ((float) TimeUtils.secondsToMillis(object.getTrimStart()) / (TimeUtils.secondsToMillis(DisplayConfig.thumbDuration) + 0.0f) * DisplayConfig.thumbWidth) + screenWidth;
                            }
                            dragAnchor = touchDownX - leftHandleRect.right - 8.0f;
                        }
                    } else if (rightHit) {
                        //拖动右侧滑块
                        if (selectedIndex != -1) {
                            dragMode = 2;
                            MediaObject object = videoHandleListener.getScenes().get(selectedIndex).getAllMedia().get(0);
                            if (object.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                                // Room to grow right: the time up to the 30 s image limit, or the
                                // untrimmed tail of a video, in pixels, plus one screen width.
                                rightOffset = (int) ((float) TimeUtils.secondsToMillis(30 - object.getIntrinsicDuration()) / (TimeUtils.secondsToMillis(DisplayConfig.thumbDuration) + 0.0f) * DisplayConfig.thumbWidth);
                            } else {
                                rightOffset = (int) ((float) TimeUtils.secondsToMillis(object.getIntrinsicDuration() - object.getTrimEnd()) / (TimeUtils.secondsToMillis(DisplayConfig.thumbDuration) + 0.0f) * DisplayConfig.thumbWidth);
                            }
                            rightOffset += screenWidth;
                            refreshItem();
                            dragAnchor = touchDownX - rightHandleRect.left + 8.0f;
                        }
                    }

                    // The scene is copied before its first media is taken, so later writes to the
                    // live scene do not move the baseline applyTrim uses.
                    editingMedia = videoHandleListener.getScenes().get(selectedIndex).copy().getAllMedia().get(0);

                    dragging = true;
                    needInit = true;
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (handleDrag(event)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // commitTrim runs first because endDrag may clear selectedIndex, which commitTrim
                // needs.
                commitTrim();
                endDrag();
                performClick();
                break;
        }


        // For ACTION_DOWN the detector returns true through onDown, so this view keeps receiving
        // the rest of the gesture.
        return gestureDetector.onTouchEvent(event);

    }

    public int getIndex() {
        return selectedIndex;
    }

    public int[] getViewSize() {
        // Returns width, height, the padding before the first item and the padding after the last;
        // needs at least one item in itemRects.
        return new int[]{getWidth(), getHeight(), (int) itemRects.get(0).left, getWidth() - (int) itemRects.get(itemRects.size() - 1).right};
    }


    /**
     * 测量子View
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        int width = 0;
        int height = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int itemWidth = child.getMeasuredWidth();
            int itemHeight = child.getMeasuredHeight();
            width = width + itemWidth;
            height = Math.max(height, itemHeight);
        }
        contentWidth = width;
        width = width + screenWidth;
        itemHeight = height;

        //设置偏移
        if (dragMode == 1) {
            width = (int) (width + scrollOffset) + leftOffset;
        } else if (dragMode == 2) {
            width = width + rightOffset;
        }

        setMeasuredDimension(width, height);
    }


    /**
     * Implemented by the host screen. It supplies the scroll view and scene list and receives
     * selection, seam tap, drag and trim events.
     */
    public interface ThumbNailListener {
        void onScrollTo(int index);

        void onItemMoved(int scrollX);

        void onItemSelected(int index);


        void onSelectTransition(boolean isBegin, int index);

        void onDragEnd();

        void onTrimChanged(int visibleDuration);

        boolean isInterceptBlocked();

        TimeHorizontalScrollView getScrollView();

        List<Scene> getScenes();


    }

    /**
     * Stops the auto-scroll loop, recycles the icons and releases each item's handler. drawThumbs
     * draws the transition icons nulled here, so this must run only once the view no longer draws.
     */
    public void release() {

        scrollHandler.removeCallbacksAndMessages(null);
        itemRects.clear();
        thumbRects.clear();

        if (transitionAddIcon != null) {
            transitionAddIcon.recycle();
            transitionAddIcon = null;
        }
        if (transitionOnIcon != null) {
            transitionOnIcon.recycle();
            transitionOnIcon = null;
        }
        if (handLeftIcon != null) {
            handLeftIcon.recycle();
            handLeftIcon = null;
        }
        if (handRightIcon != null) {
            handRightIcon.recycle();
            handRightIcon = null;
        }
        if (handLeftActiveIcon != null) {
            handLeftActiveIcon.recycle();
            handLeftActiveIcon = null;
        }
        if (handRightActiveIcon != null) {
            handRightActiveIcon.recycle();
            handRightActiveIcon = null;
        }
        if (muteEnabledIcon != null) {
            muteEnabledIcon.recycle();
            muteEnabledIcon = null;
        }
        if (muteDisabledIcon != null) {
            muteDisabledIcon.recycle();
            muteDisabledIcon = null;
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).releaseHandler();

        }
        items.clear();
    }
}
