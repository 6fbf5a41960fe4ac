/*
 * Renders an editable caption as an Android View. A frame bitmap, decoded from a file or built as
 * a transparent rounded placeholder, is drawn through a scale-rotate-translate matrix, and the
 * text is laid out with StaticLayout using shadow, stroke or gradient/texture layers. When
 * autoSize is set, setSameParamWithText measures the text, stretches the frame around it and
 * paints the text into originalBitmap; applyTransform then places the view. For the special
 * caption type, a main-looper Handler and frameUpdater take turns to cycle frame images by time.
 * saveState switches drawCaption between on-screen preview and export to a file.
 */
package com.alvaza.caption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;
import com.alvaza.utils.aefragment.CaptionUtils;
import com.alvaza.utils.aefragment.FrameUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Most setters end in updateLayout or invalidate. With autoSize they rebuild originalBitmap, so
 * any style change repeats the whole text measurement and bitmap build.
 */
public class CaptionView extends View {
    /**
     * When true, the frame is stretched to the measured text and the text is painted into
     * originalBitmap. drawCaptionText then returns early, and updateTransform passes scale 1
     * because the built bitmap was already sized by scale.
     */
    public boolean autoSize;
    /**
     * When true, setSameParamWithText takes the height from the bounds of the whole string instead
     * of from the line count, and skips the right and bottom clamping of the center.
     */
    public boolean singleLine;
    /**
     * setDisf clamps every new scale into [minScale, maxScale], so 12 becomes 10.8 and 0.2 becomes
     * 0.35.
     */
    private final float maxScale = 10.8f;
    private final float minScale = .35f;
    private final int borderWidth = 2;
    /**
     * The only message code the handler reacts to; each such message carries a frame image path in
     * obj.
     */
    private final int frameMessage = 125;
    /**
     * Corners of the rotated box in view-local pixels, after computeCorners shifts them by offset
     * and padding. getListPoint adds boxLeft and boxTop to reach parent coordinates.
     */
    private Point topLeft, topRight, bottomRight, bottomLeft;
    /**
     * Result of Bitmap.createBitmap on the loaded frame. It is kept apart from originalBitmap
     * because setSameParamWithText replaces originalBitmap with the built caption; getTextRect and
     * stretchBitmap measure from this one.
     */
    private Bitmap scaledBitmap;
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Center of the view in parent coordinates. setCenter, setCenterUpdate and applyTransform
     * store the caller's Point itself, and layoutBox and offsetBy write into it, so the caller
     * sees those changes.
     */
    private Point center = new Point(0, 0);
    private float scale = 1.0f;
    private boolean controlled;
    private Point boxCenter;
    /**
     * drawShadow treats 0 specially: with 0, shadowWidth sets the stroke width. Any other value,
     * including this default, uses strokeWidth.
     */
    private int shadowColor = Integer.MIN_VALUE;
    private float shadowWidth = 2;
    private int textAlpha = 255;
    private int strokeAlpha = 255;
    /**
     * Reused by getListPoint. Each call clears and refills it, so a list returned earlier changes
     * too.
     */
    private ArrayList<PointF> points = new ArrayList<PointF>();
    /**
     * 0 turns off the outline in drawStroke and in the measuring paint built by applyTextPaint.
     */
    private int textStrokeColor = 0;
    private boolean bold = false;
    private boolean italic = false;
    private boolean shadow = false;
    private final float italicSkew = -0.3f;
    /**
     * Set by setFlowerParams or setFlower. When true, drawTextContent draws layered stroke, glow,
     * outline and a gradient or texture fill with strokePaint, and drawShadow and drawStroke draw
     * nothing.
     */
    private boolean gradientEnabled = false;
    private int[] gradientColors;
    private float[] gradientPositions;
    private Bitmap fillBitmap;
    /**
     * outlineColor and strokeColor each turn their layer off at 0.
     */
    private int outlineColor;
    private int strokeColor;
    private boolean blurEnabled = false;
    private boolean glowEnabled = false;
    private int innerColor, outlineGlowColor, glowSteps;
    /**
     * glowOffsets[0] and [1] are x and y offsets in units of half the text size, multiplied by the
     * step number in drawTextContent.
     */
    private float[] glowOffsets;
    /**
     * Paint for the gradient layers. It is fitted to the same text size as textPaint whenever
     * drawTextContent refits.
     */
    private TextPaint strokePaint = new TextPaint();
    private SaveState saveState = SaveState.STATE_PREVIEW;
    /**
     * When false, the center clamping in layoutBox and setSameParamWithText recenters horizontally
     * instead of pinning to an edge, and the wrap width grows with scale and text length.
     */
    private boolean autoWrap = true;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    /**
     * Playback segments read by frameUpdater. With two, the second repeats after the first; with
     * three, the middle one repeats and the last plays at the end.
     */
    private ArrayList<TimeArray> timeArrays = new ArrayList<TimeArray>();
    /**
     * updateData sets both this and durationMs to the end of the last time array; durationMs is
     * the one read in the three-segment case.
     */
    private int totalDuration = 1000;
    /**
     * Divides the wrap width in setSameParamWithText. The constructor passes its scale argument
     * here.
     */
    private float widthScale = 1.0f;
    private String TAG = "CaptionView";
    /**
     * transform maps originalBitmap into the view; tempMatrix is scratch space for saveCaption.
     */
    private Matrix transform, tempMatrix = new Matrix();
    /**
     * One playback tick: advances playTime by frameInterval, folds it into the timeline and posts
     * the matching frame path. handleMessage loads that frame and posts this runnable again after
     * frameInterval. The two keep each other going until release or setControl removes both, or
     * until getFrame returns null.
     */
    private Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending tick, so only one chain of ticks runs.
            handler.removeCallbacks(this);
            playTime += frameInterval;
            if (timeArrays != null) {
                int frameInterval = CaptionView.this.frameInterval;
                int timestamp = playTime;
                // With two segments, the first plays once and the second repeats. For durations
                // 500 and 300 at timestamp 1200, n counts up until 1200 - 500 - 300n <= 300, which
                // happens at n = 2. That gives 100 + 500 = 600. A result at or past totalDuration
                // wraps with %.
                if (timeArrays.size() == 2) {
                    int firstCycle = timeArrays.get(0).getDuration();
                    while (timestamp > firstCycle) {
                        int cycleDuration = timeArrays.get(1).getDuration();
                        for (int n = 0; ; n++) {
                            int temp = timestamp - firstCycle - cycleDuration * n;
                            if (temp <= cycleDuration) {
                                timestamp = temp + firstCycle;
                                if (timestamp >= totalDuration) {
                                    timestamp %= totalDuration;
                                }
                                break;
                            }
                        }
                        break;
                    }
                } else if (timeArrays.size() == 3) {
                    int firstCycle = timeArrays.get(0).getDuration();
                    TimeArray lastTimeArray = timeArrays.get(2);
                    while (timestamp > firstCycle) {
                        int middleCycleStart = durationMs - lastTimeArray.getDuration();
                        if (timestamp > middleCycleStart) {
                            timestamp = lastTimeArray.getBegin() + (timestamp - middleCycleStart);
                            break;
                        } else {
                            int middleCycleDuration = timeArrays.get(1).getDuration();
                            for (int n = 0; ; n++) {
                                int temp = timestamp - firstCycle - middleCycleDuration * n;
                                if ((temp) <= middleCycleDuration) {
                                    timestamp = temp + firstCycle;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else if (totalDuration > 0 && timestamp > totalDuration) {
                    for (int n = 1; ; n++) {
                        int temp = timestamp - totalDuration * n;
                        if (temp <= totalDuration) {
                            timestamp = temp;
                            break;
                        }
                    }
                }
                // If no frame is found, no message is sent, so nothing reposts frameUpdater and
                // playback stops.
                FrameInfo frameInfo = FrameUtils.getFrame(timestamp, frames, timeArrays, true, 0);
                if (frameInfo != null) {
                    // Keeps at most one frame message queued, so only the newest path gets loaded.
                    handler.removeMessages(frameMessage);
                    handler.obtainMessage(frameMessage, frameInfo.path).sendToTarget();
                }
            }
        }
    };
    private int durationMs = 1000;
    private int playTime = 0;
    private int frameInterval = 0;
    /**
     * Fractions of the frame: left and top mark where the text area starts, right and bottom where
     * it ends. getTextRect turns them into pixel insets.
     */
    private RectF textRect = new RectF(0.01f, 0.01f, .99f, 0.99f);
    private boolean playing = false;
    private int captionIndex;
    private List<FrameInfo> frames = new ArrayList<>();
    /**
     * Bound to the main looper, so setImage, invalidate and the reposted tick all run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case frameMessage:
                    setImage((String) msg.obj, true);
                    // Removing first prevents a second pending tick when a message arrives while
                    // one is already queued.
                    handler.removeCallbacks(frameUpdater);
                    playing = true;
                    handler.postDelayed(frameUpdater, frameInterval);
                    break;
                default:
                    break;
            }
        }
    };
    private CharSequence text = "添加字幕";
    /**
     * lastSize is the size key of the last text fit. setInputText resets it to 0,0 to force a
     * refit on the next draw.
     */
    private Point containerSize, lastSize = new Point();
    private TextPaint textPaint = new TextPaint();
    private CaptionObject.CaptionType captionType;
    private float rotateAngle;
    private int textColor;
    /**
     * Bitmaps made during one drawCaption: frame composites and text overlays. recycleBitmaps
     * frees both lists at the start of the next draw, so none of them may be kept past that.
     */
    private List<Bitmap> drawnBitmaps = new ArrayList<Bitmap>();
    private List<Bitmap> savedBitmaps = new ArrayList<Bitmap>();
    private float strokeWidth;
    private String currentPath = null;
    private float cachedScale = 0, cachedTextSize = 0;
    /**
     * Frame size used when autoSize is false; updateData copies it from originalSize.
     */
    private int originalWidth = 100, originalHeight = 50;
    /**
     * box fields are the view's rectangle in the parent after clamping. bounds fields are the
     * axis-aligned size of the rotated content. offset fields are the shift that moves the rotated
     * corners into that size.
     */
    private int boxWidth, boxHeight, boundsWidth, boundsHeight, offsetX, offsetY, boxLeft, boxTop;
    /**
     * Added around the box in layoutBox and to the corners and the translation; the constructor
     * sets both to 0.
     */
    private int paddingLeft, paddingTop;
    /**
     * When true, the next setSameParamWithText places center from relativeCenter and the container
     * size once, then clears this flag.
     */
    private boolean pendingCenter;
    private PointF relativeCenter = null;
    /**
     * Pixel insets of the stretchable frame border. loadImage computes them from bitmapMargin, and
     * they are handed to stretchBitmap.
     */
    private Rect bitmapPadding = new Rect(1, 1, 2, 2);
    /**
     * False only while the constructor sets the first text, so that pass does not clamp the center
     * into the container.
     */
    private boolean relayoutOnSet;
    private RectF bitmapMargin = new RectF(.1f, .1f, .99f, .99f);
    private Bitmap originalBitmap;
    /**
     * Hash of the last measured content; a change resets cachedTextSize.
     */
    private int textHash = 1;
    private final int horizontalPadding = 56;
    private int bgColor = Color.TRANSPARENT;
    private String ttfPath = null;

    /**
     * Order matters. updateData stores the layout data and may load a frame, then
     * loadImage(defPath) replaces it when the path differs. The typeface is set before any text is
     * measured. Center and rotation are fixed before setInputText, which with autoSize builds the
     * text bitmap and lays out the view. strokePaint's style is set last, after the first text
     * pass.
     */
    public CaptionView(Context context, float rotation, String inputText, int color, String menuPath,
                       float scale, Point maxSize, Point center, int textSize, int paintColor, String defPath, int frameIndex, RectF textRect,
                       boolean isAuto, boolean isSingle, List<FrameInfo> frames, ArrayList<TimeArray> timeArrays,
                       CaptionObject.CaptionType captionType, PointF relativeCenter, RectF rulePadding,
                       Layout.Alignment layout, Rect originalSize, int textAlphaPercent, int strokeAlphaPercent,
                       float textStrokeWidth, boolean boldFlag, boolean italicFlag, boolean shadowFlag,
                       int shadowColorValue, float shadowWidthFlag, int bgColor, boolean wrapFlag, int selectIndex) {
        super(context);
        this.autoWrap = wrapFlag;
        this.bgColor = bgColor;
        this.shadowColor = shadowColorValue;
        this.shadowWidth = shadowWidthFlag;
        this.autoSize = isAuto;
        this.singleLine = isSingle;
        this.alignment = layout;
        this.captionType = captionType;
        this.textStrokeColor = paintColor;
        this.containerSize = maxSize;
        this.scale = scale;
        textColor = color;
        this.textAlpha = textAlphaPercent;
        this.strokeAlpha = strokeAlphaPercent;
        this.strokeWidth = textStrokeWidth;
        this.bold = boldFlag;
        this.italic = italicFlag;
        this.shadow = shadowFlag;
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        paddingLeft = paddingTop = 0;
        cachedScale = 0;
        // scale is passed in the widthScale position, so the first wrap width is divided by the
        // initial scale.
        updateData(true, frameIndex, textRect, frames, timeArrays, isAuto, isSingle, relativeCenter, rulePadding,
                originalSize, scale, autoWrap, selectIndex);
        loadImage(defPath);
        setTtf(menuPath, false);
        setCenter(center);
        updateTransform();
        setRotateInvalidate(rotation);
        relayoutOnSet = false;
        setInputText(inputText);
        relayoutOnSet = true;
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Rebuilds the autoSize caption without clamping the center into the container.
     */
    private void relayoutWithText() {
        setSameParamWithText(false);
    }

    /**
     * Sets the view rectangle from the bounds size and top-left, then moves it when it lies past
     * the container limits. With container width 1080 and boxWidth 300, boxLeft 1200 becomes 1080
     * with autoWrap and 540 without. A box ending left of 0 becomes -300 or -150. center is
     * rewritten from the clamped rectangle, and layout() applies it.
     */
    private void layoutBox(int width, int height, int left, int top) {
        int boxWidth = width + paddingLeft * 2;
        int boxHeight = height + paddingTop * 2;
        int boxLeft = left - paddingLeft;
        int boxTop = top - paddingTop;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.boxLeft = boxLeft;
        this.boxTop = boxTop;
        int paddingLeft = this.paddingLeft;
        int paddingTop = this.paddingTop;
        int right = boxLeft + this.boxWidth;
        int bottom = boxTop + this.boxHeight;
        if (containerSize != null) {
            if (right < paddingLeft) {
                if (autoWrap) {
                    this.boxLeft = paddingLeft - this.boxWidth;
                } else {
                    this.boxLeft = (paddingLeft - this.boxWidth) / 2;
                }
            }
            if (bottom < paddingTop) {
                this.boxTop = paddingTop - this.boxHeight;
            }
            if (this.boxLeft > containerSize.x - paddingLeft) {
                if (autoWrap) {
                    this.boxLeft = containerSize.x - paddingLeft;
                } else {
                    this.boxLeft = (containerSize.x - paddingLeft) / 2;
                }
            }
            if (this.boxTop > containerSize.y - paddingTop) {
                this.boxTop = containerSize.y - paddingTop;
            }
        }
        int right2 = this.boxLeft + this.boxWidth;
        int bottom2 = this.boxTop + this.boxHeight;
        Rect rect = new Rect(this.boxLeft, this.boxTop, right2, bottom2);
        center.x = rect.centerX();
        center.y = rect.centerY();
        layout(this.boxLeft, this.boxTop, right2, bottom2);
    }

    /**
     * Passes each corner of the box, its middle and trans to CaptionUtils.rotatePoint. It takes
     * the axis-aligned extent of the four results as boundsWidth and boundsHeight, then shifts the
     * corners so the point CaptionUtils.getCenter gives lands at the middle of those bounds. A 100
     * by 50 box at 0 degrees keeps bounds of 100 by 50.
     */
    private void computeCorners(int left, int top, int right, int bottom, float trans) {
        Point point1 = new Point(left, top);
        Point point2 = new Point(right, top);
        Point point3 = new Point(right, bottom);
        Point point4 = new Point(left, bottom);
        boxCenter = new Point((left + right) / 2, (top + bottom) / 2);
        topLeft = CaptionUtils.rotatePoint(boxCenter, point1, trans);
        topRight = CaptionUtils.rotatePoint(boxCenter, point2, trans);
        bottomRight = CaptionUtils.rotatePoint(boxCenter, point3, trans);
        bottomLeft = CaptionUtils.rotatePoint(boxCenter, point4, trans);
        int tempRight = topLeft.x, tempLeft = topLeft.x;
        if (topRight.x > tempRight) {
            tempRight = topRight.x;
        }
        if (bottomRight.x > tempRight) {
            tempRight = bottomRight.x;
        }
        if (bottomLeft.x > tempRight) {
            tempRight = bottomLeft.x;
        }
        if (topRight.x < tempLeft) {
            tempLeft = topRight.x;
        }
        if (bottomRight.x < tempLeft) {
            tempLeft = bottomRight.x;
        }
        if (bottomLeft.x < tempLeft) {
            tempLeft = bottomLeft.x;
        }
        int totalWidth = tempRight - tempLeft;
        int tempBottom = topLeft.y, tempTop = topLeft.y;
        if (topRight.y > tempBottom) {
            tempBottom = topRight.y;
        }
        if (bottomRight.y > tempBottom) {
            tempBottom = bottomRight.y;
        }
        if (bottomLeft.y > tempBottom) {
            tempBottom = bottomLeft.y;
        }
        if (topRight.y < tempTop) {
            tempTop = topRight.y;
        }
        if (bottomRight.y < tempTop) {
            tempTop = bottomRight.y;
        }
        if (bottomLeft.y < tempTop) {
            tempTop = bottomLeft.y;
        }
        int totalHeight = tempBottom - tempTop;
        Point centerPoint = CaptionUtils.getCenter(bottomLeft, topRight, topLeft, bottomRight);
        offsetX = totalWidth / 2 - centerPoint.x;
        offsetY = totalHeight / 2 - centerPoint.y;
        topLeft.x = topLeft.x + offsetX + paddingLeft;
        topRight.x = topRight.x + offsetX + paddingLeft;
        bottomRight.x = bottomRight.x + offsetX + paddingLeft;
        bottomLeft.x = bottomLeft.x + offsetX + paddingLeft;
        topLeft.y = topLeft.y + offsetY + paddingTop;
        topRight.y = topRight.y + offsetY + paddingTop;
        bottomRight.y = bottomRight.y + offsetY + paddingTop;
        bottomLeft.y = bottomLeft.y + offsetY + paddingTop;
        boundsWidth = totalWidth;
        boundsHeight = totalHeight;
    }

    /**
     * Paints the text into a finished caption bitmap inside the text area. The left and right
     * insets come from getTextRect at the current scale, top is the padding argument, and bottom
     * is the height minus skip. The canvas size is the fit key, so the text is refit when the
     * bitmap size changes.
     */
    private void drawTextOnBitmap(int viewWidth, int viewHeight, int padding, int skip, Bitmap dstBitmap) {
        if (saveState == null || saveState == SaveState.STATE_SAVE_BG) {
            return;
        }
        Rect textRegion = getTextRect(scale);
        Rect textRect = new Rect();
        textRect.left = textRegion.left + 0;
        textRect.top = padding + 0;
        textRect.right = viewWidth - textRegion.right;
        textRect.bottom = viewHeight - skip;
        Canvas outputCanvas = new Canvas(dstBitmap);
        outputCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        drawTextContent(outputCanvas, new Point(outputCanvas.getWidth(), outputCanvas.getHeight()), textRect);
        outputCanvas.save();
    }

    /**
     * Stores the outline color, then re-measures or redraws through updateLayout.
     */
    private void applyStrokeColor(int alphaColor, boolean forceRedraw) {
        textStrokeColor = alphaColor;
        updateLayout(forceRedraw);
    }

    /**
     * Stores the bitmap, center and angle, then derives the drawn size: bitmap size times scale
     * with autoSize, otherwise the original frame size times scale. A null bitmap throws inside
     * the try and leaves 100 by 50. The matrix scales, rotates about the middle of the scaled size
     * and translates by the corner offset. The box is then laid out centered on center.
     */
    private void applyTransform(Bitmap originalBitmap, Point center, float rotateAngle, float scale) {
        this.originalBitmap = originalBitmap;
        this.center = center;
        this.rotateAngle = rotateAngle;
        int w = 100, h = 50;
        try {
            if (isAutoSized()) {
                w = (int) (this.originalBitmap.getWidth() * scale);
                h = (int) (this.originalBitmap.getHeight() * scale);
            } else {
                w = (int) (originalWidth * scale);
                h = (int) (originalHeight * scale);
            }
        } catch (Exception e) {
            w = 100;
        }
        computeCorners(0, 0, w, h, rotateAngle);
        transform = new Matrix();
        transform.setScale(scale, scale);
        transform.postRotate(rotateAngle % 360, w / 2, h / 2);
        transform.postTranslate(offsetX + paddingLeft, offsetY + paddingTop);
        layoutBox(boundsWidth, boundsHeight, this.center.x - boundsWidth / 2, this.center.y - boundsHeight / 2);
    }

    /**
     * Draws the text of a non-autoSize caption as a separate overlay. The text area is scaled and
     * grown by 5 px per side: captionLeft 10 and captionRight 190 at scale 2 become 15 and 385, a
     * 370 px wide bitmap. In the save states the overlay is placed at (left, top) unrotated; in
     * preview it also gets the corner offset and the view rotation, matching the frame's
     * transform.
     */
    private void drawCaptionText(Canvas canvas, int left, int right, int top, int bottom) {
        if (autoSize) {
            return;
        }
        if (saveState == null || saveState == SaveState.STATE_SAVE_BG) {
            return;
        }
        int zoom = 5;
        float viewScale = 1.0f;
        left *= scale;
        right *= scale;
        top *= scale;
        bottom *= scale;
        left -= zoom;
        right += zoom;
        top -= zoom;
        bottom += zoom;
        Point leftTop = new Point(0, 0);
        Point rightTop = new Point(right - left + 0, 0);
        Point rightBottom = new Point(rightTop.x, bottom - top + 0);
        Point leftBottom = new Point(0, rightBottom.y);
        Bitmap targetBitmap = Bitmap.createBitmap(
                Math.max(right - left, 2),
                Math.max(bottom - top, 2),
                Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(targetBitmap);
        // leftBottom is (0, height) and serves as the fit key, so a change of overlay height
        // triggers a refit.
        drawTextContent(targetCanvas, leftBottom, new Rect(0, 0, rightTop.x - leftTop.x, rightBottom.y - rightTop.y));
        targetCanvas.save();
        Matrix matrix = new Matrix();
        matrix.setScale(viewScale, viewScale);
        if (SaveState.STATE_SAVE_TEXT == saveState || SaveState.STATE_SAVE == saveState) {
            matrix.postTranslate(left, top);
            matrix.postRotate(0, getWidth() / 2, getHeight() / 2);
        } else if (SaveState.STATE_PREVIEW == saveState) {
            matrix.postTranslate(offsetX + paddingLeft + left, offsetY + paddingTop + top);
            matrix.postRotate(rotateAngle % 360, getWidth() / 2, getHeight() / 2);
        }
        canvas.drawBitmap(targetBitmap, matrix, bitmapPaint);
        savedBitmaps.add(targetBitmap);
    }

    /**
     * Last text layer: fills with textColor and textAlpha, renders bold as a 1 px fill-and-stroke
     * and italic as skew, and centers the text vertically. It overwrites textPaint's style, so
     * each earlier layer sets its own.
     */
    private void drawPlainText(Canvas canvas, int measuredWidth, int measuredHeight, boolean hasShadow, boolean hasStroke) {
        if (bold) {
            textPaint.setStrokeWidth(1);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            textPaint.setStrokeWidth(0);
            textPaint.setStyle(Paint.Style.FILL);
        }
        textPaint.setColor(textColor);
        textPaint.setAlpha(textAlpha);
        textPaint.setTextSkewX(italic ? italicSkew : 0.0f);
        textPaint.setFakeBoldText(false);
        int save = canvas.save();
        StaticLayout textLayout = new StaticLayout(text, textPaint, measuredWidth, alignment, 1.0F, 0.0F, false);
        canvas.translate(0, (measuredHeight - textLayout.getHeight()) / 2.0F);
        textLayout.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Draws the text layers into rect, one over another: shadow, outline and fill for normal
     * captions, only the outline for the special type, or the gradient set when gradientEnabled.
     * Both paints are refit only when point differs from lastSize. When the canvas clip differs
     * from rect, drawing is moved to rect's origin and restored at the end.
     */
    private void drawTextContent(Canvas canvas, Point point, Rect rect) {
        boolean hasShadow = false;
        boolean hasStroke = false;
        int width = rect.width();
        int height = rect.height();
        if (!(lastSize.equals(point.x, point.y))) {
            lastSize.set(point.x, point.y);
            CaptionUtils.fitTextSize(width, height, text, textPaint, alignment);
            CaptionUtils.fitTextSize(width, height, text, strokePaint, alignment);
        }
        cachedTextSize = textPaint.getTextSize();
        cachedScale = scale;
        boolean hasClip = !canvas.getClipBounds().equals(rect);
        if (hasClip) {
            canvas.save();
            canvas.translate(rect.left, rect.top);
        }
        // Special captions draw only a fake-bold outline in textStrokeColor; shadow and drawStroke
        // are skipped.
        if (captionType == CaptionObject.CaptionType.special) {
            if (strokeWidth > 0) {
                textPaint.setColor(textStrokeColor);
                textPaint.setStrokeWidth(strokeWidth);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setFakeBoldText(true);
                StaticLayout textLayout = new StaticLayout(text, textPaint, width, alignment, 1.0F, 0.0F, false);
                int strokeSave = canvas.save();
                canvas.translate(0, (height - textLayout.getHeight()) / 2.0F);
                textLayout.draw(canvas);
                canvas.restoreToCount(strokeSave);
                hasShadow = false;
                hasStroke = true;
            }
        } else {
            hasShadow = drawShadow(canvas, width, height);
            hasStroke = drawStroke(canvas, hasShadow, width, height);
        }
        // Layer order in gradient mode: blurred or plain stroke, glow steps from farthest to
        // nearest, outline, then the shaded fill on top. height2 keeps a layout height for the
        // gradient span.
        if (gradientEnabled) {
            strokePaint.setShader(null);
            float textSize = strokePaint.getTextSize();
            strokePaint.setFakeBoldText(true);
            // a fill exists when there is a texture or any non-transparent gradient color
            boolean hasFill = fillBitmap != null;
            if (!hasFill && gradientColors != null) {
                for (int gradientColor : gradientColors) {
                    if (gradientColor != 0) {
                        hasFill = true;
                        break;
                    }
                }
            }
            int height2 = 0;
            if (strokeColor != 0) {
                // With text size 40 the plain stroke is 8 px; blur uses radius 2 and a 10 px
                // stroke.
                if (blurEnabled) {
                    BlurMaskFilter blurMaskFilter = new BlurMaskFilter(textSize / 20, BlurMaskFilter.Blur.NORMAL);
                    strokePaint.setMaskFilter(blurMaskFilter);
                    strokePaint.setStrokeWidth(textSize / 4);
                } else {
                    strokePaint.setStrokeWidth(textSize / 5);
                }
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                strokePaint.setColor(strokeColor);
                canvas.save();
                StaticLayout textLayout = new StaticLayout(text, strokePaint, width, alignment, 1.0F, 0.0F, false);
                canvas.translate(0, (height - textLayout.getHeight()) / 2);
                textLayout.draw(canvas);
                canvas.restore();
                height2 = textLayout.getHeight();
            }
            // Glow copies are drawn from step glowSteps down to 1, each shifted by step times the
            // offset. For text size 40 and offsets 0.1, 0.1 the shift is 2 px per step, so 3 steps
            // land at 6, 4 and 2 px. When outlineGlowColor is not 0, an outline in that color goes
            // under each inner copy.
            if (glowEnabled) {
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                strokePaint.setMaskFilter(null);
                strokePaint.setShader(null);
                strokePaint.setStrokeWidth(2);
                float offsetX = glowOffsets[0] * textSize / 2;
                float offsetY = glowOffsets[1] * textSize / 2;
                for (int i = glowSteps; i > 0; i--) {
                    canvas.save();
                    StaticLayout textLayout = new StaticLayout(text, strokePaint, width, alignment, 1.0F, 0.0F, false);
                    canvas.translate(offsetX * i, (height - textLayout.getHeight()) / 2.0F + offsetY * i);
                    if (outlineGlowColor != 0) {
                        if (outlineColor != 0) {
                            strokePaint.setStrokeWidth(textSize / 12);
                        } else {
                            strokePaint.setStrokeWidth(4);
                        }
                        strokePaint.setColor(outlineGlowColor);
                        StaticLayout outlineLayout = new StaticLayout(text, strokePaint, width, alignment, 1.0F, 0.0F, false);
                        outlineLayout.draw(canvas);
                    }
                    strokePaint.setStrokeWidth(2);
                    strokePaint.setColor(innerColor);
                    textLayout.draw(canvas);
                    canvas.restore();
                }
            }
            // With a fill, the outline is a wide fill-and-stroke of text size / 12, and the fill
            // is then drawn over it. Without a fill it is only a thin stroke of text size / 40.
            if (outlineColor != 0) {
                strokePaint.setMaskFilter(null);
                if (hasFill) {
                    strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    strokePaint.setStrokeWidth(textSize / 12);
                } else {
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth(textSize / 40);
                }
                strokePaint.setColor(outlineColor);
                canvas.save();
                StaticLayout textLayout = new StaticLayout(text, strokePaint, width, alignment, 1.0F, 0.0F, false);
                canvas.translate(0, (height - textLayout.getHeight()) / 2);
                textLayout.draw(canvas);
                canvas.restore();
                height2 = textLayout.getHeight();
            }
            // When neither the stroke nor the outline ran, a layout is still built so the gradient
            // has a height.
            if (height2 == 0) {
                StaticLayout textLayout = new StaticLayout(text, strokePaint, width, alignment, 1.0F, 0.0F, false);
                height2 = textLayout.getHeight();
            }
            strokePaint.setMaskFilter(null);
            strokePaint.setStrokeWidth(2);
            if (fillBitmap != null) {
                BitmapShader bitmapShader = new BitmapShader(fillBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                strokePaint.setShader(bitmapShader);
            } else {
                // Two colors without stops get 0 and 1, and the array stays in the field for later
                // draws.
                if (gradientPositions == null && gradientColors.length == 2) {
                    gradientPositions = new float[]{0.0F, 1.0F};
                }
                LinearGradient linearGradient =
                        new LinearGradient(0, 0, 0, height2, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
                strokePaint.setShader(linearGradient);
            }
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            StaticLayout textLayout = new StaticLayout(text, strokePaint, width, alignment, 1.0F, 0.0F, false);
            canvas.translate(0, (height - textLayout.getHeight()) / 2.0F);
            textLayout.draw(canvas);
        } else {
            drawPlainText(canvas, width, height, hasShadow, hasStroke);
        }
        if (hasClip) {
            canvas.restore();
        }
    }

    /**
     * Builds one frame of the caption. The base size is originalBitmap's with autoSize, otherwise
     * the original frame size, at least 2 by 2. SAVE, PREVIEW and SAVE_BG paint bgColor and the
     * frame; SAVE_TEXT paints only the built bitmap, and only with autoSize. Preview then draws
     * the result with transform plus the text overlay; other states hand it to saveCaption. With
     * textRect null nothing is drawn or saved.
     */
    private void drawCaption(Canvas canvas, Rect rect, String path) {
        recycleBitmaps();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(Color.WHITE);
        if (canvas != null) {
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        // A missing or recycled frame leaves nothing to draw; the bitmaps recycled above are
        // already gone.
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            Log.e(TAG, "onDrawImp:  no has mOriginalBitmap .... ");
            return;
        }
        boolean isAutoSized = isAutoSized();
        int targetWidth, targetHeight;
        if (isAutoSized) {
            targetWidth = originalBitmap.getWidth();
            targetHeight = originalBitmap.getHeight();
        } else {
            targetWidth = originalWidth;
            targetHeight = originalHeight;
        }
        targetWidth = Math.max(targetWidth, 2);
        targetHeight = Math.max(targetHeight, 2);
        Bitmap viewBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas viewCanvas = new Canvas();
        viewCanvas.setBitmap(viewBitmap);
        viewCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (saveState == SaveState.STATE_SAVE) {
            viewCanvas.drawColor(bgColor);
            viewCanvas.drawBitmap(originalBitmap, null, new Rect(0, 0, targetWidth, targetHeight), null);
        } else if (saveState == SaveState.STATE_SAVE_TEXT) {
            if (isAutoSized) {
                viewCanvas.drawBitmap(originalBitmap, null, new Rect(0, 0, targetWidth, targetHeight), null);
            }
        } else {
            viewCanvas.drawColor(bgColor);
            viewCanvas.drawBitmap(originalBitmap, null, new Rect(0, 0, targetWidth, targetHeight), null);
        }
        if (textRect != null) {
            RectF rectF = this.textRect;
            // For textRect 0.25, 0.25, 0.75, 0.75 on a 200 by 100 frame this gives 50, 25, 150 and
            // 75.
            int captionLeft = (int) (rectF.left * targetWidth);
            int captionTop = (int) (rectF.top * targetHeight);
            int captionRight = (int) (targetWidth * rectF.right);
            int captionBottom = (int) (targetHeight * rectF.bottom);
            Point captionLeftTop = new Point(captionLeft, captionTop);
            Point captionRightTop = new Point(captionRight, captionTop);
            Point captionRightBottom = new Point(captionRight, captionBottom);
            Point captionLeftBottom = new Point(captionLeft, captionBottom);
            Point translate = CaptionUtils.getCenter(captionLeftBottom, captionRightTop, captionLeftTop, captionRightBottom);
            // The translate comes after the frame is drawn, so it only shifts later drawing on
            // viewCanvas.
            viewCanvas.translate(translate.x, translate.y);
            // Repeats the container clamping on every draw, so center follows the current bounds.
            layoutBox(boundsWidth, boundsHeight, center.x - boundsWidth / 2, center.y - boundsHeight / 2);
            if (saveState != SaveState.STATE_PREVIEW) {
                saveCaption(rect, viewBitmap, captionLeft, captionRight, captionTop, captionBottom, path);
            } else if (canvas != null) {
                canvas.drawBitmap(viewBitmap, transform, bitmapPaint);
                if (!TextUtils.isEmpty(text)) {
                    drawCaptionText(canvas, captionLeft, captionRight, captionTop, captionBottom);
                }
            }
        }
        drawnBitmaps.add(viewBitmap);
    }

    /**
     * Exports the caption unrotated. topLeft and bottomRight are turned back by -rotateAngle about
     * the view middle to get the unrotated size, at least 2 by 2; with no rotation, corners at 0,0
     * and 200,100 give 200 by 100. The frame is drawn at bitmapScale and the text overlay is
     * added. rect is set to that size, centered in the view.
     */
    private void saveCaption(Rect rect, Bitmap viewBitmap, int captionLeft, int captionRight, int captionTop, int captionBottom,
                             String path) {
        tempMatrix.reset();
        tempMatrix.setRotate(-rotateAngle % 360, getWidth() / 2, getHeight() / 2);
        float[] captionLeftTop = new float[2];
        float[] captionRightBottom = new float[2];
        tempMatrix.mapPoints(captionLeftTop, new float[]{topLeft.x, topLeft.y});
        tempMatrix.mapPoints(captionRightBottom, new float[]{bottomRight.x, bottomRight.y});
        Rect captionEditRect = new Rect((int) captionLeftTop[0], (int) captionLeftTop[1],
                (int) captionRightBottom[0], (int) captionRightBottom[1]);
        int width = captionEditRect.width();
        int height = captionEditRect.height();
        width = Math.max(width, 2);
        height = Math.max(height, 2);
        Bitmap editBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas editCanvas = new Canvas(editBitmap);
        editCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        tempMatrix.reset();
        tempMatrix.set(transform);
        // setRotate replaces the copied transform, leaving only bitmapScale, so the export is drawn
        // unrotated at the origin.
        tempMatrix.setRotate(0, getWidth() / 2, getHeight() / 2);
        float bitmapScale = isAutoSized() ? 1.0f : scale;
        tempMatrix.postScale(bitmapScale, bitmapScale);
        editCanvas.drawBitmap(viewBitmap, tempMatrix, bitmapPaint);
        if (!TextUtils.isEmpty(text)) {
            drawCaptionText(editCanvas, captionLeft, captionRight, captionTop, captionBottom);
        }
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        rect.set(left, top, left + width, top + height);
        // A failed write is printed and leaves rect empty. editBitmap is recycled either way.
        try {
            BitmapUtils.saveBitmapToFile(editBitmap, true, 100, path);
        } catch (Exception e) {
            e.printStackTrace();
            rect.setEmpty();
        }
        editBitmap.recycle();
    }

    /**
     * Sets up a measuring paint that matches what will be drawn. In gradient mode it takes the
     * typeface and the stroke width of the widest layer: text size / 4 with a stroke color, / 13
     * with an outline, otherwise 2. Otherwise it takes the fill settings, replaced by a fake-bold
     * outline when textStrokeColor is set and differs from textColor.
     */
    private void applyTextPaint(TextPaint paint) {
        if (gradientEnabled) {
            paint.setTypeface(strokePaint.getTypeface());
            paint.setColor(textColor);
            if (strokeColor != 0) {
                paint.setStrokeWidth(strokePaint.getTextSize() / 4);
            } else if (outlineColor != 0) {
                paint.setStrokeWidth(strokePaint.getTextSize() / 13);
            } else {
                paint.setStrokeWidth(2);
            }
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setFakeBoldText(true);
        } else {
            paint.setTypeface(textPaint.getTypeface());
            paint.setColor(textColor);
            paint.setAlpha(textAlpha);
            paint.setTextSkewX(italic ? italicSkew : 0.0f);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setFakeBoldText(false);
            if (textStrokeColor != 0 && textStrokeColor != textColor) {
                paint.setColor(textStrokeColor);
                paint.setAlpha(strokeAlpha);
                paint.setTextSkewX(italic ? italicSkew : 0.0f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setFakeBoldText(true);
            }
        }
    }

    /**
     * Reloads only when the path changes or the current path is empty, so a null or empty path
     * rebuilds the placeholder on every call. scaledBitmap is recycled only when originalBitmap
     * was live. A failed or skipped decode falls back to a 400 by 60 transparent rounded bitmap
     * whose 5 px border is colored only when controlled. Margins 0.25 and 0.75 on width 200 give
     * 50 px insets per side.
     */
    private void loadImage(String path) {
        if (!TextUtils.equals(currentPath, path) || TextUtils.isEmpty(currentPath)) {
            this.currentPath = path;
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
                originalBitmap = null;
                if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                    scaledBitmap.recycle();
                    scaledBitmap = null;
                }
            }
            if (!TextUtils.isEmpty(path)) {
                originalBitmap = BitmapFactory.decodeFile(path);
            } else {
                LogUtil.w(TAG, "drawFrame pic is null");
            }
            if (originalBitmap == null) {
                GradientDrawable bitmapDrawable;
                bitmapDrawable = new GradientDrawable();
                bitmapDrawable.setColor(Color.TRANSPARENT);
                bitmapDrawable.setCornerRadius(5f);
                if (controlled) {
                    bitmapDrawable.setStroke(5, android.graphics.Color.parseColor("#85B0E9"));
                } else {
                    bitmapDrawable.setStroke(5, Color.TRANSPARENT);
                }
                originalBitmap = CaptionUtils.drawableToBitmap(bitmapDrawable, 400, 60);
            }
            scaledBitmap = Bitmap.createBitmap(originalBitmap);
            int width = scaledBitmap.getWidth();
            int height = scaledBitmap.getHeight();
            bitmapPadding = new Rect(
                    (int) Math.ceil(bitmapMargin.left * width),
                    (int) Math.ceil(bitmapMargin.top * height),
                    (int) Math.ceil(width * (1 - bitmapMargin.right)),
                    (int) Math.ceil(height * (1 - bitmapMargin.bottom)));
        }
    }

    private void refreshTransform(boolean forceRedraw) {
        updateTransform();
        if (forceRedraw) {
            invalidate();
        }
    }

    /**
     * Draws the shadow layer shifted right and down by shadowWidth, for example 2 px each way for
     * width 2, and returns whether it drew. A non-zero shadowColor uses strokeWidth, plus 1 when
     * bold, as the stroke. A zero color uses shadowWidth, drawn as a plain fill when not bold.
     */
    private boolean drawShadow(Canvas canvas, int measuredWidth, int measuredHeight) {
        if (!shadow || gradientEnabled) {
            return false;
        }
        textPaint.setColor(shadowColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSkewX(italic ? italicSkew : 0.0f);
        textPaint.setAlpha(textAlpha);
        textPaint.setStrokeWidth(bold ? 1.0f : 0.0f);
        if (shadowColor != 0) {
            textPaint.setStrokeWidth(bold ? strokeWidth + 1 : strokeWidth);
        } else {
            if (bold) {
                textPaint.setStrokeWidth(shadowWidth + 1);
            } else {
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(shadowWidth);
            }
        }
        int save = canvas.save();
        StaticLayout textLayout = new StaticLayout(text, textPaint, measuredWidth, alignment, 1.0F, 0.0F, false);
        canvas.translate(shadowWidth, (measuredHeight - textLayout.getHeight()) / 2.0F + shadowWidth);
        textLayout.draw(canvas);
        canvas.restoreToCount(save);
        return true;
    }

    /**
     * Outline layer in textStrokeColor with strokeAlpha, fake bold, and strokeWidth plus 1 when
     * bold. It returns false without drawing in gradient mode or when the color is 0.
     */
    private boolean drawStroke(Canvas canvas, boolean hasShadow, int measuredWidth, int measuredHeight) {
        if (gradientEnabled || textStrokeColor == 0) {
            return false;
        }
        textPaint.setColor(textStrokeColor);
        textPaint.setAlpha(strokeAlpha);
        textPaint.setTextSkewX(italic ? italicSkew : 0.0f);
        textPaint.setStrokeWidth(bold ? strokeWidth + 1 : strokeWidth);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.STROKE);
        int save = canvas.save();
        StaticLayout textLayout = new StaticLayout(text, textPaint, measuredWidth, alignment, 1.0f, 0.0f, false);
        canvas.translate(0, (measuredHeight - textLayout.getHeight()) / 2.0F);
        textLayout.draw(canvas);
        canvas.restoreToCount(save);
        return true;
    }

    private void releaseBitmaps() {
        recycleBitmaps();
    }

    /**
     * Recycles every live bitmap in both lists and empties them; no bitmap from an earlier pass
     * may be drawn after this.
     */
    private void recycleBitmaps() {
        if (drawnBitmaps.size() > 0) {
            for (int i = 0, count = drawnBitmaps.size(); i < count; i++) {
                Bitmap bitmap = drawnBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            drawnBitmaps.clear();
        }
        if (savedBitmaps.size() > 0) {
            for (int i = 0, count = savedBitmaps.size(); i < count; i++) {
                Bitmap bitmap = savedBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            savedBitmaps.clear();
        }
    }

    private boolean isAutoSized() {
        return this.autoSize;
    }

    private void setRotate(float angle) {
        if (rotateAngle != angle) {
            rotateAngle = angle;
        }
    }

    /**
     * Rebuilds the autoSize caption. It measures the text with a paint matching the drawn style,
     * stretches the frame by the shortfall and scales it by scale. It then paints the text in,
     * stores the result as originalBitmap and places it with applyTransform at scale 1.
     * changeCenter also keeps the box away from the container edges.
     */
    private void setSameParamWithText(boolean changeCenter) {
        int captionWidth = scaledBitmap.getWidth();
        int captionHeight = scaledBitmap.getHeight();
        Rect rect = getTextRect(1.0f);
        int top = rect.top;
        int bottom = rect.bottom;
        // A text area taller than 40 px is narrowed to a centered 40 px band. Frame height 100
        // with area height 0.5 gives 50, so top and bottom grow by 5 each; 102 gives 51, so they
        // grow by 5 and 6.
        int textRectHeight = (int) Math.ceil(captionHeight * textRect.height());
        if (textRectHeight > 40) {
            top += (textRectHeight - 40) / 2;
            bottom += textRectHeight - 40 - (textRectHeight - 40) / 2;
        }
        // With autoWrap, the wrap width is the container minus the insets minus 56: 1080 with 50
        // px insets gives 924. Without it, the width is container times 5 times scale, more for
        // over 40 characters, so 20 characters at scale 1 give 5400 - 156 = 5244. Either value is
        // divided by widthScale and kept at least 10.
        int wrapWidth = (int) ((!autoWrap ?
                (int) ((double) (containerSize.x * 5 * scale * Math.max(1.0f, text.length() / 40.0f))
                        - rect.left - rect.right - 56.0)
                : containerSize.x - rect.left - rect.right - 56) / widthScale);
        wrapWidth = Math.max(10, wrapWidth);
        int width = captionWidth - rect.left - rect.right;
        int height = captionHeight - top - bottom;
        int minHeight = 33;
        // lines are measured with at least the minimum height
        int lineHeight = height < minHeight ? minHeight : height;
        TextPaint copyRealTextPaint = new TextPaint();
        applyTextPaint(copyRealTextPaint);
        Rect boundsRect = new Rect();
        // The measured content carries three trailing spaces, so the line holding them measures
        // wider than the typed text.
        String content = getText().toString() + "   ";
        // The hash check is skipped only for plain text when autoSize is set.
        if (!CaptionUtils.isPlainText(content) || !autoSize) {
            int hash = CaptionUtils.getTextHash(content);
            if (textHash != hash) {
                cachedTextSize = 0;
                textHash = hash;
            }
        }
        CaptionUtils.measureTextBounds(copyRealTextPaint, lineHeight, boundsRect);
        List<String> list = CaptionUtils.splitLines(content, copyRealTextPaint, wrapWidth);
        Rect textBounds = new Rect();
        int lines = list.size();
        int maxWidth = 0;
        String maxWidthLine = content;
        // Keeps the widest line and its text; maxWidthLine stays the whole content if every line
        // measures 0 wide.
        for (int i = 0; i < lines; i++) {
            String temp = list.get(i);
            copyRealTextPaint.getTextBounds(temp, 0, temp.length(), textBounds);
            if (textBounds.width() > maxWidth) {
                maxWidth = textBounds.width();
                maxWidthLine = temp;
            }
        }
        // tempWidth and tempHeight are how much the frame must grow; they stay 0 when the text
        // fits.
        int tempWidth = 0, tempHeight = 0;
        if (singleLine) {
            Rect info = new Rect();
            copyRealTextPaint.getTextBounds(content, 0, content.length(), info);
            if (maxWidth > width) {
                tempWidth = maxWidth - width;
            }
            if (info.height() > height) {
                tempHeight = info.height() - height;
            }
        } else {
            if (maxWidth > width) {
                tempWidth = maxWidth - width;
            }
            int textHeight = boundsRect.height() * Math.max(1, lines);
            if (textHeight > height) {
                tempHeight = textHeight - height;
            }
            // Without autoWrap, extra width is added: scale times 30 times the longest line's
            // length / 8, clamped to 1..2. A 12-character line at scale 1 adds 45.
            if (!autoWrap) {
                tempWidth = (int) (tempWidth + scale * 30.0F
                        * Math.min(2.0F, Math.max(maxWidthLine.length() / 8.0F, 1.0F)));
            }
        }
        // stretchBitmap grows the frame by the shortfall using bitmapPadding; the result is then
        // scaled by scale, at least 2 px each way.
        Bitmap textBitmap = CaptionUtils.stretchBitmap(captionWidth, captionHeight, saveState, scaledBitmap, bitmapPadding,
                tempWidth, tempHeight);
        int textLayoutWidth = Math.max(2, (int) (textBitmap.getWidth() * scale));
        int textLayoutHeight = Math.max(2, (int) (textBitmap.getHeight() * scale));
        if (textLayoutWidth > 0 && textLayoutHeight > 0) {
            Bitmap captionBitmap = Bitmap.createBitmap(textLayoutWidth, textLayoutHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(captionBitmap);
            canvas.drawBitmap(textBitmap, null, new Rect(0, 0, textLayoutWidth, textLayoutHeight), null);
            drawTextOnBitmap(textLayoutWidth, textLayoutHeight, top, bottom, captionBitmap);
            originalBitmap = captionBitmap;
            // Corners and bounds come from the scaled size, so the half sizes below are in final
            // pixels.
            computeCorners(0, 0, textLayoutWidth, textLayoutHeight, rotateAngle);
            int halfBoundsWidth = boundsWidth / 2;
            // relativeCenter.x is offset by half the bounds width, so it places the left edge,
            // while relativeCenter.y places the center.
            if (pendingCenter) {
                center.x = (int) (containerSize.x * relativeCenter.x + halfBoundsWidth);
                center.y = (int) (containerSize.y * relativeCenter.y);
                pendingCenter = false;
            }
            // Keeps the box 14 dp from the left and 5 px from the top. With autoWrap off, a box
            // crossing the left or right limit is recentered horizontally instead. The right and
            // bottom limits apply only to multi-line captions.
            if (changeCenter) {
                int dp = CoreUtils.dpToPixel(14.0F);
                int halfBoundsHeight = boundsHeight / 2;
                if (dp + halfBoundsWidth > center.x) {
                    if (autoWrap) {
                        center.x = dp + halfBoundsWidth;
                    } else {
                        center.x = containerSize.x / 2;
                    }
                }
                if (halfBoundsHeight > center.y) {
                    center.y = halfBoundsHeight + 5;
                }
                if (!singleLine) {
                    if (center.x + halfBoundsWidth > containerSize.x) {
                        if (autoWrap) {
                            center.x = containerSize.x - halfBoundsWidth - 5;
                        } else {
                            center.x = containerSize.x / 2;
                        }
                    }
                    if (center.y + halfBoundsHeight > containerSize.y) {
                        center.y = containerSize.y - halfBoundsHeight - 5;
                    }
                }
            }
            // Scale 1, because the bitmap was already built at scale.
            applyTransform(originalBitmap, center, rotateAngle, 1.0F);
        }
    }

    /**
     * Returns pixel insets of the text area from each edge of scaledBitmap, not a rectangle:
     * textRect 0.25, 0.25, 0.75, 0.75 on 200 by 100 gives 50, 25, 50, 25. The size is multiplied
     * into ints, so at scale 1.5 it is 300 by 150 and the insets are 75, 37, 75, 37.
     */
    private Rect getTextRect(float newScale) {
        int captionWidth = scaledBitmap.getWidth();
        int captionHeight = scaledBitmap.getHeight();
        if (newScale != 1.0f) {
            captionWidth *= newScale;
            captionHeight *= newScale;
        }
        return new Rect(
                (int) (textRect.left * captionWidth),
                (int) (textRect.top * captionHeight),
                (int) (captionWidth * (1 - textRect.right)),
                (int) (captionHeight * (1 - textRect.bottom)));
    }

    private void updateTransform() {
        applyTransform(originalBitmap, center, rotateAngle, isAutoSized() ? 1.0F : scale);
    }

    /**
     * Loads the typeface through AlvaZa.getTTFace. When none comes back, both paints get default
     * typefaces and ttfPath is cleared, so getTTFlocal reports none. Any exception ends in
     * setDefualtTtf with the same defaults. updateLayout true re-measures autoSize captions and
     * redraws.
     */
    private void setTtf(String ttfPath, boolean updateLayout) {
        try {
            this.ttfPath = ttfPath;
            Typeface customTypeface = AlvaZa.getTTFace(ttfPath);
            if (customTypeface != null) {
                textPaint.setTypeface(customTypeface);
                strokePaint.setTypeface(customTypeface);
            } else {
                this.ttfPath = null;
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                strokePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
            }
            if (updateLayout) {
                if (autoSize) {
                    relayoutWithText();
                }
                invalidate();
            }
        } catch (Exception e) {
            this.ttfPath = null;
            setDefualtTtf(updateLayout);
            e.printStackTrace();
        }
    }

    /**
     * Shared tail of most setters: autoSize captions are re-measured and rebuilt, since a text
     * style change alters their size.
     */
    private void updateLayout(boolean redraw) {
        if (autoSize) {
            relayoutWithText();
        }
        if (redraw) {
            invalidate();
        }
    }

    /**
     * Stops playback by removing both the tick and any queued frame message, since each schedules
     * the other. It then recycles the draw bitmaps and resets both paints, which clears text size
     * and typeface.
     */
    public void release() {
        playing = false;
        handler.removeCallbacks(frameUpdater);
        handler.removeMessages(frameMessage);
        releaseBitmaps();
        if (textPaint != null) {
            textPaint.reset();
        }
        if (strokePaint != null) {
            strokePaint.reset();
        }
    }

    /**
     * Relative zoom: scaleX 0.1 at scale 1 asks for 1.1. A scaleX of 0 is ignored, and setDisf
     * clamps the result.
     */
    public void scaleBy(float scaleX) {
        if (0 != scaleX) {
            setDisf((scale + scale * scaleX));
        }
    }

    /**
     * Moves center in place, so a Point given to setCenter moves too, then lays out and redraws.
     */
    public void offsetBy(int deltaX, int deltaY) {
        center.offset(deltaX, deltaY);
        refreshTransform(true);
    }

    /**
     * Same as updateData with notImg false, so the frame at index is loaded and playback stops.
     */
    public void setLayoutParams(int currentIndex, RectF textRect, List<FrameInfo> mFrames, ArrayList<TimeArray> timeArrays,
                        boolean isAuto, boolean isSingle, PointF relCenterPF, RectF margin, Rect originalSize,
                        float widthScale, boolean autoWrap, int index) {
        updateData(false, currentIndex, textRect, mFrames, timeArrays, isAuto, isSingle, relCenterPF, margin,
                originalSize, widthScale, autoWrap, index);
    }

    /**
     * changeCenter here only decides whether the view redraws; the transform and layout are
     * rebuilt either way.
     */
    public void setImage(String imagePath, boolean changeCenter) {
        loadImage(imagePath);
        refreshTransform(changeCenter);
    }

    /**
     * Export entry point. saveState must be a save state first, since in preview with no canvas
     * drawCaption draws and writes nothing. viewShot receives the exported rectangle, or is
     * emptied when the write fails.
     */
    public void saveImage(String bitmapSavePath, Rect viewShot) {
        drawCaption(null, viewShot, bitmapSavePath);
    }

    /**
     * The lists are copied, so later changes to the caller's lists do not reach playback.
     * totalDuration and durationMs are the end of the last time array, or 0 when there are none.
     */
    public void updateData(boolean notImg, int currentIndex, RectF textRect, List<FrameInfo> frames,
                           ArrayList<TimeArray> timeArrays, boolean autoSize, boolean singleLine, PointF relativeCenter,
                           RectF bitmapMargin, Rect originalSize, float widthScale, boolean autoWrap, int index) {
        setAutoWrap(autoWrap);
        cachedScale = 0;
        this.widthScale = widthScale;
        this.autoSize = autoSize;
        this.singleLine = singleLine;
        this.captionIndex = currentIndex;
        this.relativeCenter = relativeCenter;
        this.textRect = textRect;
        // bitmapMargin is copied, but textRect and relativeCenter are kept by reference.
        this.bitmapMargin = new RectF(bitmapMargin);
        // originalSize must not be null.
        this.originalWidth = originalSize.width();
        this.originalHeight = originalSize.height();
        if (this.frames == null) {
            this.frames = new ArrayList<FrameInfo>();
        } else {
            this.frames.clear();
        }
        if (frames != null) {
            for (int i = 0, count = frames.size(); i < count; i++) {
                this.frames.add(frames.get(i));
            }
        }
        if (this.timeArrays == null) {
            this.timeArrays = new ArrayList<TimeArray>();
        } else {
            this.timeArrays.clear();
        }
        if (timeArrays != null) {
            for (int i = 0, count = timeArrays.size(); i < count; i++) {
                this.timeArrays.add(timeArrays.get(i));
            }
        }
        if (timeArrays != null && timeArrays.size() > 0) {
            this.totalDuration = timeArrays.get(timeArrays.size() - 1).getEnd();
        } else {
            this.totalDuration = 0;
        }
        this.durationMs = this.totalDuration;
        // When notImg is false, the frame at index is shown and playback stops; the special branch
        // below restarts it.
        if (!notImg) {
            if (this.frames != null && this.frames.size() > 0) {
                setImage(this.frames.get(index).path, true);
            }
            this.playing = false;
            this.handler.removeCallbacks(frameUpdater);
        }
        this.playTime = 0;
        // Special captions start playback. frameInterval is the time between the first two frames,
        // so times 0 and 40 give 40; with fewer than two frames it is 100. The message makes
        // handleMessage load the frame and schedule the first tick.
        if (captionType == CaptionObject.CaptionType.special) {
            refreshTransform(true);
            try {
                this.frameInterval = this.frames.get(1).time - this.frames.get(0).time;
            } catch (Exception e) {
                e.printStackTrace();
                this.frameInterval = 100;
            }
            this.handler.obtainMessage(frameMessage, this.frames.get(index).path).sendToTarget();
        } else {
            // With autoSize only the image is loaded; layout follows when the text is set or
            // restyled.
            if (this.frames.size() > 0) {
                if (autoSize) {
                    loadImage(this.frames.get(index).path);
                } else {
                    setImage(this.frames.get(index).path, true);
                }
            }
        }
    }

    /**
     * Turns on gradient mode with every layer setting. The arrays and fillTexture are kept by
     * reference.
     */
    public void setFlowerParams(int[] colors, float[] positions, Bitmap fillTexture, int outlineColor,
                                 int strokeColor, boolean blurEnabled, boolean glowEnabled, int innerColor,
                                 int outlineGlowColor, int glowSteps, float[] glowOffsets) {
        this.gradientEnabled = true;
        this.fillBitmap = fillTexture;
        this.gradientColors = colors;
        this.gradientPositions = positions;
        this.outlineColor = outlineColor;
        this.strokeColor = strokeColor;
        this.blurEnabled = blurEnabled;
        this.glowEnabled = glowEnabled;
        this.innerColor = innerColor;
        this.outlineGlowColor = outlineGlowColor;
        this.glowSteps = glowSteps;
        this.glowOffsets = glowOffsets;
        invalidate();
        updateLayout(true);
    }

    public int getBGColor() {
        return bgColor;
    }

    public boolean getBold() {
        return bold;
    }

    /**
     * Returns the live Point, so changing it moves the caption on the next layout.
     */
    public Point getCenter() {
        return center;
    }

    public float getDisf() {
        return scale;
    }

    public boolean getItalic() {
        return italic;
    }

    /**
     * Corner points in parent coordinates, in the order top-left, bottom-left, bottom-right,
     * top-right. computeCorners must have run first, since the corner fields start null.
     */
    public List<PointF> getListPoint() {
        points.clear();
        PointF pointF = new PointF(topLeft);
        int left = boxLeft;
        int top = boxTop;
        pointF.offset(left, top);
        PointF pointF1 = new PointF(bottomLeft);
        pointF1.offset(left, top);
        PointF pointF2 = new PointF(bottomRight);
        pointF2.offset(left, top);
        PointF pointF3 = new PointF(topRight);
        pointF3.offset(left, top);
        points.add(pointF);
        points.add(pointF1);
        points.add(pointF2);
        points.add(pointF3);
        return points;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public boolean getShadow() {
        return shadow;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowWidth() {
        return shadowWidth;
    }

    public int getStrokeColor() {
        return textStrokeColor;
    }

    public String getTTFlocal() {
        return ttfPath;
    }

    public CharSequence getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * 28 is returned only if textPaint is null or reading the size throws.
     */
    public float getTextSize() {
        if (textPaint != null) {
            try {
                return textPaint.getTextSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 28;
    }

    /**
     * Draws the preview with no export rectangle or path.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawCaption(canvas, (Rect) null, (String) null);
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public void setBGColor(int bgColorValue) {
        bgColor = bgColorValue;
        updateLayout(true);
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        if (autoSize) {
            relayoutWithText();
        }
        invalidate();
    }

    /**
     * Stores the given Point itself, and only when its coordinates differ. Unlike setCenterUpdate,
     * it does not re-lay out the view.
     */
    public void setCenter(Point point) {
        if (!point.equals(center.x, center.y)) {
            center = point;
        }
    }

    public void setCenterUpdate(Point point) {
        this.center = point;
        refreshTransform(true);
    }

    /**
     * Stops playback and records the flag; loadImage reads it only when it next builds the
     * placeholder.
     */
    public void setControl(boolean controlled) {
        this.playing = false;
        this.handler.removeCallbacks(this.frameUpdater);
        this.handler.removeMessages(this.frameMessage);
        this.controlled = controlled;
        invalidate();
    }

    public void setDefualtTtf(boolean relayout) {
        ttfPath = null;
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        strokePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        if (relayout) {
            if (autoSize) {
                relayoutWithText();
            }
            invalidate();
        }
    }

    /**
     * Clamps, then acts only on a real change: autoSize captions rebuild their bitmap at the new
     * scale, and others only rebuild the transform.
     */
    public void setDisf(float f) {
        if (f <= minScale) {
            f = minScale;
        } else if (f >= maxScale) {
            f = maxScale;
        }
        if (scale != f) {
            cachedScale = 0;
            scale = f;
            if (isAutoSized()) {
                relayoutWithText();
                invalidate();
            } else {
                refreshTransform(true);
            }
        }
    }

    public void setFlower(boolean enabled) {
        this.gradientEnabled = enabled;
        invalidate();
        updateLayout(true);
    }

    /**
     * Solid gradient fill from one color with two equal stops; ignored while gradient mode is off.
     */
    public void setFlowerColor(int i) {
        if (gradientEnabled) {
            gradientColors = new int[]{i, i};
            gradientPositions = new float[]{0, 1};
            invalidate();
            updateLayout(true);
        }
    }

    /**
     * Clearing lastSize forces a text refit. With autoSize the caption is built twice: once with
     * relayoutOnSet deciding the center clamp, then again through updateLayout without clamping.
     */
    public void setInputText(CharSequence charSequence) {
        text = charSequence;
        lastSize.set(0, 0);
        if (autoSize) {
            setSameParamWithText(relayoutOnSet);
        }
        invalidate();
        updateLayout(true);
    }

    public void setInputTextColor(int i) {
        textColor = i;
        updateLayout(true);
    }

    public void setInputTextColorAlpha(int i) {
        textAlpha = i;
        updateLayout(true);
    }

    public void setInputTextStrokeAlpha(int i) {
        strokeAlpha = i;
        updateLayout(true);
    }

    public void setInputTextStrokeWidth(float f) {
        strokeWidth = f;
        updateLayout(true);
    }

    public void setItalic(boolean enabled) {
        italic = enabled;
        if (autoSize) {
            relayoutWithText();
        }
        invalidate();
    }

    public void setRotateInvalidate(float r) {
        setRotate(r);
        updateTransform();
        invalidate();
    }

    /**
     * Read by drawCaption, drawCaptionText and drawTextOnBitmap. It must be set before saveImage;
     * on-screen drawing happens only in STATE_PREVIEW.
     */
    public void setSaveState(SaveState i) {
        saveState = i;
    }

    public void setShadow(boolean enabled) {
        shadow = enabled;
        updateLayout(true);
    }

    public void setShadowColor(int i) {
        shadowColor = i;
        updateLayout(true);
    }

    public void setShadowWidth(float f) {
        shadowWidth = f;
        updateLayout(true);
    }

    public void setStrokeColor(int i) {
        applyStrokeColor(i, true);
    }

    public void setTTFLocal(String str) {
        setTtf(str, true);
    }

    public void setTextAlginTypeInvalidate(Layout.Alignment alignment) {
        this.alignment = alignment;
        updateLayout(true);
    }

    /**
     * Chooses what drawCaption produces. PREVIEW draws to the screen. SAVE_BG exports background
     * and frame with the text skipped. SAVE_TEXT exports text without a background color. SAVE
     * exports everything.
     */
    public enum SaveState {
        STATE_PREVIEW,          /* preview state */
        STATE_SAVE_BG,          /* save background */
        STATE_SAVE_TEXT,        /* save text */
        STATE_SAVE              /* save */
    }
}
