/*
 * Renders an editing overlay on a picture and turns single-finger touches into either freehand
 * strokes (editMode 1) or manipulation of text captions (editMode 2); onTouchEvent makes that
 * choice. setInfos loads the picture size, the visible region canvasArea (fractions of the
 * picture) and any saved captions and strokes, and both the drawing and the touch math read these
 * values, so setInfos runs before the first draw. Strokes are kept in picture pixels and replayed
 * on every onDraw into an offscreen bitmap, which is cropped to canvasArea and scaled to the view.
 * Captions keep their centre in canvasArea units and a size in picture pixels. They are broken
 * into 12-character lines, laid out at a base text size of 10 and scaled up by a matrix. Each
 * onDraw rebuilds subtitleRects in list order, and the touch handlers hit-test against those
 * rects, so selection always follows the last frame drawn.
 */
package com.dalrivio.publik.picture.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrivio.publik.R;
import com.dalrivio.publik.picture.PictureInfo;
import com.dalrivio.publik.picture.model.DoodleInfo;
import com.dalrivio.publik.picture.model.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 字幕特效编辑器(图片)
 */
public class SubtitleView extends View {
    /**
     * Compared against the gap from the previously recorded UP to the new DOWN, not the gap
     * between two DOWNs.
     */
    private final int doubleTapInterval = 200; // 双击检测时间间隔200ms
    @NonNull
    private ArrayList<SubtitleInfo> subtitleInfos = new ArrayList<>(); // 特效
    /**
     * View-space bounds of each caption after scaling but before rotation, plus 10 px on each
     * side, rebuilt by every onDraw in the same order as subtitleInfos. Hit tests rotate the touch
     * point into this frame rather than rotating the rect.
     */
    @NonNull
    private ArrayList<RectF> subtitleRects = new ArrayList<>();
    private MotionEvent lastDownEvent; // 上一次按下
    /**
     * Recorded only when a tap ends with no caption selected, so only such taps can start a double
     * tap.
     */
    private MotionEvent lastUpEvent; // 上一次抬起
    private Context context;
    /**
     * -1 means no selection. It indexes subtitleInfos and subtitleRects alike.
     */
    private int selectedIndex; // 选中的特效index
    @NonNull
    private List<String> textLines = new ArrayList<>();
    /**
     * Kept at a fixed size of 10. drawSubtitle gets larger captions by scaling the canvas, not by
     * changing this size.
     */
    private Paint textPaint = new Paint();
    private Paint borderPaint = new Paint();
    private RectF textRect = new RectF();
    private RectF tempRect = new RectF();
    private Rect measureRect = new Rect();
    private Bitmap controllerBitmap = null;
    private Bitmap deleteBitmap = null;
    /**
     * Written by drawControls in the selected caption's unrotated frame and read by
     * checkControlHit on the next DOWN.
     */
    private RectF controllerRect = new RectF();
    private RectF deleteRect = new RectF();
    /**
     * Both handles are sized from the controller bitmap, so the delete icon is stretched to the
     * same box.
     */
    private int controllerWidth;
    private int controllerHeight;
    private SubtitleListener listener;  // 触摸事件监听
    /**
     * While true in editMode 2, onTouchEvent returns false and the view ignores touches.
     * onSubtitleDragOut sets it, and addSubtitle, setSubInfos or setEditing(false) clear it.
     */
    private boolean editing = false; // 是否正在编辑特效
    private ArrayList<DoodleInfo> doodleInfos = new ArrayList<>(); // 涂鸦
    /**
     * Redo stack. It is emptied whenever a new stroke is committed.
     */
    private ArrayList<DoodleInfo> undoneDoodles = new ArrayList<>();   // 已撤销的涂鸦
    private int doodleColor = Color.BLACK;
    private int doodleAlpha = 255;
    private float doodleWidth = 5.0f;
    /**
     * Allocated again at full picture size on every frame; the previous one is recycled first.
     */
    private Bitmap doodleBitmap; // 涂鸦缓存
    private Path currentPath; // 当前涂鸦path
    private Paint doodlePaint; // 当前涂鸦画笔
    /**
     * In doodle mode this is the latest touch. In caption mode checkControlHit stores the DOWN
     * point here, and rotation scaling and the drag threshold measure against it.
     */
    private float touchX;
    private float touchY;
    /**
     * Last point, in view pixels, that was actually added to the stroke. Moves of 5 px or less are
     * not recorded.
     */
    private float lastX;
    private float lastY;
    private boolean eraser = false;
    /**
     * Set by any stroke, undo, redo, caption add or delete; setInfos resets it to false after
     * loading.
     */
    private boolean dirty = false; // 画布数据是否被改变了(涂鸦/特效/)
    private int editMode = 1; // 编辑类型 1涂鸦 2字幕
    private Matrix transformMatrix = new Matrix();
    /**
     * Copy of the selected caption's rect taken at DOWN, so scaling is measured from the size at
     * the start of the gesture.
     */
    private RectF startRect; // 按下时选中字幕的区域
    /**
     * 0 disables the cap. Otherwise it is the largest rendered text size in view pixels.
     */
    private float maxEmojiSize = 0.0f; // 字幕最大经过几个表情的大小
    private Paint eraserPaint;
    private int bitmapWidth; // 将图片拉伸到屏幕上的宽
    private int bitmapHeight; // 将图片拉伸到屏幕上的高
    /**
     * Left/top/width/height are fractions of the picture. It is null until setInfos runs.
     */
    private RectF canvasArea; // 画布展示区域
    private boolean movingSubtitle = false; // 字幕手势拖动
    private boolean deleting = false; // 删除字幕
    private boolean rotating = false;
    /**
     * True once the finger has moved more than 10 px or has been held for 1 s. UP then skips every
     * tap action.
     */
    private boolean dragged = false; // 天上字幕后 判断拖拽手势
    /**
     * Posted for 1000 ms at each DOWN, so a long hold counts as a drag even without movement.
     */
    private Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            dragged = true;
        }
    };// 用于拖拽判断
    /**
     * Re-read from the caption on every MOVE, so each move rotates from the angle already applied.
     */
    private float startAngle = 0.0f;
    /**
     * Degrees accumulated since the last applied rotation. It keeps growing only while snapping
     * holds the angle.
     */
    private float rotationDelta = 0.0f; // 旋转增量
    private boolean snapping = false; // 是否吸附
    /**
     * Scale factor captured when the angle snapped. It replaces the live scale while the snap
     * holds.
     */
    private float snapScale = 0.0f; // 吸附时的缩放比例
    /**
     * Previous pointer position, used for both drag deltas and rotation angle deltas.
     */
    private PointF lastPoint = new PointF(0.0f, 0.0f);
    /**
     * Message 0x65 ends a snap 500 ms after it starts. It is cancelled early when the gesture
     * breaks out of the snap.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 0x65) {
                snapping = false;
            }
            return false;
        }
    });

    /**
     * initViews decodes the handle bitmaps. canvasArea stays null until setInfos.
     */
    public SubtitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * 计算能放入指定宽度的最大文字大小
     */
    public static float fitTextSize(@NonNull SubtitleInfo subtitleInfo, float width, String content) {
        // Picks the typeface from the bold and italic flags, then counts up from size 1 and
        // returns the last size whose measured width is still below width. If size 1 is already
        // too wide, it returns 0. The result is in the same units as width, view pixels for the
        // rotate gesture.
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        Typeface tf;
        if (subtitleInfo.isBold() && subtitleInfo.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else if (subtitleInfo.isBold() && !subtitleInfo.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        } else if (!subtitleInfo.isBold() && subtitleInfo.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        paint.setTypeface(tf);
        float maxSize = 1;
        paint.setTextSize(maxSize);
        TextPaint textPaint = new TextPaint(paint);
        float size = textPaint.getTextSize();
        // Steps one unit at a time; the loop ends at the first size whose width reaches or exceeds
        // the target.
        while ((textPaint.measureText(content)) < width) {
            size += 1;
            textPaint.setTextSize(size);
        }
        return size - 1;
    }

    /**
     * Standard 2D rotation of p about center by angle degrees. Callers pass the negated caption
     * rotation to bring a touch into the caption's unrotated frame.
     */
    private PointF rotatePoint(PointF p, PointF center, float angle) {
        double radian = (float) (angle * Math.PI / 180);
        float cos = (float) Math.cos(radian);
        float sin = (float) Math.sin(radian);
        float nx = (p.x - center.x) * cos - (p.y - center.y) * sin + center.x;
        float ny = (p.x - center.x) * sin + (p.y - center.y) * cos + center.y;
        return new PointF(nx, ny);
    }

    /**
     * 绘制控制器
     */
    private void drawControls(Canvas canvas) {
        // Also covers the -1 "nothing selected" state.
        if (selectedIndex < 0 || selectedIndex >= subtitleInfos.size()) {
            return;
        }
        SubtitleInfo subtitleInfo = subtitleInfos.get(selectedIndex);
        RectF borderRect = subtitleRects.get(selectedIndex);
        canvas.save();
        // Rotates the canvas about the caption's centre so the dashed frame and handles turn with
        // the text.
        canvas.rotate(subtitleInfo.getRotation(), borderRect.centerX(), borderRect.centerY());
        canvas.drawRoundRect(borderRect, 0.0f, 0.0f, borderPaint);

        // The rotate handle is centred on the bottom-right corner and the delete handle on the
        // top-left corner. Both rects are stored unrotated, which is the frame checkControlHit
        // tests in.
        controllerRect.set(borderRect.right - controllerWidth / 2.0f, borderRect.bottom - controllerHeight / 2.0f,
                borderRect.right + controllerWidth / 2.0f, borderRect.bottom + controllerHeight / 2.0f);
        canvas.drawBitmap(controllerBitmap, null, controllerRect, null);

        deleteRect.set(borderRect.left - controllerWidth / 2.0f, borderRect.top - controllerHeight / 2.0f,
                borderRect.left + controllerWidth / 2.0f, borderRect.top + controllerHeight / 2.0f);
        canvas.drawBitmap(deleteBitmap, null, deleteRect, null);
        canvas.restore();
    }

    /**
     * Draws one caption from textLines and appends its hit rect to subtitleRects. Callers fill
     * textLines first.
     */
    private void drawSubtitle(Canvas canvas, @NonNull SubtitleInfo subtitleInfo) {
        if (textLines == null || textLines.size() <= 0) return;
        // Scale factor relative to the base size 10. getSize is in picture pixels;
        // getWidth()/(canvasArea.width()*bitmapWidth) converts to view pixels. Example: size 40,
        // picture width 2000, canvasArea width 1, view 1000 wide gives 40*1000/2000/10 = 2, drawn
        // as 20 px text.
        float textSize = subtitleInfo.getSize() * getWidth() / (canvasArea.width() * bitmapWidth) / textPaint.getTextSize();
        // 表情最大后不能继续缩放
        if (maxEmojiSize > 0.0f && textPaint.getTextSize() * textSize >= maxEmojiSize) {
            textSize = maxEmojiSize / textPaint.getTextSize();
        }
        textPaint.setColor(subtitleInfo.getColor());
        // 进行文字的样式设置
        Typeface typeface;
        if (subtitleInfo.isBold() && subtitleInfo.isItalic()) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else if (subtitleInfo.isBold() && !subtitleInfo.isItalic()) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        } else if (!subtitleInfo.isBold() && subtitleInfo.isItalic()) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        textPaint.setTypeface(typeface);
        // 计算字幕区域
        textRect.set(0, 0, 0, 0);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Full line height from top to bottom of the font, used as a minimum per line.
        int fontHeight = Math.abs(fontMetricsInt.top) + Math.abs(fontMetricsInt.bottom);
        for (int i = 0; i < textLines.size(); i++) {
            String text = textLines.get(i);
            textPaint.getTextBounds(text, 0, text.length(), measureRect);
            int ch = Math.max(fontHeight, measureRect.height());
            // An empty line measures zero height. It is given a font-height box so blank lines
            // still take up a slot.
            if (measureRect.height() <= 0) {
                measureRect.set(0, 0, 0, ch);
            }
            // Each line adds 10 + max(bounds height, fontHeight) to the height, and the width
            // becomes the widest line. Example: two lines with font height 12 give 44 px at base
            // size.
            padRect(textRect, measureRect, 10, fontHeight);
        }
        // 字幕区域中心对齐
        int x = (int) ((subtitleInfo.getX() - canvasArea.left) * getWidth() / canvasArea.width() - textRect.width() / 2.0f);
        int y = (int) ((subtitleInfo.getY() - canvasArea.top) * getHeight() / canvasArea.height() - textRect.height() / 2.0f);
        textRect.offset(x, y);
        textRect.set(textRect.left, textRect.top, textRect.right, textRect.bottom);
        transformMatrix.reset();
        // The hit rect is the layout box scaled about its centre but left unrotated, widened by 10
        // px per side.
        transformMatrix.postScale(textSize, textSize, textRect.centerX(), textRect.centerY());
        transformMatrix.mapRect(tempRect, textRect);
        // 字幕文字可能有左右删减，左右需要增加10px的额外宽度
        tempRect.set((tempRect.left - 10f), tempRect.top, (tempRect.right + 10f), tempRect.bottom);
        subtitleRects.add(new RectF(tempRect));
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), textPaint, Canvas.ALL_SAVE_FLAG);
        transformMatrix.reset();
        // Rotation and scale share the same pivot, so their order does not change the result.
        transformMatrix.postRotate(subtitleInfo.getRotation(), textRect.centerX(), textRect.centerY());
        transformMatrix.postScale(textSize, textSize, textRect.centerX(), textRect.centerY());
        canvas.concat(transformMatrix);
        // 计算文字Y坐标
        float y1 = fontHeight / 2.0f - fontMetricsInt.bottom;
        // 平均行高
        float averageTextHeight = textRect.height() / (0.0f + textLines.size());
        float boxTop = textRect.top;
        float cy = averageTextHeight / 2.0f;
        float offsetY = boxTop + cy + y1;
        for (int i = 0; i < textLines.size(); i++) {
            canvas.drawText(textLines.get(i), textRect.centerX(), offsetY, textPaint);
            offsetY += averageTextHeight;
        }
        canvas.restoreToCount(saved);
    }

    /**
     * Grows padRect to cover another line: width becomes max(current, line width), and the bottom
     * moves down by width (used as spacing) plus the larger of the line height and avgHeight. Left
     * and top stay fixed.
     */
    private void padRect(RectF padRect, Rect oRect, int width, int avgHeight) {
        if (padRect == null || oRect == null) {
            return;
        }
        float left = padRect.left;
        float top = padRect.top;
        float right = padRect.right;
        float bottom = padRect.bottom;
        if (padRect.width() <= oRect.width()) {
            right = left + oRect.width();
        }
        bottom = bottom + (width + Math.max(oRect.height(), avgHeight));
        padRect.set(left, top, right, bottom);
    }

    /**
     * 涂鸦触摸
     */
    private boolean onDoodleTouch(MotionEvent event) {
        // Touch points are converted to picture pixels, picX =
        // bitmapWidth*(x*canvasArea.width()/getWidth()+canvasArea.left). Example: view 1000 wide,
        // canvasArea left 0.25 width 0.5, picture 2000 wide; x=400 gives 2000*(0.2+0.25) = 900.
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouchDown();
                }
                currentPath = new Path();
                // A fresh paint per stroke captures the current color, width and alpha, so later
                // setter calls do not change strokes already drawn.
                doodlePaint = createDoodlePaint();
                currentPath.moveTo(bitmapWidth * (touchX * canvasArea.width() / getWidth() + canvasArea.left), bitmapHeight * (touchY * canvasArea.height() / getHeight() + canvasArea.top));
                lastX = touchX;
                lastY = touchY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onTouchUp();
                }
                // 清空undoneDoodles，不允许跨step撤销重做
                undoneDoodles.clear();
                // Closes the stroke at the last accepted point and commits copies of the path and
                // paint. The eraser paint is chosen when eraser mode is on.
                currentPath.lineTo(bitmapWidth * (lastX * canvasArea.width() / getWidth() + canvasArea.left), bitmapHeight * (lastY * canvasArea.height() / getHeight() + canvasArea.top));
                Path cPath = new Path(currentPath);
                Paint cPaint = new Paint(eraser ? eraserPaint : doodlePaint);
                doodleInfos.add(new DoodleInfo(cPath, cPaint));
                currentPath = null;
                dirty = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onTouchMove();
                }
                // Points within 5 px in both axes are skipped. Each accepted point becomes the
                // control point of a quadratic curve ending at the midpoint to the next, which
                // smooths the stroke.
                if (Math.abs(lastX - touchX) > 5 || Math.abs(lastY - touchY) > 5) {
                    currentPath.quadTo(bitmapWidth * (lastX * canvasArea.width() / getWidth() + canvasArea.left), bitmapHeight * (lastY * canvasArea.height() / getHeight() + canvasArea.top),
                            bitmapWidth * ((touchX + lastX) / 2.0f * canvasArea.width() / getWidth() + canvasArea.left), bitmapHeight * ((touchY + lastY) / 2.0f * canvasArea.height() / getHeight() + canvasArea.top));
                    lastX = touchX;
                    lastY = touchY;
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * 是否双击
     */
    private boolean isDoubleTap(@NonNull MotionEvent event1, MotionEvent event2) {
        // event1 is the earlier UP and event2 the new DOWN. A gap above 200 ms fails at once.
        long timeSpan = event2.getEventTime() - event1.getEventTime();
        if (timeSpan > doubleTapInterval) {
            return false;
        }
        // Coordinates are truncated to ints, then compared as squared distance: less than 100 px
        // apart counts.
        int deltaX = (int) event1.getX() - (int) event2.getX();
        int deltaY = (int) event1.getY() - (int) event2.getY();
        return (deltaX * deltaX + deltaY * deltaY < 100 * 100);
    }

    /**
     * Replays every committed stroke plus the stroke in progress onto a picture-sized bitmap, so
     * eraser strokes clear only doodle pixels and never the picture underneath.
     */
    private void drawDoodles(Canvas canvas) {
        canvas.save();
        if (doodleBitmap != null && !doodleBitmap.isRecycled()) {
            doodleBitmap.recycle();
            doodleBitmap = null;
        }
        doodleBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(doodleBitmap);
        for (int i = 0; i < doodleInfos.size(); i++) {
            DoodleInfo doodleInfo = doodleInfos.get(i);
            canvasTemp.drawPath(doodleInfo.getPath(), doodleInfo.getPaint());
        }
        if (currentPath != null) {
            canvasTemp.drawPath(currentPath, eraser ? eraserPaint : doodlePaint);
        }
        // Crop of the visible region in picture pixels. Example: picture 2000×1600 with canvasArea
        // left 0.25, width 0.5, top 0, height 1 gives x 500, width 1000, height 1600.
        int roi_width = (int) (bitmapWidth * canvasArea.width());
        int roi_height = (int) (bitmapHeight * canvasArea.height());
        int roi_x = (int) (bitmapWidth * canvasArea.left);
        int roi_y = (int) (bitmapHeight * canvasArea.top);
        Bitmap roiBitmap = Bitmap.createBitmap(doodleBitmap, roi_x, roi_y, roi_width, roi_height);
        // One ratio from the widths is used for both axes. In the example above, a 500 px wide
        // view gives 0.5.
        float ratio = getWidth() / (roiBitmap.getWidth() + 0.0f);
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        Bitmap tempBitmap = Bitmap.createBitmap(roiBitmap, 0, 0, roiBitmap.getWidth(), roiBitmap.getHeight(), matrix, false);
        if (tempBitmap != null) {
            canvas.drawBitmap(tempBitmap, 0, 0, null);
        }
        canvas.restore();
    }

    /**
     * 字幕触摸事件
     */
    private boolean onSubtitleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every DOWN resets the drag and snap state and decides which handle, if any, was
                // hit, before the tap and double-tap logic runs.
                dragged = false;
                snapping = false;
                lastPoint.set(event.getX(), event.getY());
                checkControlHit(event);
                removeCallbacks(longPressTask);
                postDelayed(longPressTask, 1000L);
                // A double tap only counts when the DOWN does not land on the selected caption or
                // its handles.
                if (!movingSubtitle && !deleting && !rotating && lastUpEvent != null && lastDownEvent != null) {
                    if (isDoubleTap(lastUpEvent, event) && listener != null) {
                        listener.onDoubleTap();
                    }
                }
                lastDownEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP with a selection acts only for a tap (not dragged). Delete handle removes the
                // caption; a tap on its body hands it to the listener; a tap elsewhere, not on the
                // rotate handle, reselects whatever caption lies under the finger.
                if (selectedIndex >= 0 && selectedIndex < subtitleInfos.size()) {
                    if (!dragged) {
                        if (deleting) {
                            subtitleInfos.remove(selectedIndex);
                            selectedIndex = -1;
                            dirty = true;
                        } else if (movingSubtitle) {
                            if (listener != null) {
                                SubtitleInfo subtitleInfo = subtitleInfos.remove(selectedIndex);
                                listener.onSubtitleDragOut(new SubtitleInfo(subtitleInfo), selectedIndex);
                                editing = true;
                                selectedIndex = -1;
                            }
                        } else if (!rotating) {
                            selectedIndex = -1;
                            selectSubtitleAt(event);
                        }
                    }
                } else if (!dragged) {
                    selectSubtitleAt(event);
                    lastUpEvent = MotionEvent.obtain(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (movingSubtitle) {
                    // 字幕拖动
                    float deltaX = event.getX() - lastPoint.x;
                    float deltaY = event.getY() - lastPoint.y;
                    if (selectedIndex >= 0 && selectedIndex < subtitleInfos.size()) {
                        SubtitleInfo subtitleInfo = subtitleInfos.get(selectedIndex);
                        // Converts the finger delta from view pixels to canvasArea units, so the
                        // caption follows the finger whatever the zoom.
                        subtitleInfo.setX(subtitleInfo.getX() + deltaX * canvasArea.width() / getWidth());
                        subtitleInfo.setY(subtitleInfo.getY() + deltaY * canvasArea.height() / getHeight());
                        subtitleInfos.set(selectedIndex, subtitleInfo);
                    }
                } else if (rotating) {
                    startAngle = subtitleInfos.get(selectedIndex).getRotation();
                    SubtitleInfo info = subtitleInfos.get(selectedIndex);
                    RectF rectF = subtitleRects.get(selectedIndex);
                    // scale is the relative change in distance from the caption centre, measured
                    // against the DOWN point. Example: DOWN 100 px from the centre, finger now 150
                    // px away, gives scale 0.5.
                    double centerToTouch = Math.sqrt(Math.pow(touchX - rectF.centerX(), 2.0d) + Math.pow(touchY - rectF.centerY(), 2.0d));
                    double centerToEvent = Math.sqrt(Math.pow(event.getX() - rectF.centerX(), 2.0d) + Math.pow(event.getY() - rectF.centerY(), 2.0d)) - centerToTouch;
                    float scale = (float) (centerToEvent / centerToTouch);
                    // 处于吸附状态时只有在超过一定域值时才突破吸附状态
                    if (snapping) {
                        if (Math.abs(scale) > 0.3d) {
                            uiHandler.removeMessages(0x65);
                            snapping = false;
                        } else {
                            // 处于snapping状态下应用snapScale
                            scale = snapScale;
                        }
                    }
                    // Angle swept by the finger around the caption centre since the previous move,
                    // in degrees.
                    double touchAngle = Math.atan2(event.getY() - rectF.centerY(), event.getX() - rectF.centerX());
                    double lastAngle = Math.atan2(lastPoint.y - rectF.centerY(), lastPoint.x - rectF.centerX());
                    float deltaAngle = (float) ((float) (touchAngle - lastAngle) * 180.0f / Math.PI);
                    rotationDelta += deltaAngle;
                    float angle = startAngle + rotationDelta;
                    // 超过一定角度时突破吸附状态
                    if (snapping && Math.abs(rotationDelta) > 10.0f) {
                        uiHandler.removeMessages(0x65);
                        snapping = false;
                    }
                    boolean angleSnapped = false;
                    // Snap detection only runs when the current rotation is not already within 5°
                    // of a multiple of 90, so a snapped caption does not keep snapping back.
                    if (!snapping && Math.abs(startAngle % 90) >= 5 && Math.abs(startAngle % 90) <= 85) {
                        // 未处于snapping状态且当前角度半径大于5度小于85度时进入吸附检测
                        float dis = angle % 90;
                        if (Math.abs(dis) < 5 || Math.abs(dis) > 85) {
                            angleSnapped = true;
                        }
                    }
                    if (angleSnapped) {
                        // 接近90的整数倍之后snap到90整数倍
                        if (angle > 0) {
                            float dis = angle % 90;
                            if (dis < 5) {
                                angle = (int) (angle / 90) * 90;
                            } else if (dis > 85) {
                                angle = (int) (angle / 90) * 90 + 90;
                            }
                        } else {
                            float dis = angle % 90;
                            if (dis > -5) {
                                angle = (int) (angle / 90) * 90;
                            } else if (dis < -85) {
                                angle = (int) (angle / 90) * 90 - 90;
                            }
                        }
                        // A 40 ms buzz confirms the snap. The one-shot effect API is used from API
                        // 26, the older call below that.
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(40);
                            }
                        }
                        // For 500 ms, or until scale moves past 0.3 or rotation past 10°, the size
                        // and angle stay fixed.
                        snapping = true;
                        snapScale = scale;
                        uiHandler.sendEmptyMessageDelayed(0x65, 500);
                        // Example: startRect 200 px wide with scale 0.5 gives 200*1.5-20 = 280 px
                        // as the target width for fitTextSize.
                        float targetTextWidth = startRect.width() * (scale + 1) - 2 * 10;
                        String text = info.getText();
                        if (text.length() > 12) {
                            text = text.substring(0, 12);
                        }
                        float textSize = fitTextSize(info, targetTextWidth, text);
                        // fitTextSize returns view pixels; multiplying by
                        // bitmapWidth*canvasArea.width()/getWidth() stores the size in picture
                        // pixels, the inverse of the factor drawSubtitle applies.
                        info.setTextSize(textSize * bitmapWidth * canvasArea.width() / getWidth());
                        info.setRotation(angle);
                        rotationDelta = 0.0f;
                        subtitleInfos.set(selectedIndex, info);
                    }
                    if (!snapping) {
                        // 起始方框宽度乘以缩放比例，再减去左右各10的宽度
                        float targetTextWidth = startRect.width() * (scale + 1) - 2 * 10;
                        String text = info.getText();
                        if (text.length() > 12) {
                            // 最多按12个字计算
                            text = text.substring(0, 12);
                        }
                        float textSize = fitTextSize(info, targetTextWidth, text);
                        info.setTextSize(textSize * bitmapWidth * canvasArea.width() / getWidth());
                        info.setRotation(angle);
                        rotationDelta = 0.0f;
                        subtitleInfos.set(selectedIndex, info);
                    }
                }
                // Updated after every move so the next angle and drag delta are incremental.
                lastPoint.set(event.getX(), event.getY());
                // 通过移动距离判断是否拖拽后移动
                if (!dragged && (Math.abs(event.getX() - touchX) > 10.0f || Math.abs(event.getY() - touchY) > 10.0f)) {
                    dragged = true;
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * 选中字幕
     */
    private void selectSubtitleAt(@NonNull MotionEvent event) {
        // Scans captions in list order and selects the first whose unrotated rect contains the
        // touch rotated into its frame. If none matches, selectedIndex is left unchanged.
        touchX = event.getX();
        touchY = event.getY();
        for (int i = 0; i < subtitleInfos.size(); i++) {
            SubtitleInfo subtitleInfo = subtitleInfos.get(i);
            RectF rect = subtitleRects.get(i);
            PointF pointF = rotatePoint(new PointF(touchX, touchY), new PointF(rect.centerX(), rect.centerY()), -subtitleInfo.getRotation());
            if (pointF.x > rect.left && pointF.x < rect.right && pointF.y > rect.top && pointF.y < rect.bottom) {
                selectedIndex = i;
                break;
            }
        }
    }

    private void checkControlHit(@NonNull MotionEvent event) {
        // Clears all gesture flags first, so a DOWN outside the selected caption leaves no gesture
        // active.
        touchX = event.getX();
        touchY = event.getY();
        movingSubtitle = false;
        deleting = false;
        rotating = false;
        snapScale = 0.0f;
        rotationDelta = 0.0f;
        if (selectedIndex < 0 || selectedIndex >= (subtitleInfos.size())) {
            return;
        }
        SubtitleInfo info = subtitleInfos.get(selectedIndex);
        RectF rect = subtitleRects.get(selectedIndex);
        this.startRect = new RectF(rect);
        PointF pointF = rotatePoint(new PointF(touchX, touchY), new PointF(rect.centerX(), rect.centerY()), -info.getRotation());
        int offset = 20;
        // The zone is the whole frame from the delete handle to the rotate handle, plus 20 px.
        // Inside it, the top-left corner deletes, the bottom-right corner rotates, and anything
        // else moves.
        if (pointF.x > deleteRect.left - offset && pointF.x < controllerRect.right + offset && pointF.y > deleteRect.top - offset && pointF.y < controllerRect.bottom + offset) {
            if (pointF.x < deleteRect.right + offset && pointF.y < deleteRect.bottom + offset) {
                deleting = true;
            } else if (pointF.x > controllerRect.left - offset && pointF.y > controllerRect.top - offset) {
                rotating = true;
            } else {
                movingSubtitle = true;
            }
        }
    }

    private void initViews() {
        // disable hardware acceleration
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        // Base size that drawSubtitle's scale factor is computed against.
        textPaint.setTextSize(10);
        borderPaint.setColor(0xFF03A9F4);
        borderPaint.setStrokeWidth(3.0f);
        // 5 px dashes with 3 px gaps for the selection frame.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{5, 3}, 0));
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        controllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_subtitle_effect_controller_new);
        deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_subtitle_effect_delete_new);
        controllerWidth = controllerBitmap.getWidth();
        controllerHeight = controllerBitmap.getHeight();

        eraserPaint = new Paint();
        // DST_IN with a source alpha of 0 clears destination pixels under the stroke. Its 20 px
        // width is in picture pixels because strokes are drawn at picture resolution.
        eraserPaint.setAlpha(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(20);
    }

    private Paint createDoodlePaint() {
        // Uses the current doodle color, width and alpha; the width is in picture pixels.
        Paint paint = new Paint(4);
        paint.setColor(doodleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(doodleWidth);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setAlpha(doodleAlpha);
        return paint;
    }

    /**
     * Appends the caption, selects it, and re-enables caption touches.
     */
    public void addSubtitle(SubtitleInfo subtitleInfo) {
        subtitleInfos.add(subtitleInfo);
        selectedIndex = subtitleInfos.size() - 1;
        editing = false;
        dirty = true;
        invalidate();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Moves the newest stroke onto the redo stack. It only affects strokes, not captions.
     */
    public void undo() {
        if (doodleInfos.size() > 0) {
            dirty = true;
            DoodleInfo doodleInfo = doodleInfos.remove(doodleInfos.size() - 1);
            undoneDoodles.add(doodleInfo);
            invalidate();
        }
    }

    /**
     * Restores the most recently undone stroke. The stack is empty once a new stroke is committed.
     */
    public void redo() {
        if (undoneDoodles.size() > 0) {
            dirty = true;
            DoodleInfo doodleInfo = undoneDoodles.remove(undoneDoodles.size() - 1);
            doodleInfos.add(doodleInfo);
            invalidate();
        }
    }

    /**
     * Releases every stroke and drops both list references, and removes all pending handler
     * messages.
     */
    public void release() {
        for (int i = 0; i < doodleInfos.size(); i++) {
            DoodleInfo doodleInfo = doodleInfos.get(i);
            doodleInfo.release();
        }
        doodleInfos.clear();
        doodleInfos = null;
        subtitleInfos.clear();
        subtitleInfos = null;
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases and removes all strokes and captions but keeps the view usable. Pending snap
     * timeouts are cancelled.
     */
    public void clear() {
        for (int i = 0; i < doodleInfos.size(); i++) {
            DoodleInfo doodleInfo = doodleInfos.get(i);
            doodleInfo.release();
        }
        doodleInfos.clear();
        subtitleInfos.clear();
        uiHandler.removeMessages(0x65);
        invalidate();
    }

    /**
     * Returns the live list, so changes made by the caller show up in the view.
     */
    public ArrayList<DoodleInfo> getDoodleInfos() {
        return doodleInfos;
    }

    public ArrayList<SubtitleInfo> getSubtitleInfos() {
        return subtitleInfos;
    }

    /**
     * Returns editMode: 1 for doodle, 2 for caption.
     */
    public int getType() {
        return editMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are drawn first, so captions and the selection frame sit above them.
        drawDoodles(canvas);
        if (subtitleInfos == null || subtitleInfos.size() <= 0) return;
        // Cleared here so drawSubtitle can rebuild the rects at the same indexes as subtitleInfos.
        subtitleRects.clear();
        for (SubtitleInfo subtitleInfo : subtitleInfos) {
            textLines.clear();
            String text = subtitleInfo.getText();
            // Each newline-separated part becomes one or more lines of at most 12 characters.
            // Example: a 17-character part gives a 12-character line followed by a 5-character
            // line.
            String[] arr = text.split("\n");
            for (String a : arr) {
                int length = 12;
                if (a.length() < length) {
                    textLines.add(a);
                } else {
                    int line = a.length() / length;
                    for (int t = 0; t < line; t++) {
                        textLines.add(a.substring(t * length, (t + 1) * length));
                    }
                    if (a.length() % length != 0) {
                        textLines.add(a.substring(line * length));
                    }
                }
            }
            drawSubtitle(canvas, subtitleInfo);
        }
        // The frame and handles go last so they stay on top of every caption.
        drawControls(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch is ignored in every mode. In caption mode, touches are ignored while a
        // caption is handed out for editing.
        if ((editMode == 2 && editing) || event.getPointerCount() > 1) {
            return false;
        }
        if (editMode == 2) {
            return onSubtitleTouch(event);
        } else if (editMode == 1) {
            return onDoodleTouch(event);
        }
        return false;
    }

    public void setDoodleAlpha(float p) {
        // Maps a 0–1 fraction to 0–255; 0.5 gives 127. It affects only strokes started afterwards.
        doodleAlpha = (int) (p * 255);
    }

    public void setDoodleColor(int color) {
        // Picking a color also leaves eraser mode.
        this.doodleColor = color;
        setEraser(false);
    }

    public void setDoodleWidth(float p) {
        // Maps a 0–1 fraction to a stroke width of up to 30 picture pixels; 0.5 gives 15.
        doodleWidth = p * 30f;
    }

    public void setEditing(boolean editing) {
        // Also switches to caption mode.
        this.editing = editing;
        editMode = 2;
        // 索引变化了, 界面要更新
        if (this.editing && selectedIndex != -1) {
            selectedIndex = -1;
            invalidate();
        }
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    /**
     * Resets all editing state and loads the picture's geometry, captions and strokes. The view's
     * lists receive the elements of the picture's lists, not the lists themselves.
     */
    public void setInfos(@NonNull PictureInfo pictureInfo) {
        subtitleInfos.clear();
        doodleInfos.clear();
        undoneDoodles.clear();
        editing = false;
        selectedIndex = -1;
        editMode = 1;
        // canvasArea must be set before onDraw or any touch handler, since every coordinate
        // conversion reads it.
        this.canvasArea = new RectF(pictureInfo.getBounds());
        this.bitmapWidth = pictureInfo.getWidth();
        this.bitmapHeight = pictureInfo.getHeight();
        // 字幕一般会显示多个
        ArrayList<SubtitleInfo> subtitleInfos = pictureInfo.getSubtitles();
        if (subtitleInfos != null && subtitleInfos.size() > 0) {
            this.subtitleInfos.addAll(subtitleInfos);
        }
        // 涂鸦可能会有多个
        ArrayList<DoodleInfo> doodleInfos = pictureInfo.getDoodles();
        if (doodleInfos != null && doodleInfos.size() > 0) {
            this.doodleInfos.addAll(doodleInfos);
        }
        // Loaded content does not count as a change.
        dirty = false;
        invalidate();
    }

    public void setListener(SubtitleListener listener) {
        this.listener = listener;
    }

    /**
     * Rendered size cap in view pixels; 0 disables it.
     */
    public void setMaxEmoji(float size) {
        this.maxEmojiSize = size;
    }

    /**
     * Inserts at pos, matching the index passed to onSubtitleDragOut, selects it, and re-enables
     * caption touches.
     */
    public void setSubInfos(SubtitleInfo subtitleInfo, int pos) {
        subtitleInfos.add(pos, subtitleInfo);
        selectedIndex = pos;
        editing = false;
        dirty = true;
        invalidate();
    }

    /**
     * Switches mode and drops the caption selection so no frame is left drawn.
     */
    public void setType(int type) {
        this.editMode = type;
        selectedIndex = -1;
        invalidate();
    }

    /**
     * Callbacks for the owning screen. All are called on the UI thread from the touch handlers.
     */
    public interface SubtitleListener {

        void onTouchDown();

        /**
         * Receives a copy of the caption removed by a tap on its body, together with its former
         * index for setSubInfos.
         */
        void onSubtitleDragOut(SubtitleInfo subtitleInfo, int index);

        void onTouchMove();

        void onTouchUp();

        void onDoubleTap();
    }
}
