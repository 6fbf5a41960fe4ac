/*
 * Lets the user draw freehand doodle strokes, or place, drag, rotate, resize and delete text
 * subtitles, over the part of an image given as an edit area. onTouchEvent sends single-pointer
 * events to onDoodleTouch in mode 1 or onSubtitleTouch in mode 2. onDraw replays all strokes into
 * an image-sized bitmap, crops the edit area, scales it to the view, then wraps and draws each
 * subtitle while rebuilding subtitleRects, which the touch handlers use for hit testing. Strokes
 * are kept in image pixels, and subtitle centers in the same image-fraction units as editArea.
 * setInfos supplies editArea and the image size, which drawing and touch handling read.
 */
package com.dalrivio.lite.demo.editpicture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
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

import androidx.annotation.Nullable;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.editpicture.PictureEditState;
import com.dalrivio.publik.picture.model.DoodleInfo;
import com.dalrivio.publik.picture.model.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 字幕/涂鸦编辑view
 *
 */
public class SubtitleView extends View {
    private static final int WHITE = 0xFFFFFFFF; // 白色
    /**
     * Longest gap in milliseconds between the last recorded up and a new down that isDoubleTap
     * still accepts; set to 200 in the constructor.
     */
    private final int doubleTapTimeout;
    /**
     * Posted 1000 ms after each subtitle-mode down; when it runs it sets longPressed, which makes
     * the following up skip its tap actions.
     */
    private Runnable longPressRunnable;
    /**
     * Recreated on every drawDoodles call at the image's full pixel size, with the previous bitmap
     * recycled first.
     */
    private Bitmap cacheBitmap;// 涂鸦绘制用的bitmap缓存
    /**
     * 最近接触的坐标
     */
    private float lastTouchX, lastTouchY;
    /**
     * Last view point actually added to the current stroke; it is the next quad control point and
     * the end of the closing line.
     */
    private float prevTouchX, prevTouchY;
    /**
     * 颜色，透明度，笔刷粗细
     */
    private int doodleColor = 0xFF000000;
    /**
     * Stroke alpha from 0 to 255, applied over doodleColor's own alpha in createDoodlePaint.
     */
    private int doodleAlpha = 255;

    /**
     * 涂鸦笔刷的粗细
     */
    private float doodleWidth = 5f;
    /**
     * When true, strokes use eraserPaint instead of doodlePaint, both while being drawn and when
     * stored at ACTION_UP.
     */
    private boolean eraser = false; // 是否是擦除模式
    /**
     * Transparent paint with DST_IN, so a stroke drawn with it multiplies the cache pixels beneath
     * by alpha 0 and clears them.
     */
    private Paint eraserPaint;
    /**
     * 是否已修改
     */
    private boolean dirty = false;
    /**
     * Set by updateTouchState at each down from where the touch lands on the selected frame; at
     * most one of the three is true.
     */
    private boolean dragging = false;
    private boolean deleting = false;
    private boolean rotating = false;
    /**
     * Rotation of the selected subtitle, read again on each rotate move; the snap check and
     * accAngle start from it.
     */
    private float startRotation = 0;

    /**
     * 上次触屏
     */
    private MotionEvent lastDownEvent;
    /**
     * The up that last ran a selection attempt with nothing selected; the next down is compared
     * with it for a double tap.
     */
    private MotionEvent lastUpEvent;
    /**
     * 是否处于字幕的编辑状态, 如果在编辑状态中, 不响应所有事件, 仅刷新
     */
    private boolean editing;
    /**
     * 当前的涂鸦笔刷的paint
     */
    private Paint doodlePaint;

    /**
     * 当前选中的字幕信息的索引
     */
    private int selectedIndex;
    /**
     * 1 routes touches to doodling and 2 to subtitles; any other value ignores touches. setInfos
     * resets it to 1 and setEditing forces 2.
     */
    private int mode = 1;
    /**
     * Strokes are in image pixels and replayed in list order, so an eraser stroke only clears
     * strokes stored before it.
     */
    private ArrayList<DoodleInfo> doodleInfos = new ArrayList<>();// 涂鸦集合

    /**
     * 撤销缓存
     */
    private ArrayList<DoodleInfo> redoInfos = new ArrayList<>();
    /**
     * 当前字幕集合
     */
    private ArrayList<SubtitleInfo> subtitleInfos = new ArrayList<>();

    /**
     * Unrotated view-space frame of each subtitle, index-aligned with subtitleInfos and rebuilt in
     * onDraw; touch handling reads the frames from the last draw.
     */
    private ArrayList<Rect> subtitleRects = new ArrayList<>();
    /**
     * 当前字幕的各文本行集合
     */
    private List<String> textLines = new ArrayList<>();

    /**
     * 绘制字幕需要的画笔
     */
    private Paint textPaint = new Paint();
    /**
     * Dashed blue stroke used for the selected subtitle's frame.
     */
    private Paint borderPaint = new Paint();

