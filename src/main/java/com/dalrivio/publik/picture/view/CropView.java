/*
 * Displays a picture inside an on-screen crop frame and turns gestures into edits on a PictureInfo
 * model: one finger pans the image, drags a corner handle to shrink the frame, turns a dial below
 * the frame, or toggles a lock icon, while two fingers pinch to scale and twist to rotate. Touch
 * handlers write pivot, scale, rotation and bounds into the model and call invalidate; onDraw
 * reads the model back, fitting the frame to the view lazily whenever resetState(0) has zeroed its
 * size. setDataModel must come before setBitmap, because setBitmap snapshots the model, and that
 * snapshot drives isChanged and saveToModel. The frame and dial bitmaps are cached across draws,
 * and release recycles them.
 */
package com.dalrivio.publik.picture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.picture.PictureInfo;

/**
 * 裁剪拖动控件
 *
 */
public class CropView extends View {

    /**
     * Serves both the grey window background and the crop-area fill, so its colour is set again
     * before each use in onDraw.
     */
    private Paint bgPaint;
    private Paint bitmapPaint;
    private Paint borderPaint;
    private Paint borderShadowPaint;
    private Paint rulerPaint;
    private Paint maskPaint;
    private Paint rulerTextPaint;
    /**
     * DST_OUT clears destination pixels wherever the source draws; drawRuler uses it to erase the
     * dial above the crop frame's bottom edge.
     */
    private PorterDuffXfermode dstOutMode;

    /**
     * Crop frame edges in view pixels. cropRight and cropBottom always equal cropLeft plus
     * cropViewWidth and cropTop plus cropViewHeight, and all four are derived in onDraw.
     */
    private int cropLeft, cropTop;
    private float cropRight, cropBottom;
    /**
     * On-screen size of the crop frame. A value of zero means "refit on the next draw", which is
     * how resetState(0) forces recomputation after the bounds change.
     */
    private float cropViewWidth, cropViewHeight;

    /**
     * Last touch point. During a corner drag it holds the clamped handle position. During a pinch
     * it is used as scratch storage and as the -1000 marker that asks for a new baseline.
     */
    private float touchX, touchY;
    /**
     * Model rotation captured when a gesture starts; new angles are added to it, so a gesture
     * rotates relative to where it began.
     */
    private float startRotation;
    private float startScale;

    /**
     * 记录设置图片时的状态，用于判断是否修改及恢复
     */
    private float savedX = 0.5f, savedY = 0.5f;
    private float savedRotation = 0;
    private float savedScale = 1;
    private boolean savedFlipH = false, savedFlipV = false;
    /**
     * Replaced with a copy in setBitmap. isChanged compares only its width and height.
     */
    private RectF savedRect = new RectF();
    /**
     * Doodle colour at snapshot time; the model's current colour fills the crop area behind the
     * image.
     */
    private int savedColor;
    //数据对象
    private PictureInfo dataModel;
    //传递的图片
    private Bitmap sourceBitmap, frameBitmap, unlockBitmap, lockBitmap, rulerBitmap;
    /**
     * Sized to the view only while its width is zero, i.e. on the first draw that has a nonzero
     * width.
     */
    private Rect fullRect = new Rect();
    /**
     * imageRect is where the idle image is drawn and equals the crop frame. maskRect runs from the
     * view top to cropBottom, and drawRuler erases it so only the dial below the frame shows.
     * lockRect is the lock icon's hit box.
     */
    private Rect imageRect, maskRect, lockRect;
    /**
     * Scratch rect for handle placement; each draw copies it into a new Rect because it is reused
     * for all four corners.
     */
    private Rect tempRect = new Rect();
    //用于设置图片的顶部和底部可视区域
    private int bottomMargin = 100, topMargin = 60;

    private Context context;
    private CropListener cropListener;
    /**
     * Indexed as 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right by drawOverlay.
     */
    private Bitmap[] handleBitmaps;
    /**
     * Taken from the first handle only, so all four drawables are treated as the same size, both
     * for drawing and for hit testing.
     */
    private int handleHalfWidth, handleHalfHeight;
    private int lockSize;
    /**
     * Y of the dial's lowest point, computed by drawRuler and read by onSingleTouch to bound the
     * rotate zone; it stays zero until the dial has been drawn once.
     */
    private float indicatorY;

    /**
     * When true, the dial ignores touches and a pinch changes only scale. It starts false in
     * setBitmap and flips on a short tap on the lock icon.
     */
    private boolean locked = false;

    /**
     * Bitmap-to-screen factor used by the live preview. drawImage sets it while a gesture is in
     * progress, and the corner-drag commit on ACTION_UP reads it to map screen points back to
     * bitmap space.
     */
    private float previewScale = 1.0f;
    /**
     * Cleared when a second finger lands, so MOVE events from the finger left behind after a pinch
     * are ignored instead of panning.
     */
    private boolean touchActive = false;
    /**
     * True when a single-finger gesture began inside the dial zone; subsequent moves rotate the
     * model instead of panning.
     */
    private boolean rotating = false;


    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        // These px conversions replace the field defaults. bottomMargin keeps room under the frame
        // for the dial and lock icon, and topMargin serves both as side padding and as top
        // padding.
        bottomMargin = CoreUtils.dip2px(context, 120);
        topMargin = CoreUtils.dip2px(context, 30);

