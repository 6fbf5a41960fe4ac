/*
 * Shows a bitmap inside a crop box and lets the user pan it with one finger, pinch-zoom and twist
 * it with two, turn it on a rotation dial, or drag a corner to pick a smaller crop. Every gesture
 * writes pivot, zoom, rotation and bounds into the shared PictureEditState, and onDraw reads them
 * back. onDraw fits the crop box to the model's aspect when the display size is zero, then draws
 * the background, the transformed image, the dial (except during a corner drag) and the border
 * overlay. onTouchEvent sends one-pointer events to handleSingleTouch and two-pointer events to
 * handleMultiTouch. setDataModel must come before setBitmap, because setBitmap snapshots model
 * values that hasChanged compares and commitToModel writes back.
 */
package com.dalrivio.lite.demo.editpicture.view;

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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.editpicture.PictureEditState;

/**
 * 裁剪
 */
public class CropView extends View {
    private Context context;
    /**
     * Message 22 is posted 500 ms after a rotation snap and clears hapticCooldown, so further
     * snaps and free rotation stay blocked until it arrives. Returning false leaves default
     * message handling in place.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 22) {
                hapticCooldown = false;
            }
            return false;
        }
    });
    /**
     * Shared edit state that every gesture mutates; onDraw draws only the background while it is
     * null.
     */
    private PictureEditState dataModel;
    /**
     * Finger distance when a pinch starts; the zoom factor is current distance divided by this.
     */
    private double startSpread;
    /**
     * Half the size of the first corner icon, used for all four corners to centre the icons on the
     * crop corners and to size the corner hit area.
     */
    private int cornerWidthHalf, cornerHeightHalf;
    private Paint bgPaint, tickPaint, maskPaint, bitmapPaint, borderPaint, textPaint;

    /**
     * Snapshot of the model's text color taken in setBitmap, compared in hasChanged and written
     * back by commitToModel.
     */
    private int maskColor;
    /**
     * The saved* fields are the model snapshot from setBitmap; these defaults apply only until
     * that call.
     */
    private float savedOffsetX = 0.5f;
    private float savedOffsetY = 0.5f;
    private float savedRotation = 0f;
    private float savedScale = 1f;
    private boolean savedFlipX = false;
    private boolean savedFlipY = false;
    private RectF savedRect = new RectF();
    private Bitmap sourceBitmap;
    private Bitmap[] cornerBitmaps;
    private Bitmap lockOnBitmap, lockOffBitmap;
    /**
     * Off-screen caches built lazily while drawing. cropCache is dropped by resetCrop types 0 and
     * 3 so the border is redrawn at new geometry; dialCache is kept until release.
     */
    private Bitmap dialCache, cropCache;
    private int lockSize;
    /**
     * Crop box in view pixels: left and top are truncated to int, right and bottom are floats
     * computed as left plus display size.
     */
    private int cropLeft, cropTop;
    private float cropRight, cropBottom;
    private int bottomMargin = 100;//底部留白
    private int sideMargin = 60;//两边的留白
    /**
     * On-screen size of the crop box; zero means the next onDraw must refit it to the model's
     * bounds.
     */
    private float displayWidth, displayHeight;
    /**
     * imageRect is the int copy of the crop box that the image is drawn into; clipRect spans the
     * full width from the top down to cropBottom and erases dial ticks above the crop bottom.
     */
    private Rect viewRect = new Rect(), imageRect, clipRect, cornerRect = new Rect(),
            lockRect;
    /**
     * locked blocks dial rotation and two-finger twist and is toggled by a short tap on the lock
     * icon. pointerDown is set only by a single-finger DOWN and cleared when a second finger
     * lands, so single-finger MOVEs are ignored after a pinch until the next DOWN.
     */
    private boolean locked = false, pointerDown = false, rotating = false, longPressing = false, dragged = false;
    /**
     * zoomRatio is view pixels per source pixel, refreshed by drawSourceImage during a drag and
     * needed by ACTION_UP to map the selection back. indicatorY is the lowest point of the dial
     * circle and bounds the rotation touch zone.
     */
    private float zoomRatio = 1, indicatorY;
    /**
     * dragMode is 0 for no corner drag and 1 to 4 for top-left, top-right, bottom-left and
     * bottom-right, as set by hitTestHandle. minCropSize is the smallest selection side in pixels.
     */
    private int dragMode = 0, hitPadding = 60, minCropSize = 200;

    /**
     * Posted 1 s after a press on the lock icon; setting dragged makes the release skip the lock
     * toggle, so only a tap shorter than a second toggles it.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            dragged = true;
        }
    };
    /**
     * Last touch point. During a corner drag it holds the clamped position of the dragged corner.
     * During two-finger gestures -1000 marks a snap so the next MOVE sets new baselines.
     */
    private float touchX, touchY;
    private boolean hapticCooldown = false;
    /**
     * Angle in whole degrees between the two fingers when the twist began.
     */
    private int startPointerAngle = 0;
    private float startRotation = 0f;
    private float startScale = 1;
    private PorterDuffXfermode clearXfermode;
    /**
     * Size of the pending selection, written by drawGridFrame on each frame of a corner drag and
     * read on ACTION_UP.
     */
    private float selectionWidth, selectionHeight;
    /**
     * True while a gesture that started inside the crop box is running; it makes drawSourceImage
     * draw straight to the view with a single matrix.
     */
    private boolean cropping = false;