    /**
     * Scratch rect that drawSubtitle grows line by line and then moves to the subtitle's position.
     */
    private Rect textBounds = new Rect();
    /**
     * 字幕选中时显示的控制框
     */
    private Bitmap controllerBitmap = null;
    /**
     * Delete icon drawn on the frame's top-left corner, while controllerBitmap sits on the
     * bottom-right corner.
     */
    private Bitmap deleteBitmap = null;
    /**
     * Taken from the controller icon; both icon rects use this size.
     */
    private int controllerWidth;
    private int controllerHeight;
    /**
     * Icon rects from the last drawSelectionControls, in the subtitle's unrotated frame;
     * updateTouchState tests a back-rotated touch point against them.
     */
    private RectF controllerRect = new RectF();
    private RectF deleteRect = new RectF();

    /**
     * Previous touch point in subtitle mode; drag offsets and rotation angles are measured from
     * it.
     */
    private PointF lastPoint = new PointF(0, 0);
    private SubtitleListener listener;
    private Context context;
    /**
     * 涂鸦或字幕区域
     */
    private RectF editArea;
    /**
     * 原图绘制的宽高,用于保存时生成的图像的宽高
     */
    private int imageWidth, imageHeight;
    /**
     * Relative scale captured at the moment of a snap; while snapped, small scale changes are
     * replaced by it so the size holds.
     */
    private float vibratedScale = 0;
    /**
     * True after a snap to a multiple of 90 degrees; cleared by the handler 500 ms later, by a
     * scale change above 0.3, or by turning more than 10 degrees.
     */
    private boolean vibrated = false;
    /**
     * Copy of the selected frame at down; resizing scales its width.
     */
    private Rect startRect;
    /**
     * Squared pixel distance for double taps: the two touches must be less than 100 px apart.
     */
    private static final int MOVE = 10000;
    private static final int MSG_RESET_VIBRATED = 101; // 吸附震动后恢复可旋转的消息
    private static final int CONTROL_TOUCH_EXTEND = 20; // 控制按钮触摸区域向四周扩展的像素值

    /**
     * Rotation summed over moves that have not yet been written into the subtitle; reset to 0
     * whenever a rotation is applied.
     */
    private float accumulatedRotation = 0;