        handleBitmaps = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.vepub_video_crop_top_left),
                BitmapFactory.decodeResource(getResources(), R.drawable.vepub_video_crop_top_right),
                BitmapFactory.decodeResource(getResources(), R.drawable.vepub_video_crop_bottom_left),
                BitmapFactory.decodeResource(getResources(), R.drawable.vepub_video_crop_bottom_right)
        };
        handleHalfWidth = handleBitmaps[0].getWidth() / 2;
        handleHalfHeight = handleBitmaps[0].getHeight() / 2;

        lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_picture_locking);
        unlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_picture_locking_no);
        // Lock icon size in px; the icon is drawn stretched into lockRect at this size regardless
        // of the bitmap's own dimensions.
        lockSize = CoreUtils.dip2px(context, 22);
        lockRect = new Rect();

        imageRect = new Rect();
        maskRect = new Rect();
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.BLACK);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6);
        borderPaint.setColor(Color.WHITE);

        borderShadowPaint = new Paint();
        borderShadowPaint.setAntiAlias(true);
        borderShadowPaint.setStyle(Paint.Style.STROKE);
        borderShadowPaint.setStrokeWidth(8);
        borderShadowPaint.setColor(Color.BLACK);

        rulerPaint = new Paint();
        rulerPaint.setAntiAlias(true);
        rulerPaint.setStyle(Paint.Style.FILL);
        rulerPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(6);
        rulerPaint.setTextSize(30);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.WHITE);
        dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        rulerTextPaint = new Paint();
        rulerTextPaint.setAntiAlias(true);
        rulerTextPaint.setStyle(Paint.Style.FILL);
        rulerTextPaint.setColor(Color.WHITE);
        rulerTextPaint.setTextSize(30);
    }

    /**
     * Paints the background first so an empty view still shows grey, then returns until both model
     * and bitmap exist. Next it fits the crop frame if needed, fills it with the doodle colour,
     * draws the image, draws the dial only when no corner is being dragged, and finally draws the
     * frame or drag grid on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bgPaint.setColor(Color.parseColor("#202020"));
        if (fullRect.width() == 0) {
            fullRect.set(0, 0, getWidth(), getHeight());
        }
        canvas.drawRect(fullRect, bgPaint);

        if (dataModel == null || sourceBitmap == null) return;
        // Fits the model's aspect ratio into the usable area. Example on a 1080×1920 view with
        // topMargin 90 and bottomMargin 360: a 1600×900 source gives ar 1.778. The landscape
        // branch sets width to 990 and height to 556.9, which stays under the 1470 limit, so
        // cropLeft is 45 and cropTop is (1920−360−556.9)/2, truncated to 501.
        if (cropViewWidth == 0 || cropViewHeight == 0) {
            RectF bounds = dataModel.getBounds();
            cropViewWidth = bounds.width() * dataModel.getWidth();
            cropViewHeight = bounds.height() * dataModel.getHeight();

            // 适配横竖屏，使裁剪区能充分利用可视区域
            float bw = cropViewWidth;
            float bh = cropViewHeight;
            float ar = bw / bh;
            // Landscape fills the width less topMargin and caps the height; portrait fills the
            // height between the margins and caps the width. Either way ar is preserved.
            if (cropViewWidth > cropViewHeight) {
                cropViewWidth = getWidth() - topMargin;
                cropViewHeight = cropViewWidth / ar;
                if (cropViewHeight > getHeight() - topMargin - bottomMargin) {
                    cropViewHeight = getHeight() - topMargin - bottomMargin;
                    cropViewWidth = cropViewHeight * ar;
                }
            } else {
                cropViewHeight = getHeight() - topMargin - bottomMargin;
                cropViewWidth = cropViewHeight * ar;
                if (cropViewWidth > getWidth() - topMargin) {
                    cropViewWidth = getWidth() - topMargin;
                    cropViewHeight = cropViewWidth / ar;
                }
            }

            //计算裁剪区位置
            cropLeft = (int) ((getWidth() - cropViewWidth) / 2.0F);
            cropTop = (int) ((getHeight() - bottomMargin - cropViewHeight) / 2.0F);
            cropRight = cropLeft + cropViewWidth;
            cropBottom = cropTop + cropViewHeight;
        }
        //初始化图片显示区域和刻度遮罩区域
        if (imageRect.width() == 0 || maskRect.width() == 0) {
            imageRect.set(cropLeft, cropTop, (int) cropRight, (int) cropBottom);
            maskRect.set(0, 0, getWidth(), (int) cropBottom);
        }
        //填充比例区域  填充背景颜色
        bgPaint.setColor(dataModel.getDoodleColor());
        canvas.drawRect(imageRect, bgPaint);
        //画图片
        drawImage(canvas);
        //画刻度
        if (dragMode == DRAG_NONE) {
            drawRuler(canvas);
        }
        //画边框
        drawOverlay(canvas);
    }

    /**
     * 画图片
     *
     * @param canvas
     */
    private void drawImage(Canvas canvas) {
        // Builds one matrix in bitmap space: optional flips about the bitmap centre, then model
        // scale about the centre, then rotation about the bounds centre, then a shift by the pivot
        // offset. When idle, the result is rendered offscreen and only the bounds region is
        // stretched into the frame. During a gesture, the matrix is extended to screen space and
        // drawn directly without clipping, so parts of the image outside the frame stay visible
        // while the user works.
        Matrix matrix = new Matrix();
        //矩阵 实现翻转
        boolean flipHorizontal = dataModel.isFlippedHorizontal();
        boolean flipVertical = dataModel.isFlippedVertical();
        // Both flips scale about the same centre, so their order does not change the result.
        if (flipVertical) {//垂直翻转
            matrix.postScale(1, -1, sourceBitmap.getWidth() / 2.0F, sourceBitmap.getHeight() / 2.0F);
        }
        if (flipHorizontal) {//水平翻转
            matrix.postScale(-1, 1, sourceBitmap.getWidth() / 2.0F, sourceBitmap.getHeight() / 2.0F);
        }

        // dragMode and touching are set by the touch handlers; together they select between the
        // clipped final look and the live preview.
        if (dragMode == DRAG_NONE && !touching) {
            matrix.postScale(dataModel.getScale(), dataModel.getScale(),
                    sourceBitmap.getWidth() / 2.0F, sourceBitmap.getHeight() / 2.0F);
            RectF rectF = dataModel.getBounds();
            matrix.postRotate(dataModel.getRotation(),
                    rectF.centerX() * sourceBitmap.getWidth(), rectF.centerY() * sourceBitmap.getHeight());
            // A pivot of 0.5 means no shift. For example, a pivotX of 0.6 on a 1000-px-wide bitmap
            // moves the image 100 bitmap px right.
            matrix.postTranslate((dataModel.getPivotX() - 0.5f) * sourceBitmap.getWidth(), (dataModel.getPivotY() - 0.5f) * sourceBitmap.getHeight());
            // A full-size ARGB_8888 bitmap is allocated on every idle draw to hold the transformed
            // image.
            Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawBitmap(sourceBitmap, matrix, bitmapPaint);
            // Takes the top-left fraction given by the bounds' width and height (1000 px × 0.8
            // gives 800 px) and stretches it into imageRect. The bounds' left and top are not
            // used.
            canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, (int) (bitmap.getWidth() * dataModel.getBounds().width()), (int) (bitmap.getHeight() * dataModel.getBounds().height())), null, imageRect, bitmapPaint);
        } else {
            // Screen pixels per bitmap pixel. With a 990-px frame, bounds width 1.0 and a 1000-px
            // bitmap, the factor is 0.99.
            previewScale = this.cropViewWidth / dataModel.getBounds().width() / sourceBitmap.getWidth();
            matrix.postScale(dataModel.getScale(), dataModel.getScale(),
                    sourceBitmap.getWidth() / 2.0F, sourceBitmap.getHeight() / 2.0F);
            RectF rectF = dataModel.getBounds();
            matrix.postRotate(dataModel.getRotation(),
                    rectF.centerX() * sourceBitmap.getWidth(), rectF.centerY() * sourceBitmap.getHeight());
            matrix.postTranslate((dataModel.getPivotX() - 0.5f) * sourceBitmap.getWidth(), (dataModel.getPivotY() - 0.5f) * sourceBitmap.getHeight());
            // These two steps come after the bitmap-space transform, so they convert its result to
            // screen pixels and place the origin at the frame's top-left corner.
            matrix.postScale(previewScale, previewScale);//突破放大暂存图片尺寸
            matrix.postTranslate(cropLeft, cropTop);
            canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
        }
    }

    /**
     * 画刻度
     *
     * @param canvas
     */

    private void drawRuler(Canvas canvas) {
        canvas.save();
        float radius = this.getWidth() / 2.0f - 20;
        //存bitmap后做其他处理不会影响原有内容
        if (rulerBitmap == null || rulerBitmap.isRecycled()) {
            rulerBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(rulerBitmap);
            tempCanvas.save();
            // 坐标系移到中心
            tempCanvas.translate(this.getWidth() / 2.0f, this.getHeight() / 2.0f);
            for (int i = 0; i < 180; i++) {
                if (i % 5 == 0) {
                    //画刻度
                    tempCanvas.drawCircle(0, radius, 8, rulerPaint);
                    // Labels run 0 to 180 and then wrap to negatives. For example, i=95 gives 190,
                    // which becomes −170, so the dial reads −170 to 180 in 10° steps.
                    int text = i * 2;
                    if (text > 180) {
                        text -= 360;
                    }
                    String str = String.valueOf(text);
                    Rect rect = new Rect();
                    rulerTextPaint.getTextBounds(str, 0, str.length(), rect);
                    //写文字
                    tempCanvas.drawText(str, -rect.width() / 2.0f, radius - rect.height(), rulerTextPaint);
                } else {
                    tempCanvas.drawCircle(0, radius, 4, rulerPaint);
                }
                // Negative steps lay the marks counter-clockwise. After the post-rotation by the
                // model angle, a rotation of 30 brings the "30" mark, drawn at −30°, back to the
                // bottom under the triangle.
                tempCanvas.rotate(-2);//旋转方向
            }
            tempCanvas.restore();
        }
        Matrix matrix = new Matrix();
        //center为旋转信息
        matrix.postRotate(dataModel.getRotation(), this.getWidth() / 2.0f, this.getHeight() / 2.0f);
        //实现出现的刻度大小与剪裁区相关
        float maxSize = Math.max((this.cropViewWidth - handleHalfWidth) / 2.0f, this.getWidth() / 4.0f);
        // Shift that makes a circle of radius width/2 cross cropBottom at ±maxSize. Example: width
        // 1080 with maxSize 480 gives sqrt(540²−480²)=247.4; with cropBottom 1058 and height 1920
        // the shift is 1058−247.4−960 = −149.4, i.e. upward.
        float mRadiusAbs = (float) (-(this.getHeight() / 2.0f - (((cropBottom) - Math.sqrt(this.getWidth() * this.getWidth() / 4.0f - maxSize * maxSize)))));
        //刻度向下居中 防止占比过大
        if (mRadiusAbs > 0) {
            mRadiusAbs = Math.min(((this.getHeight() - this.getWidth()) / 2.0f - 60 - unlockBitmap.getHeight()), mRadiusAbs);
        }
        matrix.postTranslate(0, mRadiusAbs);

        // An offscreen layer is used so DST_OUT erases only dial pixels and leaves the image and
        // background drawn earlier intact.
        int saveCount = canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(rulerBitmap, matrix, maskPaint);
        // The mode is reset right after use because maskPaint also draws the dial bitmap on the
        // next call.
        maskPaint.setXfermode(dstOutMode);//叠加模式
        canvas.drawRect(maskRect, maskPaint);//刪除多余部分
        maskPaint.setXfermode(null);//恢复正常模式
        canvas.restoreToCount(saveCount);

        //画刻度盘顶部的指示三角和锁
        indicatorY = this.getHeight() / 2.0f + radius + mRadiusAbs;
        Path path = new Path();
        path.moveTo(this.getWidth() / 2.0f, indicatorY + 30.0f);
        path.lineTo(this.getWidth() / 2.0f - 15.0f, indicatorY + 50.0f);
        path.lineTo(this.getWidth() / 2.0f + 15.0f, indicatorY + 50.0f);
        path.close();
        canvas.drawPath(path, rulerPaint);
        // Placed 80 px below the dial's lowest point. onSingleTouch hit-tests this same rect to
        // detect lock presses.
        lockRect.set((int) (this.getWidth() / 2.0f - lockSize / 2.0f), (int) (indicatorY + 80.0f),
                (int) (this.getWidth() / 2.0f + lockSize / 2.0f), (int) (indicatorY + 80.0f + lockSize));
        canvas.drawBitmap(locked ? lockBitmap : unlockBitmap, null, lockRect, bitmapPaint);
        canvas.restore();
    }

    /**
     * 画边框 线
     *
     * @param canvas
     */
    private void drawOverlay(Canvas canvas) {
        // When idle, draws a cached bitmap holding the frame border and four corner handles.
        // During a corner drag it draws the live grid instead. The cache is dropped by resetState
        // and release, so it follows frame changes only through those calls.
        canvas.save();
        //画边框
        if (dragMode == DRAG_NONE) {
            if (this.getWidth() <= 0 || this.getHeight() <= 0) return;
            if (frameBitmap == null || frameBitmap.isRecycled()) {
                frameBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(frameBitmap);
                // Applies anti-aliasing and bitmap filtering to everything drawn into the cached
                // frame.
                tempCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                Path path = new Path();
                path.moveTo(cropLeft, cropTop);
                path.lineTo(cropLeft, cropBottom);
                path.lineTo(cropRight, cropBottom);
                path.lineTo(cropRight, cropTop);
                path.close();

                // The black 8-px stroke goes down before the white 6-px one, leaving a 1-px dark
                // outline on each side of the white border.
                borderShadowPaint.setStrokeWidth(8);
                tempCanvas.drawPath(path, borderShadowPaint);
                borderPaint.setStrokeWidth(6);
                tempCanvas.drawPath(path, borderPaint);
                //中心对齐
                tempRect.set(cropLeft - handleHalfWidth, cropTop - handleHalfHeight,
                        cropLeft + handleHalfWidth, cropTop + handleHalfHeight);
                tempCanvas.drawBitmap(handleBitmaps[0], null, new Rect(tempRect), null);

                tempRect.set((int) (cropRight - handleHalfWidth), cropTop - handleHalfHeight,
                        (int) (cropRight + handleHalfWidth), cropTop + handleHalfHeight);
                tempCanvas.drawBitmap(handleBitmaps[1], null, new Rect(tempRect), null);

                tempRect.set(cropLeft - handleHalfWidth, (int) (cropBottom - handleHalfHeight),
                        cropLeft + handleHalfWidth, (int) (cropBottom + handleHalfHeight));
                tempCanvas.drawBitmap(handleBitmaps[2], null, new Rect(tempRect), null);

                tempRect.set((int) (cropRight - handleHalfWidth), (int) (cropBottom - handleHalfHeight),
                        (int) (cropRight + handleHalfWidth), (int) (cropBottom + handleHalfHeight));
                tempCanvas.drawBitmap(handleBitmaps[3], null, new Rect(tempRect), null);
            }
            canvas.drawBitmap(frameBitmap, 0, 0, null);
        } else {
            //画拖拽网格
            drawCropGrid(canvas);
        }
        canvas.restore();
    }

    /**
     * 计算旋转角度
     *
     * @param event MotionEvent
     * @return
     */
    private int getAngle(MotionEvent event) {
        Point pointF1 = new Point((int) event.getX(0), (int) event.getY(0));
        Point pointF2 = new Point((int) event.getX(1), (int) event.getY(1));
        float deltaX = pointF2.x - pointF1.x;
        return (int) (Math.atan2((float) (pointF2.y - pointF1.y), deltaX) * 180 / Math.PI);
    }

    /**
     * 画拖拽
     *
     * @param canvas Canvas
     */
    private void drawCropGrid(Canvas canvas) {
        // Draws the old frame as a thin yellow outline, the new frame spanning from the fixed
        // opposite corner to the handle, and rule-of-thirds lines inside it. It also stores
        // dragWidth and dragHeight, which the ACTION_UP commit reads, so it must have drawn at
        // least once during the drag. Example: a top-left drag with cropRight 1035 and touchX 335
        // gives dragWidth 700 and vertical lines at 568.3 and 801.7.
        Path pathGrid = new Path();
        pathGrid.moveTo(cropLeft, cropTop);
        pathGrid.lineTo(cropLeft, cropBottom);
        pathGrid.lineTo(cropRight, cropBottom);
        pathGrid.lineTo(cropRight, cropTop);
        pathGrid.close();

        Path pathCorner = new Path();
        Path pathInner = new Path();
        if (dragMode == DRAG_TOP_LEFT) {//左上
            pathCorner.moveTo(touchX, touchY);
            pathCorner.lineTo(touchX, cropBottom);
            pathCorner.lineTo(cropRight, cropBottom);
            pathCorner.lineTo(cropRight, touchY);
            pathCorner.close();

            pathInner.moveTo(touchX + (cropRight - touchX) / 3, touchY);
            pathInner.lineTo(touchX + (cropRight - touchX) / 3, cropBottom);
            pathInner.moveTo(touchX + (cropRight - touchX) / 3 * 2, touchY);
            pathInner.lineTo(touchX + (cropRight - touchX) / 3 * 2, cropBottom);
            pathInner.moveTo(touchX, touchY + (cropBottom - touchY) / 3);
            pathInner.lineTo(cropRight, touchY + (cropBottom - touchY) / 3);
            pathInner.moveTo(touchX, touchY + (cropBottom - touchY) / 3 * 2);
            pathInner.lineTo(cropRight, touchY + (cropBottom - touchY) / 3 * 2);

            dragWidth = cropRight - touchX;
            dragHeight = cropBottom - touchY;
        } else if (dragMode == DRAG_TOP_RIGHT) {
            pathCorner.moveTo(cropLeft, touchY);
            pathCorner.lineTo(cropLeft, cropBottom);
            pathCorner.lineTo(touchX, cropBottom);
            pathCorner.lineTo(touchX, touchY);
            pathCorner.close();

            pathInner.moveTo(cropLeft + (touchX - cropLeft) / 3, touchY);
            pathInner.lineTo(cropLeft + (touchX - cropLeft) / 3, cropBottom);
            pathInner.moveTo(cropLeft + (touchX - cropLeft) / 3 * 2, touchY);
            pathInner.lineTo(cropLeft + (touchX - cropLeft) / 3 * 2, cropBottom);
            pathInner.moveTo(cropLeft, touchY + (cropBottom - touchY) / 3);
            pathInner.lineTo(touchX, touchY + (cropBottom - touchY) / 3);
            pathInner.moveTo(cropLeft, touchY + (cropBottom - touchY) / 3 * 2);
            pathInner.lineTo(touchX, touchY + (cropBottom - touchY) / 3 * 2);

            dragWidth = touchX - cropLeft;
            dragHeight = cropBottom - touchY;
        } else if (dragMode == DRAG_BOTTOM_LEFT) {
            pathCorner.moveTo(touchX, cropTop);
            pathCorner.lineTo(touchX, touchY);
            pathCorner.lineTo(cropRight, touchY);
            pathCorner.lineTo(cropRight, cropTop);
            pathCorner.close();

            pathInner.moveTo(touchX + (cropRight - touchX) / 3, cropTop);
            pathInner.lineTo(touchX + (cropRight - touchX) / 3, touchY);
            pathInner.moveTo(touchX + (cropRight - touchX) / 3 * 2, cropTop);
            pathInner.lineTo(touchX + (cropRight - touchX) / 3 * 2, touchY);
            pathInner.moveTo(touchX, cropTop + (touchY - cropTop) / 3);
            pathInner.lineTo(cropRight, cropTop + (touchY - cropTop) / 3);
            pathInner.moveTo(touchX, cropTop + (touchY - cropTop) / 3 * 2);
            pathInner.lineTo(cropRight, cropTop + (touchY - cropTop) / 3 * 2);

            dragWidth = cropRight - touchX;
            dragHeight = touchY - cropTop;
        } else if (dragMode == DRAG_BOTTOM_RIGHT) {
            pathCorner.moveTo(cropLeft, cropTop);
            pathCorner.lineTo(cropLeft, touchY);
            pathCorner.lineTo(touchX, touchY);
            pathCorner.lineTo(touchX, cropTop);
            pathCorner.close();

            pathInner.moveTo(cropLeft + (touchX - cropLeft) / 3, cropTop);
            pathInner.lineTo(cropLeft + (touchX - cropLeft) / 3, touchY);
            pathInner.moveTo(cropLeft + (touchX - cropLeft) / 3 * 2, cropTop);
            pathInner.lineTo(cropLeft + (touchX - cropLeft) / 3 * 2, touchY);
            pathInner.moveTo(cropLeft, cropTop + (touchY - cropTop) / 3);
            pathInner.lineTo(touchX, cropTop + (touchY - cropTop) / 3);
            pathInner.moveTo(cropLeft, cropTop + (touchY - cropTop) / 3 * 2);
            pathInner.lineTo(touchX, cropTop + (touchY - cropTop) / 3 * 2);

            dragWidth = touchX - cropLeft;
            dragHeight = touchY - cropTop;
        }

        // Dark strokes go first so each white or yellow stroke shows a shadow edge. borderPaint is
        // returned to white because the cached frame also draws with it.
        borderShadowPaint.setStrokeWidth(4);
        canvas.drawPath(pathGrid, borderShadowPaint);
        borderShadowPaint.setStrokeWidth(8);
        canvas.drawPath(pathCorner, borderShadowPaint);
        borderShadowPaint.setStrokeWidth(5);
        canvas.drawPath(pathInner, borderShadowPaint);

        borderPaint.setColor(Color.YELLOW);
        borderPaint.setStrokeWidth(2);
        canvas.drawPath(pathGrid, borderPaint);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(6);
        canvas.drawPath(pathCorner, borderPaint);
        borderPaint.setStrokeWidth(3);
        canvas.drawPath(pathInner, borderPaint);
    }

    // 拖动模式：无、左上角、右上角、左下角、右下角
    private static final int DRAG_NONE = 0;
    private static final int DRAG_TOP_LEFT = 1;
    private static final int DRAG_TOP_RIGHT = 2;
    private static final int DRAG_BOTTOM_LEFT = 3;
    private static final int DRAG_BOTTOM_RIGHT = 4;

    private int dragMode = DRAG_NONE;
    /**
     * On-screen size of the frame being dragged, written by drawCropGrid.
     */
    private float dragWidth;
    private float dragHeight;
    /**
     * Extra px of tolerance around a corner. With handleHalfWidth 30, a touch within 15 + 60 = 75
     * px on each axis counts as a hit.
     */
    private int handleTouchRadius = 60;
    /**
     * Smallest side, in view px, that a corner drag may leave the frame.
     */
    private int minCropSize = 200;

    /**
     * Tests corners in the order top-left, top-right, bottom-left, bottom-right, and the first
     * match sets dragMode. On a frame smaller than the tolerance zones, the earlier corner wins.
     * Hit areas reach outside the frame, so a corner can be grabbed from just beyond the edge.
     */
    private boolean pickCornerHandle() {
        if (Math.abs(touchX - cropLeft) < handleHalfWidth / 2.0F + handleTouchRadius
                && Math.abs(touchY - cropTop) < handleHalfHeight / 2.0F + handleTouchRadius) {
            dragMode = DRAG_TOP_LEFT;
            return true;
        }
        if (Math.abs(touchX - cropRight) < handleHalfWidth / 2.0F + handleTouchRadius
                && Math.abs(touchY - cropTop) < handleHalfHeight / 2.0F + handleTouchRadius) {
            dragMode = DRAG_TOP_RIGHT;
            return true;
        }
        if (Math.abs(touchX - cropLeft) < handleHalfWidth / 2.0F + handleTouchRadius
                && Math.abs(touchY - cropTop - cropViewHeight) < handleHalfHeight / 2.0F + handleTouchRadius) {
            dragMode = DRAG_BOTTOM_LEFT;
            return true;
        }
        if (Math.abs(touchX - cropLeft - cropViewWidth) < handleHalfWidth / 2.0F + handleTouchRadius
                && Math.abs(touchY - cropTop - cropViewHeight) < handleHalfHeight / 2.0F + handleTouchRadius) {
            dragMode = DRAG_BOTTOM_RIGHT;
            return true;
        }
        return false;
    }

    //清空数据

    /**
     * @param type 为 0 或 3 时清空裁剪区状态
     */
    public void resetState(int type) {
        switch (type) {
            case 0:
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    frameBitmap.recycle();
                    frameBitmap = null;
                }
                cropViewWidth = 0;
                cropViewHeight = 0;
                imageRect.set(0, 0, 0, 0);
                maskRect.set(0, 0, 0, 0);
                dragMode = DRAG_NONE;
                break;
            case 3:
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    frameBitmap.recycle();
                    frameBitmap = null;
                }
                cropViewWidth = 0;
                cropViewHeight = 0;
                imageRect.set(0, 0, 0, 0);
                maskRect.set(0, 0, 0, 0);
                dragMode = DRAG_NONE;//拖动
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * 是否改变数据
     *
     * @return boolean
     */
    public boolean isChanged() {
        boolean change = (savedX != dataModel.getPivotX()) || (savedY != dataModel.getPivotY())
                || savedFlipH != dataModel.isFlippedHorizontal()
                || savedFlipV != dataModel.isFlippedVertical()
                || savedRotation != dataModel.getRotation()
                || savedScale != dataModel.getScale()
                || savedRect.width() != dataModel.getBounds().width()
                || savedRect.height() != dataModel.getBounds().height()
                || savedColor != (dataModel.getDoodleColor());
        return change;
    }


    /**
     * 将数据对象恢复为设置图片时记录的值
     */
    public void saveToModel() {
        // Writes every snapshotted value back into the model; it neither resets the frame nor
        // invalidates, so the caller must refresh the view afterwards.
        dataModel.setPivotX(savedX);
        dataModel.setPivotY(savedY);
        dataModel.setRotation(savedRotation);
        dataModel.setScale(savedScale);
        dataModel.setBounds(savedRect);
        dataModel.setFlippedHorizontal(savedFlipH);
        dataModel.setFlippedVertical(savedFlipV);
        dataModel.setDoodleColor(savedColor);
    }

    /**
     * 监听触摸事件
     *
     * @param event MotionEvent
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Routes by pointer count. With three or more pointers, events are declined. After one
        // finger of a pinch lifts, the remaining finger's moves arrive here as single-touch events
        // and are dropped because touchActive is false.
        final int pointerCount = event.getPointerCount();
        if (pointerCount == 2) {
            // 双指缩放/旋转
            return onMultiTouch(event);
        } else if (pointerCount == 1) {
            // 单指拖动
            return onSingleTouch(event);
        }
        return false;
    }

    // 以下为多指/单指相关字段
    private int pinchStartAngle = 0;
    private double pinchBaseDistance;


    /**
     * 释放
     */
    public void release() {
        // Recycles the handle, cache and lock bitmaps and cancels pending cooldown messages. Later
        // draws would use the recycled or nulled bitmaps, so call this only once the view will no
        // longer draw.
        for (int i = 0; i < handleBitmaps.length; i++) {
            handleBitmaps[i].recycle();
            handleBitmaps[i] = null;
        }
        handleBitmaps = null;
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if (rulerBitmap != null && !rulerBitmap.isRecycled()) {
            rulerBitmap.recycle();
            rulerBitmap = null;
        }
        lockBitmap.recycle();
        lockBitmap = null;

        unlockBitmap.recycle();
        unlockBitmap = null;
        messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 设置图片
     *
     * @param bitmap Bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // Takes the snapshot used by isChanged and saveToModel, so the model must already be set.
        // resetState(0) then forces the frame to refit to the model's current bounds.
        sourceBitmap = bitmap;
        savedX = dataModel.getPivotX();
        savedY = dataModel.getPivotY();
        savedRotation = dataModel.getRotation();
        savedScale = dataModel.getScale();
        savedFlipH = dataModel.isFlippedHorizontal();
        savedFlipV = dataModel.isFlippedVertical();
        // Copied so the snapshot stays fixed even if the model's RectF is later changed in place.
        savedRect = new RectF(dataModel.getBounds());
        savedColor = dataModel.getDoodleColor();
        locked = false;//默认不锁
        resetState(0);
        invalidate();
    }

    /**
     * 设置数据对象
     */
    public void setDataModel(PictureInfo info) {
        // Only redraws; the crop frame is refit only through setBitmap or resetState.
        this.dataModel = info;
        invalidate();
    }

    /**
     * 设置拖动监听
     *
     * @param cropListener CropListener
     */
    public void setListener(CropListener cropListener) {
        this.cropListener = cropListener;
    }

    /**
     * onCropStart fires when a single-finger press lands on a corner handle, before any drag
     * movement.
     */
    public interface CropListener {
        void onCropStart();
    }

    /**
     * Set after rotation snaps to a multiple of 90°. While set, rotation stays at the snapped
     * value, and it is cleared by message 22 after 500 ms or once the gesture moves more than 10°
     * away.
     */
    private boolean vibrateCooldown = false;

    /**
     * True while fingers pan, drag or pinch the image; it switches drawImage to the live preview.
     */
    private boolean touching = false;

    /**
     * 单指拖动
     *
     * @param event MotionEvent
     * @return boolean
     */
    private boolean onSingleTouch(MotionEvent event) {
        // DOWN decides the gesture: corner drag, pan inside the frame, dial rotation, or lock
        // press. Returning false for a touch that matches none of these declines the rest of that
        // gesture. MOVE applies the chosen gesture, and UP commits a corner drag into new bounds,
        // pivot and scale.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                longPressTriggered = false;
                longPressing = false;
                rotating = false;
                touchActive = true;
                vibrateCooldown = false;
                startRotation = dataModel.getRotation();
                // Cleared first because pickCornerHandle only writes dragMode on a hit.
                dragMode = DRAG_NONE;//防止蒙层残留
                // 选中角时允许越界；未选中角时越界视为裁剪区外
                if (!pickCornerHandle() && (touchX < cropLeft || touchX > cropRight || touchY < cropTop || touchY > cropBottom)) {
                    //底部锁区域/放大边框下
                    if (!locked && touchY < indicatorY + 40 && touchY > cropBottom && Math.abs(touchX - getWidth() / 2.0F) < this.cropViewWidth * 0.4F) {
                        rotating = true;
                        return true;
                    } else if (touchX > lockRect.left && touchX < lockRect.right && touchY > lockRect.top && touchY < lockRect.bottom) {
                        longPressing = true;
                        // The one-second timer marks a long press; a press that is held or that
                        // moves no longer toggles the lock on release.
                        removeCallbacks(longPressRunnable);//可能进入多次
                        postDelayed(longPressRunnable, 1000);//按住1s视为长按，抬起时不切换锁状态
                        return true;
                    }
                    return false;
                }
                if (dragMode != DRAG_NONE && cropListener != null) {
                    cropListener.onCropStart();
                }
                // Also set for a plain pan inside the frame, which takes the live drawing path.
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchActive) return false;
                if (rotating) {
                    // Difference between the polar angles of the current and the down point around
                    // the view centre, added to startRotation. A press straight below the centre
                    // (90°) that slides to 135° adds 45°.
                    float angle = (float) ((float) (Math.atan2(event.getY() - getHeight() / 2.0f, event.getX() - getWidth() / 2.0f)
                            - Math.atan2(touchY - getHeight() / 2.0f, touchX - getWidth() / 2.0f)) * 180 / Math.PI) + startRotation;
                    boolean vibrate = false;
                    // Leaves a snap early once the finger pulls the angle more than 10° from the
                    // held rotation.
                    if (vibrateCooldown && Math.abs(dataModel.getRotation() - angle) > 10) {
                        messageHandler.removeMessages(22);
                        vibrateCooldown = false;
                    }
                    // Snaps only when moving into the ±5° band around a multiple of 90° from
                    // outside it, so resting near 0 or 90 does not vibrate repeatedly.
                    if (!vibrateCooldown && Math.abs(dataModel.getRotation() % 90) >= 5 && Math.abs(dataModel.getRotation() % 90) <= 85) {
                        if (Math.abs(angle % 90) < 5 || Math.abs(angle % 90) > 85) {
                            vibrate = true;
                        }
                    }
                    // Rounds to the nearest multiple of 90. For example, 87 becomes 90, 182
                    // becomes 180 and −3 becomes 0. Java's % keeps the dividend's sign, hence the
                    // separate negative branch.
                    if (vibrate) {
                        if (angle > 0) {
                            if (angle % 90 < 5) {
                                angle = 90 * (int) (angle / 90);
                            } else if (angle % 90 > 85) {
                                angle = 90 * (int) (angle / 90) + 90;
                            }
                        } else {
                            if (angle % 90 > -5) {
                                angle = 90 * (int) (angle / 90);
                            } else if (angle % 90 < -85) {
                                angle = 90 * (int) (angle / 90) - 90;
                            }
                        }
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // VibrationEffect exists only from API 26; older devices use the
                        // duration-only call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(40);
                        }
                        vibrateCooldown = true;
                        messageHandler.removeMessages(22);
                        messageHandler.sendEmptyMessageDelayed(22, 500);
                        dataModel.setRotation(angle);
                    }
                    // During cooldown the model keeps the snapped angle and finger motion is
                    // ignored.
                    if (!vibrateCooldown) {
                        dataModel.setRotation(angle);
                    }
                } else if (dragMode != DRAG_NONE) {
                    // Clamps the moving corner so the new frame lies inside the old one and keeps
                    // at least minCropSize per side; the frame can only shrink. For example, in a
                    // top-left drag with cropRight 1035, a touchX of 900 is clamped to 835.
                    touchX = event.getX();
                    touchY = event.getY();

                    if (dragMode == DRAG_TOP_LEFT) { // 左上拖动
                        if (touchX < cropLeft) {
                            touchX = cropLeft;
                        } else if (touchX > cropRight - minCropSize) {
                            touchX = cropRight - minCropSize;
                        }
                        if (touchY < cropTop) {
                            touchY = cropTop;
                        } else if (touchY > cropBottom - minCropSize) {
                            touchY = cropBottom - minCropSize;
                        }
                    } else if (dragMode == DRAG_TOP_RIGHT) { // 右上拖动
                        if (touchX < cropLeft + minCropSize) {
                            touchX = cropLeft + minCropSize;
                        } else if (touchX > cropRight) {
                            touchX = cropRight;
                        }
                        if (touchY < cropTop) {
                            touchY = cropTop;
                        } else if (touchY > cropBottom - minCropSize) {
                            touchY = cropBottom - minCropSize;
                        }
                    } else if (dragMode == DRAG_BOTTOM_LEFT) { // 左下拖动
                        if (touchX < cropLeft) {
                            touchX = cropLeft;
                        } else if (touchX > cropRight - minCropSize) {
                            touchX = cropRight - minCropSize;
                        }
                        if (touchY < cropTop + minCropSize) {
                            touchY = cropTop + minCropSize;
                        } else if (touchY > cropBottom) {
                            touchY = cropBottom;
                        }
                    } else if (dragMode == DRAG_BOTTOM_RIGHT) { // 右下拖动
                        if (touchX < cropLeft + minCropSize) {
                            touchX = cropLeft + minCropSize;
                        } else if (touchX > cropRight) {
                            touchX = cropRight;
                        }
                        if (touchY < cropTop + minCropSize) {
                            touchY = cropTop + minCropSize;
                        } else if (touchY > cropBottom) {
                            touchY = cropBottom;
                        }
                    }
                } else if (!longPressing) {
                    // Converts screen movement into pivot units. With bounds width 1 and a 990-px
                    // frame, a 99-px drag adds 0.1 to the pivot; with a 1000-px bitmap at
                    // previewScale 0.99, that moves the image 99 screen px, matching the finger.
                    float deltaX = event.getX() - touchX;
                    float deltaY = event.getY() - touchY;
                    deltaX = deltaX * dataModel.getBounds().width() / cropViewWidth;
                    deltaY = deltaY * dataModel.getBounds().height() / cropViewHeight;
                    dataModel.setPivotX(dataModel.getPivotX() + deltaX);
                    dataModel.setPivotY(dataModel.getPivotY() + deltaY);
                    touchX = event.getX();
                    touchY = event.getY();
                }
                //移动超过10像素视为已移动
                if (!longPressTriggered && (Math.abs(event.getX() - touchX) > 10 || Math.abs(event.getY() - touchY) > 10)) {
                    longPressTriggered = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A short tap on the lock icon toggles the lock; a held or moved press does not.
                if (!longPressTriggered && longPressing) {
                    locked = !locked;
                }

                // New bounds keep the dragged frame's aspect ratio with the longer side set to 1.
                // Example: old bounds (0,0,1,0.5625) on a 990×557 frame dragged to 700×557 gives
                // 0.707 by 0.5625, ratio 1.257, so the bounds become (0,0,1,0.796).
                if (dragMode != DRAG_NONE) {
                    RectF originalRect = new RectF(dataModel.getBounds());
                    float tempWidth = dragWidth / cropViewWidth * originalRect.right;
                    float tempHeight = dragHeight / cropViewHeight * originalRect.bottom;

                    float fRatio = tempWidth / tempHeight;
                    if (fRatio > 1) {//宽为1，按比例计算高
                        dataModel.setBounds(new RectF(0, 0, 1, tempHeight / tempWidth));
                    } else {//高为1，按比例计算宽
                        dataModel.setBounds(new RectF(0, 0, fRatio, 1));
                    }

                    // Enlargement that makes the dragged region fill the new bounds. In the
                    // example, 1 / (700 × 1 / 990) ≈ 1.414.
                    float zoomFactor = dataModel.getBounds().width() / (dragWidth * originalRect.width() / cropViewWidth);
                    float x = sourceBitmap.getWidth() / 2.0f;
                    float y = sourceBitmap.getHeight() / 2.0f;
                    float cx = sourceBitmap.getWidth() * dataModel.getBounds().centerX();
                    float cy = sourceBitmap.getHeight() * dataModel.getBounds().centerY();
                    float touchCx, touchCy;
                    if (dragMode == DRAG_TOP_LEFT) { // 左上拖动
                        // Centre of the dragged frame in screen px, midway between the fixed
                        // corner and the released handle.
                        touchCx = (cropRight + touchX) / 2;
                        touchCy = (cropBottom + touchY) / 2;
                    } else if (dragMode == DRAG_TOP_RIGHT) { // 右上拖动
                        touchCx = (cropLeft + touchX) / 2;
                        touchCy = (cropBottom + touchY) / 2;
                    } else if (dragMode == DRAG_BOTTOM_LEFT) { // 左下拖动
                        touchCx = (cropRight + touchX) / 2;
                        touchCy = (cropTop + touchY) / 2;
                    } else if (dragMode == DRAG_BOTTOM_RIGHT) { // 右下拖动
                        touchCx = (cropLeft + touchX) / 2;
                        touchCy = (cropTop + touchY) / 2;
                    } else {
                        touchCx = cx;
                        touchCy = cy;
                    }
                    // Maps the dragged frame's centre back to bitmap px relative to the bitmap
                    // centre, scales that offset by zoomFactor, and sets the pivot so that point
                    // lands on the centre of the new bounds.
                    float offsetX = (touchCx - cropLeft) / previewScale - (dataModel.getPivotX() - 0.5f) * sourceBitmap.getWidth() - x;
                    float offsetY = (touchCy - cropTop) / previewScale - (dataModel.getPivotY() - 0.5f) * sourceBitmap.getHeight() - y;
                    float offsetCx = offsetX * zoomFactor + x;
                    float offsetCy = offsetY * zoomFactor + y;
                    float movePivot = offsetCx - cx;
                    float movePivot1 = offsetCy - cy;
                    float movePivotX = movePivot / sourceBitmap.getWidth();
                    float movePivotY = movePivot1 / sourceBitmap.getHeight();
                    dataModel.setPivotX(0.5f - movePivotX);
                    dataModel.setPivotY(0.5f - movePivotY);

                    // Multiplied without the 0.3–3 range that the pinch applies.
                    dataModel.setScale(dataModel.getScale() * zoomFactor);

                    // Zeroes the frame size so the next draw refits it to the new bounds.
                    resetState(0);
                }
                touching = false;
                dragMode = DRAG_NONE;//cancel/up时置为DRAG_NONE
                break;
            default:
                break;
        }
        // Every handled single-touch event redraws and is consumed; only the early returns above
        // skip this.
        invalidate(); // 刷新界面
        return true;
    }

    /**
     * longPressing means the press began on the lock icon; longPressTriggered means it was held
     * for a second or moved, which suppresses the toggle.
     */
    private boolean longPressing, longPressTriggered;
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressTriggered = true;
        }
    };

    /**
     * 双指旋转/缩放
     *
     * @param event MotionEvent
     * @return boolean
     */
    private boolean onMultiTouch(MotionEvent event) {
        // ACTION_MASK strips the pointer index so POINTER_DOWN and POINTER_UP match. Both fingers
        // must start inside the frame. Scale becomes the distance ratio times startScale, clamped
        // to 0.3–3. When unlocked, rotation becomes startRotation plus the change in finger angle,
        // with the same 90° snapping as the dial.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Stops the finger that remains after this pinch from panning.
                touchActive = false;
                vibrateCooldown = false;
                dragMode = DRAG_NONE;//跟单指切换的时候AC_UP无法置0
                startScale = dataModel.getScale();
                startRotation = dataModel.getRotation();
                pinchBaseDistance = getDistance(event);
                pinchStartAngle = getAngle(event);
                // touchX/Y hold each pointer in turn for the inside-frame checks.
                touchX = event.getX(0);
                touchY = event.getY(0);
                //判断是否在剪裁范围内
                if (touchX >= cropLeft && touchX <= cropRight && touchY >= cropTop && touchY <= cropBottom) {
                    touchX = event.getX(1);
                    touchY = event.getY(1);
                    if (touchX >= cropLeft && touchX <= cropRight && touchY >= cropTop && touchY <= cropBottom) {
                        touching = true;
                    } else return false;
                } else return false;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any finger lifting ends the pinch and cancels a pending cooldown reset.
                touching = false;
                vibrateCooldown = false;
                messageHandler.removeMessages(22);
                return false;
            case MotionEvent.ACTION_MOVE: {
                double newDist = getDistance(event);
                float fScaleNum = dataModel.getScale();
                //吸附后重新计算基准数值
                if (touchX == -1000.0F && touchY == -1000.0F) {
                    pinchBaseDistance = newDist;
                    pinchStartAngle = getAngle(event);
                    startRotation = dataModel.getRotation();
                    startScale = dataModel.getScale();
                    //不清空状态
                    touchX = 0;
                    touchY = 0;
                }
                // A pinch from a 300-px base to 450 px gives 1.5, so with startScale 1 the scale
                // becomes 1.5.
                float scale = (float) (newDist / pinchBaseDistance);
                // During cooldown the scale stays put unless the spread has changed by more than
                // 30% from the base.
                if (vibrateCooldown) {
                    if (scale < 0.7 || scale > 1.3) {
                        messageHandler.removeMessages(22);
                        vibrateCooldown = false;
                        fScaleNum = scale * startScale;
                    }
                } else {
                    fScaleNum = scale * startScale;
                }
                //缩放限制在 0.3 到 3 之间
                if (fScaleNum <= 0.3f) fScaleNum = 0.3f;
                if (fScaleNum >= 3f) fScaleNum = 3f;
                if (locked) {
                    dataModel.setScale(fScaleNum);
                } else {
                    // Whole degrees. With startRotation 40 and a start angle of 10, a current
                    // angle of 55 gives 85, which is not snapped because the test is strict, while
                    // 56 gives 86 and snaps to 90.
                    int angleDiff = (int) (startRotation + getAngle(event) - pinchStartAngle);
                    if (vibrateCooldown && Math.abs(getAngle(event) - pinchStartAngle) > 10) {
                        messageHandler.removeMessages(22);
                        vibrateCooldown = false;
                    }
                    boolean vibrate = false;
                    // Snaps only when the model is not already within 5° of a multiple of 90 and
                    // angleDiff falls inside that band.
                    if (Math.abs(dataModel.getRotation() % 90) >= 5 && Math.abs(dataModel.getRotation() % 90) <= 85) {
                        if (Math.abs(angleDiff % 90) < 5 || Math.abs(angleDiff % 90) > 85) {
                            vibrate = true;
                        }
                    }
                    if (!vibrateCooldown && vibrate) {
                        if (angleDiff > 0) {
                            if (angleDiff % 90 < 5) {
                                angleDiff = 90 * (angleDiff / 90);
                            } else if (angleDiff % 90 > 85) {
                                angleDiff = 90 * (angleDiff / 90) + 90;
                            }
                        } else {
                            if (angleDiff % 90 > -5) {
                                angleDiff = 90 * (angleDiff / 90);
                            } else if (angleDiff % 90 < -85) {
                                angleDiff = 90 * (angleDiff / 90) - 90;
                            }
                        }
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(30);
                        vibrateCooldown = true;
                        messageHandler.sendEmptyMessageDelayed(22, 500);
                        //标记下次移动时重新计算基准数值
                        touchX = -1000.0F;
                        touchY = -1000.0F;

                        dataModel.setScale(fScaleNum);
                        dataModel.setRotation(angleDiff);
                    }
                    if (!vibrateCooldown) {
                        dataModel.setScale(fScaleNum);
                        dataModel.setRotation(angleDiff);
                    }
                }
                break;
            }
            default:
                break;
        }
        // 刷新界面
        invalidate();
        return true;
    }

    /**
     * Message 22 ends the post-snap cooldown 500 ms after a snap. The handler binds to the looper
     * of the thread that creates the view.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 22) {
                vibrateCooldown = false;
            }
            return false;
        }
    });

    /**
     * 获取距离
     *
     * @param event MotionEvent
     * @return double
     */
    private double getDistance(MotionEvent event) {
        // Euclidean distance between the first two pointers using truncated coordinates; (0,0) and
        // (3,4) give 5. With fewer than two pointers it returns the current baseline, or 1 when
        // the baseline is not positive, so the scale ratio never divides by zero.
        if (event.getPointerCount() < 2) return pinchBaseDistance > 0 ? pinchBaseDistance : 1;

        int x = Math.abs((int) event.getX(0) - (int) event.getX(1));
        int y = Math.abs((int) event.getY(0) - (int) event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

}