    public CropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    /**
     * Converts the dp margins to pixels, decodes the corner and lock icons and sets up the paints.
     * The DST_OUT mode is what lets drawRotationDial erase ticks inside clipRect.
     */
    private void initViews(Context context) {
        this.context = context;

        bottomMargin = CoreUtils.dip2px(this.context, 120);
        sideMargin = CoreUtils.dip2px(this.context, 30);
        cornerBitmaps = new Bitmap[4];
        cornerBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.veliteuisdk_video_crop_top_left);
        cornerBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.veliteuisdk_video_crop_top_right);
        cornerBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.veliteuisdk_video_crop_bottom_left);
        cornerBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.veliteuisdk_video_crop_bottom_right);
        cornerWidthHalf = cornerBitmaps[0].getWidth() / 2;
        cornerHeightHalf = cornerBitmaps[0].getHeight() / 2;

        lockOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.veliteuisdk_picture_locking);
        lockOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.veliteuisdk_picture_locking_no);
        lockSize = CoreUtils.dip2px(this.context, 22);
        lockRect = new Rect();

        imageRect = new Rect();
        clipRect = new Rect();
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
        borderPaint.setShadowLayer(2, 2, 2, ContextCompat.getColor(this.context,R.color.veliteuisdk_main_orange));
        borderPaint.setColor(Color.WHITE);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(6);
        tickPaint.setTextSize(30);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.WHITE);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);
    }


    /**
     * Builds the dial once and caches it: 180 ticks 2 degrees apart on a circle of radius width/2
     * - 20 around the view centre. It then rotates the cached dial by the model rotation and
     * shifts it vertically so it sits below the crop box. Ticks above cropBottom are erased, and
     * the pointer triangle and lock icon are drawn below the dial.
     */
    private void drawRotationDial(Canvas canvas) {
        canvas.save();
        float radius = (float) getWidth() / 2 - 20;
        if (dialCache == null || dialCache.isRecycled()) {
            dialCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);//主意是8888
            Canvas cacheCanvas = new Canvas(dialCache);
            cacheCanvas.save();
            cacheCanvas.translate(getWidth() / 2f, getHeight() / 2f);
            for (int i = 0; i < 180; i++) {
                // Every fifth tick is larger and labelled with its angle i*2, so a label appears
                // every 10 degrees.
                if (i % 5 == 0) {
                    cacheCanvas.drawCircle(0, radius, 8, tickPaint);
                    int textValue = i * 2;
                    // Labels above 180 wrap to negatives: i=95 gives 190, shown as -170; i=90
                    // stays 180.
                    if (textValue > 180) {
                        textValue -= 360;
                    }
                    String text = String.valueOf(textValue);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    cacheCanvas.drawText(text, -bounds.width() / 2f, radius - bounds.height(), textPaint);
                } else {
                    cacheCanvas.drawCircle(0, radius, 4, tickPaint);
                }
                // Turning -2 degrees per step, the 180 steps cover the full circle.
                cacheCanvas.rotate(-2);
            }
            cacheCanvas.restore();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(dataModel.getRotation(), getWidth() / 2f, getHeight() / 2f);

        // bottomX is a horizontal offset from centre, at least a quarter of the view width. The
        // square root below is the vertical distance from the circle centre to a circle of radius
        // width/2 at that offset.
        float bottomX = Math.max((displayWidth - cornerWidthHalf) / 2, (float) getWidth() / 4);

        // Vertical shift chosen so that circle meets cropBottom at bottomX. Example: width 1000,
        // height 2000, displayWidth 900, cornerWidthHalf 20 gives bottomX = 440 and sqrt(250000 -
        // 193600) = 237.5. With cropBottom 1500 the shift is 1500 - 237.5 - 1000 = 262.5.
        float centerY = -(float) (getHeight() / 2f - (cropBottom - Math.sqrt(getWidth() * getWidth() / 4f - bottomX * bottomX)));

        if (centerY > 0) {
            // A downward shift is capped at (height - width)/2 - 60 minus the lock icon height; in
            // the example with a 60 px icon the cap is 380, so 262.5 stays.
            centerY = Math.min((getHeight() - getWidth()) / 2f - 60 - lockOffBitmap.getHeight(), centerY);
        }

        matrix.postTranslate(0, centerY);

        // The separate layer confines DST_OUT to the dial pixels; drawn straight onto the canvas,
        // it would also erase the photo already drawn there.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(dialCache, matrix, maskPaint);
        maskPaint.setXfermode(clearXfermode);
        canvas.drawRect(clipRect, maskPaint);
        maskPaint.setXfermode(null);
        canvas.restoreToCount(sc);

        // Bottom of the tick circle in view coordinates; the triangle is drawn 30 to 50 px below
        // it and the lock icon 80 px below it.
        indicatorY = getHeight() / 2f + radius + centerY;
        Path indicatorPath = new Path();
        indicatorPath.moveTo(getWidth() / 2f, indicatorY + 30);
        indicatorPath.lineTo(getWidth() / 2f - 15, indicatorY + 50);
        indicatorPath.lineTo(getWidth() / 2f + 15, indicatorY + 50);
        indicatorPath.close();
        canvas.drawPath(indicatorPath, tickPaint);

        lockRect.set((int) (getWidth() / 2f - lockSize / 2f), (int) (indicatorY + 80),
                (int) (getWidth() / 2f + lockSize / 2f), (int) (indicatorY + 80 + lockSize));
        canvas.drawBitmap(locked ? lockOnBitmap : lockOffBitmap, null, lockRect, bitmapPaint);
        canvas.restore();
    }

    /**
     * 单指处理
     */
    private boolean handleSingleTouch(MotionEvent event) {
        // The action is read unmasked, so only plain DOWN, UP, CANCEL and MOVE codes reach these
        // cases.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                touchX = event.getX();
                touchY = event.getY();
                dragged = false;
                longPressing = false;
                rotating = false;
                pointerDown = true;
                hapticCooldown = false;
                startRotation = dataModel.getRotation();
                dragMode = 0;
                // hitTestHandle runs first and sets dragMode as a side effect, so a touch near a
                // corner counts as inside even if it is slightly outside the box.
                boolean notInside = !hitTestHandle() &&
                        (touchX < cropLeft || touchX > cropRight || touchY < cropTop || touchY > cropBottom);
                if (notInside) {
                    // Dial zone: below cropBottom, above indicatorY + 40 and within 40% of
                    // displayWidth of the centre line, only when unlocked.
                    if (!locked && touchY < indicatorY + 40 && touchY > cropBottom &&
                            Math.abs(touchX - getWidth() / 2f) < displayWidth * 0.4f) {
                        rotating = true;
                        return true;
                    }

                    if (touchX > lockRect.left && touchX < lockRect.right && touchY > lockRect.top && touchY < lockRect.bottom) {
                        longPressing = true;
                        removeCallbacks(longPressRunnable);
                        // Restarting the 1 s timer ensures that only the current press can mark
                        // the tap as a long press.
                        postDelayed(longPressRunnable, 1000);
                        return true;
                    }
                    // Returning false on DOWN means this view receives no further events of that
                    // gesture.
                    return false;
                }
                cropping = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL://取消
                // A press on the lock icon that was released without moving more than 10 px or
                // reaching the 1 s timer flips the lock.
                if (!dragged && longPressing) {
                    locked = !locked;
                }

                // Ends a corner drag by turning the selected on-screen box into new bounds
                // anchored at 0,0 with the longer side set to 1. Example: old bounds 0,0,1,1,
                // display 900x900, selection 450x450 gives curW = curH = 0.5 and a ratio of 1, so
                // the bounds become 0,0,1,1.
                if (dragMode != 0) {
                    RectF mBound = new RectF(dataModel.getBounds());
                    float curW = selectionWidth / displayWidth * mBound.right;
                    float curH = selectionHeight / displayHeight * mBound.bottom;
                    float scaleRatio = curW / curH;
                    if (scaleRatio > 1) {
                        dataModel.setBounds(new RectF(0, 0, 1, curH / curW));
                    } else {
                        dataModel.setBounds(new RectF(0, 0, scaleRatio, 1));
                    }

                    // Zoom factor is the new bounds width divided by the selected fraction of the
                    // old width; in the example 1 / (450 * 1 / 900) = 2, so the zoom doubles.
                    float newZoomRatio = dataModel.getBounds().width() / (selectionWidth * mBound.width() / displayWidth);
                    float centerX = sourceBitmap.getWidth() / 2f;
                    float centerY = sourceBitmap.getHeight() / 2f;

                    float centerX1 = sourceBitmap.getWidth() * dataModel.getBounds().centerX();
                    float centerY1 = sourceBitmap.getHeight() * dataModel.getBounds().centerY();

                    float middleX = 0, middleY = 0;

                    // Centre of the selection: the midpoint between the dragged corner and the
                    // fixed opposite corner. For mode 1 (top-left) that corner is cropRight,
                    // cropBottom.
                    if (dragMode == 1) {
                        middleX = (cropRight + touchX) / 2;
                        middleY = (cropBottom + touchY) / 2;
                    } else if (dragMode == 2) {
                        middleX = (cropLeft + touchX) / 2;
                        middleY = (cropBottom + touchY) / 2;
                    } else if (dragMode == 3) {
                        middleX = (cropRight + touchX) / 2;
                        middleY = (cropTop + touchY) / 2;
                    } else if (dragMode == 4) {
                        middleX = (cropLeft + touchX) / 2;
                        middleY = (cropTop + touchY) / 2;
                    } else {
                        middleX = centerX1;
                        middleY = centerY1;
                    }

                    // Maps the view midpoint back into source pixels by removing the crop offset,
                    // zoomRatio and pivot translation, then scales it about the bitmap centre by
                    // the new zoom factor. Its distance from the new bounds' centre, divided by
                    // the bitmap size, gives the pivot shift.
                    float mapX = (middleX - cropLeft) / zoomRatio - (dataModel.getPivotX() - 0.5f) * sourceBitmap.getWidth();
                    float mapY = (middleY - cropTop) / zoomRatio - (dataModel.getPivotY() - 0.5f) * sourceBitmap.getHeight();
                    float mapNewX = (mapX - centerX) * newZoomRatio + centerX;
                    float mapNewY = (mapY - centerY) * newZoomRatio + centerY;

                    float newDx = mapNewX - centerX1;
                    float newDy = mapNewY - centerY1;

                    newDx /= sourceBitmap.getWidth();
                    newDy /= sourceBitmap.getHeight();

                    Log.e("ok", "pointerOne: " + sourceBitmap.getWidth() + "--" + sourceBitmap.getHeight() + "--" + newZoomRatio);
                    Log.e("ok", "pointerOne: " + centerX1 + "--" + centerY1);
                    Log.e("ok", "pointerOne: " + centerX + "--" + centerY);
                    Log.e("ok", "pointerOne: " + mapX + "--" + mapY + "---" + dataModel.getZoom());
                    Log.e("ok", "pointerOne: " + mapNewX + "--" + mapNewY);
                    Log.e("ok", "pointerOne: " + newDx + "--" + newDy);

                    dataModel.setPivotX(0.5f - newDx);
                    dataModel.setPivotY(0.5f - newDy);

                    // resetCrop(0) zeroes the display size, so the next onDraw refits the crop box
                    // to the new bounds aspect.
                    dataModel.setZoom(dataModel.getZoom() * newZoomRatio);
                    resetCrop(0);
                }
                cropping = false;
                dragMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a two-finger gesture, single-finger moves are ignored until a new DOWN.
                if (!pointerDown) {
                    return false;
                }

                if (rotating) {
                    // Change in the finger's angle around the view centre, in degrees: moving from
                    // directly right of centre to directly below it adds 90.
                    float angleDiff = (float) ((float) (Math.atan2(
                            event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f) -
                            Math.atan2(touchY - getHeight() / 2f, touchX - getWidth() / 2f)) * 180f / Math.PI);
                    float newRot = startRotation + angleDiff;
                    // Turning more than 10 degrees away from the snapped angle ends the cooldown
                    // early.
                    if (hapticCooldown && Math.abs(dataModel.getRotation() - newRot) > 10) {
                        handler.removeMessages(22);
                        hapticCooldown = false;
                    }
                    // A snap happens only when the current rotation is 5 to 85 degrees past a
                    // multiple of 90 and the new one falls within 5 of a multiple, so it fires on
                    // entering the zone, not while resting in it.
                    boolean shouldTick = !hapticCooldown && Math.abs(dataModel.getRotation() % 90) >= 5 &&
                            Math.abs(dataModel.getRotation() % 90)<= 85;
                    shouldTick = shouldTick && ((Math.abs(newRot % 90) < 5 || Math.abs(newRot % 90) > 85));
                    if (shouldTick) {
                        if (newRot > 0) {
                            // Example: rotation 80 moving to 87. 87 % 90 = 87 > 85, so newRot = 0
                            // * 90 + 90 = 90. For -3, -3 % 90 = -3 > -5, so it snaps to 0.
                            if (newRot % 90 < 5) {
                                newRot = (int) (newRot / 90) * 90;
                            } else if (newRot % 90 > 85) {
                                newRot = (int) (newRot / 90) * 90 + 90;
                            }
                        } else {
                            if (newRot % 90 > -5) {
                                newRot = (int) (newRot / 90) * 90;
                            } else if (newRot % 90 < -85) {
                                newRot = (int) (newRot / 90) * 90 - 90;
                            }
                        }
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(40);
                        }
                        // After a 40 ms buzz, rotation is held at the snapped value for 500 ms
                        // unless the finger leaves by more than 10 degrees.
                        hapticCooldown = true;
                        handler.removeMessages(22);
                        handler.sendEmptyMessageDelayed(22, 500);
                        dataModel.setRotation(newRot);
                    }
                    if (!hapticCooldown) {
                        dataModel.setRotation(newRot);
                    }
                } else if (dragMode != 0) {
                    // Clamps keep the dragged corner inside the current box and at least
                    // minCropSize from the opposite edges. Example for mode 1 with cropLeft 60,
                    // cropRight 960 and a size of 200: touchX 900 becomes 760.
                    touchX = event.getX();
                    touchY = event.getY();
                    if (dragMode == 1) {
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
                    } else if (dragMode == 2) {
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
                    } else if (dragMode == 3) {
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
                    } else if (dragMode == 4) {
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
                    // Panning converts a pixel delta into normalized pivot units: with bounds
                    // width 1 and displayWidth 900, a 90 px move shifts pivotX by 0.1.
                    float dx = event.getX() - touchX;
                    float dy = event.getY() - touchY;
                    dx = dx * dataModel.getBounds().width() / displayWidth;
                    dy = dy * dataModel.getBounds().height() / displayHeight;
                    dataModel.setPivotX(dataModel.getPivotX() + dx);
                    dataModel.setPivotY(dataModel.getPivotY() + dy);
                    touchX = event.getX();
                    touchY = event.getY();
                }
                // Movement over 10 px from the stored touch point counts as a drag, which stops a
                // lock-icon release from toggling the lock.
                if (!dragged && (Math.abs(event.getX() - touchX) > 10 || Math.abs(event.getY() - touchY) > 10)) {
                    dragged = true;
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Mirrors the image horizontally when isEnabled is true and vertically when isLocked is true,
     * then rotates it about the bitmap centre. During a drag or crop gesture it scales and
     * translates straight into view space, so the image can extend past the box. Otherwise it
     * renders into a source-sized bitmap and stretches its top-left bounds fraction into
     * imageRect.
     */
    private void drawSourceImage(Canvas canvas) {
        Matrix matTmp = new Matrix();
        boolean mirrorX = dataModel.isLocked();
        boolean mirrorY = dataModel.isEnabled();
        if (mirrorY) {
            matTmp.postScale(-1, 1, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
        }
        if (mirrorX) {
            matTmp.postScale(1, -1, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
        }
        matTmp.postRotate(dataModel.getRotation(), sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
        if (dragMode != 0 || cropping) {
            // View pixels per source pixel: displayWidth 900, bounds width 1 and bitmap width 1800
            // give 0.5.
            zoomRatio = displayWidth / dataModel.getBounds().width() / sourceBitmap.getWidth();

            matTmp.postScale(dataModel.getZoom(), dataModel.getZoom(), sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
            matTmp.postTranslate((dataModel.getPivotX() - 0.5f) * sourceBitmap.getWidth(), (dataModel.getPivotY() - 0.5f) * sourceBitmap.getHeight());
            matTmp.postScale(zoomRatio, zoomRatio);

            matTmp.postTranslate(cropLeft, cropTop);
            canvas.drawBitmap(sourceBitmap, matTmp, bitmapPaint);
        } else {
            matTmp.postScale(dataModel.getZoom(), dataModel.getZoom(), sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
            matTmp.postTranslate((dataModel.getPivotX() - 0.5f) * sourceBitmap.getWidth(), (dataModel.getPivotY() - 0.5f) * sourceBitmap.getHeight());
            // A new source-sized bitmap is allocated on every idle frame.
            Bitmap mp = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(mp);
            mCanvas.drawBitmap(sourceBitmap, matTmp, bitmapPaint);
            // Keeps the top-left part given by the bounds fraction: a 1800x1200 bitmap with bounds
            // 0,0,0.667,1 yields about 1200x1200, stretched to imageRect.
            canvas.drawBitmap(Bitmap.createBitmap(mp, 0, 0, (int) (mp.getWidth() * dataModel.getBounds().width()), (int) (mp.getHeight() * dataModel.getBounds().height())), null, imageRect, bitmapPaint);
        }

    }

    /**
     * 多指处理
     */
    private boolean handleMultiTouch(MotionEvent event) {
        // Handles the two-finger pinch and twist. It starts only if both fingers land inside the
        // crop box, then updates zoom on every move and, when unlocked, rotation too, with the
        // same 90 degree snapping as the dial.
        int actionWithMask = event.getAction();
        switch (actionWithMask & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            // Any lift ends the gesture and clears the cooldown; returning false passes the event
            // on.
            case MotionEvent.ACTION_POINTER_UP:
                cropping = false;
                hapticCooldown = false;
                handler.removeMessages(22);
                return false;
            // Records the starting scale, rotation, spread and angle. If either finger lies
            // outside the crop box, cropping stays false and later MOVEs are ignored.
            case MotionEvent.ACTION_POINTER_DOWN:
                this.pointerDown = false;
                this.hapticCooldown = false;
                this.dragMode = 0;
                this.cropping = false;
                this.startScale = dataModel.getZoom();
                this.startRotation = dataModel.getRotation();
                this.startSpread = pointerDistance(event);
                this.startPointerAngle = pointerAngle(event);

                touchX = event.getX(0);
                touchY = event.getY(0);
                if (touchX < this.cropLeft || touchX > this.cropRight || touchY < this.cropTop || touchY > this.cropBottom) {
                    return false;
                }
                touchX = event.getX(1);
                touchY = event.getY(1);
                if (touchX < this.cropLeft || touchX > this.cropRight || touchY < this.cropTop || touchY > this.cropBottom) {
                    return false;
                }
                cropping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!cropping) {
                    return false;
                }
                double distance = pointerDistance(event);
                float newScale = dataModel.getZoom();
                // The -1000 marker set after a snap re-baselines spread, angle, rotation and
                // scale, so later movement is measured from the snapped state.
                if (touchX == -1000 && touchY == -1000) {
                    this.startSpread = distance;
                    this.startPointerAngle = pointerAngle(event);
                    this.startRotation = dataModel.getRotation();
                    this.startScale = dataModel.getZoom();
                    touchX = 0;
                    touchY = 0;
                }

                // Example: spread growing from 200 to 300 gives 1.5, so a start zoom of 1 becomes
                // 1.5. During cooldown the zoom changes only when the factor leaves 0.7..1.3.
                float scale = (float) (distance / startSpread);
                if (hapticCooldown) {
                    if (scale < 0.7 || scale > 1.3) {
                        handler.removeMessages(22);
                        hapticCooldown = false;
                        newScale = startScale * scale;
                    }
                } else {
                    newScale = startScale * scale;
                }

                // Zoom is held between 0.3 and 3.
                newScale = newScale <= 0.3f ? 0.3f :
                        (newScale >= 3f ? 3f : newScale);//裁剪缩放比例为3
                // When locked only zoom changes; rotation is left as it is.
                if (locked) {
                    dataModel.setZoom(newScale);
                } else {
                    // Rotation is whole degrees: start rotation plus the change in
                    // finger-to-finger angle.
                    int newRot = (int) (startRotation + pointerAngle(event) - startPointerAngle);
                    if (hapticCooldown && Math.abs(pointerAngle(event) - startPointerAngle) > 10) {
                        handler.removeMessages(22);
                        hapticCooldown = false;
                    }
                    boolean shouldTick = Math.abs(dataModel.getRotation() % 90) >= 5 &&
                            Math.abs(dataModel.getRotation() % 90)<= 85;
                    shouldTick =  shouldTick && ((Math.abs(newRot % 90) < 5 || Math.abs(newRot % 90) > 85));
                    if (!hapticCooldown && shouldTick) {
                        if (newRot > 0) {
                            if (newRot % 90 < 5) {
                                newRot = (int) (newRot / 90) * 90;
                            } else if (newRot % 90 > 85) {
                                newRot = (int) (newRot / 90) * 90 + 90;
                            }
                        } else {
                            if (newRot % 90 > -5) {
                                newRot = (int) (newRot / 90) * 90;
                            } else if (newRot % 90 < -85) {
                                newRot = (int) (newRot / 90) * 90 - 90;
                            }
                        }
                        // Snap feedback here is a 30 ms vibration, and the 500 ms cooldown message
                        // is queued without first clearing earlier ones.
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(30);
                        hapticCooldown = true;
                        handler.sendEmptyMessageDelayed(22, 500);
                        touchX = -1000;
                        touchY = -1000;
                        dataModel.setZoom(newScale);
                        dataModel.setRotation(newRot);
                    }
                    if (!hapticCooldown) {
                        dataModel.setZoom(newScale);
                        dataModel.setRotation(newRot);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Euclidean distance between the first two pointers, with coordinates truncated to int: (0,0)
     * and (30,40) give 50.
     */
    private double pointerDistance(MotionEvent event) {
        int firstX = (int) event.getX(0);
        int secondX = (int) event.getX(1);
        int firstY = (int) event.getY(0);
        int secondY = (int) event.getY(1);
        int deltaX = Math.abs(firstX - secondX);
        int deltaY = Math.abs(firstY - secondY);
        return Math.sqrt((deltaX * deltaX + deltaY * deltaY));
    }

    /**
     * When idle, draws the cached 6 px border and four corner icons, rebuilt only after resetCrop
     * drops the cache. During a corner drag it draws the live grid frame instead.
     */
    private void drawCropOverlay(Canvas canvas) {
        canvas.save();
        if (dragMode == 0) {
            if (cropCache == null || cropCache.isRecycled()) {
                cropCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(cropCache);
                mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |
                        Paint.FILTER_BITMAP_FLAG));
                Path pathBorder = new Path();
                pathBorder.moveTo(cropLeft, cropTop);
                pathBorder.lineTo(cropLeft, cropBottom);
                pathBorder.lineTo(cropRight, cropBottom);
                pathBorder.lineTo(cropRight, cropTop);
                pathBorder.close();
                borderPaint.setStrokeWidth(6);
                mCanvas.drawPath(pathBorder, borderPaint);
                cornerRect.set(cropLeft - cornerWidthHalf, cropTop - cornerHeightHalf, cropLeft + cornerWidthHalf, cropTop + cornerHeightHalf);
                mCanvas.drawBitmap(cornerBitmaps[0], null, new Rect(cornerRect), null);
                cornerRect.set((int) (cropRight - cornerWidthHalf), cropTop - cornerHeightHalf, (int) (cropRight + cornerWidthHalf), cropTop + cornerHeightHalf);
                mCanvas.drawBitmap(cornerBitmaps[1], null, new Rect(cornerRect), null);
                cornerRect.set(cropLeft - cornerWidthHalf, (int) (cropBottom - cornerHeightHalf), cropLeft + cornerWidthHalf, (int) (cropBottom + cornerHeightHalf));
                mCanvas.drawBitmap(cornerBitmaps[2], null, new Rect(cornerRect), null);
                cornerRect.set((int) (cropRight - cornerWidthHalf), (int) (cropBottom - cornerHeightHalf), (int) (cropRight + cornerWidthHalf), (int) (cropBottom + cornerHeightHalf));
                mCanvas.drawBitmap(cornerBitmaps[3], null, new Rect(cornerRect), null);
            }
            canvas.drawBitmap(cropCache, 0, 0, null);
        } else {
            drawGridFrame(canvas);
        }
        canvas.restore();
    }


    /**
     * Angle in whole degrees of the line from pointer 0 to pointer 1, from -180 to 180: (0,0) to
     * (0,10) gives 90.
     */
    private int pointerAngle(MotionEvent event) {
        Point zero = new Point((int) event.getX(0), (int) event.getY(0));
        Point one = new Point((int) event.getX(1), (int) event.getY(1));
        float diff1X = one.x - zero.x;
        float diff1Y = one.y - zero.y;
        return (int) (180 * (Math.atan2(diff1Y, diff1X)) / Math.PI);
    }

    /**
     * Draws the current box with a 1 px line, the pending selection between the touch point and
     * the opposite corner with a 6 px line, and its thirds with 3 px lines. It also stores the
     * selection size that ACTION_UP uses, so a release with no frame drawn uses the previous size.
     */
    private void drawGridFrame(Canvas canvas) {
        Path pathBorder = new Path();
        pathBorder.moveTo(cropLeft, cropTop);
        pathBorder.lineTo(cropLeft, cropBottom);
        pathBorder.lineTo(cropRight, cropBottom);
        pathBorder.lineTo(cropRight, cropTop);
        pathBorder.close();
        borderPaint.setStrokeWidth(1);
        canvas.drawPath(pathBorder, borderPaint);

        Path pathOut = new Path();
        Path pathIn = new Path();
        if (dragMode == 1) {
            pathOut.moveTo(touchX, touchY);
            pathOut.lineTo(touchX, cropBottom);
            pathOut.lineTo(cropRight, cropBottom);
            pathOut.lineTo(cropRight, touchY);
            pathOut.close();
            // Thirds example: touchX 300 and cropRight 900 put the vertical lines at 500 and 700.
            pathIn.moveTo(touchX + (cropRight - touchX) / 3f, touchY);
            pathIn.lineTo(touchX + (cropRight - touchX) / 3f, cropBottom);
            pathIn.moveTo(touchX + (cropRight - touchX) / 3f * 2, touchY);
            pathIn.lineTo(touchX + (cropRight - touchX) / 3f * 2, cropBottom);
            pathIn.moveTo(touchX, touchY + (cropBottom - touchY) / 3f);
            pathIn.lineTo(cropRight, touchY + (cropBottom - touchY) / 3f);
            pathIn.moveTo(touchX, touchY + (cropBottom - touchY) / 3f * 2);
            pathIn.lineTo(cropRight, touchY + (cropBottom - touchY) / 3f * 2);
            selectionWidth = cropRight - touchX;
            selectionHeight = cropBottom - touchY;
        } else if (dragMode == 2) {
            pathOut.moveTo(cropLeft, touchY);
            pathOut.lineTo(cropLeft, cropBottom);
            pathOut.lineTo(touchX, cropBottom);
            pathOut.lineTo(touchX, touchY);
            pathOut.close();
            pathIn.moveTo(cropLeft + (touchX - cropLeft) / 3f, touchY);
            pathIn.lineTo(cropLeft + (touchX - cropLeft) / 3f, cropBottom);
            pathIn.moveTo(cropLeft + (touchX - cropLeft) / 3f * 2, touchY);
            pathIn.lineTo(cropLeft + (touchX - cropLeft) / 3f * 2, cropBottom);
            pathIn.moveTo(cropLeft, touchY + (cropBottom - touchY) / 3f);
            pathIn.lineTo(touchX, touchY + (cropBottom - touchY) / 3f);
            pathIn.moveTo(cropLeft, touchY + (cropBottom - touchY) / 3f * 2);
            pathIn.lineTo(touchX, touchY + (cropBottom - touchY) / 3f * 2);
            selectionWidth = touchX - cropLeft;
            selectionHeight = cropBottom - touchY;
        } else if (dragMode == 3) {
            pathOut.moveTo(touchX, cropTop);
            pathOut.lineTo(touchX, touchY);
            pathOut.lineTo(cropRight, touchY);
            pathOut.lineTo(cropRight, cropTop);
            pathOut.close();
            pathIn.moveTo(touchX + (cropRight - touchX) / 3f, cropTop);
            pathIn.lineTo(touchX + (cropRight - touchX) / 3f, touchY);
            pathIn.moveTo(touchX + (cropRight - touchX) / 3f * 2, cropTop);
            pathIn.lineTo(touchX + (cropRight - touchX) / 3f * 2, touchY);
            pathIn.moveTo(touchX, cropTop + (touchY - cropTop) / 3f);
            pathIn.lineTo(cropRight, cropTop + (touchY - cropTop) / 3f);
            pathIn.moveTo(touchX, cropTop + (touchY - cropTop) / 3f * 2);
            pathIn.lineTo(cropRight, cropTop + (touchY - cropTop) / 3f * 2);
            selectionWidth = cropRight - touchX;
            selectionHeight = touchY - cropTop;
        } else if (dragMode == 4) {
            pathOut.moveTo(cropLeft, cropTop);
            pathOut.lineTo(cropLeft, touchY);
            pathOut.lineTo(touchX, touchY);
            pathOut.lineTo(touchX, cropTop);
            pathOut.close();
            pathIn.moveTo(cropLeft + (touchX - cropLeft) / 3f, cropTop);
            pathIn.lineTo(cropLeft + (touchX - cropLeft) / 3f, touchY);
            pathIn.moveTo(cropLeft + (touchX - cropLeft) / 3f * 2, cropTop);
            pathIn.lineTo(cropLeft + (touchX - cropLeft) / 3f * 2, touchY);
            pathIn.moveTo(cropLeft, cropTop + (touchY - cropTop) / 3f);
            pathIn.lineTo(touchX, cropTop + (touchY - cropTop) / 3f);
            pathIn.moveTo(cropLeft, cropTop + (touchY - cropTop) / 3f * 2);
            pathIn.lineTo(touchX, cropTop + (touchY - cropTop) / 3f * 2);
            selectionWidth = touchX - cropLeft;
            selectionHeight = touchY - cropTop;
        }
        borderPaint.setStrokeWidth(6);
        canvas.drawPath(pathOut, borderPaint);
        borderPaint.setStrokeWidth(3);
        canvas.drawPath(pathIn, borderPaint);
    }


    /**
     * A corner is hit when the touch lies within cornerHalf/2 + hitPadding on both axes; with a 40
     * px icon that is 10 + 60 = 70 px. Corners are tested in the order top-left, top-right,
     * bottom-left, bottom-right, and the first match wins when the zones overlap on a small box.
     */
    private boolean hitTestHandle() {
        if (Math.abs(touchX - cropLeft) < cornerWidthHalf / 2 + hitPadding &&
                Math.abs(touchY - cropTop) < cornerHeightHalf / 2 + hitPadding) {
            dragMode = 1;
        } else if (Math.abs(touchX - cropRight) < cornerWidthHalf / 2 + hitPadding &&
                Math.abs(touchY - cropTop) < cornerHeightHalf / 2 + hitPadding) {
            dragMode = 2;
        } else if (Math.abs(touchX - cropLeft) < cornerWidthHalf / 2 + hitPadding &&
                Math.abs(touchY - cropTop - displayHeight) < cornerHeightHalf / 2 + hitPadding) {
            dragMode = 3;
        } else if (Math.abs(touchX - cropLeft - displayWidth) < cornerWidthHalf / 2 + hitPadding &&
                Math.abs(touchY - cropTop - displayHeight) < cornerHeightHalf / 2 + hitPadding) {
            dragMode = 4;
        } else {
            return false;
        }
        return true;
    }

    /**
     * 重置裁切
     */
    public void resetCrop(int type) {
        // Types 0 and 3 drop the border cache and zero the display size and rects so the next
        // onDraw refits everything. Types 1 and 2 and any other value only redraw.
        switch (type) {
            case 0:
                if (cropCache != null && !cropCache.isRecycled()) {
                    cropCache.recycle();
                    cropCache = null;
                }
                displayWidth = 0;
                displayHeight = 0;
                imageRect.set(0, 0, 0, 0);
                clipRect.set(0, 0, 0, 0);
                dragMode = 0;
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                if (cropCache != null && !cropCache.isRecycled()) {
                    cropCache.recycle();
                    cropCache = null;
                }
                displayWidth = 0;
                displayHeight = 0;
                imageRect.set(0, 0, 0, 0);
                clipRect.set(0, 0, 0, 0);
                dragMode = 0;
                break;
        }
        invalidate();
    }

    /**
     * 是否有改变
     */
    public boolean hasChanged() {
        // Uses exact float comparison against the setBitmap snapshot; the bounds are compared only
        // by width and height.
        return savedOffsetX != dataModel.getPivotX() || savedOffsetY != dataModel.getPivotY() ||
                savedFlipX != dataModel.isLocked() || savedFlipY != dataModel.isEnabled() ||
                savedRotation != dataModel.getRotation() || savedScale != dataModel.getZoom() ||
                savedRect.width() != dataModel.getBounds().width() ||
                savedRect.height() != dataModel.getBounds().height() ||
                maskColor != dataModel.getTextColor();
    }


    /**
     * 保存到实际操作类
     */
    public void commitToModel() {
        // Writes the snapshot taken in setBitmap back into the model, undoing edits made since
        // then.
        dataModel.setPivotX(savedOffsetX);
        dataModel.setPivotY(savedOffsetY);
        dataModel.setRotation(savedRotation);
        dataModel.setZoom(savedScale);
        dataModel.setBounds(savedRect);
        dataModel.setLocked(savedFlipX);
        dataModel.setEnabled(savedFlipY);
        dataModel.setTextColor(maskColor);
    }

    /**
     * 回收
     */
    public void release() {
        // Recycles every icon and cache and drops pending messages, so a queued cooldown message
        // cannot fire later. Call it only once the view will not draw again.
        for (int i = 0; i < cornerBitmaps.length; i++) {
            cornerBitmaps[i].recycle();
            cornerBitmaps[i] = null;
        }
        cornerBitmaps = null;
        if (cropCache != null && !cropCache.isRecycled()) {
            cropCache.recycle();
            cropCache = null;
        }
        if (dialCache != null && !dialCache.isRecycled()) {
            dialCache.recycle();
            dialCache = null;
        }
        lockOnBitmap.recycle();
        lockOnBitmap = null;
        lockOffBitmap.recycle();
        lockOffBitmap = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bgPaint.setColor(Color.BLACK);
        // viewRect is set once, from the size at the first draw with a non-zero width.
        if (viewRect == null || viewRect.width() == 0) {
            viewRect.set(0, 0, getWidth(), getHeight());
        }
        canvas.drawRect(viewRect, bgPaint);
        if (dataModel == null || sourceBitmap == null) {
            return;
        }


        // Fits the model aspect into the view less the margins, width first for landscape.
        // Example: 1800x1200 full bounds (ratio 1.5) in a 1080x1920 view with sideMargin 90 and
        // bottomMargin 360 gives a 990x660 box at left 45 and top (1920 - 360 - 660)/2 = 450.
        if (displayWidth == 0 || displayHeight == 0) {
            RectF bounds = dataModel.getBounds();
            displayWidth = bounds.width() * dataModel.getWidth();
            displayHeight = bounds.height() * dataModel.getHeight();
            float ratio = displayWidth / displayHeight;
            if (displayWidth > displayHeight) {
                displayWidth = getWidth() - sideMargin;
                displayHeight = displayWidth / ratio;
                if (displayHeight > getHeight() - sideMargin - bottomMargin) {
                    displayHeight = getHeight() - sideMargin - bottomMargin;
                    displayWidth = displayHeight * ratio;
                }
            } else {
                displayHeight = getHeight() - sideMargin - bottomMargin;
                displayWidth = displayHeight * ratio;
                if (displayWidth > getWidth() - sideMargin) {
                    displayWidth = getWidth() - sideMargin;
                    displayHeight = displayWidth / ratio;
                }
            }

            cropLeft = (int) ((getWidth() - displayWidth) / 2);
            cropTop = (int) ((getHeight() - bottomMargin - displayHeight) / 2);
            cropRight = cropLeft + displayWidth;
            cropBottom = cropTop + displayHeight;
        }

        // Rebuilt after a reset, because resetCrop zeroes both rects.
        if (imageRect.width() == 0 || clipRect.width() == 0) {
            imageRect.set(cropLeft, cropTop, (int) cropRight, (int) cropBottom);
            clipRect.set(0, 0, getWidth(), (int) cropBottom);
        }
        // The model's text color fills the crop box behind the image.
        bgPaint.setColor(dataModel.getTextColor());
        canvas.drawRect(imageRect, bgPaint);
        drawSourceImage(canvas);
        // The dial is hidden while a corner is being dragged.
        if (dragMode == 0) {
            drawRotationDial(canvas);
        }
        drawCropOverlay(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Three or more pointers are ignored.
        int pointers = event.getPointerCount();
        if (pointers == 2) {
            return handleMultiTouch(event);
        } else if (pointers == 1) {
            return handleSingleTouch(event);
        }
        return false;
    }

    /**
     * Requires setDataModel first: snapshots the model for hasChanged and commitToModel, unlocks
     * rotation and forces a refit.
     */
    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        savedOffsetX = dataModel.getPivotX();
        savedOffsetY = dataModel.getPivotY();
        savedRotation = dataModel.getRotation();
        savedScale = dataModel.getZoom();
        savedFlipX = dataModel.isLocked();
        savedFlipY = dataModel.isEnabled();
        savedRect = new RectF(dataModel.getBounds());
        maskColor = dataModel.getTextColor();
        locked = false;
        resetCrop(0);
        invalidate();
    }


    /**
     * Only stores the reference and redraws; nothing is drawn until setBitmap also supplies a
     * bitmap.
     */
    public void setDataModel(PictureEditState pictureEditState) {
        this.dataModel = pictureEditState;
        invalidate();
    }
}