    public SubtitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        doubleTapTimeout = 200;
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                longPressed = true;
            }
        };
        // Built on the constructing thread's looper; only MSG_RESET_VIBRATED is acted on, and
        // returning false lets Handler.handleMessage run too.
        callbackHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_RESET_VIBRATED) {
                    vibrated = false;
                }
                return false;
            }
        });
        this.context = context;
        // Decodes the icon bitmaps here, so controllerWidth and controllerHeight are set before
        // the first draw.
        initPaints();
    }

    /**
     * 按指定宽度来确定字符串的字体大小
     *
     * @param info   字幕信息，可获取绘制时的相关参数
     * @param width  目标宽度
     * @param string 字符串
     * @return width适应的字体大小
     */
    public static float measureFitTextSize(SubtitleInfo info, float width,
                                           String string) {

        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        // Same four-way bold/italic choice as drawSubtitle, so measured and drawn widths use the
        // same typeface.
        Typeface tf = null;
        if (info.isBold() && (info.isItalic())) {
            tf = Typeface.create(
                    Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else if (info.isBold() && !info.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        } else if (!info.isBold() && info.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        paint.setTypeface(tf);
        // Stepping up from size 1, the loop stops at the first size whose text is at least width
        // wide and returns one less; if 41 is that size, 40 is returned, and if size 1 is already
        // wide enough the result is 0.
        paint.setTextSize(1);
        TextPaint tp = new TextPaint(paint);
        float textSize = tp.getTextSize();
        while (tp.measureText(string) < width) {
            textSize += 1; // 步长可调
            tp.setTextSize(textSize);
        }
        return textSize - 1;
    }

    /**
     * Rotate a point in horizontal plane.
     *
     * @param point point that will be rotate around center
     * @param center center point
     * @param degree rotate degree
     * @return rotated point
     */
    private Point rotatePoint(Point point, Point center, float degree) {
        // Standard 2D rotation about center, truncated to int. Example: (10,0) about (0,0) by 90
        // gives cos≈0, sin=1, so x=0, y=10. With y pointing down, positive degrees turn clockwise,
        // like Canvas.rotate; callers pass the negated rotation to undo a subtitle's turn.
        float cos = (float) Math
                .cos((float) (degree * Math.PI / (float) 180));
        float sin = (float) Math
                .sin((float) (degree * Math.PI / (float) 180));
        float x = (point.x - center.x) * cos - (point.y - center.y)
                * sin + center.x;
        float y = (point.x - center.x) * sin + (point.y - center.y)
                * cos + center.y;
        return new Point((int) x, (int) y);
    }

    /**
     * 绘制选框，包括关闭按钮与选框控件
     *
     * @param canvas 画布
     */
    private void drawSelectionControls(Canvas canvas) {
        // Nothing is drawn when no subtitle is selected, which is signalled by -1.
        if (selectedIndex < 0
                || selectedIndex >= subtitleInfos.size()) {
            return;
        }

        SubtitleInfo info = subtitleInfos.get(selectedIndex);
        // Relies on onDraw having filled subtitleRects for every subtitle before this call.
        Rect rect = subtitleRects.get(selectedIndex);
        canvas.save();
        // Turns the canvas about the frame center exactly as drawSubtitle did, so the frame and
        // icons line up with the rotated text.
        canvas.rotate(info.getRotation(),
                rect.centerX(), rect.centerY());
        canvas.drawRoundRect(new RectF(rect), 0, 0,
                borderPaint);

        // Controller centered on the frame's bottom-right corner, delete icon on its top-left;
        // both rects stay in unrotated coordinates.
        controllerRect.set(rect.right - controllerWidth
                / 2, rect.bottom - controllerHeight / 2, rect.right
                + controllerWidth / 2, rect.bottom + controllerHeight
                / 2);
        canvas.drawBitmap(controllerBitmap, null, controllerRect, null);
        deleteRect.set(rect.left - controllerWidth / 2, rect.top
                - controllerHeight / 2, rect.left + controllerWidth
                / 2, rect.top + controllerHeight / 2);
        canvas.drawBitmap(deleteBitmap, null, deleteRect, null);
        canvas.restore();

    }

    /**
     * 绘制字幕信息的文本
     *
     * @param canvas 画布
     * @param info   字幕信息
     */
    private void drawSubtitle(Canvas canvas, SubtitleInfo info) {
        // textLines must already hold this subtitle's wrapped lines; onDraw fills it right before
        // the call.
        if (textLines == null || textLines.size() <= 0) {
            return;
        }


        // Converts the stored size from image pixels to view pixels: the view's width shows
        // editArea.width()*imageWidth image pixels. Example: size 60, imageWidth 2000, area width
        // 0.5 and view 500 give 60*500/1000 = 30.
        textPaint.setTextSize((info.getTextSize() * getWidth()) / (editArea.width() * imageWidth));

        textPaint.setColor(info.getColor());

        Typeface tf;
        if (info.isBold() && (info.isItalic())) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else if (info.isBold() && !info.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        } else if (!info.isBold() && info.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }

        textPaint.setTypeface(tf);
        textBounds.set(0, 0, 0, 0);

        Rect tempBound = new Rect();
        int texth = 0;
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Top-to-bottom font height, used as a uniform minimum line height so lines of the same
        // size measure alike.
        texth = Math.abs(fontMetricsInt.top) + Math.abs(fontMetricsInt.bottom);
        for (int i = 0; i < textLines.size(); i++) {
            String line = textLines.get(i);
            textPaint.getTextBounds(line, 0, line.length(), tempBound);
            int max = Math.max(texth, tempBound.height()); // 用于标准化尺寸, 避免相同字体大小的字符串的宽高不一致
            // An empty line has zero bounds, so it is given the standard height to keep its slot.
            if (tempBound.height() <= 0) {
                tempBound.set(0, 0, 0, max);
            }
            // Each line widens the box to the widest line and adds max(line height,
            // texth)+EXTEND_SIZE; three lines with texth 40 give a height of 150.
            expandRect(textBounds, tempBound, EXTEND_SIZE, texth);
        }

        // 将绘制矩形移到指定位置
        int deltaX = (int) ((info.getCenterX() - editArea.left) * getWidth() / editArea.width() - textBounds
                .width() / 2);
        int deltaY = (int) ((info.getCenterY() - editArea.top) * getHeight() / editArea.height() - textBounds
                .height() / 2);

        textBounds.offset(deltaX, deltaY);
        // Pads the box by EXTEND_SIZE on each side; this padded rect is the frame that is drawn,
        // stored and hit-tested.
        textBounds.set(textBounds.left - EXTEND_SIZE, textBounds.top
                - EXTEND_SIZE, textBounds.right + EXTEND_SIZE,
                textBounds.bottom + EXTEND_SIZE);


        // Appended in drawing order after onDraw clears the list, so the index matches
        // subtitleInfos.
        subtitleRects.add(new Rect(textBounds));

        canvas.save();
        canvas.rotate(info.getRotation(),
                textBounds.centerX(), textBounds.centerY());
        // 绘制文本
        float baseline;
        // Offset from a line's vertical center to its baseline; with CENTER alignment the x
        // coordinate is the line's middle.
        baseline = texth / 2f - fontMetricsInt.bottom;
        
        // Divides the padded height evenly among lines and starts at the first slot's center; a
        // 150 px box with 3 lines gives 50 px slots.
        float lineHeight = textBounds.height() / (textLines.size() + 0f);
        float textTop = textBounds.top + lineHeight / 2f;
        textTop += baseline;
        for (int i = 0; i < textLines.size(); i++) {
            canvas.drawText(textLines.get(i), textBounds.centerX(), textTop, textPaint);
            textTop += lineHeight;
        }
        canvas.restore();
    }

    /**
     * 伸展矩形: 宽度取最大值, 高度按行累加
     *
     * @param dst         目标矩形
     * @param src         用于比较的矩形
     * @param extendSize  每行额外增加的高度
     * @param defaultSize 最小高度
     */
    private void expandRect(Rect dst, Rect src, int extendSize, int defaultSize) {
        if (dst == null || src == null) {
            return;
        }

        int dl = dst.left;
        int dt = dst.top;
        int dr = dst.right;
        int db = dst.bottom;

        // Keeps the wider of the two rects; because dst.left is 0 when drawSubtitle calls this,
        // the result equals the widest line so far.
        int width = dst.width() > src.width() ? dr : dl + src.width();
        int maxHeight = Math.max(src.height(), defaultSize);
        // Height grows downward by the padding plus the line's height, never less than
        // defaultSize.
        int height = extendSize + maxHeight + db;
        dst.set(dl, dt, width, height);
    }

    /**
     * 当涂鸦绘制触屏事件发生时调用
     *
     * @param event 触屏事件
     * @return 始终返回true
     */
    private boolean onDoodleTouch(MotionEvent event) {
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onDoodleStart();
                }

                // A new path and paint are made at each down, so color, width or alpha changes
                // take effect from the next stroke.
                currentPath = new Path();
                doodlePaint = createDoodlePaint();
                // Maps the view point into image pixels through editArea. Example: view 1000 wide,
                // area left 0.2 and width 0.5, imageWidth 4000, x 500 give 4000*(0.25+0.2) = 1800.
                currentPath.moveTo(imageWidth * ((lastTouchX * editArea.width())
                        / getWidth() + editArea.left), imageHeight
                        * ((lastTouchY * editArea.height())
                        / getHeight() + editArea.top));
                prevTouchX = lastTouchX;
                prevTouchY = lastTouchY;
                break;

            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onDoodleMove();
                }

                // Moves of 5 px or less on both axes are skipped without updating prevTouch, so
                // small jitter adds up until it passes the threshold.
                if (Math.abs(prevTouchX - lastTouchX) > 5
                        || Math.abs(prevTouchY - lastTouchY) > 5) {
                    // Uses the previous point as the control and the midpoint to the new point as
                    // the end, which smooths the curve through successive midpoints.
                    currentPath.quadTo(imageWidth * ((prevTouchX * editArea.width())
                            / getWidth() + editArea.left), imageHeight
                            * ((prevTouchY * editArea.height())
                            / getHeight() + editArea.top),
                            imageWidth * ((((lastTouchX + prevTouchX) / 2) * editArea.width())
                                    / getWidth() + editArea.left),
                            imageHeight * ((((lastTouchY + prevTouchY) / 2) * editArea.height())
                                    / getHeight() + editArea.top));
                    prevTouchX = lastTouchX;
                    prevTouchY = lastTouchY;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onDoodleEnd();
                }
                // Drawing a new stroke discards the redo history.
                redoInfos.clear();
                // Ends at the last accepted point, not at the up position itself.
                currentPath.lineTo(
                        imageWidth * ((prevTouchX * editArea.width()) / getWidth()
                                + editArea.left),
                        imageHeight * ((prevTouchY * editArea.height()) / getHeight()
                                + editArea.top));
                // Stores copies of the path and paint so later changes do not touch the saved
                // stroke; the eraser setting at up time picks the paint.
                doodleInfos.add(new DoodleInfo(new Path(currentPath),
                        new Paint(eraser ? eraserPaint
                                : doodlePaint)));
                currentPath = null;
                dirty = true;
                break;

            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * 绘制涂鸦
     *
     * @param canvas 画布
     */
    private void drawDoodles(Canvas canvas) {
        // Each draw replays every stroke into a fresh full-size bitmap, so undo, redo and erasing
        // show on the next draw.
        canvas.save();
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
        cacheBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(cacheBitmap);
        for (int i = 0; i < doodleInfos.size(); i++) {
            DoodleInfo info = doodleInfos.get(i);
            c.drawPath(info.getPath(), info.getPaint());
        }
        // The stroke in progress is drawn last with the paint for the current eraser setting.
        if (currentPath != null) {
            c.drawPath(currentPath, eraser ? eraserPaint : doodlePaint);
        }

        // Crop area in image pixels, from editArea's fractions.
        int width = (int) (imageWidth * editArea
                .width());
        int height = (int) (imageHeight * editArea
                .height());

        int rx = (int) (imageWidth * editArea.left);
        int ry = (int) (imageHeight * editArea.top);
        Bitmap tempImg = Bitmap.createBitmap(cacheBitmap,
                rx, ry, width, height);

        // Scales by the width ratio on both axes, which keeps the crop's aspect; its height fills
        // the view only when the two aspects match.
        float rate = getWidth() / (tempImg.getWidth() + 0.0f);
        Matrix m = new Matrix();
        m.postScale(rate, rate);
        Bitmap scaleImg = Bitmap.createBitmap(tempImg, 0, 0, tempImg.getWidth(), tempImg.getHeight(), m, false);
        if (scaleImg != null) {
            canvas.drawBitmap(scaleImg, 0, 0, null);
        }
        canvas.restore();
    }

    private boolean onSubtitleTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with no long press and no snap.
                longPressed = false;
                vibrated = false;
                lastPoint.set(event.getX(), event.getY());
                // Decides from the down position whether this gesture deletes, rotates or drags
                // the selected subtitle.
                updateTouchState(event);
                removeCallbacks(longPressRunnable);
                // Restarts the one-second long-press timer for this gesture.
                postDelayed(longPressRunnable, 1_000);

                // Counts as a double tap only when the down lands on none of the controls and is
                // close in time and space to the last recorded up.
                if (!dragging && !deleting && !rotating && lastUpEvent != null && lastDownEvent != null && isDoubleTap(lastUpEvent, event)) {
                    if (listener != null) {
                        listener.onDoubleClick();
                    }
                }

                // A copy is kept because the framework reuses MotionEvent objects after dispatch.
                lastDownEvent = MotionEvent.obtain(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selectedIndex >= 0 && selectedIndex < subtitleInfos.size()) {
                    // A long press, or movement over 10 px which also sets longPressed, cancels
                    // every tap action below.
                    if (!longPressed) {
                        // A tap on the delete icon removes the subtitle and clears the selection.
                        if (deleting) {
                            subtitleInfos.remove(selectedIndex);
                            selectedIndex = -1;
                            dirty = true;
                        } else if (dragging) {
                            if (listener != null) {
                                SubtitleInfo affect = subtitleInfos.remove(selectedIndex);
                                listener.onSubtitleChanged(new SubtitleInfo(affect), selectedIndex);
                                editing = true; // 编辑时, 不可用, 结束编辑后重置回可用
                                selectedIndex = -1;
                            }
                        } else if (!rotating) {
                            selectedIndex = -1;
                            selectSubtitleAt(event);
                        }
                    }
                } else {
                    // With nothing selected, a tap selects the subtitle under it and is recorded
                    // for double-tap checks.
                    if (!longPressed) {
                        selectSubtitleAt(event);
                        lastUpEvent = MotionEvent.obtain(event);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float dx = event.getX() - lastPoint.x;
                    float dy = event.getY() - lastPoint.y;

                    if (selectedIndex >= 0
                            && selectedIndex < subtitleInfos.size()) {
                        SubtitleInfo info = subtitleInfos.get(selectedIndex);
                        // Converts view-pixel movement to image-fraction units; dx 100 with area
                        // width 0.5 and view 1000 moves the center by 0.05.
                        info.setCenterX((info.getCenterX() + dx * editArea.width() / getWidth()));
                        info.setCenterY((info.getCenterY() + dy * editArea.height() / getHeight()));
                        subtitleInfos.set(selectedIndex, info);
                    }

                } else if (rotating) {
                    startRotation = subtitleInfos.get(selectedIndex).getRotation();

                    SubtitleInfo info = subtitleInfos.get(selectedIndex);
                    Rect r = subtitleRects.get(selectedIndex);

                    // Scale is measured from the down point, so difference is relative to the
                    // gesture start: 100 px from center at down and 150 px now give 0.5.
                    double lastSquareDist = Math.sqrt(Math.pow(lastTouchX - r.centerX(), 2) + Math.pow(lastTouchY - r.centerY(), 2));
                    double currentSquareDist = Math.sqrt(Math.pow(event.getX() - r.centerX(), 2) + Math.pow(event.getY() - r.centerY(), 2));
                    float difference = (float) ((currentSquareDist - lastSquareDist) / lastSquareDist);

                    // While snapped, scale changes up to 0.3 are replaced by the scale at snap
                    // time; a larger change breaks the snap.
                    if (vibrated) {
                        if (Math.abs(difference) > 0.3) {
                            callbackHandler.removeMessages(MSG_RESET_VIBRATED);
                            vibrated = false;
                        } else {
                            difference = vibratedScale;
                        }
                    }

                        // Angle turned about the frame center between the previous and current
                        // point, in degrees.
                        double theta1 = Math.atan2(event.getY() - r.centerY(), event.getX() - r.centerX());
                        double theta0 = Math.atan2(lastPoint.y - r.centerY(), lastPoint.x - r.centerX());
                        float angle = (float) ((float) (theta1 - theta0) * 180 / Math.PI);

                        boolean overHalfAngle = false;

                        accumulatedRotation += angle;
                        float accAngle = startRotation + accumulatedRotation;

                        // Turning more than 10 degrees past the snapped angle releases the snap.
                        if (vibrated && Math.abs(accumulatedRotation) > 10) {
                            callbackHandler.removeMessages(MSG_RESET_VIBRATED);
                            vibrated = false;
                        }

                        // 起始角度不在90度倍数附近, 旋转到90度倍数附近时吸附
                        if (!vibrated && !(Math.abs(startRotation % 90) < 5 || Math.abs(startRotation % 90) > 85)) {
                            if (Math.abs(accAngle % 90) < 5 || Math.abs(accAngle % 90) > 85) {
                                overHalfAngle = true;
                            }
                        }

                        // Rounds to the nearest multiple of 90: 87 becomes 90, 93 becomes 90, and
                        // -87 becomes -90.
                        if (overHalfAngle) {
                            if (accAngle > 0) {
                                if (accAngle % 90 < 5) {
                                    accAngle = (int) (accAngle / 90) * 90;
                                } else if (accAngle % 90 > 85) {
                                    accAngle = (int) (accAngle / 90) * 90 + 90;
                                }
                            } else {
                                if (accAngle % 90 > -5) {
                                    accAngle = (int) (accAngle / 90) * 90;
                                } else if (accAngle % 90 < -85) {
                                    accAngle = (int) (accAngle / 90) * 90 - 90;
                                }
                            }

                            // Vibrates for 40 ms, using VibrationEffect with the default amplitude
                            // on API 26 and later.
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createOneShot(40, -1));
                            } else {
                                v.vibrate(40);
                            }
                            vibrated = true;
                            vibratedScale = difference;
                            // Lets rotation resume 500 ms after the snap.
                            callbackHandler.sendEmptyMessageDelayed(MSG_RESET_VIBRATED, 500);

                            // Target width is the start frame's width scaled by the distance
                            // ratio, minus 20; width 300 with difference 0.5 gives 430. Only the
                            // first 12 characters, one wrapped line, are fitted.
                            double maxSize = startRect.width() * (difference + 1) - 20;
                            String textStr = info.getText();
                            if (textStr.length() > 12) {
                                textStr = textStr.substring(0, 12);
                            }
                            // Converts the fitted view size back to image pixels, the inverse of
                            // the conversion in drawSubtitle.
                            info.setTextSize((measureFitTextSize(info, (float) maxSize, textStr) * imageWidth) * editArea.width() / getWidth());
                            info.setRotation(accAngle);
                            // Clears the accumulated angle because it is now part of the stored
                            // rotation.
                            accumulatedRotation = 0;
                            subtitleInfos.set(selectedIndex, info);

                        }

                        // Applies the free rotation and size; skipped while snapped, including the
                        // event that just snapped, so the subtitle holds still.
                        if (!vibrated) {
                            double maxSize = startRect.width() * (difference + 1) - 20;
                            String textStr = info.getText();
                            if (textStr.length() > 12) {
                                textStr = textStr.substring(0, 12);
                            }
                            info.setTextSize((measureFitTextSize(info, (float) maxSize, textStr) * imageWidth) * editArea.width() / getWidth());
                            info.setRotation(accAngle);
                            accumulatedRotation = 0;
                            subtitleInfos.set(selectedIndex, info);
                        }

                }

                // The next move measures its offset and angle from here.
                lastPoint.set(event.getX(), event.getY());

                // Moving over 10 px from the down point marks the gesture so its up does not count
                // as a tap.
                if (!longPressed && (Math.abs(event.getX() - lastTouchX) > 10 || Math.abs(event.getY() - lastTouchY) > 10)) {
                    longPressed = true;
                }
                break;

            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Un-rotates the touch point about each frame's center and tests it strictly inside; the
     * lowest matching index wins. selectedIndex is left unchanged when nothing matches.
     */
    private void selectSubtitleAt(MotionEvent event) {
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        for (int i = 0; i < subtitleInfos.size(); i++) {
            SubtitleInfo info = subtitleInfos.get(i);

            Point touchPoint = new Point((int) lastTouchX,
                    (int) lastTouchY);
            Rect rect = subtitleRects.get(i);
            Point rotatedTouchPointRelativeToSelectRect = rotatePoint(touchPoint, new Point(rect.centerX(), rect.centerY()), -info.getRotation());
            if (rotatedTouchPointRelativeToSelectRect.x > rect.left && rotatedTouchPointRelativeToSelectRect.x < rect.right && rotatedTouchPointRelativeToSelectRect.y > rect.top && rotatedTouchPointRelativeToSelectRect.y < rect.bottom) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Resets all gesture flags, then classifies a touch on the selected subtitle; a touch
     * elsewhere leaves all three false, which the up treats as a tap outside.
     */
    private void updateTouchState(MotionEvent event) {
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        dragging = false;
        deleting = false;
        rotating = false;
        vibratedScale = 0;
        accumulatedRotation = 0;
        if (selectedIndex >= 0 && selectedIndex < subtitleInfos.size()) {
            SubtitleInfo info = subtitleInfos.get(selectedIndex);
            Rect r = subtitleRects.get(selectedIndex);

            // Copy kept so resizing scales from the frame as it was at down.
            startRect = new Rect(r);

            Point touchPoint = new Point((int) lastTouchX,
                    (int) lastTouchY);

            Point rotatedTouchPointInSelectRect = rotatePoint(touchPoint, new Point(r.centerX(), r.centerY()), -info.getRotation());
            // Outer box from the delete icon's top-left to the controller's bottom-right, enlarged
            // by CONTROL_TOUCH_EXTEND; the top-left corner zone deletes, the bottom-right zone
            // rotates, and the rest drags.
            if (rotatedTouchPointInSelectRect.x > deleteRect.left - CONTROL_TOUCH_EXTEND && rotatedTouchPointInSelectRect.x < controllerRect.right + CONTROL_TOUCH_EXTEND && rotatedTouchPointInSelectRect.y > deleteRect.top - CONTROL_TOUCH_EXTEND && rotatedTouchPointInSelectRect.y < controllerRect.bottom + CONTROL_TOUCH_EXTEND) {

                if (rotatedTouchPointInSelectRect.x < deleteRect.right + CONTROL_TOUCH_EXTEND && rotatedTouchPointInSelectRect.y < deleteRect.bottom + CONTROL_TOUCH_EXTEND) {
                    deleting = true;
                } else if (rotatedTouchPointInSelectRect.x > controllerRect.left - CONTROL_TOUCH_EXTEND && rotatedTouchPointInSelectRect.y > controllerRect.top - CONTROL_TOUCH_EXTEND) {
                    rotating = true;
                } else {
                    dragging = true;
                }
            }
        }

    }

    /**
     * 初始化绘制时需要的各paint
     */
    private void initPaints() {
        textPaint.setColor(WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        borderPaint.setColor(0xFF03A9F4);
        borderPaint.setStrokeWidth(3);
        // Dashes of 5 px drawn and 3 px skipped.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{5, 3}, 0));
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        controllerBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.veliteuisdk_subtitle_effect_controller_new);
        deleteBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.veliteuisdk_subtitle_effect_delete_new);
        controllerWidth = controllerBitmap.getWidth();
        controllerHeight = controllerBitmap.getHeight();
        eraserPaint = new Paint();
        eraserPaint.setAlpha(0x0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(20);
    }

    /**
     * 创建涂鸦的画笔 颜色由doodleColor决定
     *
     * @return 画笔Paint
     */
    private Paint createDoodlePaint() {
        // setAlpha is applied after setColor, so doodleAlpha replaces the alpha stored in
        // doodleColor.
        Paint doodlePaint = new Paint(Paint.DITHER_FLAG);
        doodlePaint.setColor(doodleColor);
        doodlePaint.setStyle(Paint.Style.STROKE);
        doodlePaint.setStrokeJoin(Paint.Join.ROUND);
        doodlePaint.setStrokeCap(Paint.Cap.ROUND);
        doodlePaint.setStrokeWidth(doodleWidth);
        doodlePaint.setAntiAlias(true);
        doodlePaint.setDither(true);
        doodlePaint.setAlpha(doodleAlpha);
        return doodlePaint;
    }

    private static final int EXTEND_SIZE = 10; // 文本框向四周扩展的像素值
    /**
     * Set by longPressRunnable or by movement; an up with this set skips selection, delete and
     * edit handling.
     */
    private boolean longPressed = false;

    private Handler callbackHandler;
    /**
     * Stroke in progress in image pixels; null between strokes.
     */
    private Path currentPath;

    /**
     * 添加新的字幕信息
     *
     * @param info 字幕信息
     */

    public void addSubtitle(SubtitleInfo info) {
        // The new subtitle goes last, is selected, and touches are enabled again.
        subtitleInfos.add(info);
        selectedIndex = subtitleInfos.size() - 1; // 将当前设置为选中状态
        editing = false; // 显示新的字幕时关闭编辑模式
        dirty = true;
        invalidate();
    }

    /**
     * 获取修改标志
     *
     * @return true：已修改，false：未修改
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * 撤销最后一笔涂鸦
     */
    public void undo() {
        // Moves the last stroke onto the redo stack; redo moves them back in last-in, first-out
        // order.
        if (doodleInfos.size() > 0) {
            dirty = true;
            redoInfos.add(doodleInfos.remove(doodleInfos.size() - 1));
            invalidate();
        }

    }

    public void redo() {
        if (redoInfos.size() > 0) {
            dirty = true;
            doodleInfos.add(redoInfos.remove(redoInfos.size() - 1));
            invalidate();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Recycles every stroke, then sets both lists to null; drawDoodles, undo and the touch
        // handlers read them, so the view is not used afterwards.
        for (int i = 0; i < doodleInfos.size(); i++) {
            DoodleInfo temp = doodleInfos.get(i);
            temp.recycle();
        }
        doodleInfos.clear();
        doodleInfos = null;

        subtitleInfos.clear();
        subtitleInfos = null;

        // Drops pending snap-reset messages.
        callbackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 清空所有的涂鸦和字幕
     */
    public void clearAll() {
        // Recycles and removes every stroke and subtitle and drops any pending snap reset.
        for (int i = 0; i < doodleInfos.size(); i++) {
            DoodleInfo info = doodleInfos.get(i);
            info.recycle();
        }
        doodleInfos.clear();
        subtitleInfos.clear();
        callbackHandler.removeMessages(MSG_RESET_VIBRATED);
    }

    /**
     * 获取并返回当前涂鸦信息集合
     *
     * @return 当前涂鸦信息集合
     */

    public ArrayList<DoodleInfo> getDoodleInfos() {
        // Returns the live list, so changes made by the caller affect what the view draws.
        return doodleInfos;
    }

    /**
     * 获取并返回当前字幕信息集合
     *
     * @return 当前字幕信息集合
     */
    public ArrayList<SubtitleInfo> getSubtitleInfos() {
        return subtitleInfos;
    }

    public int getType() {

        return mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Doodles are drawn first, so subtitles appear above them.
        drawDoodles(canvas);
        ArrayList<SubtitleInfo> infos = subtitleInfos;
        if (infos != null && infos.size() > 0) {
            // Frames are rebuilt only when there are subtitles; with none, touch handling finds no
            // selection.
            subtitleRects.clear();
            for (SubtitleInfo info : infos) {
                String content;
                textLines.clear();
                content = info.getText();
                // Each newline-separated line is cut into chunks of 12 characters: 30 characters
                // give 12, 12 and 6, exactly 12 give one line, and an empty line stays as one
                // empty line.
                String[] lines = content.split("\n");

                for (String line : lines) {
                    int number = 12;
                    if (line.length() < number) {
                        textLines.add(line);
                    } else {
                        int quotient = line.length() / number;
                        for (int i = 0; i < quotient; i++) {
                            textLines.add(line.substring(i * number,
                                    (i + 1) * number));
                        }
                        if (line.length() % number != 0) {
                            textLines.add(line.substring(quotient * number));
                        }
                    }
                }

                drawSubtitle(canvas, info);
            }
            // Controls are drawn after all subtitles so the frame sits on top.
            drawSelectionControls(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch is ignored, as is subtitle mode while editing; returning false on a down
        // means the view gets no further events of that gesture.
        if ((mode == 2 && editing) || event.getPointerCount() > 1) {
            return false;
        }
        if (mode == 2) {
            return onSubtitleTouch(event);
        } else if (mode == 1) {
            return onDoodleTouch(event);
        }
        return false;
    }

    /**
     * 设置笔刷透明度
     *
     * @param alpha 透明度，取值范围0（透明）~1（不透明）
     */
    public void setDoodleAlpha(float alpha) {
        // Maps 0 to 1 onto 0 to 255; 0.5 gives 127.
        this.doodleAlpha = (int) (alpha * 255);
    }

    /**
     * 设置涂鸦笔刷颜色
     *
     * @param doodleColor 颜色值
     */
    public void setDoodleColor(int doodleColor) {
        this.doodleColor = doodleColor;
        // Picking a color switches back from the eraser.
        setEraser(false);
    }

    /**
     * 设置涂鸦笔刷的粗细
     *
     * @param doodleWidth 取值范围0 ~ 1
     */
    public void setDoodleWidth(float doodleWidth) {
        // Maps 0 to 1 onto 0 to 30; the width applies to paths in image pixels, so 0.5 gives a 15
        // px stroke in the image.
        this.doodleWidth = doodleWidth * 30;
    }

    /**
     * 设置编辑模式，编辑模式下无法添加字幕或者对已添加的字幕进行操作，仅可刷新
     *
     * @param editing true:设置编辑模式; false
     */
    public void setEditing(boolean editing) {
        // Switches to subtitle mode in every case, and clears the selection when editing starts.
        this.editing = editing;
        mode = 2;

        if (this.editing) {
            if (selectedIndex != -1) {
                selectedIndex = -1;
                invalidate();
            }
        }
    }

    /**
     * 设置是否是橡皮擦
     *
     * @param eraser true:擦除; false
     */
    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    /**
     * 加载编辑区域、原图尺寸以及已有的字幕和涂鸦
     *
     * @param context 图片编辑状态
     */
    public void setInfos(PictureEditState context) {
        // Resets every list, flag and the mode, then loads the edit area as image fractions and
        // the image size.
        subtitleInfos.clear();
        doodleInfos.clear();
        redoInfos.clear();
        editing = false;
        selectedIndex = -1;
        mode = 1;
        editArea = new RectF(context.getBounds());
        imageWidth = context.getWidth();
        imageHeight = context.getHeight();
        
        ArrayList<SubtitleInfo> texts = context.getSubtitles();

        if (texts != null && texts.size() > 0) {
            // Adds the same subtitle objects, so moving or rotating a subtitle also changes the
            // objects held by the edit state.
            subtitleInfos.addAll(texts);
        }
        
        ArrayList<DoodleInfo> dinfos = context.getLayers();
        if (dinfos != null && dinfos.size() > 0) {
            doodleInfos.addAll(dinfos);
        }
        // Cleared last, so loading existing content does not count as a change.
        dirty = false;

        invalidate();
    }

    /**
     * 设置字幕消息监听器
     *
     * @param listener 监听器
     */
    public void setListener(SubtitleListener listener) {
        this.listener = listener;
    }

    /**
     * 将字幕信息添加到指定的position
     *
     * @param subInfo  当前字幕
     * @param position position
     */
    public void setSubInfos(SubtitleInfo subInfo, int position) {
        // Puts a subtitle back at the index passed to onSubtitleChanged and selects it; position
        // must be between 0 and the list size.
        subtitleInfos.add(position, subInfo);
        selectedIndex = position; // 将当前设置为选中状态
        editing = false; // 显示新的字幕时关闭编辑模式
        dirty = true;
        invalidate();
    }
    
    public void setType(int mode) {
        this.mode = mode;
        // Changing mode clears the selection.
        selectedIndex = -1;
        invalidate();
    }

    private boolean isDoubleTap(MotionEvent firstEvent, MotionEvent secondEvent) {
        // Example: 150 ms apart with offsets of 30 and 40 px gives 2500, below 10000, so it counts
        // as a double tap.
        long duration = secondEvent.getEventTime() - firstEvent.getEventTime();
        if (duration > doubleTapTimeout) {
            return false;
        }

        int deltaX = (int) firstEvent.getX() - (int) secondEvent.getX();
        int deltaY = (int) firstEvent.getY() - (int) secondEvent.getY();
        return deltaX * deltaX + deltaY * deltaY < MOVE;
    }


    /**
     * Callbacks to the host: stroke start, move and end in doodle mode, and body tap and double
     * tap in subtitle mode.
     */
    public interface SubtitleListener {
        /**
         * 通知编辑字幕
         *
         * @param info  被移除以供编辑的字幕信息
         * @param index 该字幕原来的索引
         */
        void onSubtitleChanged(SubtitleInfo info, int index);

        /**
         * 通知开始绘制涂鸦
         */
        void onDoodleStart();

        /**
         * 通知结束绘制涂鸦
         */
        void onDoodleEnd();

        /**
         * 通知正在绘制涂鸦
         */
        void onDoodleMove();

        /**
         * 通知双击
         * */
        void onDoubleClick();
    }
}
